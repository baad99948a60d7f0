/*
 * Holds a chat room admin-application event: room JID, operator JID, modify date, an attached
 * ChatRoom and two member-permission flags, all set and read through accessors. Its element and
 * namespace are the same as those of the create and delete events, so these values alone cannot
 * tell the three apart.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ChatRoom;

import org.jivesoftware.smack.packet.PacketExtension;

public class ChatRoomApplyAdminEvent implements PacketExtension {
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
    public static final String ELEMENT = "jeEvent";
    /**
     * The String fields start as empty strings, so their getters return "" rather than null until
     * they are set.
     */
    private String mRoomJid = "";
    private String mOperatorJid = "";
    private String mModifyDate = "";
    /**
     * Stays null until addChatRoom is called, so callers of getChatRoom must handle null.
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

    public String getModifyDate() {
        return this.mModifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.mModifyDate = modifyDate;
    }

    /**
     * Despite its name, this replaces any earlier room rather than adding to a collection.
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
