/*
 * Outgoing IQ that writes every jid added through addJid as an escaped user element inside one
 * unsubscribe element, in the order added. With no jids added, it still sends an empty unsubscribe
 * element.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Ends the presence subscription to the listed contacts at jesubscribe (unsubscribe).
 */
public class UnSubscribe extends IQ {

	private final List<String> mJidList = new ArrayList<String>();

	public void addJid(String jid) {
		mJidList.add(jid);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/subscribe\">");
		buf.append("<unsubscribe>");
		for (String jid : mJidList) {
			buf.append("<user jid=\"").append(StringUtils.escapeForXML(jid)).append("\"/>");
		}
		buf.append("</unsubscribe>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
