/*
 * Marks that an offline file was ignored. The class is a marker whose type alone is the
 * information.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * An offline file was ignored (ignoreOfflineFile); it carries no data. From OfflineEventProvider.
 */
public class OfflineFileIgnoreEvent implements PacketExtension {

    /**
     * Shared with the other filesystem event classes in this package, so an instance is recognized
     * by its class, not by these values.
     */
    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/filesystem";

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
