/*
 * Carries one file shared into a chat room, as parsed from a jeEvent element: the room and
 * operator jids plus the file's identity, size, location, uploader and download count. Only the
 * file's details can be read back through getters.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A file was shared into a chat room (createChatRoomShared), from ChatRoomEventProvider.
 */
public class ChatRoomSharedCreate implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";

    private String chatRoomJid;
    private String operatorJid;
    private String fileid;
    private String name;
    private String uploader;
    /**
     * An int holds sizes only up to Integer.MAX_VALUE bytes.
     */
    private int filesize;
    private String remoteurl;
    /**
     * Boxed, so it stays null when the parser sets no count, unlike filesize, which defaults to 0.
     */
    private Integer downloadCount;

    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    public void setOperatorJid(String operatorJid) {
        this.operatorJid = operatorJid;
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUploader() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public int getFilesize() {
        return filesize;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public String getRemoteurl() {
        return remoteurl;
    }

    public void setRemoteurl(String remoteurl) {
        this.remoteurl = remoteurl;
    }

    public void setDownloadCount(Integer downloadCount) {
        this.downloadCount = downloadCount;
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
