/*
 * Marks that a public account's support associates changed. The class is a data-less marker
 * identified by its type.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The support associates of a public account changed (supportAssociateChanged); it carries
 * no data. From PublicAccountEventProvider.
 */
public class SupportAssociateChangedEvent implements PacketExtension {

    /**
     * Shared with PushMessageEvent, so these values alone do not separate the two public-account
     * events.
     */
    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/public";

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
