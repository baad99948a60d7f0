package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SrvTimeQueryExtProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {

		// The date is kept as the raw UTC text, not parsed.
		SrvTimeQueryExtension getTimeExtension = new SrvTimeQueryExtension();

		// Starts from the current event rather than calling next(), so a UTC element at the
		// parser's starting position is still seen.
		int eventType = parser.getEventType();
		int initialDepth = parser.getDepth();
		do {
			if (eventType == XmlPullParser.START_TAG) {

				if (parser.getName().equals("UTC")) {
				
					if (parser.next() == XmlPullParser.TEXT) {
						getTimeExtension.setDate(parser.getText());
					}
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("UTC") || parser.getDepth() == initialDepth){
					// Stops at the closing UTC tag or the end of the starting element; events after it are left for the caller.
					break;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);



		return getTimeExtension;
	}
}
