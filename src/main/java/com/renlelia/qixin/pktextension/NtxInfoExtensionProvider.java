/*
 * Reads the account details of a querysipaccount response from the attributes of the first
 * accountitem element into an NtxInfoExtension.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class NtxInfoExtensionProvider implements IQProvider{
	

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		NtxInfoExtension ntx = new NtxInfoExtension();
		
		// Starts from the current event without advancing the parser.
		int eventType = parser.getEventType();

		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("accountitem")) {
					// Attributes are looked up with a null namespace, and any absent one leaves
					// its field null.
					ntx.setType(parser.getAttributeValue(null, "type"));
					ntx.setPort(parser.getAttributeValue(null, "port"));
					ntx.setIp(parser.getAttributeValue(null, "server"));
					ntx.setUser(parser.getAttributeValue(null, "username"));
					ntx.setPassword(parser.getAttributeValue(null, "password"));
					return ntx;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// An end tag reached before any accountitem returns the packet with every field
				// still null, as for an empty query element.
				return ntx;
			}
			eventType = parser.next();
		} while(eventType != XmlPullParser.END_DOCUMENT);
		
		return ntx;
	}

}
