/*
 * Collects property names, optionally with values, and writes one property element per name in the
 * order they were added. getProperty and getPropertys read the same map that the XML is built
 * from.
 */
package com.renlelia.qixin.pktextension;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks jeprivacy for system properties by name; the reply (PrivacyExtensionProvider) carries each
 * property's value.
 */
public class GetSystemPropertyRequest extends IQ {

	/**
	 * A LinkedHashMap keeps the order of insertion. Adding a name a second time replaces its value
	 * but keeps its first position.
	 */
	private final Map<String, String> mPropertys = new LinkedHashMap<String, String>();

	public void addProperty(String key, String value) {
		// A null value is accepted here and is written later as an empty attribute.
		mPropertys.put(key, value);
	}

	/** Asks for each name once, with an empty value. */
	public void addPropertys(List<String> keys) {
		for (String key : keys) {
			mPropertys.put(key, "");
		}
	}

	public String getProperty(String key) {
		return mPropertys.get(key);
	}

	public Map<String, String> getPropertys() {
		return mPropertys;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/privacy\">");
		buf.append("<getSystemProperty>");
		for (Map.Entry<String, String> entry : mPropertys.entrySet()) {
			// Key and value are both escaped because they go into quoted attributes. For example,
			// key "a&b" with a null value gives "<property key=\"a&amp;b\" value=\"\"/>".
			buf.append("<property key=\"").append(StringUtils.escapeForXML(entry.getKey()))
					.append("\" value=\"").append(StringUtils.escapeForXML(entry.getValue() == null ? "" : entry.getValue()))
					.append("\"/>");
		}
		buf.append("</getSystemProperty>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
