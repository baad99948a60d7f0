/*
 * IQ that sends one control command to a conference through the cti service. The constructor takes
 * the conference serial number and a command code from 0 to 3. getChildElementXML turns the code
 * into a single "name = value" line inside the attibutes element.
 */
package com.renlelia.qixin.pktextension;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;

public class ConferenceAdvancedCtrlExtension extends IQ{
	private String mConfSN;
	private static final String CONF_MUTE = "ConfMute";
	private static final String CONF_LOCK = "ConfLock";
	//confCmd == 0,send all mute;confCmd == 1,send all unmute;confCmd == 2,send lock;confCmd == 3,send unlock;
	private int mCtrlCmd;
	
	public ConferenceAdvancedCtrlExtension(String confSN, int confCmd){
		mConfSN = confSN;
		mCtrlCmd = confCmd;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension  xmlns=\"" + "http://ejiahe.com/eim/cti" + "\">");
		buf.append("<controlConference >");
		buf.append("<serialNumber>" + mConfSN + "</serialNumber>");
		buf.append("<attibutes>");
		// For example, code 2 writes "ConfLock = 1" and code 1 writes "ConfMute = 0"; any code
		// outside 0–3 leaves attibutes empty.
		switch(mCtrlCmd){
		case 0:
			Log.d("AdvancedConfCtrl", "send all mute");
			// Case 0 is the only branch that also logs and ends its line with CRLF.
			buf.append(CONF_MUTE +" = "+"1\r\n");
			break;
		case 1:
			buf.append(CONF_MUTE +" = "+"0");
			break;
		case 2:
			buf.append(CONF_LOCK +" = "+"1");
			break;
		case 3:
			buf.append(CONF_LOCK +" = "+"0");
			break;
		}
		buf.append("</attibutes>");
		buf.append("</controlConference >");
		buf.append("</jeExtension>");
		return buf.toString();
	}
 
}
