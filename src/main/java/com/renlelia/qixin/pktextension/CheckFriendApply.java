/*
 * Builds a jeEvent extension in the je:eim:friend namespace that lists friend applications as
 * from/to pairs. Applications are collected through the two add methods, and toXML then writes one
 * friendApply element for each, in insertion order.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.FriendApply;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class CheckFriendApply implements PacketExtension {
	
	// 请求元素名
	public static final String ELEMENT = "jeEvent";
	// 请求命名空间
	public static final String NAMESPACE = "je:eim:friend";
	
	/**
	 * Stays null until the first add call, and toXML iterates it without a null check, so at least
	 * one add must come first.
	 */
	private List<FriendApply> mFriendApplyList;
	
	public void addFriendApplyList(List<FriendApply> friendApplyList) {
		if(mFriendApplyList == null) {
			mFriendApplyList = new ArrayList<FriendApply>();
		}
		mFriendApplyList.addAll(friendApplyList);
	}
	
	public void addFriendApply(FriendApply friendApply) {
		if(mFriendApplyList == null) {
			mFriendApplyList = new ArrayList<FriendApply>();
		}
		mFriendApplyList.add(friendApply);
	}
	
	public String toXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<" + ELEMENT + " " + "xmlns=\"" + NAMESPACE + "\">");
		buf.append("<checkFriendApply>");
		// With one application from "a" to "b", the loop adds <friendApply from="a"  to="b" />;
		// both values pass through escapeForXML first.
		for (FriendApply friendApply : mFriendApplyList) {
			buf.append("<friendApply from=\"" + StringUtils.escapeForXML(friendApply.getFrom())
					+ "\"  to=\"" + StringUtils.escapeForXML(friendApply.getTo()) + "\" />");
		}
		buf.append("</checkFriendApply>");
		buf.append("</" + ELEMENT + ">");
		return buf.toString();
	}

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return NAMESPACE;
	}
}
