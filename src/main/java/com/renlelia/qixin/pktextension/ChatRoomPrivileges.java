/*
 * Builds an IQ that sets three member privileges of a chat room: inviting, leaving and creating a
 * conference. All three flags are written every time as the text true or false, so a flag never
 * set is sent as false rather than omitted.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

public class ChatRoomPrivileges extends IQ {

    private String chatRoomJid;
    private boolean isMemberInviteEnabled;
    private boolean isMemberExitEnabled;
    private boolean isConfEnabled;
    
    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
    
    public  String geChatRoomJid() {
        return chatRoomJid;
    }

    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    public boolean isMemberInviteEnabled() {
        return isMemberInviteEnabled;
    }

    public void setMemberInviteEnabled(boolean isMemberInviteEnabled) {
        this.isMemberInviteEnabled = isMemberInviteEnabled;
    }

    public boolean isMemberExitEnabled() {
        return isMemberExitEnabled;
    }

    public void setMemberExitEnabled(boolean isMemberExitEnabled) {
        this.isMemberExitEnabled = isMemberExitEnabled;
    }

    public boolean isConfEnabled() {
        return isConfEnabled;
    }
    
    public void setIsConfEnabled(boolean isConfEnabled) {
        this.isConfEnabled = isConfEnabled;
    }
    
    @Override
    public String getChildElementXML() {
        String room = "<chatRoom jid=\"" +chatRoomJid + "\">";
        String invite = "<isMemberInviteEnabled>" + String.valueOf(isMemberInviteEnabled) + "</isMemberInviteEnabled>";
        String exit = "<isMemberExitEnabled>" + String.valueOf(isMemberExitEnabled) + "</isMemberExitEnabled>";
        // The field isConfEnabled is sent under the element name isCreateConfEnabled.
        String conf = "<isCreateConfEnabled>" + String.valueOf(isConfEnabled) + "</isCreateConfEnabled>";
        String privileges = "<privileges>" + invite + exit + conf + "</privileges>";
        // Example: jid r with invite true and the others false gives <chatRoom
        // jid="r"><privileges><isMemberInviteEnabled>true</isMemberInviteEnabled><isMemberExitEnabled>false</isMemberExitEnabled><isCreateConfEnabled>false</isCreateConfEnabled></privileges></chatRoom>
        // inside updateChatRoom.
        String updateChatRoom = "<updateChatRoom>" + room + privileges + "</chatRoom></updateChatRoom>";
        String mSendStr = "<jeExtension xmlns='" + NAMESPACE + "'>" + updateChatRoom + "</jeExtension>";
        return mSendStr;
    }
    
   
}
