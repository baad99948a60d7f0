/*
 * Builds the IQ child XML that asks to leave one chat room. It wraps an exitChatRoom element
 * holding the room jid in a jeExtension element in the chat-room namespace.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 退出聊天室
 *
 */
public class ChatRoomExit extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
    public static final String ELEMENT = "jeExtension";

    private String mSendStr;
    private String chatRoomJid;

    public String geChatRoomJid() {
        return chatRoomJid;
    }

    public void setChatRoomJid(String roomJid) {
        this.chatRoomJid = roomJid;
    }

    @Override
    public String getChildElementXML() {
        // The jid is XML-escaped. The child string also carries the closing jeExtension tag, which
        // pairs with the opening tag built on the next line.
        String child = "<exitChatRoom><chatRoom jid=\"" + StringUtils.escapeForXML(chatRoomJid) + "\"/></exitChatRoom></jeExtension>";
        mSendStr = "<" + ELEMENT + " xmlns='" + NAMESPACE + "'>" + child;

        return mSendStr;
    }

}
