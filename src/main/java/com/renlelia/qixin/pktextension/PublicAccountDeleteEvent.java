/*
 * A packet extension naming the public account removed by a delPublicAccount event.
 * PublicAccountEventProvider sets its jid, which reads as an empty string until then.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class PublicAccountDeleteEvent implements PacketExtension {

	public static final String ELEMENT = "jeEvent";
	public static final String NAMESPACE = "http://ejiahe.com/eim/public";
	
	private String mJid = "";
	
	public void setJid(String jid) {
		this.mJid = jid;
	}

	public String getJid() {
		return mJid;
	}
	
	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {

		StringBuilder buf = new StringBuilder();

		return buf.toString();
	}
}
