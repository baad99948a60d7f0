/*
 * Carries tenement details (id, name, admin JID and name, creation date, user count) as a Smack
 * packet extension, held in plain fields behind getters and setters. It answers to element jeEvent
 * in namespace je:eim:org. toString joins all six fields into one comma-separated line.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class CancelInviteEvent implements PacketExtension {

	public static final String ELEMENT = "jeEvent";
	/**
	 * The chat room events share the element name jeEvent, so this namespace is what tells this
	 * extension apart from them.
	 */
	public static final String NAMESPACE = "je:eim:org";

	private String tenementId;

	private String tenementName;

	private String adminJid;

	private String adminName;

	private String creationDate;

	/**
	 * An unset count reads as 0, while unset String fields stay null.
	 */
	private int userCount;

	public String getTenementId() {
		return tenementId;
	}

	public void setTenementId(String tenementId) {
		this.tenementId = tenementId;
	}

	public String getTenementName() {
		return tenementName;
	}

	public void setTenementName(String tenementName) {
		this.tenementName = tenementName;
	}

	public String getAdminJid() {
		return adminJid;
	}

	public void setAdminJid(String adminJid) {
		this.adminJid = adminJid;
	}

	public String getAdminName() {
		return adminName;
	}

	public void setAdminName(String adminName) {
		this.adminName = adminName;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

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
		// Null String fields print as the text "null". For example, with only userCount set to 3,
		// the line starts "tenementId: null" and ends "userCount: 3".
		return "tenementId: " + tenementId +
				", tenementName: " + tenementName +
				", adminJid: " + adminJid +
				", adminName: " + adminName +
				", creationDate: " + creationDate +
				", userCount: " + userCount;
	}
}
