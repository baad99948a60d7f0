/*
 * IQ that asks the cti service to create a conference from a ConferenceProperty.
 * getChildElementXML writes the type, subject, schedule, call and media options, passwords,
 * chat-room id and one participator element for each member that has a phone. The serial number,
 * conference id, chat-room id and wire number fields are only stored and returned through
 * accessors. They do not feed into the request XML, which is built from mProperty alone.
 */
package com.renlelia.qixin.pktextension;

import android.content.Context;

import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ConferenceCreateExtension extends IQ {
	/**
	 * Nothing in getChildElementXML reads these four values; they are never written into the
	 * request.
	 */
	private String mConferenceId;
	private String mSerialNumber;
	private String mChatRoomId;
	private ConferenceProperty mProperty;
	
	private Context mContext;
	private String mConfWireNumber;
	
	public ConferenceCreateExtension(ConferenceProperty property, Context context){
		super();
		mProperty = property;
		mContext = context;
	}
	
	public String getSerialNumber() {
		return mSerialNumber;
	}

	public void setSerialNumber(String mSerialNumber) {
		this.mSerialNumber = mSerialNumber;
	}
	
	public String getConferenceId() {
		return mConferenceId;
	}

	public void setConferenceId(String mConfSip) {
		this.mConferenceId = mConfSip;
	}

	public String getChatRoomId() {
		return mChatRoomId;
	}

	public void setChatRoomId(String mChatRoomId) {
		this.mChatRoomId = mChatRoomId;
	}

	public ConferenceCreateExtension(){
		super();
	}
	
	public String getConfWireNumber() {
		return mConfWireNumber;
	}

	public void setConfWireNumber(String mConfWireNumber) {
		this.mConfWireNumber = mConfWireNumber;
	}

	public void setProperty(ConferenceProperty property) {
		mProperty = property;
	}

	public ConferenceProperty getProperty() {
		return mProperty;
	}

	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		// An instance built with the no-arg constructor and no setProperty call yields an empty
		// child element.
		if (mProperty == null) {
			return "";
		}
		buf.append("<jeExtension  xmlns=\"" + "http://ejiahe.com/eim/cti" + "\">");
		buf.append("<createConference>");
		buf.append("<type>" + mProperty.getConfType() + "</type>");
		// The subject, and below it member names and emails, go through Utils.encodeEscapeString,
		// while passwords, chat-room id, SIP account and number use StringUtils.escapeForXML.
		buf.append("<subject>"+Utils.encodeEscapeString(mProperty.getConfTitle())+ "</subject>");
		buf.append("<startTime>" + mProperty.getStartTime() + "</startTime>");
		buf.append("<duration>" + mProperty.getHowLong() + "</duration>");
		buf.append("<callType>" + mProperty.getCallType() + "</callType>");
		buf.append("<notify>" + mProperty.getNotify() + "</notify>");
		// Only the value 1 maps to true; any other value, such as 0 or 2, writes false. isRecord
		// follows the same rule.
		buf.append("<chairmanIn2Active>" + (mProperty.getChairManActive() == 1? "true" : "false") + "</chairmanIn2Active>");
		// A null password becomes an empty element rather than the text "null"; chatRoomId is
		// handled the same way.
		buf.append("<chairmanPWD>" + (mProperty.getPassword() == null? "" : StringUtils.escapeForXML(mProperty.getPassword())) + "</chairmanPWD>");
		buf.append("<participatorPWD>" + (mProperty.getActivePassword() == null ? "" : StringUtils.escapeForXML(mProperty.getActivePassword())) + "</participatorPWD>");
		buf.append("<isRecord>" + (mProperty.getRecord() == 1? "true" : "false") + "</isRecord>");
		buf.append("<media>" + mProperty.getMediaType() + "</media>");
		buf.append("<chatRoomId>" + (mProperty.getEimGroup() == null ? "" :StringUtils.escapeForXML(mProperty.getEimGroup())) + "</chatRoomId>");
		buf.append("<participators>");
		List<ConfMemberInfo> mInfos = mProperty.getListMemberInfo();
		for (ConfMemberInfo info : mInfos) {
			// A member whose getPhone() is null is skipped entirely, so no participator element is
			// written for it.
			if (info.getPhone() != null) {
				String number = info.getPhone().getPhoneNum();
				// Hyphens are removed before replaceSpecialNum runs, so "010-8888-6666" becomes
				// "01088886666" at this step.
				number = number.replaceAll("-", "");
				number = PhoneUtils.replaceSpecialNum(number);
				buf.append("<participator sipAccount=\"" + StringUtils.escapeForXML(info.getSip())
						+ "\" callNumber=\"" + StringUtils.escapeForXML(number) + "\" name=\"" + Utils.encodeEscapeString(info.getName()) +
						"\" email=\"" + Utils.encodeEscapeString(info.getMail()) + "\" />");
			}
		}
		buf.append("</participators>");
		buf.append("</createConference>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
	
}
