package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Event telling that the vcard of a user has been updated.
 */
public class VCardUpdatedEvent implements PacketExtension {
	
	/**
	 * Element and namespace identify this extension in incoming packets. The version events also
	 * use jeEvent, but under a different namespace.
	 */
	public static final String NAMESPACE = "je:eim:org";
	public static final String ELEMENT = "jeEvent";
	private String jid;
	private String subVersion;
	private String mainVersion;
	
	

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getMainVersion() {
		return mainVersion;
	}

	public void setMainVersion(String mainVersion) {
		this.mainVersion = mainVersion;
	}

	public String getSubVersion() {
		return subVersion;
	}

	public void setSubVersion(String subVersion) {
		this.subVersion = subVersion;
	}

	public VCardUpdatedEvent(){
	
	}

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return NAMESPACE;
	}
	
	/**
	 * Only received, never serialized by this class.
	 */
	public String toXML() {
		return null;
	}
	
	/**
	 * Returns a string version of this packet extension.
	 * 
	 * @return a string version of this packet extension.
	 */
	public String toString() {
		// The "version" label prints subVersion. mainVersion has its own label. Unset fields print
		// as "null".
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("user jid: ").append(jid)
				.append(", version: ").append(subVersion)
				.append(", mainVersion: ").append(mainVersion);
		return stringBuilder.toString();
	}
	
}
