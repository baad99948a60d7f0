/*
 * Finds the operation element and hands getTime and getPromotionItems to their own providers. For
 * every other operation it walks the remaining subtree once, feeding each recognized child into
 * result objects built up front. Only the object matching the operation is returned. Unknown
 * operations fall through to GetUsersWithAuthKeyQuery.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ContactPerson;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses jeExtension replies of the utils namespace (jeutils) by their first child: getTime
 * (SrvTimeQueryExtProvider), getPromotionItems (PromotionPlatformProvider), the invite and
 * phone-number lookups, whose user elements carry name, jid, authPhone and isRegistered, and
 * isLogFileExist, whose file elements carry name and exist, and queryUserBaseInfo, whose user
 * elements carry name, jid and description, with totalItems.
 */
public class UtilsExtensionProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		// The parser may arrive on the jeExtension start tag or already inside it. Either way, the
		// loop below advances to the first child start tag.
		int eventType = parser.getEventType();
		if (eventType == XmlPullParser.START_TAG && parser.getName().equals("jeExtension")) {
			eventType = parser.next();
		}
		while (eventType != XmlPullParser.START_TAG) {
			if (eventType == XmlPullParser.END_TAG || eventType == XmlPullParser.END_DOCUMENT) {
				// An end tag or the end of the document before any child element yields null.
				return null;
			}
			eventType = parser.next();
		}
		String operation = parser.getName();
		if (operation.equals("getTime")) {
			return new SrvTimeQueryExtProvider().parseIQ(parser);
		} else if (operation.equals("getPromotionItems")) {
			return new PromotionPlatformProvider().parseIQ(parser);
		}
		InvitePeopleQuery registered = new InvitePeopleQuery();
		InvitePeopleRequest created = new InvitePeopleRequest();
		GetUsersWithAuthKeyQuery users = new GetUsersWithAuthKeyQuery();
		IsLogFileExistExtension logFile = new IsLogFileExistExtension();
		SearchFriendsRequest search = new SearchFriendsRequest();
		boolean isSearch = operation.equals("queryUserBaseInfo");
		// isAuthKeyRegistered fills the InvitePeopleQuery list, createUsers fills the
		// InvitePeopleRequest list, and every other operation fills the GetUsersWithAuthKeyQuery
		// list. The chosen list is cleared, so it holds only users from this reply.
		List<ContactPerson> persons = operation.equals("isAuthKeyRegistered") ? registered.getRets()
				: operation.equals("createUsers") ? created.getPersonList() : users.getRets();
		persons.clear();
		// Stops at the first end tag at or above the starting depth, or at the end of the
		// document, so a cut-off stream still ends the loop.
		while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() <= depth)
				&& eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("user") && isSearch) {
					// For queryUserBaseInfo, user elements become search contacts instead of
					// persons.
					search.addSearchContact(attr(parser, "name"), attr(parser, "jid"), attr(parser, "description"));
				} else if (parser.getName().equals("totalItems")) {
					// Text that is not a whole number after trimming makes parseInt throw, and the
					// exception propagates out of parseIQ.
					search.setTotalNumber(Integer.parseInt(parser.nextText().trim()));
				} else if (parser.getName().equals("user")) {
					persons.add(new ContactPerson(attr(parser, "name"), attr(parser, "jid"), "", "",
							attr(parser, "authPhone"), Boolean.parseBoolean(attr(parser, "isInvited")),
							Boolean.parseBoolean(attr(parser, "isRegistered"))));
				} else if (parser.getName().equals("password")) {
					created.setPassword(parser.nextText());
				} else if (parser.getName().equals("file")) {
					// Each file name maps to "true" or "false". Any exist value other than true,
					// in any letter case, gives "false". A repeated name keeps its last value.
					logFile.getResultMap().put(attr(parser, "name"), String.valueOf(Boolean.parseBoolean(attr(parser, "exist"))));
				}
			}
			eventType = parser.next();
		}
		if (operation.equals("isAuthKeyRegistered")) {
			return registered;
		} else if (operation.equals("createUsers")) {
			return created;
		} else if (operation.equals("isLogFileExist")) {
			return logFile;
		} else if (isSearch) {
			return search;
		}
		return users;
	}

	/**
	 * Absent attributes become empty strings, so callers never receive null.
	 */
	private static String attr(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue("", name);
		return value == null ? "" : value;
	}

	/** Writes one user element (name, authPhone) per person, as the requests send them. */
	static void appendUsers(StringBuilder buf, List<ContactPerson> persons) {
		// A null list writes nothing; a null name or phone is written as an empty attribute.
		if (persons == null) {
			return;
		}
		for (ContactPerson person : persons) {
			buf.append("<user name=\"").append(StringUtils.escapeForXML(person.getName() == null ? "" : person.getName()))
					.append("\" authPhone=\"").append(StringUtils.escapeForXML(person.getAuthPhone() == null ? "" : person.getAuthPhone()))
					.append("\"/>");
		}
	}
}
