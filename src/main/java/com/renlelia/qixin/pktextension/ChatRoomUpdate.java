/*
 * Builds a createChatRoom request from a subject and a description, followed by invite and remove
 * user lists and one privilege flag. setReceiver and geRecevier read and write the subject field.
 * getChildElementXML writes all of it as one element, escaping every value.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ChatRoomUpdate extends IQ {
	
	public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
	public static final String ELEMENT = "jeExtension";

	private String desc;
	private String subject;

	private ArrayList<String> inviteJids = new ArrayList<String>();
	private ArrayList<String> removeJids = new ArrayList<String>();
	

	private boolean applyAdmin;

	
	public String getDes(){
		return desc;
	}
	
	public void setDesc(String desc){
		this.desc=desc;
	}

	public String geRecevier(){
		return subject;
	}
	
	/**
	 * The value passed here becomes the text of the subject element.
	 */
	public void setReceiver(String receiver){
		this.subject=receiver;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
		buf.append("<createChatRoom>");
		
		// Both values are escaped into element text, so characters such as < or & reach the server
		// as entities.
		buf.append("<subject>"+StringUtils.escapeForXML(subject)+"</subject>");
		buf.append("<description>"+StringUtils.escapeForXML(desc)+"</description>");
		
		// The invite and remove sections are written even when their lists are empty.
		buf.append("<inviteUsers>");
		for(String jid : inviteJids){
			buf.append("<user jid=\"" + StringUtils.escapeForXML(jid) + "\" />");
		}
		buf.append("</inviteUsers>");
		
		buf.append("<removeUsers>");
		for(String jid : removeJids){
			buf.append("<user jid=\"" + StringUtils.escapeForXML(jid) + "\" />");
		}
		
		buf.append("</removeUsers>");
		
		buf.append("<privileges>");
		// Writes the text of applyAdmin, "true" or "false"; the field starts as false.
		buf.append("<isMemberInviteEnabled>" + String.valueOf(applyAdmin) + "</isMemberInviteEnabled>");
		buf.append("</privileges>");
		buf.append("</createChatRoom>");
		buf.append("</jeExtension>");
		
		return buf.toString();
	}
}
