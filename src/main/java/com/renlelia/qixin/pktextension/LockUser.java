/*
 * A marker event: only its presence in a packet matters, since it has no fields. It shares its
 * element and namespace with other je:eim:org events, and toXML writes nothing.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The user was locked (lockUser); it carries no data. From NewOrgEventProvider.
 */
public class LockUser implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "je:eim:org";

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
