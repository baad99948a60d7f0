/*
 * Packet extension for jeEvent elements in the cti namespace that carries the ConferenceProperty
 * of a conference that has ended. toXML returns an empty string, so the object only holds the
 * property set on it and writes no XML.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ConferenceProperty;

import org.jivesoftware.smack.packet.PacketExtension;

public class CTIConferenceOverEvent implements PacketExtension {

	public static final String NAMESPACE = "http://ejiahe.com/eim/cti";
	public static final String ELEMENT = "jeEvent";
	
	/**
	 * Stays null until setProperty is called.
	 */
	private ConferenceProperty mProperty;

	public ConferenceProperty getProperty() {
		return mProperty;
	}

	public void setProperty(ConferenceProperty property) {
		this.mProperty = property;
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
