/*
 * Holds the fields of a jeEvent extension in the chatRoom namespace for a give-up-admin change. It
 * carries the room jid, operator jid, modify date, the two member permission flags and an optional
 * attached ChatRoom. Values are set one by one through setters and read back through matching
 * getters, with no checks. Strings start empty, the flags false and the room null.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ChatRoom;

import org.jivesoftware.smack.packet.PacketExtension;

public class ChatRoomGiveUpAdminEvent implements PacketExtension {

    private String mRoomJid = "";
    private String mOperatorJid = "";
    private String mModifyDate = "";
    
    private boolean isMemberInviteEnabled;
    private boolean isMemberExitEnabled;
    
    /**
     * getChatRoom returns null until addChatRoom runs; a later call replaces the earlier room.
     */
    private ChatRoom mChatRoom = null;

    /**
     * Same element name and namespace as the exit event, so this pair alone does not tell the two
     * extensions apart.
     */
    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";


    public void setChatRoomJid(String chatRoomJid) {
        mRoomJid = chatRoomJid;
    }

    public String getChatRoomJid() {
        return mRoomJid;
    }

    public void setOperatorJid(String str) {
        mOperatorJid = str;
    }

    public String getOperatorJid() {
        return mOperatorJid;
    }

    public void setMemberInviteEnabled(boolean isMemberInviteEnabled) {
        this.isMemberInviteEnabled = isMemberInviteEnabled;
    }

    public boolean isMemberInviteEnabled() {
        return isMemberInviteEnabled;
    }

    public boolean isMemberExitEnabled() {
        return isMemberExitEnabled;
    }

    public void setMemberExitEnabled(boolean isMemberExitEnabled) {
        this.isMemberExitEnabled = isMemberExitEnabled;
    }

    public String getModifyDate() {
        return mModifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.mModifyDate = modifyDate;
    }
    
    public void addChatRoom(ChatRoom c) {
        this.mChatRoom = c;
    }
    
    public ChatRoom getChatRoom(){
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
