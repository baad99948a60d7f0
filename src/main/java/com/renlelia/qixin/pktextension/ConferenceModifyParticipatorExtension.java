/*
 * IQ that asks the cti service to change one participator's role and name in a conference. The
 * conference and the participator are both identified by integer ids.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ConferenceModifyParticipatorExtension extends IQ{
	/**
	 * The no-arg constructor leaves all three ints at 0 and the name null.
	 */
	private int mConfSerial;
	private int mParticipatorId;
	private int mRole;
	private String mName;
	
	public ConferenceModifyParticipatorExtension(){
		
	}
	
	public ConferenceModifyParticipatorExtension(int confSerial, int participatorId, int role, String name){
		mConfSerial = confSerial;
		mParticipatorId = participatorId;
		mRole = role;
		mName = name;
	}
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension  xmlns=\"" + "http://ejiahe.com/eim/cti" + "\">");
		buf.append("<modifyParticipator>");
		buf.append("<serialNumber>"+mConfSerial + "</serialNumber>");
		// The id and role are written as plain integers, for example id 5 and role 1 give id="5"
		// role="1"; only the name is escaped.
		buf.append("<participator id=\""+mParticipatorId+"\" role=\""+mRole+"\" name=\""+StringUtils.escapeForXML(mName)+"\" />");
		buf.append("</modifyParticipator>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
	

}
