/*
 * Represents a text item of a rich message: a single content string serialized inside an x element
 * with a typed item.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Text item of a rich message (x in je:x:richMsg, item type "text"), filled by
 * RichMessageProvider.
 */
public class SessionTextExt implements PacketExtension {

	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "je:x:richMsg";

	/**
	 * Overridable through setType and written unescaped into the attribute, so it must contain no
	 * quotes.
	 */
	private String type = "text";
	private String content;

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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
		buf.append("<x xmlns=\"").append(NAMESPACE).append("\"><item type=\"").append(type).append("\">");
		// With null content the item is still emitted, but empty: <item type="text"></item>. For
		// content "a<b" the element text becomes a&lt;b.
		if (content != null) {
			buf.append("<content>").append(StringUtils.escapeForXML(content)).append("</content>");
		}
		buf.append("</item></x>");
		return buf.toString();
	}
}
