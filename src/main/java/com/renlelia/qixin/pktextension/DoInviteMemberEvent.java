/*
 * Holds an invitation event for a group in the je:eim:org namespace. It records the group id, the
 * operator's jid and origin, and a list of user jids. The list can be replaced whole through
 * setUserIdList or grown one jid at a time through addUserJid.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class DoInviteMemberEvent implements PacketExtension {
	public static final String ELEMENT = "jeEvent";
	public static final String NAMESPACE = "je:eim:org";

	private String tenementId;
	private String operatorJid;
	private String operatorFrom;
	/**
	 * Starts empty. getUserIdList returns this same list object, so changes a caller makes to it
	 * show up in the event.
	 */
	private List<String> userIdList = new ArrayList<String>();

	// getters and setters
	public String getOperatorFrom() {
		return operatorFrom;
	}

	public void setOperatorFrom(String operatorFrom) {
		this.operatorFrom = operatorFrom;
	}

	public String getOperatorJid() {
		return operatorJid;
	}

	public void setOperatorJid(String operatorJid) {
		this.operatorJid = operatorJid;
	}

	public String getTenementId() {
		return tenementId;
	}

	public void setTenementId(String tenementId) {
		this.tenementId = tenementId;
	}
	
	public List<String> getUserIdList() {
		return userIdList;
	}
	
	public void setUserIdList(List<String> userList) {
		// Stores the caller's list itself, not a copy, and may store null. If it does, addUserJid
		// creates a fresh list before adding.
		userIdList = userList;
	}
	
	public void addUserJid(String jid) {
		if (userIdList == null) {
			userIdList = new ArrayList<String>();
		}
		userIdList.add(jid);
	}

	// override methods
	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
    	return null;
	}

	@Override
	public String toString() {
		return "tenementId: " + tenementId + ", operatorFrom: " + operatorFrom + ", operatorJid: " + operatorJid
				+ ", userIdList: " + userIdList.toString();
	}
}
