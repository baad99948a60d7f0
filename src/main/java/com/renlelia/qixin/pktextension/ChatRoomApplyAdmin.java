/*
 * Builds the IQ child XML asking for admin rights over one chat room, identified by the JID set
 * through setChatRoomJid.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

/**
 *群组转移管理员
 */
public class ChatRoomApplyAdmin extends IQ {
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
		// The body and closing tag are built first and the opening tag is prefixed next, giving
		// <jeExtension xmlns='...'><applyAdmin><chatRoom jid="X"/></applyAdmin></jeExtension>.
		mSendStr = "<applyAdmin><chatRoom jid=\"" + chatRoomJid + "\"/></applyAdmin>" + "</jeExtension>";
		mSendStr = "<jeExtension xmlns='" + NAMESPACE + "'>" + mSendStr;
		return mSendStr;
	}

}
