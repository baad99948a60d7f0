/*
 * Builds a getApplyList request whose only input is the optional start time. The same object is
 * later filled with FriendApply entries through addFriendApplyList, so one instance serves as both
 * the request and the parsed reply.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.FriendApply;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks for the friend applications made to or by the user that changed since a time
 * (getApplyList in je:eim:friend); FriendProvider reads the applications of the reply.
 */
public class GetFriendApplyList extends IQ {

	private String mStartTime;
	/**
	 * Starts empty and only grows. getFriendApplyList hands out this live list rather than a copy,
	 * so callers see entries added afterwards.
	 */
	private final List<FriendApply> mFriendApplyList = new ArrayList<FriendApply>();

	public void setStartTime(String startTime) {
		mStartTime = startTime;
	}

	public void addFriendApplyList(FriendApply friendApply) {
		mFriendApplyList.add(friendApply);
	}

	public List<FriendApply> getFriendApplyList() {
		return mFriendApplyList;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"je:eim:friend\">");
		buf.append("<getApplyList>");
		// With no start time set, the element goes out empty as "<getApplyList></getApplyList>".
		// The time is escaped because it is written as element text.
		if (mStartTime != null) {
			buf.append("<startTime>").append(StringUtils.escapeForXML(mStartTime)).append("</startTime>");
		}
		buf.append("</getApplyList>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
