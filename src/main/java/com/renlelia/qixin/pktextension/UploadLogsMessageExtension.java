/*
 * Incoming event holding the upload directory named by the server. The class has no setter, so the
 * nested Provider writes mUploadDir directly. The directory stays null when the event holds no
 * uploadDir element.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The server asks for the client's logs (uploadLogs in jeEvent of the utils namespace), to be
 * uploaded into the directory URL it gives (uploadDir).
 */
public class UploadLogsMessageExtension implements PacketExtension {

	public static final String ELEMENT = "jeEvent";
	public static final String NAMESPACE = "http://ejiahe.com/eim/utils";

	private String mUploadDir;

	public String getUploadDir() {
		return mUploadDir;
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
	 * Received only; nothing is written back.
	 */
	@Override
	public String toXML() {
		return "";
	}

	/**
	 * Reads the uploadDir text anywhere inside jeEvent and leaves the parser on its closing tag.
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			UploadLogsMessageExtension extension = new UploadLogsMessageExtension();
			// Depth of the jeEvent start tag. Stopping only at the end tag at this same depth
			// keeps nested end tags, such as uploadDir's own, from ending the loop early.
			int depth = parser.getDepth();
			int eventType = parser.next();
			while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("uploadDir")) {
					// nextText leaves the parser on uploadDir's end tag. If several uploadDir
					// elements appear, the last one wins.
					extension.mUploadDir = parser.nextText();
				}
				eventType = parser.next();
			}
			return extension;
		}
	}
}
