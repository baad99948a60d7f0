/*
 * IQ that asks the cti service for its privacy configuration and holds the parts of the answer:
 * available minutes, whether extension call limits are enabled, and a CallTimeLimit. The request
 * body is fixed and does not depend on any field, so the fields only carry reply data set through
 * the setters.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.CallTimeLimit;

import org.jivesoftware.smack.packet.IQ;

public class AvailMinExtension extends IQ {

	public static final String NAMESPACE = "http://ejiahe.com/eim/cti";
	
	public static final String ELEMENT = "jeExtension";
	
	private String availableMinute;
	/**
	 * Reads as true until setExtCallLimitEnable changes it.
	 */
	private boolean isExtCallLimitEnable = true;
	private CallTimeLimit mCallTimeLimit = null;

	public boolean isExtCallLimitEnable() {
		return isExtCallLimitEnable;
	}

	public void setExtCallLimitEnable(boolean isExtCallLimitEnable) {
		this.isExtCallLimitEnable = isExtCallLimitEnable;
	}

	public AvailMinExtension() {
    }
	
	public String getAvailableMinute() {
		return availableMinute;
	}

	public void setAvailableMinute(String availableMinute) {
		this.availableMinute = availableMinute;
	}
	
	public CallTimeLimit getCallTimeLimit() {
		// Creates an empty CallTimeLimit the first time it is asked for, so callers never get null
		// here, even after setCallTimeLimit(null).
		if(mCallTimeLimit == null){
			mCallTimeLimit = new CallTimeLimit();
		}
		return mCallTimeLimit;
	}
	
	public void setCallTimeLimit(CallTimeLimit callTimeLimit) {
		this.mCallTimeLimit = callTimeLimit;
	}

	@Override
	public String getChildElementXML() {
	    /*
	     * <iq type="get"> <jeExtension xmlns = "http://ejiahe.com/eim/cti">
	     * <getPrivacyConfig></getPrivacyConfig> </jeExtension> </iq>
	     */
	    StringBuilder strBuf = new StringBuilder();
        // The same element is written whatever the IQ type or field values.
        strBuf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/cti\">");
        strBuf.append("<getPrivacyConfig/>");
        strBuf.append("</jeExtension>");
        String mSendStr = strBuf.toString();
		return mSendStr;
	}
	
	
}
