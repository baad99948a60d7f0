/*
 * One class serves both the query and the answer. A request carries an empty getOrgVersion, while
 * a RESULT that holds a version writes that version back.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks jeorganization for the organization version (getOrgVersion in the organization
 * namespace); OrgExtensionProvider reads the version of the reply.
 */
public class GetOrgVersionExtension extends IQ {

	private String mVersion;

	public void setVersion(String version) {
		mVersion = version;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/organization\">");
		// Both conditions must hold. A RESULT with no version falls back to "<getOrgVersion/>",
		// the same form that a GET sends.
		if (getType() == Type.RESULT && mVersion != null) {
			buf.append("<getOrgVersion><version>").append(mVersion).append("</version></getOrgVersion>");
		} else {
			buf.append("<getOrgVersion/>");
		}
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
