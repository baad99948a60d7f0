/*
 * Builds the CTI IQ payload that adds one participant to an existing conference, identified by its
 * serial number. The participant's SIP account, call number, name and email become attributes of a
 * single participator element.
 */
package com.renlelia.qixin.pktextension;

import android.content.Context;

import com.renlelia.qixin.service.Participator;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class AddParticipatorExtension extends IQ {

	private Context mContext;
	private String mConfSerial;
	private Participator mParticipator;

	public AddParticipatorExtension(Context context) {
		mContext = context;
	}
	
	public AddParticipatorExtension(Context context, String confSerial, Participator participator) {
		mConfSerial = confSerial;
		mParticipator = participator;
		mContext = context;
	}

	/**
	 * Reads the serial and the participator supplied by the three-argument constructor; the
	 * single-argument constructor leaves both unset.
	 */
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/cti\">");

		buf.append("<addParticipator >");

		buf.append("<serialNumber>" + StringUtils.escapeForXML(mConfSerial) + "</serialNumber>");

		// Each participant field is escaped on its own, so quotes or ampersands in a name or email
		// stay inside their attribute value.
		buf.append("<participator sipAccount=\"" + StringUtils.escapeForXML(mParticipator.getSipAccount())
						+ "\" callNumber=\"" + StringUtils.escapeForXML(mParticipator.getCallNumber())
						+ "\" name=\"" + StringUtils.escapeForXML(mParticipator.getName())
						+ "\" email=\"" + StringUtils.escapeForXML(mParticipator.getEmail())
						+ "\" />");

		buf.append("</addParticipator >");

		buf.append("</jeExtension>");
		return buf.toString();
	}

}
