/*
 * Holds a group exit event in the je:eim:org namespace with just the group id and a user id, set
 * and read through plain accessors.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class ExitTenementEvent implements PacketExtension {
	public static final String ELEMENT = "jeEvent";
	public static final String NAMESPACE = "je:eim:org";

	private String tenementId;
	private String userId;

	// getters and setters
	public String getTenementId() {
		return tenementId;
	}

	public void setTenementId(String tenementId) {
		this.tenementId = tenementId;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * The parameter is called jid but is stored as userId and returned by getUserId.
	 */
	public void setUserId(String jid) {
		this.userId = jid;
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
		return "tenementId: " + tenementId + ", userId: " + userId;
	}

}
