/*
 * Builds a request that hands a chat room's admin role to another user. setModifyXML assembles the
 * whole child element once from the room and new admin jids, and getChildElementXML returns that
 * stored string unchanged.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ChatRoomTransferAdmin extends IQ {

	public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
	public static final String ELEMENT = "jeExtension";

	private String mSendStr;

	public ChatRoomTransferAdmin() {
	}

	@Override
	public String getChildElementXML() {
		// Returns null until setModifyXML has been called.
		return mSendStr;
	}

	/**
	 * Both jids are escaped into attribute values; the room goes on the chatRoom element and the
	 * new admin on the user element, both inside transferAdmin.
	 */
	public void setModifyXML(String roomJid, String adminJid) {
		String modifyNameXML = "<transferAdmin><chatRoom jid=\"" + StringUtils.escapeForXML(roomJid) + "\" />";
		String userXML = "<user jid=\"" + StringUtils.escapeForXML(adminJid) + "\" />";

		mSendStr = "<" + ELEMENT + " xmlns='" + NAMESPACE + "'>" + modifyNameXML + userXML
				+ "</transferAdmin>" + "</" + ELEMENT + ">";
	}

}
