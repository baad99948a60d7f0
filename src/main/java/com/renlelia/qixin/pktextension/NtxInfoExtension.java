/*
 * Holds the account details (user, password, server address and port) carried by a querysipaccount
 * result, and serialises a bare query element for requests.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

public class NtxInfoExtension extends IQ {
	
	public static final String NAMESPACE = "http://ejiahe.com/eim/organization";
	public static final String ELEMENT = "querysipaccount";
	
	/**
	 * These stay null until NtxInfoExtensionProvider sets them from the accountitem attributes.
	 */
	private String mUser;
	private String mPassword;
	private String mIp;
	private String mPort;
	
	public void setUser(String user) {
		mUser = user;
	}

	public String getUser() {
		return mUser;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setIp(String ip) {
		mIp = ip;
	}

	public String getIp() {
		return mIp;
	}

	public void setPort(String port) {
		mPort = port;
	}

	public String getPort() {
		return mPort;
	}

	public void setType(String attributeValue) {
		
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<querysipaccount xmlns=\"http://ejiahe.com/eim/groupanduser\" />");
		return buf.toString();
	}

}
