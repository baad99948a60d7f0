/*
 * IQ for querying the server time. A non-result IQ carries an empty getTime request, and
 * SrvTimeQueryExtProvider parses the reply's UTC text into the date field.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

public class SrvTimeQueryExtension extends IQ {

	private String date;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		if (this.getType().equals(Type.RESULT)) {
		} else {
			buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/utils\">");
			buf.append("<getTime/>");
			buf.append("</jeExtension>");
		}
		return buf.toString();
	}

}
