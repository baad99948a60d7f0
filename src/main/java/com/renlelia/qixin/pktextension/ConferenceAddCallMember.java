/*
 * IQ that asks the cti service to add one participator to an existing conference, identified by
 * its integer serial number. The participator's SIP account, call number, name and email are
 * written as escaped attributes.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Participator;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ConferenceAddCallMember extends IQ {
	
		private int mConfSerial;
		/**
		 * Only the two-argument constructor sets these. getChildElementXML calls methods on
		 * mParticipator directly, so an instance built with the no-arg constructor cannot produce
		 * output.
		 */
		private Participator mParticipator;
		
		public ConferenceAddCallMember() {
		}
		
		public ConferenceAddCallMember(int confSerial, Participator participator) {
			mConfSerial = confSerial;
			mParticipator = participator;
		}

		@Override
		public String getChildElementXML() {
			StringBuffer buf = new StringBuffer();
			buf.append("<jeExtension  xmlns=\"" + "http://ejiahe.com/eim/cti" + "\">");
			buf.append("<addParticipator >");
			// The serial is written as a decimal integer, for example 1024 gives
			// <serialNumber>1024</serialNumber>, and 0 for an instance built with no arguments.
			buf.append("<serialNumber>" + mConfSerial + "</serialNumber>");
			buf.append("<participator sipAccount=\"" + StringUtils.escapeForXML(mParticipator.getSipAccount())
					+ "\" callNumber=\"" + StringUtils.escapeForXML(mParticipator.getCallNumber())  + "\" name=\"" + StringUtils.escapeForXML(mParticipator.getName())  + "\" email=\"" + StringUtils.escapeForXML(mParticipator.getEmail()) + "\" />");
			buf.append("</addParticipator >");
			buf.append("</jeExtension>");
			return buf.toString();
		}


}
