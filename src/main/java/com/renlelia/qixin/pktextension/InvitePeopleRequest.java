/*
 * Has the same shape as InvitePeopleQuery but uses createUsers. The person list is sent and
 * returned as the same reference. The password can be read by any caller, but it is stored only by
 * code in this package.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ContactPerson;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks jeutils to create accounts for the given people, logging in with their phone number
 * (createUsers). The reply (UtilsExtensionProvider) carries the initial password and the people
 * whose accounts were made.
 */
public class InvitePeopleRequest extends IQ {

	private List<ContactPerson> mPersonList = new ArrayList<ContactPerson>();
	/**
	 * Null until setPassword is called.
	 */
	private String mPassword;

	public void setPersonList(List<ContactPerson> persons) {
		mPersonList = persons;
	}

	public List<ContactPerson> getPersonList() {
		return mPersonList;
	}

	public String getPassword() {
		return mPassword;
	}

	/**
	 * Package-private, so code outside this package cannot overwrite the password held here.
	 */
	void setPassword(String password) {
		mPassword = password;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/utils\">");
		buf.append("<createUsers>");
		UtilsExtensionProvider.appendUsers(buf, mPersonList);
		buf.append("</createUsers>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
