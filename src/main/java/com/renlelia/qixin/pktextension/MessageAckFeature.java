/*
 * Sends one fixed string. With no fields, every instance writes the same element, and the IQ type
 * is whatever the caller sets.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

/**
 * Tells jemessage after a relogin that this client acks messages (urn:xmpp:receipts), so the
 * server sends receipts for its messages. The reply is not read.
 */
public class MessageAckFeature extends IQ {

	@Override
	public String getChildElementXML() {
		return "<jeExtension xmlns=\"http://ejiahe.com/eim/jemessage\"><msgAckFeature/></jeExtension>";
	}
}
