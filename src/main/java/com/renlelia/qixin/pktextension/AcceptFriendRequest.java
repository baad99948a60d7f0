/*
 * Builds the friend-protocol IQ payload that accepts a pending friend application from one user.
 * The user's JID comes from the constructor or from setUserId.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 接受好友请求
 */
public class AcceptFriendRequest extends IQ {
	private String mUserId;
	
	public AcceptFriendRequest(){
		
	}

	public AcceptFriendRequest(String userId) {
		this.mUserId = userId;
	}
	
	public void setUserId(String userId){
		this.mUserId = userId;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension xmlns=\"je:eim:friend\">");
		buf.append("<acceptApply>");
		// The stored user id is escaped into the jid attribute, so it must be set before Smack
		// serializes the packet.
		buf.append("<user jid=\"" + StringUtils.escapeForXML(mUserId) + "\"/>");
		buf.append("</acceptApply>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
