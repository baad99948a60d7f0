/*
 * Works like IsFirstLoginExt. Any type other than RESULT sends the empty element, and a RESULT
 * writes isForce together with an optional text.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks jeprivacy whether the user must change the password; the reply's isForce and text are
 * read by PrivacyExtensionProvider.
 */
public class IsForcePwdChangeExt extends IQ {

	private boolean mIsForce = false;
	private String mText;

	public boolean isForce() {
		return mIsForce;
	}

	public void setIsForce(boolean isForce) {
		mIsForce = isForce;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/privacy\">");
		if (getType() == Type.RESULT) {
			// A RESULT with isForce true and a null text gives
			// "<isForcePwdChange><isForce>true</isForce></isForcePwdChange>".
			buf.append("<isForcePwdChange><isForce>").append(mIsForce).append("</isForce>");
			if (mText != null) {
				// The text is escaped because it is free-form and can contain XML special
				// characters.
				buf.append("<text>").append(StringUtils.escapeForXML(mText)).append("</text>");
			}
			buf.append("</isForcePwdChange>");
		} else {
			buf.append("<isForcePwdChange/>");
		}
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
