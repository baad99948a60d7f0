/*
 * All values are fixed by the constructor and written as a single delContacts element. The element
 * gives this call's part number and the total number of parts, followed by one externalContact per
 * id.
 */
package com.renlelia.qixin.pktextension;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Removes backed-up phone-book contacts by id at jeprivatecontact (delContacts), as part seqNo of
 * total parts.
 */
public class LocalContactDelExtension extends IQ {

	/**
	 * The list is kept by reference, so any changes the caller makes before sending appear in the
	 * XML.
	 */
	private final List<String> mIds;
	private final int mSeqNo;
	private final int mTotal;

	public LocalContactDelExtension(List<String> ids, int seqNo, int total) {
		mIds = ids;
		mSeqNo = seqNo;
		mTotal = total;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/private-contact\">");
		// Part seqNo 2 of total 5 with ids x and y gives "<delContacts seqNo=\"2\"
		// total=\"5\"><externalContact id=\"x\"/><externalContact id=\"y\"/></delContacts>".
		buf.append("<delContacts seqNo=\"").append(mSeqNo).append("\" total=\"").append(mTotal).append("\">");
		for (String id : mIds) {
			buf.append("<externalContact id=\"").append(StringUtils.escapeForXML(id)).append("\"/>");
		}
		buf.append("</delContacts>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
