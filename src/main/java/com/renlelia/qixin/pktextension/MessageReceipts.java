/*
 * Has no fields, so toXML always gives "<request xmlns=\"urn:xmpp:receipts\"/>", and every
 * instance writes exactly the same element.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Receipt request (XEP-0184) put on each outgoing chat message; jemessage answers it with a
 * MessageReceived carrying the message's packet id.
 */
public class MessageReceipts implements PacketExtension {

	public static final String ELEMENT = "request";
	public static final String NAMESPACE = "urn:xmpp:receipts";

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
		return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"/>";
	}
}
