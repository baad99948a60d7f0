/*
 * Builds the request that invites members into a tenement. For any type but RESULT, it emits a
 * jeExtension with an invite element holding the tenement id and one user element per list entry.
 * Entries containing the service name go out as jids. Other entries are treated as mobile numbers
 * and sent with a display name found in the local contacts through the stored Context. The
 * no-argument constructor leaves both the list and the Context null. addInviteMember creates the
 * list on demand.
 */
package com.renlelia.qixin.pktextension;

import android.content.Context;

import com.renlelia.qixin.providers.LocalContactHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class OrgInviteMembersRequest extends IQ{
	
	private String mTid;
	
	private List<String> mOrgInviteList;
	
	private String mServiceName;
	
	/**
	 * Needed only for the contact-name lookup of mobile entries.
	 */
	private Context mContext = null;
	
	public OrgInviteMembersRequest() {

	}
	
	public OrgInviteMembersRequest(Context context){
		mOrgInviteList = new ArrayList<String>();
		mContext = context;
	}
	/**
	 * @return the tid
	 */
	public String getTid() {
		return mTid;
	}
	/**
	 * @param tid the tid to set
	 */
	public void setTid(String tid) {
		this.mTid = tid;
	}
	
	public void setOrgInviteList(List<String> orgInviteList){
		mOrgInviteList = orgInviteList;
	}
	
	/**
	 * Creates the list on first use, so adding works after either constructor.
	 */
	public void addInviteMember(String jid){
		if (mOrgInviteList==null)
			mOrgInviteList = new ArrayList<String>();
		mOrgInviteList.add(jid);
	}
	
	public List<String> getOrgInviteList() {
		// Callers receive an empty list instead of null when nothing has been added.
		return mOrgInviteList==null?Collections. <String> emptyList():mOrgInviteList;
	}
	
	public void setServiceName(String serviceName){
		mServiceName = serviceName;
	}

	@Override
	public String getChildElementXML() {
		String reStr = "";
		if (getType() == IQ.Type.RESULT) {
			reStr = "";
		} else {
			StringBuffer buf = new StringBuffer();
			buf.append("<jeExtension xmlns=\"" + "je:eim:org" +"\">");
			buf.append("<invite>");
			buf.append("<tenement id=\"" +mTid + "\"/>");
			for (String sjids:mOrgInviteList) {
				// 含有服务名的是jid，否则视为手机号
				if (sjids.contains(mServiceName)) {
					buf.append("<user jid=\"" +sjids + "\"/>");
				}else{
					String name = LocalContactHelper.getHelperInstance(mContext).getLocalContactNameByPhoneNum(sjids);
					// Only the contact name is passed through escapeForXML. The mobile value is
					// inserted as it stands.
					buf.append("<user mobile=\"" +sjids + "\"" + " name=\"" + StringUtils.escapeForXML(name) + "\"/>");
				}
			}
			buf.append("</invite>");
			buf.append("</jeExtension>");
			reStr = buf.toString();
		}
		return reStr;
	}
	

	
}
