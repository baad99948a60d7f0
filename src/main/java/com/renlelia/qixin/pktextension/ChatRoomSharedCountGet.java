/*
 * Requests the number of shared files in one chat room. getChildElementXML writes the room jid
 * inside getChatRoomSharedCount. totalCount is only stored here, through setTotalCount.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ChatRoomSharedCountGet extends IQ {
	public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
	public static final String ELEMENT = "jeExtension";
	
	private String jid;
	private int totalCount;

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public String getChatRoomJid() {
		return jid;
	}

	public void setChatRoomJid(String jid) {
		this.jid = jid;
	}
	
	/***
	 * 封包
	 */

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		
		// A RESULT-type packet gets an empty child; any other type, including Smack's default GET,
		// gets the request element.
		if (this.getType().equals(IQ.Type.RESULT)) {
			return buf.toString();
		}
		
		buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
		buf.append("<getChatRoomSharedCount>");
		buf.append("<chatRoom jid=\""+StringUtils.escapeForXML(jid)+"\" />");
		buf.append("</getChatRoomSharedCount>");
		buf.append("</" + ELEMENT+ ">");
		
		return buf.toString();
	}		
}
