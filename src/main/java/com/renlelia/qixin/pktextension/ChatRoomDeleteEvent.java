/*
 * Holds a chat room deletion event: room JID, subject, description, operator, creation and modify
 * dates, invited user JIDs, an attached ChatRoom and two permission flags. Unlike the creation
 * event, it has no member list and no conference flag. The JID list grows one entry per call, and
 * every other field is overwritten by its setter. Its element and namespace are the same as those
 * of the create and apply-admin events.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ChatRoom;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class ChatRoomDeleteEvent implements PacketExtension {
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
    public static final String ELEMENT = "jeEvent";
    /**
     * The String fields start as empty strings, so reading an unset one yields "" instead of null.
     */
    private String mRoomJid = "";
    private String mSubject = "";
    private String mDescription = "";
    private String mOperatorJid = "";
    private String mCreatDate = "";
    private String mModifyDate = "";
    /**
     * Allocated up front, so getInviteUserJids always returns a list and never null, even when it
     * is empty.
     */
    private List<String> mUserJids = new ArrayList<String>();
    /**
     * Null until addChatRoom attaches a room, so getChatRoom can return null.
     */
    private ChatRoom mChatRoom = null;
    private boolean isMemberInviteEnabled;      // 创建者（群助理）是否允许成员（普通成员）参与邀请
    private boolean isMemberExitEnabled;        // 创建者（群助理）是否允许员工（普通成员）主动退群

    public void setChatRoomJid(String roomJid) {
        this.mRoomJid = roomJid;
    }

    public String getChatRoomJid() {
        return this.mRoomJid;
    }

    public String getSubject() {
        return this.mSubject;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public String getDesc() {
        return this.mDescription;
    }

    public void setDesc(String desc) {
        this.mDescription = desc;
    }

    /**
     * Hands out the live list, so a caller that edits it changes this event's state.
     */
    public List<String> getInviteUserJids() {
        return this.mUserJids;
    }

    /**
     * Appends rather than sets: each call adds one JID and keeps duplicates, so two calls with the
     * same JID leave two entries.
     */
    public void setInviteUserJids(String userJid) {
        this.mUserJids.add(userJid);
    }

    public void setOperatorJid(String jid) {
        this.mOperatorJid = jid;
    }

    public String getOperatorJid() {
        return this.mOperatorJid;
    }

    public void setMemberInviteEnabled(boolean memberInviteEnabled) {
        isMemberInviteEnabled = memberInviteEnabled;
    }

    public boolean isMemberInviteEnabled() {
        return isMemberInviteEnabled;
    }

    public boolean isMemberExitEnabled() {
        return isMemberExitEnabled;
    }

    public void setMemberExitEnabled(boolean memberExitEnabled) {
        isMemberExitEnabled = memberExitEnabled;
    }

    /**
     * The accessor names carry the field's "m" prefix and must be called as spelled.
     */
    public String getmCreatDate() {
        return this.mCreatDate;
    }

    public void setmCreatDate(String creatDate) {
        this.mCreatDate = creatDate;
    }

    public String getmModifyDate() {
        return this.mModifyDate;
    }

    public void setmModifyDate(String modifyDate) {
        this.mModifyDate = modifyDate;
    }

    /**
     * Overwrites any earlier room, so only the last one attached is kept.
     */
    public void addChatRoom(ChatRoom room) {
        this.mChatRoom = room;
    }

    public ChatRoom getChatRoom() {
        return this.mChatRoom;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        return buf.toString();
    }
}
