/*
 * Feedback request packet for the XMPP connection. Callers set a feedback type and body, and
 * getChildElementXML serialises them into a jeExtension element under the feedback namespace.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class FeedBack extends IQ{
	
	private String mType;
	private String mBody;

	/**
	 * Element name and namespace of the child element written by getChildElementXML.
	 */
	public final static String ELEMENT = "jeExtension";
	public static final String NAMESPACE = "http://ejiahe.com/eim/feedback";

	public String getFeedBackType() {
		return mType;
	}

	public void setFeedBackType(String mType) {
		this.mType = mType;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String mBody) {
		this.mBody = mBody;
	}

	/**
	 * 获得请求XML
	 */
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// A RESULT packet carries no child element, so the returned string is empty. Any other
		// type writes the createFeedBack payload with type and body escaped for XML.
		if (getType().equals(IQ.Type.RESULT)) {
			// do nothing
		} else {
			buf.append("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">");
			buf.append("<createFeedBack><feedback>");
			buf.append("<type>");
			buf.append(StringUtils.escapeForXML(mType));
			buf.append("</type>");
			buf.append("<body>");
			buf.append(StringUtils.escapeForXML(mBody));
			buf.append("</body>");
			buf.append("</feedback></createFeedBack></jeExtension>");
		}
		return buf.toString();
	}
}
