/*
 * IQ that asks the server to bind a new mobile number, proved by an authentication code. Both
 * values are XML-escaped into newMobile and authCode inside a bindAuthKey element under the
 * je:eim:org namespace.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class BindAuthPhone extends IQ{
	private String mAuthPhone;
	private String mAuthCode;
	
	public BindAuthPhone() {
		
	}
	
	/**
	 * Sets both values at once; the no-argument constructor leaves them for the setters.
	 */
	public BindAuthPhone(String authPhone, String authCode) {
		this.mAuthPhone = authPhone;
		this.mAuthCode = authCode;
	}
	
	public String getAuthCode() {
		return mAuthCode;
	}
	
	public void setAuthCode(String authCode) {
		this.mAuthCode = authCode;
	}
	
	public String getAuthPhone() {
		return mAuthPhone;
	}
	
	public void setAuthPhone(String authPhone) {
		this.mAuthPhone = authPhone;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension xmlns=\"je:eim:org\">");
		buf.append("<bindAuthKey>");
		// escapeForXML turns markup characters into entities, so an & in either value is sent as
		// &amp; and the element stays well formed.
		buf.append("<newMobile>").append(StringUtils.escapeForXML(this.mAuthPhone)).append("</newMobile>");
		buf.append("<authCode>").append(StringUtils.escapeForXML(this.mAuthCode)).append("</authCode>");
		buf.append("</bindAuthKey>");
		buf.append("</jeExtension>");
		return buf.toString();
	}

}
