/*
 * IQ that asks the cti service to remove participators from a conference given by serial number.
 * Each removed participator is identified by its SIP account and call number.
 */
package com.renlelia.qixin.pktextension;

import android.content.Context;

import com.renlelia.qixin.service.Participator;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ConferenceDelParticipatorExtension extends IQ {
	private String mSerialNumber;
	/**
	 * The list is kept as passed in, so changes made to it before serialization show up in the
	 * request.
	 */
	private List<Participator> mParticipatorList;
	private Context mContext;
	
	public ConferenceDelParticipatorExtension(Context context, String serialNumber, List<Participator> list) {
		mSerialNumber = serialNumber;
		mParticipatorList = list;
		mContext = context;
	}

	
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension  xmlns=\"" + "http://ejiahe.com/eim/cti" + "\">");
		buf.append("<delParticipator>"); 
		buf.append("<serialNumber>" + StringUtils.escapeForXML(mSerialNumber) +"</serialNumber>");
		buf.append("<participators>");
		// One participator element is written per list entry; an empty list yields an empty
		// participators element.
		for(Participator participator : mParticipatorList) {
			buf.append("<participator "+"sipAccount=\""+StringUtils.escapeForXML(participator.getSipAccount())+
					"\" callNumber=\"" + StringUtils.escapeForXML(participator.getCallNumber())+ "\"/>");
		}
		buf.append("</participators>");
		buf.append("</delParticipator>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
	
	
	
	
}
