/*
 * Holds a user-removal event for the jeEvent element: the room jid, the operator jid and a
 * subject. All three default to empty strings and are filled only through the setters. toXML
 * produces an empty string, so this object carries data rather than markup.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class ChatRoomRemoveUserEvent implements PacketExtension {

	public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
	public static final String ELEMENT = "jeEvent";
	/**
	 * 相关群组
	 */
	private String mChatRoomJid = "";
	/**
	 * Operator and subject also start empty, so the getters return "" rather than null until a
	 * value is set.
	 */
	private String mOperator = "";
	private String mSubject = "";

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	/**
	 * 设置相关群组Jid
	 * @param jid
	 */
	public void setChatRoomJid(String jid) {
		mChatRoomJid = jid;
	}

	/**
	 * 获取相关群组Jid
	 * @return
	 */
	public String getChatRoomJid() {
		return mChatRoomJid;
	}

    /**
     * 设置操作人
     * @param user
     */
	public void setOperatorJid(String user) {
		mOperator = user;
	}
	
	/**
	 * 获取操作人的jid
	 * @return mOperator
	 */
	public String getOperatorJid() {
		return mOperator;
	}

	/**
	 * 获取主题
	 * @return
	 */
	public String getSubject() {
		return mSubject;
	}

	/**
	 * 设置主题
	 * @param mSubject
	 */
	public void setSubject(String mSubject) {
		this.mSubject = mSubject;
	}

	@Override
	public String toXML() {

		// Nothing is appended, so serializing this extension yields no markup.
		StringBuilder buf = new StringBuilder();

		return buf.toString();
	}

}
