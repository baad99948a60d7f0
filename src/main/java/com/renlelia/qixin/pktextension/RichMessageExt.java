/*
 * Holds, in document order, the rich-message items that RichMessageProvider parses out of an x
 * element in the je:x:richMsg namespace. getRichMsgs returns the held list itself, which the
 * provider clears before filling it through addRichMsgs.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class RichMessageExt implements PacketExtension {

	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "je:x:richMsg";
	private List<PacketExtension> richMsgs = new ArrayList<PacketExtension>();
	
	public List<PacketExtension> getRichMsgs() {
		return richMsgs;
	}

	public void addRichMsgs(PacketExtension packext) {
		this.richMsgs.add(packext);
	}

	@Override
	public String getElementName() {
		return  ELEMENT;
	}

	@Override
	public String getNamespace() {
		return  NAMESPACE;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		return buf.toString();
	}

}
