/*
 * Holds an admin-transfer event for the jeEvent element: the room jid, the operator jid, and the
 * new admin's jid and name. Every field starts as an empty string and is filled only through the
 * setters. toXML produces an empty string, so the object carries data rather than markup.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class ChatRoomTransferAdminEvent implements PacketExtension {

	public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
	public static final String ELEMENT = "jeEvent";
	/**
	 * 相关群组
	 */
	private String mRoomJid = "";
	/**
	 * The operator, new admin jid and new admin name also start empty, so the getters never return
	 * null unless null is passed to a setter.
	 */
	private String mOperatorJid = "";
	private String mAdminJid = "";
	private String mAdminName = "";

	/**
	 * 设置相关群组Jid
	 * 
	 * @param jid
	 */
	public void setChatRoomJid(String jid) {
		mRoomJid = jid;
	}

	/**
	 * 获取相关群组Jid
	 * 
	 * @return
	 */
	public String getChatRoomJid() {
		return mRoomJid;
	}

	/**
	 * 设置操作人
	 * 
	 * @param user
	 */
	public void setOperatorJid(String user) {
		mOperatorJid = user;
	}

	/**
	 * 获取操作人
	 * 
	 * @return
	 */
	public String getOperatorJid() {
		return mOperatorJid;
	}

	/**
	 * 获取新管理员JID
	 * 
	 * @return
	 */
	public String getAdminJid() {
		return mAdminJid;
	}

	/**
	 * 设置新管理员JID
	 * 
	 * @param user
	 */
	public void setAdminJid(String user) {
		mAdminJid = user;
	}

	/**
	 * 获取新管理员名字
	 * 
	 * @return
	 */
	public String getAdminName() {
		return mAdminName;
	}

	/**
	 * 设置新管理员名字
	 * 
	 * @param name
	 */
	public void setAdminName(String name) {
		mAdminName = name;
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
		// Nothing is appended, so serializing this extension yields no markup.
		StringBuilder buf = new StringBuilder();
		return buf.toString();
	}

}
