/*
 * Builds a subscribe element whose optional type attribute also decides the child element name.
 * setContactStatusMap replaces the map outright, so getContactStatusMap returns whichever map was
 * set last, or the initial empty one.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Subscribes at jesubscribe to the presence of contacts (subscribe): the listed jids, or with none
 * all of the user's groups. The reply (GroupSubscribeProvider) gives the online state of each
 * contact as a bit mask per client type.
 */
public class GroupSubscribe extends IQ {

	/**
	 * Duplicates are kept, so a jid added twice is written twice.
	 */
	private final List<String> mJidList = new ArrayList<String>();
	private Map<String, Integer> mContactStatusMap = new HashMap<String, Integer>();
	/**
	 * A value of 0 leaves out the type attribute entirely.
	 */
	private int mSubscribeType = 0;

	public void addJidItem(String jid) {
		mJidList.add(jid);
	}

	public void addAllJidItem(List<String> jids) {
		mJidList.addAll(jids);
	}

	/** 11 subscribes users, 22 the members of chat rooms (as in PresenceQueryByUsernameExt). */
	public void setSubscribeType(int type) {
		mSubscribeType = type;
	}

	public Map<String, Integer> getContactStatusMap() {
		return mContactStatusMap;
	}

	public void setContactStatusMap(Map<String, Integer> contactStatusMap) {
		mContactStatusMap = contactStatusMap;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/subscribe\">");
		buf.append("<subscribe");
		// Type 22 with jid r@x gives "<subscribe type=\"22\"><chatRoom jid=\"r@x\"/></subscribe>".
		// Type 0 with no jids gives "<subscribe></subscribe>", which is the "all groups" form the
		// class doc describes.
		if (mSubscribeType != 0) {
			buf.append(" type=\"").append(mSubscribeType).append("\"");
		}
		buf.append(">");
		for (String jid : mJidList) {
			// Every type other than 22, including 11 and 0, writes user elements.
			buf.append(mSubscribeType == 22 ? "<chatRoom jid=\"" : "<user jid=\"")
					.append(StringUtils.escapeForXML(jid)).append("\"/>");
		}
		buf.append("</subscribe>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
