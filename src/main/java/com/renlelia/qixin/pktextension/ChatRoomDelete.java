/*
 * Builds the IQ child XML asking to destroy one chat room, identified by the JID set through
 * setChatRoomJid.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

/**
 *销毁群组
 */
public class ChatRoomDelete extends IQ {
	public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
	public static final String ELEMENT = "jeExtension";
	private String chatRoomJid;
	private String mSendStr;
	
	public String geChatRoomJid() {
		return chatRoomJid;
	}

	public void setChatRoomJid(String chatRoomJid) {
		this.chatRoomJid = chatRoomJid;
	}

	@Override
	public String getChildElementXML() {
		// The closing wrapper tag is added here and the opening tag is prefixed on the next line,
		// giving <jeExtension xmlns='...'><delChatRoom><chatRoom
		// jid="X"/></delChatRoom></jeExtension>.
		mSendStr = "<delChatRoom><chatRoom jid=\"" + chatRoomJid + "\"/></delChatRoom>" + "</jeExtension>";
		mSendStr = "<jeExtension xmlns='" + NAMESPACE + "'>" + mSendStr;
		return mSendStr;
	}

}
