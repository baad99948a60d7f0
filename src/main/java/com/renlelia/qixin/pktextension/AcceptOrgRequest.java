/*
 * Builds the org-protocol IQ payload that accepts an enterprise invitation. It carries the
 * inviting admin's JID and the tenement id. Both values come from the constructor or the setters
 * and are read only when the packet is serialized.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 接受企业邀请请求
 */
public class AcceptOrgRequest extends IQ {
	private String mAdminId;
	private String mTenementId;
	
	public AcceptOrgRequest(){
		
	}
	
	public AcceptOrgRequest(String adminId){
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

	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension xmlns=\"je:eim:org\">");
		buf.append("<acceptInvite>");
		buf.append("<admin jid=\"" + StringUtils.escapeForXML(mAdminId) + "\"/>");
		// Both elements are always written, so the tenement id has to be set along with the admin
		// id before the packet is sent.
		buf.append("<tenement id=\"" + StringUtils.escapeForXML(mTenementId) + "\"/>");
		buf.append("</acceptInvite>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
