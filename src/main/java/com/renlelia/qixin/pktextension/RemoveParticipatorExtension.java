/*
 * Builds the IQ child XML that asks to remove one participator from a conference. The serial
 * number and participator id given to the two-argument constructor are written into a
 * removeParticipator element under jeExtension.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class RemoveParticipatorExtension extends IQ {

	private int mParticipatorId;
	private String mConfSerial;

	public RemoveParticipatorExtension() {
		super();
	}

	public RemoveParticipatorExtension(String confserial, int participator) {
		super();
		mConfSerial = confserial;
		mParticipatorId = participator;

	}

	@Override
	public String getChildElementXML() {

		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/cti\">");
		buf.append("<removeParticipator>");
		buf.append("<serialNumber>" + StringUtils.escapeForXML(mConfSerial) + "</serialNumber>");
		// The int id is written as it is, so 7 gives id="7"; only the serial string needs
		// escaping.
		buf.append("<participator id=\"" + mParticipatorId + "\" />");
		buf.append("</removeParticipator>");
		buf.append("</jeExtension>");

		return buf.toString();
	}
}
