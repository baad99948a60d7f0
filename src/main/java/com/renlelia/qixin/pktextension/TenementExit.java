/*
 * Records a member leaving a tenement and its chat room. It is a received chat-room extension that
 * is filled by setters and read through matching getters.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A member left a tenement, and so its chat room (exitTenement), from ChatRoomEventProvider.
 */
public class TenementExit implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    /**
     * The chat-room namespace sets this event apart from the organization-namespace tenement
     * events such as RemoveMemberEvent.
     */
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";

    /**
     * The chat room's JID and the leaving user's JID and role are kept as received strings, so any
     * of them may be null if absent.
     */
    private String chatRoomJid;
    private String chatRoomRole;
    /**
     * Both the tenement id and its name are carried, so a consumer can show the name without a
     * lookup.
     */
    private String tenementId;
    private String tenementName;
    private String userJid;

    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    public void setChatRoomRole(String chatRoomRole) {
        this.chatRoomRole = chatRoomRole;
    }

    public void setTenementId(String tenementId) {
        this.tenementId = tenementId;
    }

    public void setTenementName(String tenementName) {
        this.tenementName = tenementName;
    }

    public void setUserJid(String userJid) {
        this.userJid = userJid;
    }

    public String getChatRoomJid() {
        return chatRoomJid;
    }

    public String getChatRoomRole() {
        return chatRoomRole;
    }

    public String getTenementId() {
        return tenementId;
    }

    public String getTenementName() {
        return tenementName;
    }

    public String getUserJid() {
        return userJid;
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
