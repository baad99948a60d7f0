/*
 * Builds a message whose only addition is a synFinish event element.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Message telling jeprivatecontact that all parts of a phone-book backup were sent (synFinish in
 * jeEvent of the private-contact namespace).
 */
public class SynFinishMessageExtension extends Message {

	public SynFinishMessageExtension() {
		// The extension is attached in the constructor, so every instance carries it without
		// further calls.
		addExtension(new PacketExtension() {
			@Override
			public String getElementName() {
				return "jeEvent";
			}

			@Override
			public String getNamespace() {
				return "http://ejiahe.com/eim/private-contact";
			}

			@Override
			public String toXML() {
				// The namespace comes from getNamespace, so the serialized xmlns always matches
				// the declared namespace.
				return "<jeEvent xmlns=\"" + getNamespace() + "\"><synFinish/></jeEvent>";
			}
		});
	}
}
