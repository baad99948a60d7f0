/*
 * Asks for one page of friends, using a start index and a page size sent as plain numbers. The
 * reply side fills mFriendIds and mTotalItems on this same instance, so one object holds both the
 * request and its result.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks for a page of the user's friends (getFriends in je:eim:friend); FriendProvider reads the
 * friend jids and their total of the reply.
 */
public class GetFriendsRequest extends IQ {

	/**
	 * With the defaults, the request asks for the first 1000 friends: startIndex 0 and maxNumber
	 * 1000.
	 */
	private int mStartIndex = 0;
	private int mMaxNumber = 1000;
	private final List<String> mFriendIds = new ArrayList<String>();
	/**
	 * Stays 0 until set. setTotalItems accepts null, after which getTotalItems returns null.
	 */
	private Integer mTotalItems = 0;

	public void setStartIndex(int startIndex) {
		mStartIndex = startIndex;
	}

	public void setMaxNumber(int maxNumber) {
		mMaxNumber = maxNumber;
	}

	public void addFriendId(String jid) {
		mFriendIds.add(jid);
	}

	public List<String> getFriendIds() {
		return mFriendIds;
	}

	public void setTotalItems(Integer totalItems) {
		mTotalItems = totalItems;
	}

	public Integer getTotalItems() {
		return mTotalItems;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"je:eim:friend\">");
		// The ints are appended directly and need no escaping. For example, setStartIndex(20) with
		// the default size gives
		// "<getFriends><startIndex>20</startIndex><maxNumber>1000</maxNumber></getFriends>".
		buf.append("<getFriends><startIndex>").append(mStartIndex).append("</startIndex>");
		buf.append("<maxNumber>").append(mMaxNumber).append("</maxNumber></getFriends>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
