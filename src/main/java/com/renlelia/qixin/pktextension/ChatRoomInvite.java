/*
 * Builds an IQ that invites users into a chat room. Each jid in the invite list becomes one user
 * element inside inviteUsers, under updateChatRoom for the given room.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class ChatRoomInvite extends IQ {

    private String chatRoomJid;
    private List<String> inviteJids = new ArrayList<String>();
    
    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
    
    public  String geChatRoomJid() {
        return chatRoomJid;
    }

    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    public List<String> getInviteJids() {
        return inviteJids;
    }

    /**
     * Stores the caller's list itself, so later changes to it show up in the next XML build.
     */
    public void setInviteJids(List<String> inviteJids) {
        this.inviteJids = inviteJids;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        buf.append("<updateChatRoom>");
        buf.append("<chatRoom jid=\"" + chatRoomJid + "\">");
        buf.append("<inviteUsers>");
        // An empty list yields an empty inviteUsers element, and duplicate jids are written as
        // repeated user elements.
        for (String j : inviteJids) {
            buf.append("<user jid=\"" + j + "\" />");
        }
        buf.append("</inviteUsers>");
        buf.append("</chatRoom></updateChatRoom></" + ELEMENT + ">");
        return buf.toString();
    }
    
   
}
