/*
 * Builds the CTI IQ that controls a whole conference, identified by its serial number. It maps one
 * numeric command onto two attributes, ConfMute and ConfLock. Both attributes are sent on every
 * request.
 */
package com.renlelia.qixin.pktextension;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class AdvancedConfCtrlExtension extends IQ {

	private final static String CONF_MUTE = "ConfMute";
	private final static String CONF_LOCK = "ConfLock";
	
	private String mConfSN ;
	private int mCtrlCmd ;
	
	public AdvancedConfCtrlExtension(String confSN, int confCmd) {
		mConfSN = confSN;
		mCtrlCmd = confCmd;
	}
	
	@Override
	public String getChildElementXML() {		
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/cti\">");
		
		buf.append("<controlConference >");
		
		buf.append("<serialNumber>" + StringUtils.escapeForXML(mConfSN) + "</serialNumber>");
		
		buf.append("<attibutes>");
		
		// 0: 全体静音, 1: 取消全体静音
		buf.append("<att name= \"" + CONF_MUTE + "\">");
		// Command 0 sends ConfMute 1 and command 1 sends 0. Any other command also sends 0, so a
		// lock or unlock command carries ConfMute 0 as well.
		switch (mCtrlCmd) {
		case 0:
			Log.d("AdvancedConfCtrl", "send all mute");
			buf.append("1");
			break;
		case 1:
			buf.append("0");
			break;
		default:
			buf.append("0");
			break;
		}
		buf.append("</att>");

		// 2: 锁定会议, 3: 解锁会议
		buf.append("<att name= \"" + CONF_LOCK + "\">");
		// Command 2 sends ConfLock 1; every other command, including 0 and 1, sends 0. For
		// example, command 0 produces ConfMute 1 with ConfLock 0.
		switch (mCtrlCmd) {
		case 2:
			buf.append("1");
			break;
		case 3:
			buf.append("0");
			break;

		default:
			buf.append("0");
			break;
		}
		buf.append("</att>");

		buf.append("</attibutes>");
		buf.append("</controlConference >");
		buf.append("</jeExtension>");
		return buf.toString();
	}

}
