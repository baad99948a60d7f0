/*
 * Incoming event carrying the id of the changed tenement, set by its provider through
 * setTenementId. The id stays null if the provider never sets it. Element name and namespace
 * identify the extension when a packet is searched for it.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A tenement changed (updateTenement), from NewOrgEventProvider.
 */
public class UpdateTenementEvent implements PacketExtension {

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
