/*
 * One class serves both the request and the answer. A GET goes out with an empty isFirstLogin
 * element, and a RESULT writes the changed flag back.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks jeprivacy whether the password was already changed since the first login; the reply's
 * changed element is read by PrivacyExtensionProvider.
 */
public class IsFirstLoginExt extends IQ {

	private boolean mChanged = false;

	public boolean isChanged() {
		return mChanged;
	}

	public void setChanged(Boolean changed) {
		// A null Boolean counts as false, so setChanged(null) leaves isChanged() false instead of
		// failing on unboxing.
		mChanged = changed != null && changed;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/privacy\">");
		// Only RESULT writes the value. Any other type, including GET and SET, sends the empty
		// "<isFirstLogin/>".
		if (getType() == Type.RESULT) {
			buf.append("<isFirstLogin><changed>").append(mChanged).append("</changed></isFirstLogin>");
		} else {
			buf.append("<isFirstLogin/>");
		}
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
