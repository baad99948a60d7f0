/*
 * Builds the IQ that asks the server for the vCards of a set of JIDs, and also holds data a caller
 * gathers around that request: a resume time plus lists of Vcard and Avatar objects that grow
 * through the add methods. Only a non-RESULT instance writes a child element: a getVCard query
 * with one user element per JID. The time given to the second constructor is stored but never
 * written into the XML.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.service.Vcard;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class VcardGet extends IQ {

	private String mResumeTime = "";
	private ArrayList<Vcard> mResumeVcardList = new ArrayList<Vcard>();
	private ArrayList<Avatar> mResumeAvatarList = new ArrayList<Avatar>();

	/**
	 * Starts as an empty list; setJids swaps in the caller's list itself, and getJids returns that
	 * same list, so later edits change what gets serialized.
	 */
	private List<String> jids = new ArrayList<String>();

	private String mTime = null;

	public VcardGet() {
	}

	public VcardGet(String time) {
		mTime = time;
	}

	public String getResumeTime() {
		return mResumeTime;
	}

	public void setResumeTime(String mResumeTime) {
		this.mResumeTime = mResumeTime;
	}

	public ArrayList<Vcard> getResumeVcardList() {
		return mResumeVcardList;
	}

	public void addResumeVcardList(Vcard mVcrad) {
		this.mResumeVcardList.add(mVcrad);
	}

	public ArrayList<Avatar> getResumeAvatarList() {
		return mResumeAvatarList;
	}

	public void addResumeAvatarList(Avatar mAvatar) {
		this.mResumeAvatarList.add(mAvatar);
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String mTime) {
		this.mTime = mTime;
	}
	
	public List<String> getJids() {
		return jids;
	}

	public void setJids(List<String> jids) {
		this.jids = jids;
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// A RESULT-typed instance writes an empty child element; any other type gets the query.
		if (getType().equals(IQ.Type.RESULT)) {
			;
		} else {
			buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/organization\">").append("<getVCard>");
			// Each JID is XML-escaped into its own user element, so an empty list still sends an
			// empty getVCard element.
			for ( String jid : jids ) {
				buf.append("<user jid=\"" + StringUtils.escapeForXML(jid) + "\" />");
			}
			buf.append("</getVCard>").append("</jeExtension>");
		}

		return buf.toString();
	}

}
