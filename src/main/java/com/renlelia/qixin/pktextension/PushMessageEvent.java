/*
 * Holds a public-account push message received as an extension; only its content is read back, the
 * type is stored through the setter.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Message pushed by a public account (pushMessage in jeEvent of the public namespace); its
 * content is shown as the message text. Filled by PublicAccountEventProvider.
 */
public class PushMessageEvent implements PacketExtension {

	public static final String ELEMENT = "jeEvent";
	public static final String NAMESPACE = "http://ejiahe.com/eim/public";

	/**
	 * Stored as received; no getter exposes it.
	 */
	private String type;
	private String content;

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	/**
	 * Contributes no XML when serialized, so this extension is only meaningful on the receiving
	 * side.
	 */
	@Override
	public String toXML() {
		return "";
	}
}
