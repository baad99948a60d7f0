/*
 * Builds a subscribeVCard request from JIDs added one at a time. It also holds a map that is
 * filled from the reply with the vCard version for each user. Only the JID list is serialized.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Subscribes at jesubscribe to vCard changes of the listed users (subscribeVCard). A reply
 * holds, for each user, the main version of the vCard on the server (user@jid,mainVersion).
 */
public class SubscribeVCard extends IQ {

	/**
	 * Insertion order is kept, and duplicates are not removed, so adding a JID twice sends it
	 * twice.
	 */
	private final List<String> mJidList = new ArrayList<String>();
	/**
	 * Reply-side state, returned directly by the getter so a reply handler can fill it. It is not
	 * written into the request.
	 */
	private final Map<String, String> mVCardVersionMap = new HashMap<String, String>();

	public void addJidItem(String jid) {
		mJidList.add(jid);
	}

	public Map<String, String> getVCardVersionMap() {
		return mVCardVersionMap;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/subscribe\">");
		buf.append("<subscribeVCard>");
		// With no JIDs added, the request carries an empty subscribeVCard element. Each JID is
		// escaped because it sits inside a quoted attribute.
		for (String jid : mJidList) {
			buf.append("<user jid=\"").append(StringUtils.escapeForXML(jid)).append("\"/>");
		}
		buf.append("</subscribeVCard>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
