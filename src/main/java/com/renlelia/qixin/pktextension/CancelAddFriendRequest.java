/*
 * IQ that withdraws a pending friend application for one user; the child XML is a cancelApply
 * element holding a user element whose jid is mUserId.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

public class CancelAddFriendRequest extends IQ {

	private String mUserId;

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}

	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension xmlns=\"je:eim:friend\">");
		buf.append("<cancelApply>");
		// If setUserId was never called, string concatenation writes the jid attribute as "null".
		buf.append("<user jid=\"" + mUserId + "\" />");
		buf.append("</cancelApply>");
		buf.append("</jeExtension>");
		return buf.toString();
	}

}
