/*
 * Builds the password-change IQ: a privacy jeExtension whose modifyPwd element holds the old and
 * new password. No type check is made, so every IQ type emits the same body.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 协议扩展 密码修改
 *
 */

public class PasswordModifyExt extends IQ {
	
	private String mOldPwd;
	private String mNewPwd;	

	public PasswordModifyExt() {
	}
	
	public PasswordModifyExt(String oldPwd,String newPwd) {
		mOldPwd = oldPwd;
		mNewPwd = newPwd;
	}

	
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/privacy\">");
		buf.append("<modifyPwd>");
		// Both values go through escapeForXML, so characters such as & or < in a password are
		// encoded instead of breaking the stanza.
		buf.append("<oldPwd>" + StringUtils.escapeForXML(mOldPwd) + "</oldPwd>");
		buf.append("<newPwd>" + StringUtils.escapeForXML(mNewPwd) + "</newPwd>");
		buf.append("</modifyPwd>");
		buf.append("</jeExtension>");
		return buf.toString();
	}

}
