/*
 * Turns a version query reply into a VersionExtension by walking pull-parser events from where the
 * parser currently stands. It copies the text of version, downloadURL, extControl and each item
 * element into the extension. It stops at the closing queryVersion tag or at the end of the
 * document.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.JeLog;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class VersionExtensionProvider implements IQProvider{

	private static final String TAG = "VersionExtensionProvider";
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		
		VersionExtension verExt = new VersionExtension();
		// Starts from the current event instead of advancing first, so the tag the parser is on at
		// entry is examined too.
		int eventType = parser.getEventType();
		
		do {
			if (eventType == XmlPullParser.START_TAG) {
				
				if (parser.getName().equals("queryVersion")) {

				} else if (parser.getName().equals("version")) {
					// Steps into the element's content; only a TEXT event is stored, so an empty
					// element such as a self-closed version leaves the field null.
					eventType = parser.next();
					if(eventType == XmlPullParser.TEXT)
					{
						verExt.setVersion(parser.getText());
						JeLog.d(TAG, "version: " + parser.getText());
					}
				} else if (parser.getName().equals("downloadURL")) {
					eventType = parser.next();
					if(eventType == XmlPullParser.TEXT)
					{
						verExt.setDownloadUrl(parser.getText());
						JeLog.d(TAG, "downloadURL: " + parser.getText());
					}
				} else if (parser.getName().equals("extControl")) {
					eventType = parser.next();
					if(eventType == XmlPullParser.TEXT)
					{
						verExt.setUpdateType(parser.getText());
					}
				} else if (parser.getName().equals("item")) {
					eventType = parser.next();
					if(eventType == XmlPullParser.TEXT)
					{
						// Item may repeat; each text is appended, so document order becomes list
						// order.
						verExt.addUpdateItem(parser.getText());
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {

				if (parser.getName().equals("queryVersion")) {
					// Returns with the parser left on the closing queryVersion tag.
					return verExt;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);	
		
		// Reached only when the document ends before a closing queryVersion tag, returning
		// whatever was parsed so far.
		return verExt;
	}
}
