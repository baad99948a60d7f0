/*
 * Builds an IQ that updates a chat room's subject and description, sent as updateChatRoom inside
 * the jeExtension element. getChildElementXML reads the jid, subject and description each time it
 * is called, so they must be set beforehand.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ChatRoomInfo extends IQ {

    private String chatRoomJid;
    private ArrayList<String> inviteJids = new ArrayList<String>();
    private String subject;
    private String desc;
    
    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
    
    public  String geChatRoomJid() {
        return chatRoomJid;
    }
    
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    @Override
    public String getChildElementXML() {
        String room1 = "<chatRoom jid=\"" +chatRoomJid + "\">";
        // subject and description are user text and may contain XML special characters
        String subj = "<subject>" + StringUtils.escapeForXML(subject) + "</subject>";
        String description = "<description>" + StringUtils.escapeForXML(desc) + "</description>";
        // The chatRoom element opened in room1 is closed here, with subject always written before
        // description. Example: jid r and subject a&b give <chatRoom
        // jid="r"><subject>a&amp;b</subject> followed by the description.
        String updateChatRoom = "<updateChatRoom>" + room1 + subj + description + "</chatRoom></updateChatRoom>";
        String mSendStr = "<jeExtension xmlns='" + NAMESPACE + "'>" + updateChatRoom + "</jeExtension>";
        return mSendStr;
    }
    
   
}
