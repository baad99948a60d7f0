/*
 * Builds a NonTextMessageExt from an extension element by reading the text of known child
 * elements. Reading continues until the parser returns to an element with the same name as the one
 * it started on.
 */
package com.renlelia.qixin.pktextension;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class NonTextMessageProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		NonTextMessageExt ext = new NonTextMessageExt();
		// The starting element's name is the loop's stop condition: the loop runs until getName()
		// matches it again, normally at its end tag.
		String name = parser.getName();
		Map<String, String> attMap = new HashMap<String, String>();
		for(int i = 0; i < parser.getAttributeCount(); i++) {
			attMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		do {
			if (parser.next() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("id")) {
					// Each value is read only when the event after the start tag is text, so an
					// empty element leaves that field unset.
					if (parser.next() == XmlPullParser.TEXT) {
						ext.setId(parser.getText());
					}
				} else if (parser.getName().equals("name")) {
					if (parser.next() == XmlPullParser.TEXT) {
						ext.setName(parser.getText());
					}
				} else if (parser.getName().equals("mimeType")) {
					if (parser.next() == XmlPullParser.TEXT) {
						// Integer.valueOf throws on non-numeric text, and that exception
						// propagates out of parseExtension. The codes 666 and 777 are remapped to
						// 1 and 2, and other values pass through unchanged.
						int mimeType = Integer.valueOf(parser.getText());
						if (mimeType == 666) {
							mimeType = 1;
						} else if (mimeType == 777) {
							mimeType = 2;
						}
						ext.setMimeType(mimeType);
					}
				} else if (parser.getName().equals("addr")) {
					if (parser.next() == XmlPullParser.TEXT) {
						ext.setSrcUrl(parser.getText());
					}
				} else if (parser.getName().equals("smallAddr")) {
					if (parser.next() == XmlPullParser.TEXT) {
						ext.setSmallUrl(parser.getText());
					}
				} else if (parser.getName().equals("voiceLength")) {
					if (parser.next() == XmlPullParser.TEXT) {
						ext.setVoiceLength(Integer.valueOf(parser.getText())
								.intValue());
					}
				} else if (parser.getName().equals("fileLength")) {
					if (parser.next() == XmlPullParser.TEXT) {
						ext.setFileLength(Integer.valueOf(parser.getText())
								.intValue());
					}
				} else if (parser.getName().equals("isHighQuality")) {
					if (parser.next() == XmlPullParser.TEXT) {
						ext.setHighQuality(Boolean.valueOf(parser.getText()));
					}
				}
			}
		} while(!name.equals(parser.getName()));

		return ext;
	}

}
