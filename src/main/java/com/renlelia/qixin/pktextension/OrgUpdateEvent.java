/*
 * Represents an organisation update event carried in a message. The object holds the version and
 * delay time that OrgEventProvider reads from the updateOrg attributes. getElementName and
 * getNamespace return the jeEvent element and the organisation namespace. toXML writes only an
 * empty updateOrg element, so neither field appears in the serialised form.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * <pre>
 * 组织架构更新消息
 * &lt;message from="" to="" id="eim"&gt;
 * 		&lt;jeEvent xmlns="http://ejiahe.com/eim/organization"&gt;
 *			&lt;updateOrg delaytime='15'&gt;
 *			&lt;updateOrg delaytime='15' version='1234'&gt;
 *		  &lt;/jeEvent&gt;
 *	&lt;/message&gt;
 * </pre>
 */
public class OrgUpdateEvent  implements PacketExtension {
	/** updateOrg时的消息节 ID */
	public static final String ELEMENT = "jeEvent";
	/** updateOrg时的命名空间 */
	public static final String NAMESPACE = "http://ejiahe.com/eim/organization";
	
	/**
	 * Set by the provider only when the version attribute is present. Otherwise it stays null.
	 */
	private String version;
	/** 更新延迟时间 */
	private int delayTime;
	
	public OrgUpdateEvent(){
		
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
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
		// delaytime and version are not written, so an event serialised here and parsed again
		// yields delayTime 0 and a null version.
		StringBuilder buf = new StringBuilder();
		buf.append("<jeEvent xmlns=\"http://ejiahe.com/eim/organization\">");
		buf.append("<updateOrg>");
		buf.append("</updateOrg>");
		buf.append("</jeEvent>");
		return buf.toString();
	}
	
}
