/*
 * Builds an IQ request that changes one conference participant's call number. The constructor
 * copies the participant's current and new numbers, SIP account, name and email, plus the
 * conference serial number, and getChildElementXML writes them as an updateParticipator element.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Participator;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ConferenceModifyPhoneExtension extends IQ {

    private String mSerialNumber;
    private String mSipAccount;
    private String mOldPhoneNum;
    private String mNewPhoneNum;
    private String mName;
    private String mEmail;

    /**
     * Values are read once here, so later changes to the participator object do not alter this
     * request.
     */
    public ConferenceModifyPhoneExtension(Participator participator, String serialNumber) {
        mOldPhoneNum = participator.getCallNumber();
        mNewPhoneNum = participator.getNewCallNumber();
        mSipAccount = participator.getSipAccount();
        mName = participator.getName();
        mEmail = participator.getEmail();
        mSerialNumber = serialNumber;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();

        buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/cti\">");
        buf.append("<updateParticipator>");

        buf.append("<serialNumber>" + StringUtils.escapeForXML(mSerialNumber) + "</serialNumber>");

        // Each field is XML-escaped before it goes into an attribute value, so a quote or
        // ampersand in a name or email keeps the attribute well formed.
        buf.append("<participator sipAccount=\"" + StringUtils.escapeForXML(mSipAccount)
                + "\" oldCallNumber=\"" + StringUtils.escapeForXML(mOldPhoneNum)
                + "\" newCallNumber=\"" + StringUtils.escapeForXML(mNewPhoneNum)
                + "\" name=\"" + StringUtils.escapeForXML(mName)
                + "\" email=\"" + StringUtils.escapeForXML(mEmail) + "\"/>");

        buf.append("</updateParticipator>");

        buf.append("</jeExtension>");

        return buf.toString();
    }
}
