/*
 * The same class sends and receives, but with different fields. toXML writes only jids and
 * messageIds inside processed, while the Provider reads only isRequest and isShowInRecent. Because
 * the booleans have no setters and the strings have no getters, each pair of fields carries data
 * in one direction only.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Read state, in jeEvent of namespace http://ejiahe.com/eim/jemessage/state. Sent to jemessage
 * with the sessions (jids) or messages (messageIds) that were read; on a received system message
 * it tells whether the message asks for an answer (isRequest) and belongs in the recent list.
 */
public class MessageStateEvent implements PacketExtension {

	public static final String ELEMENT = "jeEvent";
	public static final String NAMESPACE = "http://ejiahe.com/eim/jemessage/state";

	/**
	 * Each value is written as a single escaped text node exactly as given; the code does not
	 * split or join anything.
	 */
	private String mJids;
	private String mMessageIds;
	/**
	 * Both stay false unless the Provider reads the text "true".
	 */
	private boolean mIsRequest;
	private boolean mIsShowInRecent;

	public void setJids(String jids) {
		mJids = jids;
	}

	public void setMessageIds(String messageIds) {
		mMessageIds = messageIds;
	}

	public boolean isRequest() {
		return mIsRequest;
	}

	public boolean isShowInRecent() {
		return mIsShowInRecent;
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
		buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
		buf.append("<processed>");
		// Both values are optional. With neither set, the output is an empty
		// "<processed></processed>" inside jeEvent.
		if (mJids != null) {
			buf.append("<jids>").append(StringUtils.escapeForXML(mJids)).append("</jids>");
		}
		if (mMessageIds != null) {
			buf.append("<messageIds>").append(StringUtils.escapeForXML(mMessageIds)).append("</messageIds>");
		}
		buf.append("</processed>");
		buf.append("</").append(ELEMENT).append(">");
		return buf.toString();
	}

	/**
	 * Reads isRequest and isShowInRecent (text true/false) anywhere inside the jeEvent element
	 * and leaves the parser on its closing tag.
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			MessageStateEvent event = new MessageStateEvent();
			int depth = parser.getDepth();
			// Moves past the jeEvent start tag first, so the loop begins with its first child or
			// its text.
			int eventType = parser.next();
			// Stops only on the end tag at jeEvent's own depth, so isRequest and isShowInRecent
			// are found at any nesting level.
			while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("isRequest")) {
						// parseBoolean returns true only for "true", ignoring case; any other
						// text, including an empty string, gives false. nextText leaves the parser
						// on the child's end tag, which is deeper than depth, so the loop does not
						// stop there.
						event.mIsRequest = Boolean.parseBoolean(parser.nextText());
					} else if (parser.getName().equals("isShowInRecent")) {
						event.mIsShowInRecent = Boolean.parseBoolean(parser.nextText());
					}
				}
				eventType = parser.next();
			}
			return event;
		}
	}
}
