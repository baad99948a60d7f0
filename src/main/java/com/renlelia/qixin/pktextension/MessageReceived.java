/*
 * One class serves both directions. toXML writes received, with an id attribute when an id is set,
 * and the nested Provider builds an instance from an incoming received element.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Receipt (XEP-0184) for the message whose id it carries: received from jemessage for our own
 * messages, and sent to cti to ack a conference member event.
 */
public class MessageReceived implements PacketExtension {

	public static final String ELEMENT = "received";
	public static final String NAMESPACE = "urn:xmpp:receipts";

	private final String mId;

	public MessageReceived(String id) {
		mId = id;
	}

	public String getID() {
		return mId;
	}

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
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\"");
		// A null id writes "<received xmlns=\"urn:xmpp:receipts\"/>" with no id attribute.
		if (mId != null) {
			buf.append(" id=\"").append(StringUtils.escapeForXML(mId)).append("\"");
		}
		buf.append("/>");
		return buf.toString();
	}

	/**
	 * Reads the id attribute and leaves the parser on the closing received tag.
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// The id is read before the loop, while the parser is still on the received start tag,
			// because attributes are only available on that event.
			MessageReceived received = new MessageReceived(parser.getAttributeValue("", "id"));
			// The end tag of this element comes at the same depth, so the loop skips any nested
			// children and stops exactly on the closing received tag.
			int depth = parser.getDepth();
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			}
			return received;
		}
	}
}
