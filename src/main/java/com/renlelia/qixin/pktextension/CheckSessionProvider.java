/*
 * Parses the reply to a CheckSessionPower query into a new CheckSessionPower. parseIQ scans
 * forward to the isChatAvailable element and hands the parser to processCheckSessionState, which
 * reads the availability value from the withUser or withChatRoom child. Parsing stops at the
 * matching end tag or at the end of the document.
 */
package com.renlelia.qixin.pktextension;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CheckSessionProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		CheckSessionPower session = new CheckSessionPower();

		// The scan starts from the parser's current event. If the jeExtension end tag comes before
		// any isChatAvailable, the returned object keeps isAvailable null.
		int tag = parser.getEventType();
		do {
			if (tag == XmlPullParser.START_TAG) {
				String tagName = parser.getName();

				if (tagName.equals("isChatAvailable")) {
					processCheckSessionState(parser, session);
					break;
				}
			} else if (tag == XmlPullParser.END_TAG) {
				String tagName = parser.getName();
				if (tagName.equals(CheckSessionPower.ELEMENT)) {
					break;
				}
			}
			tag = parser.next();
		} while (tag != XmlPullParser.END_DOCUMENT);

		return session;

	}

	public void processCheckSessionState(XmlPullParser parser,
			CheckSessionPower session) throws XmlPullParserException,
			IOException {
		// The parser is advanced once first so the isChatAvailable start tag itself is not
		// examined again.
		int tag = parser.next();
		do {
			if (tag == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				
				if (tagName.equals("withUser") || tagName.equals("withChatRoom")) {
					// The value is read by position: index 1 is the second attribute in document
					// order, whatever its name. If several matching children appear, the last one
					// wins.
					String isAvailable = parser.getAttributeValue(1);
					session.setIsAvailable(isAvailable);

				}
			} else if (tag == XmlPullParser.END_TAG) {
				String tagName = parser.getName();
				if (tagName.equals("isChatAvailable")) {
					break;
				}
			}
			tag = parser.next();
		} while (tag != XmlPullParser.END_DOCUMENT);

	}

}
