/*
 * Carries the tenement id, tenement name and admin name of a user-removal event as a packet
 * extension, identified by the jeEvent element and its namespace constant. The fields are filled
 * only through setters, and toXML returns an empty string.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class RemoveUserEvent implements PacketExtension {

	public static final String ELEMENT = "jeEvent";
	public static final String NAMESPACE = "http://ejiahe.com/eim/organization";
	private String mTenementId;
	private String mTenementName;
	private String mAdminName;

	public String getTenementId() {
		return mTenementId;
	}

	public void setTenementId(String tenementId) {
		this.mTenementId = tenementId;
	}

	public String getTenementName() {
		return mTenementName;
	}

	public void setTenementName(String tenementName) {
		this.mTenementName = tenementName;
	}

	public String getAdminName() {
		return mAdminName;
	}

	public void setAdminName(String adminName) {
		this.mAdminName = adminName;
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
		return "";
	}


}
