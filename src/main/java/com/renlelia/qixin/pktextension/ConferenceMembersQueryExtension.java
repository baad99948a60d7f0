/*
 * IQ that asks the cti service for a conference's details by serial number and conference SIP
 * account. mProperty is only stored and returned through its accessors and is not part of the
 * request.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ConferenceProperty;

import org.jivesoftware.smack.packet.IQ;

public class ConferenceMembersQueryExtension extends IQ {
	private String mConfSerial;
	private String mConfSip;
	/**
	 * Nothing in getChildElementXML reads mProperty.
	 */
	private ConferenceProperty mProperty;
	
	public ConferenceMembersQueryExtension(){
		super();
	}
	
	public ConferenceMembersQueryExtension(String confSerial, String confSip){
		mConfSerial = confSerial;
		mConfSip = confSip;
	}

	public void setProperty(ConferenceProperty property) {
		mProperty = property;
	}
	public ConferenceProperty getProperty() {
		return mProperty;
	}


	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension  xmlns=\"" + "http://ejiahe.com/eim/cti" + "\">");
		buf.append("<queryConference>"); 
		// Both elements are always written, unescaped. A null argument, as with the no-arg
		// constructor, appears as the text "null".
		buf.append("<serialNumber>" + mConfSerial + "</serialNumber>");//组件必须包含同一个会议的会议号和组会议SIP账号之一
		buf.append("<conferenceSipAccount>" + mConfSip + "</conferenceSipAccount>"); //组件必须包含同一个会议的会议号和组会议SIP账号之一
		buf.append("</queryConference>");
		buf.append("</jeExtension>");
		return buf.toString();
	}

}
