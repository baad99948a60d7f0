/*
 * Request packet that invites contacts through the utils extension. The person list, either
 * replaced by setPersonList or grown by addContactPerson, is written by getChildElementXML as one
 * user element per entry.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ContactPerson;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * @ClassName: InviteUsersRequest
 * @Description: 邀请用户请求
 *
 **/

public class InviteUsersRequest extends IQ{
	/**
	 * Starts as a new list, so contacts can be added without first calling setPersonList.
	 * setPersonList swaps in the caller's list, and later adds go into that list.
	 */
	private List<ContactPerson> mPersonList = new ArrayList<ContactPerson>();

	public void setPersonList(List<ContactPerson> personList) {
		this.mPersonList = personList;
	}

	public void addContactPerson(ContactPerson contactPerson) {
		this.mPersonList.add(contactPerson);
	}

	public List<ContactPerson> getPersonList() {
		return mPersonList;
	}

	@Override
	public String getChildElementXML() {
		// No type check is made here, so every packet type writes the element. An empty list gives
		// an inviteUsers element with no user children.
		StringBuffer buf = new StringBuffer();

		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/utils\">");
		buf.append("<inviteUsers>");
		for (ContactPerson cp : mPersonList) {
			buf.append("<user");
			// Both attributes are escaped for XML, so quotes or ampersands in a phone or name stay
			// inside the attribute value.
			buf.append(" authPhone=\"" + StringUtils.escapeForXML(cp.getAuthPhone()) + "\"");
			buf.append(" name=\"" + StringUtils.escapeForXML(cp.getName()) + "\"");
			buf.append(" />");
		}
		buf.append("</inviteUsers>");
		buf.append("</jeExtension>");

		return buf.toString();
	}
}
