/*
 * Builds an IQ whose child is a giveUpAdmin element naming one chat room by jid.
 * getChildElementXML rebuilds the string on each call and also keeps the result in mSendStr.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

public class ChatRoomGiveUpAdmin extends IQ {

    private String chatRoomJid;
    private String mSendStr;

    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";

    public String geChatRoomJid() {
        return chatRoomJid;
    }

    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    @Override
    public String getChildElementXML() {
        // setChatRoomJid must be called first; otherwise string concatenation writes the text null
        // into the attribute.
        String room1 = "<chatRoom jid=\"" + chatRoomJid + "\"/>";
        String giveUpAdmin = "<giveUpAdmin>" + room1 + "</giveUpAdmin>";
        mSendStr = "<jeExtension xmlns='" + NAMESPACE + "'>" + giveUpAdmin + "</jeExtension>";
        return mSendStr;
    }

}
