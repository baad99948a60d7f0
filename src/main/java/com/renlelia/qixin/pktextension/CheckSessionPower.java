/*
 * IQ that asks the server whether chatting is currently possible with one user or one chat room.
 * The caller sets jid before sending. CheckSessionProvider builds an instance of this class from
 * the reply and stores the answer in isAvailable.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class CheckSessionPower extends IQ {
	// 元素名
	public static final String ELEMENT = "jeExtension";
	// 命名空间
	public static final String NAMESPACE = "http://ejiahe.com/eim/privacy/privileges";

	/**
	 * isAvailable is null until the provider or a caller sets it; jid starts empty.
	 */
	private String isAvailable;
	private String jid = "";

	public CheckSessionPower() {
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getIsAvailable() {
		return isAvailable;
	}

	public void setIsAvailable(String isAvailable) {
		this.isAvailable = isAvailable;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		
        //发起查询好友或者群组是否在会话
        buf.append("<jeExtension xmlns='http://ejiahe.com/eim/privacy/privileges'>");
        buf.append("<isChatAvailable>");
        
        //判断jid是属于联系人还是属于群组
        if(getJid().contains("@jeconference")){
        	 buf.append("<withChatRoom jid=\"" + StringUtils.escapeForXML(getJid()) + "\"/>");
        }
        else{
        	buf.append("<withUser jid=\"" + StringUtils.escapeForXML(getJid()) + "\"/>");
        }
      
        buf.append("</isChatAvailable></jeExtension>");

		return buf.toString();
	}

}
