/*
 * Sends two query lists in one element. The ContactPerson entries come first, written by
 * UtilsExtensionProvider.appendUsers, and the bare phone numbers follow as authPhone attributes.
 * The users found are gathered in mRets and returned by getRets.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ContactPerson;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks jeutils for the registered users behind phone numbers (getUsersWithAuthKey). The reply
 * (UtilsExtensionProvider) lists each found user with name, jid and phone.
 */
public class GetUsersWithAuthKeyQuery extends IQ {

	/**
	 * Both setters store the caller's list itself rather than a copy, so changes the caller makes
	 * before sending show up in getChildElementXML.
	 */
	private List<ContactPerson> mQueryNums = new ArrayList<ContactPerson>();
	private List<String> mQueryPhoneNums = new ArrayList<String>();
	/**
	 * Final and initially empty. Results can only be added through the list reference that getRets
	 * returns.
	 */
	private final List<ContactPerson> mRets = new ArrayList<ContactPerson>();

	public void setQueryNums(List<ContactPerson> persons) {
		mQueryNums = persons;
	}

	public void setQueryPhoneNums(List<String> phoneNums) {
		mQueryPhoneNums = phoneNums;
	}

	public List<ContactPerson> getRets() {
		return mRets;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/utils\">");
		buf.append("<getUsersWithAuthKey>");
		// With both lists empty, the element is "<getUsersWithAuthKey></getUsersWithAuthKey>".
		UtilsExtensionProvider.appendUsers(buf, mQueryNums);
		for (String phone : mQueryPhoneNums) {
			buf.append("<user authPhone=\"").append(StringUtils.escapeForXML(phone)).append("\"/>");
		}
		buf.append("</getUsersWithAuthKey>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
