/*
 * Outgoing packet extension that reports a conference's state. Serial number, conference id and
 * state are wrapped in a conferenceState element inside jeEvent. Each value defaults to "", so an
 * unset field is written as an empty element.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class CTIFinishConferenceEvent implements PacketExtension {

	public static final String NAMESPACE = "http://ejiahe.com/eim/cti";
	public static final String ELEMENT = "jeEvent";
	private String mConfSerial = "";
	private String mConfId = "";
	private String mConfState = "";

	/**
	 * 获取事件名
	 */
	@Override
	public String getElementName() {
		return ELEMENT;
	}

	/**
	 * 获取事件命名空间
	 */
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	public String getConfSerial() {
		return mConfSerial;
	}

	public void setConfSerial(String mConfSerial) {
		this.mConfSerial = mConfSerial;
	}

	public String getConfId() {
		return mConfId;
	}

	public void setConfId(String mConfId) {
		this.mConfId = mConfId;
	}

	public String getConfState() {
		return mConfState;
	}

	public void setConfState(String mConfState) {
		this.mConfState = mConfState;
	}

	@Override
	public String toXML() {
		// Values are inserted verbatim without escaping, so they must already be valid XML text.
		String serialXml = "<serialNumber>" + mConfSerial + "</serialNumber>";
		String confIdXml = "<conferenceId>" + mConfId + "</conferenceId>";
		String stateXml = "<state>" + mConfState + "</state>";
		StringBuilder builder = new StringBuilder();
		builder.append("<jeEvent xmlns=\"http://ejiahe.com/eim/cti\">");
		builder.append("<conferenceState>").append(serialXml).append(confIdXml)
				.append(stateXml).append("</conferenceState>");
		builder.append("</jeEvent>");
		return builder.toString();
	}

}
