/*
 * Builds the IQ child XML for refusing an organization invite. The admin id and tenement id are
 * held in fields with getters and setters, and getChildElementXML writes them into a refuseInvite
 * element inside a jeExtension in the je:eim:org namespace.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class RefuseOrgRequest extends IQ {


	private String mAdminId;
	private String mTenementId;

	public RefuseOrgRequest(){

	}
	public RefuseOrgRequest(String adminId) {
		super();
		this.mAdminId = adminId;
	}
	
	public String getAdminId() {
		return mAdminId;
	}

	public void setAdminId(String mAdminId) {
		this.mAdminId = mAdminId;
	}

	public String getTenementId() {
		return mTenementId;
	}

	public void setTenementId(String mTenementId) {
		this.mTenementId = mTenementId;
	}
	
	public String getChildElementXML() {

		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension xmlns=\"je:eim:org\">");
		buf.append("<refuseInvite>");
		// The one-argument constructor sets only the admin id, so the tenement id has to come from
		// setTenementId.
		buf.append("<admin jid=\"" + StringUtils.escapeForXML(mAdminId) + "\"/>");
		buf.append("<tenement id=\"" + StringUtils.escapeForXML(mTenementId) + "\"/>");
		buf.append("</refuseInvite>");
		buf.append("</jeExtension>");


		return buf.toString();
	}
}
