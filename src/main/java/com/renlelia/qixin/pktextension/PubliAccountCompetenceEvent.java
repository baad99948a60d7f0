/*
 * A packet extension describing a gain or loss of admin or associate status for a public account,
 * as the four TYPE_ constants list. PublicAccountEventProvider sets the account jid and the type
 * from the parsed element name.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class PubliAccountCompetenceEvent implements PacketExtension {

	public static final String ELEMENT = "jeEvent";
	public static final String NAMESPACE = "http://ejiahe.com/eim/public";

	public static final int TYPE_AS_ADMIN = 1;		//成为指定公共账号的管理员
	public static final int TYPE_LOSE_ADMIN = 2;    //不再是指定公共账号的管理员
	public static final int TYPE_AS_ASSOCIATE = 3;  //成为指定公共账号的收集器
	public static final int TYPE_LOSE_ASSOCIATE = 4;//不再是指定公共账号的收集器

	private String mJid = "";
	/**
	 * Stays 0, which matches none of the TYPE_ constants, until setType runs.
	 */
	private int mType;

	public void setJid(String jid) {
		this.mJid = jid;
	}

	public String getJid() {
		return mJid;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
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

		StringBuilder buf = new StringBuilder();

		return buf.toString();
	}
}
