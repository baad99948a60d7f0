/*
 * Holds a group exit event in the je:eim:org namespace. It records the group id plus the
 * operator's jid and origin, set by setters and read by getters, and toString combines all three.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class DoExitTenementEvent implements PacketExtension {
	public static final String ELEMENT = "jeEvent";
	public static final String NAMESPACE = "je:eim:org";

	private String tenementId;
	private String operatorJid;
	private String operatorFrom;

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
		// The fields are printed in the order group id, origin, jid.
		return "tenementId: " + tenementId + ", operatorFrom: " + operatorFrom
				+ ", operatorJid: " + operatorJid;
	}
}
