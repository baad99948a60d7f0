/*
 * Builds a request that removes users from one chat room. The caller sets the room jid and adds
 * each jid through setRemoveJids, then getChildElementXML writes them as user elements under
 * removeUsers inside updateChatRoom, escaping every jid.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ChatRoomRemove extends IQ {
	
	public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
	public static final String ELEMENT = "jeExtension";

	private String chatRoomJid;
	private List<String> removeJids = new ArrayList<String>();
	
	public String geChatRoomJid() {
		return chatRoomJid;
	}

	public void setChatRoomJid(String chatRoomJid) {
		this.chatRoomJid = chatRoomJid;
	}

	public List<String> getRemoveJids() {
		return removeJids;
	}

	/**
	 * Each call appends one jid rather than replacing the list; a repeated jid is written twice.
	 */
	public void setRemoveJids(String remove) {
		this.removeJids.add(remove);
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
		
		buf.append("<updateChatRoom>");
		buf.append("<chatRoom jid=\""+StringUtils.escapeForXML(chatRoomJid)+"\">");
		
		buf.append("<removeUsers>");
		// An empty list still writes an empty removeUsers element.
		for(String jid : removeJids){
			buf.append("<user jid=\"" + StringUtils.escapeForXML(jid) + "\" />");
		}
		
		buf.append("</removeUsers>");
		buf.append("</chatRoom>");	
		buf.append("</updateChatRoom>");
		buf.append("</jeExtension>");
		
		return buf.toString();
	}
}
