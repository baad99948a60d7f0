/*
 * An IQ that asks the server for SIP settings, with setters that hold the values read back. Every
 * string field starts empty and conferencing starts enabled, so until a setter runs the getters
 * return "" or true. getChildElementXML emits the getPrivacySipConfig request only when the IQ
 * type is not RESULT.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

public class PrivacySipConfigGet extends IQ{

	/**
	 * These fields are package-visible, so classes in the same package can read or write them
	 * without the accessors.
	 */
	String mSipServer = "";
	String mState = "";
	String mSpeechCodec = "";
	
	String mCallPrefix = "";
	String mSipPort= "";
	String mSbcServer = "";
	String mUseDTMFInnerFlag = "";

	String mSipAccount = "";
	String mAuthAccount = "";
	String mPassword = "";
	
	/**
	 * Defaults to true, so a result that never calls setConfEnabled reports conferencing as
	 * enabled.
	 */
	boolean mIsConfEnabled = true;
	
	public String getSipServer() {
		return mSipServer;
	}

	public void setSipServer(String sipServer) {
		this.mSipServer = sipServer;
	}


	public String getState() {
		return mState;
	}

	public void setState(String state) {
		this.mState = state;
	}

	public String getSpeechCodec() {
		return mSpeechCodec;
	}

	public void setSpeechCodec(String speechCodec) {
		this.mSpeechCodec = speechCodec;
	}
	
	public void setCallPrefix(String callPrefix){
		mCallPrefix = callPrefix;
	}
	
	public String getCallPrefix(){
		return mCallPrefix;
	}
	
	public void setSipPort(String sipPort){
		mSipPort = sipPort;
	}
	
	public String getSipPort(){
		return mSipPort;
	}	
	
	public String getSbcServer() {
		return mSbcServer;
	}

	public void setSbcServer(String sbcServer) {
		this.mSbcServer = sbcServer;
	}
	
	public String getUseDTMFInnerFlag() {
		return mUseDTMFInnerFlag;
	}

	public void setUseDTMFInnerFlag(String useDTMFInnerFlag) {
		this.mUseDTMFInnerFlag = useDTMFInnerFlag;
	}
	
	public String getSipAccount() {
		return mSipAccount;
	}

	public void setSipAccount(String sipAccount) {
		this.mSipAccount = sipAccount;
	}
	
	public String getAuthAccount() {
		return mAuthAccount;
	}

	public void setAuthAccount(String authAccount) {
		this.mAuthAccount = authAccount;
	}
	
	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}
	
	public boolean isConfEnabled() {
		return mIsConfEnabled;
	}

	public void setConfEnabled(boolean confEnabled) {
		this.mIsConfEnabled = confEnabled;
	}
	
	
	@Override
	public String getChildElementXML() {

		StringBuilder buf = new StringBuilder();
        // A RESULT carries no child element here, so the builder stays empty and an empty string
        // is returned; every other type sends the request element.
        if (getType().equals(Type.RESULT)) {
           
        }
        else {
            buf.append("<jeExtension xmlns='http://ejiahe.com/eim/cti' >");
            buf.append("<getPrivacySipConfig />");
            buf.append("</jeExtension>");
        }
        return buf.toString();		

	}

}
