/*
 * IQ that asks the cti service to call a participator back for a conference. It carries the
 * conference serial plus the participator's phone number, display name and email, all escaped as
 * element text.
 */
package com.renlelia.qixin.pktextension;

import android.content.Context;

import com.renlelia.qixin.service.Participator;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ConferenceCallBackExtension extends IQ {
	private String mConfSerial;
	/**
	 * Only the three-argument constructor sets the serial and participator. The Context-only
	 * constructor leaves both null, while getChildElementXML reads participator fields.
	 */
	private Participator mParticipator;
	private Context mContext;
	
	public ConferenceCallBackExtension(Context context){
		super();
		mContext = context;
	}
	
	public ConferenceCallBackExtension(Context context, String confSerial, Participator participator) {
		mConfSerial = confSerial;
		mParticipator = participator;
		mContext = context;
	}

	
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension  xmlns=\""+"http://ejiahe.com/eim/cti"+"\">");
		buf.append("<callback>"); 
		buf.append("<serialNumber>"+StringUtils.escapeForXML(mConfSerial)+"</serialNumber>");
		// The callback number comes from the participator's call number.
		buf.append("<callbackPhone>"+StringUtils.escapeForXML(mParticipator.getCallNumber())+"</callbackPhone>");
		buf.append("<displayName>"+StringUtils.escapeForXML(mParticipator.getName())+"</displayName>");
		buf.append("<email>"+StringUtils.escapeForXML(mParticipator.getEmail())+"</email>");
		buf.append("</callback>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
	
}
