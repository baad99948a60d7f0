/*
 * Passes the given people through UtilsExtensionProvider.appendUsers inside isAuthKeyRegistered.
 * The people in the answer are gathered in mRets on this same instance.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ContactPerson;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks jeutils which of the given phone numbers already belong to a registered user
 * (isAuthKeyRegistered). The reply (UtilsExtensionProvider) lists each person with isRegistered.
 */
public class InvitePeopleQuery extends IQ {

	/**
	 * The default is an empty list, which sends "<isAuthKeyRegistered></isAuthKeyRegistered>".
	 * setQueryNums stores the caller's list itself.
	 */
	private List<ContactPerson> mQueryNums = new ArrayList<ContactPerson>();
	/**
	 * Final; results are added to the list that getRets returns.
	 */
	private final List<ContactPerson> mRets = new ArrayList<ContactPerson>();

	public void setQueryNums(List<ContactPerson> persons) {
		mQueryNums = persons;
	}

	public List<ContactPerson> getRets() {
		return mRets;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/utils\">");
		buf.append("<isAuthKeyRegistered>");
		UtilsExtensionProvider.appendUsers(buf, mQueryNums);
		buf.append("</isAuthKeyRegistered>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
