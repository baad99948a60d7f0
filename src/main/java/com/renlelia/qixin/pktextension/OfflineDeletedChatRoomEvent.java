/*
 * Holds the details of a shared file deleted from a chat room, as a received extension that is
 * only filled through its setters.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A shared file was deleted from a chat room (delChatRoomShared), from OfflineEventProvider.
 */
public class OfflineDeletedChatRoomEvent implements PacketExtension {

    /**
     * The same element name and namespace are used by the other filesystem events in this package,
     * so these two values alone do not tell the event kinds apart.
     */
    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/filesystem";

    private String chatRoomId;
    private String fileId;
    private String fileName;
    /**
     * Boxed, so a size absent from the event can stay null rather than defaulting to 0.
     */
    private Integer fileSize;
    private String fileUploader;
    /**
     * Kept as the raw string received; nothing here parses it as a date.
     */
    private String fileCreationDate;

    public void setChatRoomId(String chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileUploader(String fileUploader) {
        this.fileUploader = fileUploader;
    }

    public void setFileCreationDate(String fileCreationDate) {
        this.fileCreationDate = fileCreationDate;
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
