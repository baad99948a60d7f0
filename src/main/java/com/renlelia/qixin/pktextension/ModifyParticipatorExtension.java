/*
 * All values are fixed by the constructor. The serial number is written as escaped element text,
 * the id and role as plain numbers, and the name as an escaped attribute, with a null name written
 * as "".
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Changes a conference participant's role and name (modifyParticipator at cti), for a conference
 * known by its serial number as text; role 0 mutes the participant, 1 lets them speak.
 */
public class ModifyParticipatorExtension extends IQ {

	private final String mConfSerial;
	private final int mParticipatorId;
	private final int mRole;
	private final String mName;

	public ModifyParticipatorExtension(String confSerial, int participatorId, int role, String name) {
		mConfSerial = confSerial;
		mParticipatorId = participatorId;
		mRole = role;
		mName = name;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/cti\">");
		buf.append("<modifyParticipator>");
		buf.append("<serialNumber>").append(StringUtils.escapeForXML(mConfSerial)).append("</serialNumber>");
		// For serial "S1", id 3, role 0 and a null name, the participator element is
		// "<participator id=\"3\" role=\"0\" name=\"\"/>".
		buf.append("<participator id=\"").append(mParticipatorId).append("\" role=\"").append(mRole)
				.append("\" name=\"").append(StringUtils.escapeForXML(mName == null ? "" : mName)).append("\"/>");
		buf.append("</modifyParticipator>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
