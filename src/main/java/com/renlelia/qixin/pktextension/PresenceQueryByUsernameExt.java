/*
 * Builds the subscribe request that asks for presences. getPresences lists each collected name as
 * a chatRoom jid when subscribeType is 22, or as a user username when it is 11. Any other type
 * yields an empty getPresences. The contact status map is only held through its getter and setter
 * and is never written into the XML.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

/**
 * 拓展订阅用户
 * 
 */
public class PresenceQueryByUsernameExt extends IQ {
	private List<String> mUsernameList = new ArrayList<String>();
	private Map<String,Integer> mContactStatusMap;
	/**
	 * The default 0 matches neither 22 nor 11. The type must be set before sending, or the request
	 * lists no entries.
	 */
	private int subscribeType = 0;
	
	public PresenceQueryByUsernameExt() {
	}
	
	public void addUsername(String username) {
		mUsernameList.add(username);
	}
	
	public void setContactStatusMap(Map<String, Integer> contactStatusMap) {
		mContactStatusMap = contactStatusMap;
    }
	
	public Map<String, Integer> getContactStatusMap() {
		return mContactStatusMap;
    }
	
	

    public int getSubscribeType() {
        return subscribeType;
    }

    public void setSubscribeType(int subscribeType) {
        this.subscribeType = subscribeType;
    }

    @Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/subscribe\">");
		// Example: with type 11 and names a and b, the element gets two user children with
		// username a and username b. Entries are inserted without escaping.
		buf.append("<getPresences>");
		// 22: 按群组jid订阅; 11: 按用户名订阅
        if (subscribeType == 22) {
        	for (String str : mUsernameList) {
        		buf.append("<chatRoom jid=\"" + str + "\" />");
			}
        } else if (subscribeType == 11) {
			for (String username : mUsernameList) {
				buf.append("<user username=\"" + username + "\" />");
			}
        }
		
		buf.append("</getPresences>");
		buf.append("</jeExtension>");

		return buf.toString();
	}
}
