/*
 * Holds the received notice that an offline file was downloaded: the file's id, name and size, and
 * the sender and receiver, all filled through setters.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The receiver downloaded an offline file (receivedOfflineFile), from OfflineEventProvider.
 */
public class OfflineRecievedEvent implements PacketExtension {

    /**
     * Identical to the other filesystem event classes, including OfflineRefusedEvent, which has
     * the same fields. Only the class distinguishes the two notices.
     */
    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/filesystem";

    private String fileid;
    private String name;
    /**
     * Boxed, so a missing size stays null instead of becoming 0.
     */
    private Integer filesize;
    private String sender;
    private String receiver;

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFilesize(Integer filesize) {
        this.filesize = filesize;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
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
