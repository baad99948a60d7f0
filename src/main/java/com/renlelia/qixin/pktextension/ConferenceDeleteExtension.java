/*
 * IQ that asks the cti service to delete the conference with the given serial number.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

public class ConferenceDeleteExtension extends IQ{
	/**
	 * The no-arg constructor leaves this null, and the serial is written unescaped, so it then
	 * appears as "null".
	 */
	private String mConfSerial;
	
	public ConferenceDeleteExtension(){
		super();
	}
	public ConferenceDeleteExtension(String confSerial){
		mConfSerial = confSerial;
	}
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension  xmlns=\"" + "http://ejiahe.com/eim/cti" + "\">");
		buf.append("<delConference>"); 
		buf.append("<serialNumber>" + mConfSerial + "</serialNumber>");
		buf.append("</delConference>");
		buf.append("</jeExtension>");
		return buf.toString();
	}

}
