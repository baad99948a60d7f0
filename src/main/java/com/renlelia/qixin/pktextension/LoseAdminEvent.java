/*
 * A holder for the one tenement id an incoming event carries. The id stays null until the parser
 * sets it, and toXML writes nothing, so the object is only ever read after being received.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The user is no longer admin of a tenement (loseAdmin), from NewOrgEventProvider.
 */
public class LoseAdminEvent implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "je:eim:org";

    private String tenementId;

    public String getTenementId() {
        return tenementId;
    }

    public void setTenementId(String tenementId) {
        this.tenementId = tenementId;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Received only; nothing is written back.
     */
    @Override
    public String toXML() {
        return "";
    }
}
