/*
 * Holds the fields of a chat-room event extension, element jeEvent in the chatRoom namespace. It
 * carries room and operator jids, subject, description, creation and modify dates, two member
 * permission flags, a list of user jids and an optional attached ChatRoom. Values go in one at a
 * time through setters and come back through matching getters, with no checks. String fields start
 * as empty strings, so a getter returns "" rather than null until its setter runs.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ChatRoom;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class ChatRoomExitEvent implements PacketExtension {

    private String mRoomJid = "";
    private String mSubject = "";
    private String mDescription = "";
    private String mOperatorJid = "";
    /**
     * Filled one jid per setInviteUserJids call.
     */
    private List<String> mUserJids = new ArrayList<String>();
    private String mCreatDate = "";
    private String mModifyDate = "";
    
    /**
     * Both flags default to false until their setters are called.
     */
    private boolean isMemberInviteEnabled;
    private boolean isMemberExitEnabled;
    
    /**
     * Stays null until addChatRoom runs, so readers of getChatRoom must allow for null.
     */
    private ChatRoom mChatRoom = null;

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";


    public void setChatRoomJid(String chatRoomJid) {
        mRoomJid = chatRoomJid;
    }

    public String getChatRoomJid() {
        return mRoomJid;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String str) {
        mSubject = str;
    }

    public String getDesc() {
        return mDescription;
    }

    public void setDesc(String str) {
        mDescription = str;
    }

    /**
     * Returns the backing list itself, so changes made by the caller are seen by this object.
     */
    public List<String> getInviteUserJids() {
        return mUserJids;
    }

    /**
     * Despite the setter name, appends rather than replaces; passing the same jid twice stores it
     * twice.
     */
    public void setInviteUserJids(String jid) {
        mUserJids.add(jid);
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

    public String getmCreatDate() {
        return mCreatDate;
    }

    public void setmCreatDate(String date) {
        this.mCreatDate = date;
    }

    public String getmModifyDate() {
        return mModifyDate;
    }

    public void setmModifyDate(String modifyDate) {
        this.mModifyDate = modifyDate;
    }
    
    /**
     * Keeps only one room: a second call replaces the first.
     */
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
