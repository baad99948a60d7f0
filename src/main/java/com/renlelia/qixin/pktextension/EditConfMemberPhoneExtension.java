/*
 * Builds the IQ that changes a conference participant's phone number, in the cti namespace. The
 * constructor copies the old and new call numbers, SIP account, name and email from a
 * Participator, along with a serial number. getChildElementXML writes these as a serialNumber
 * element followed by one escaped participator element, both inside updateParticipator.
 */
package com.renlelia.qixin.pktextension;

import android.content.Context;

import com.renlelia.qixin.service.Participator;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * <code>
 * 	<jeExtension xmlns="http://ejiahe.com/eim/cti">
 * 		<updateParticipator>
 * 			<serialNumber></serialNumber>
 * 			<participator sipAccount="" oldCallNumber="" newCallNumber="" name="" email="" />
 * 		</updateParticipator>
 * 	</jeExtension>
 * 
 * <code>
 */
public class EditConfMemberPhoneExtension extends IQ {
	
	/**
	 * The empty defaults are overwritten in the constructor, so each field ends up holding
	 * whatever the Participator returned.
	 */
	private String mSerialNumber = "";
	private String mOldPhoneNum = "";
	private String mNewPhoneNum = "";
	private String mSipAccount = "";
	private String mName = "";
	private String mEmail = "";
	private Context mContext;
	
	public EditConfMemberPhoneExtension(Context context, Participator participator, String sn) {
		// The values are read once, here. Later changes to the Participator do not reach this
		// request.
		mOldPhoneNum = participator.getCallNumber();
		mNewPhoneNum = participator.getNewCallNumber();
		mSipAccount = participator.getSipAccount();
		mName = participator.getName();
		mEmail = participator.getEmail();
		mSerialNumber = sn;
		mContext = context;
	}

	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
        buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/cti\">"); 
        buf.append("<updateParticipator>"); 
        buf.append("<serialNumber>" + StringUtils.escapeForXML(mSerialNumber) + "</serialNumber>");
        // All five attribute values are escaped, so names or emails containing quotes or
        // ampersands keep the XML well formed.
        buf.append("<participator sipAccount=\"" + StringUtils.escapeForXML(mSipAccount) + "\" oldCallNumber=\"" + StringUtils.escapeForXML(mOldPhoneNum) +
        		"\" newCallNumber=\"" + StringUtils.escapeForXML(mNewPhoneNum) + "\" name=\"" + StringUtils.escapeForXML(mName) + "\" email=\"" + StringUtils.escapeForXML(mEmail) + "\"/>");
        buf.append("</updateParticipator>"); 
        buf.append("</jeExtension>"); 
		return buf.toString();
	}

}
