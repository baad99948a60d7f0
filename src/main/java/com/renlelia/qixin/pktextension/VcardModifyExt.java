/*
 * Serializes a Vcard into a vcard-temp vCard element so the IQ can update the user's own profile.
 * The constructor picks how the photo is sent: by external URL, or as base64 data with its file
 * type. Optional text fields are skipped when empty, and every string value except the sex is
 * passed through escapeForXML. The nickname also yields full and short pinyin keywords, and the
 * English name and short mobile number go in an X-JE child.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.utils.ChineseHelper;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class VcardModifyExt extends IQ{
	
	private Vcard mVcard;
	private String mUrl;
	private String mBase64;
	private String mFileType;
	
	/**
	 * URL form: mBase64 stays null, so only the EXTVAL photo block can be written.
	 */
	public VcardModifyExt(Vcard mVcard, String mUrl) {
		this.mVcard = mVcard;
		this.mUrl = mUrl;
	}
	
	/**
	 * Inline form: mUrl stays null, so only the TYPE/BINVAL photo block can be written.
	 */
	public VcardModifyExt(Vcard mVcard, String mBase64, String mFileType) {
		this.mVcard = mVcard;
		this.mBase64 = mBase64;
		this.mFileType = mFileType;
	}

	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<vCard xmlns=\"vcard-temp\">");
		buf.append("<VERSION/>");
		buf.append("<FN/>");
		buf.append("<N/>");
		// Written even when the nickname is empty, unlike most fields below.
		buf.append("<NICKNAME>"+StringUtils.escapeForXML(mVcard.getNickName())+"</NICKNAME>");
		if(!TextUtils.isEmpty(mBase64)) {
			buf.append("<PHOTO><TYPE>"+StringUtils.escapeForXML(mFileType)+"</TYPE><BINVAL>"+StringUtils.escapeForXML(mBase64)+"</BINVAL></PHOTO>");
		}
		if(!TextUtils.isEmpty(mUrl)){
			buf.append("<PHOTO><EXTVAL>"+StringUtils.escapeForXML(mUrl)+"</EXTVAL></PHOTO>");
		}
		// phone type codes: 0 work pager, 1 work cell, 3 work voice, 4 work fax, 6 home voice, 5 home cell
		for(PhoneNum phone : mVcard.getPhoneList()){						
			// A type code outside 0, 1, 3, 4, 5 and 6 (for example 2) writes no TEL element. Each
			// number gets its own TEL, so two work cell numbers give two TEL elements.
			if(phone.getType() == 0){
				buf.append("<TEL><WORK/><PAGER/><NUMBER>"
								+ StringUtils.escapeForXML(phone.getPhoneNum()) + "</NUMBER></TEL>");
			}else if(phone.getType() == 1){
				buf.append("<TEL><WORK/><CELL/><NUMBER>"
								+ StringUtils.escapeForXML(phone.getPhoneNum()) + "</NUMBER></TEL>");
			}else if(phone.getType() == 3){
				buf.append("<TEL><WORK/><VOICE/><NUMBER>"
								+ StringUtils.escapeForXML(phone.getPhoneNum()) + "</NUMBER></TEL>");
			}else if(phone.getType() == 4){
				buf.append("<TEL><WORK/><FAX/><NUMBER>"
						+ StringUtils.escapeForXML(phone.getPhoneNum()) + "</NUMBER></TEL>");
			}else if(phone.getType() == 6){
				buf.append("<TEL><HOME/><VOICE/><NUMBER>"
						+ StringUtils.escapeForXML(phone.getPhoneNum()) + "</NUMBER></TEL>");
			}else if(phone.getType() == 5){
				buf.append("<TEL><HOME/><CELL/><NUMBER>"
						+ StringUtils.escapeForXML(phone.getPhoneNum()) + "</NUMBER></TEL>");
			}
		}
		// Each email is written only when non-empty; the company address is marked WORK and the
		// home address HOME.
		if(!TextUtils.isEmpty(mVcard.getCompanyEmail())){
			buf.append("<EMAIL><WORK/><USERID>" + StringUtils.escapeForXML(mVcard.getCompanyEmail()) + "</USERID></EMAIL>");
		}
		if(!TextUtils.isEmpty(mVcard.getHomeEmail())){
			buf.append("<EMAIL><HOME/><USERID>" + StringUtils.escapeForXML(mVcard.getHomeEmail()) + "</USERID></EMAIL>");
		}
		// The user's signature is sent as the vCard NOTE.
		if(!TextUtils.isEmpty(mVcard.getSignatrue())){
			String signature = StringUtils.escapeForXML(mVcard.getSignatrue());
			buf.append("<NOTE>" + signature + "</NOTE>");
		}				
		buf.append("<GEO/>");
		if(!TextUtils.isEmpty(mVcard.getTitle())){
			buf.append("<TITLE>" + StringUtils.escapeForXML(mVcard.getTitle()) + "</TITLE>");
		}
		// ROLE carries the sex value, always written and joined by string concatenation rather
		// than escapeForXML.
		buf.append("<ROLE>" + mVcard.getSex() + "</ROLE>");
		// ORGUNIT is only ever written inside ORG, so a unit with no org name is dropped.
		if(!TextUtils.isEmpty(mVcard.getOrgName())){
			buf.append("<ORG>" + "<ORGNAME>" + StringUtils.escapeForXML(mVcard.getOrgName()) + "</ORGNAME>");
			if(!TextUtils.isEmpty(mVcard.getOrgUnit())){
				buf.append("<ORGUNIT>" + StringUtils.escapeForXML(mVcard.getOrgUnit()) + "</ORGUNIT>");
			}
			buf.append("</ORG>");
		}				
		// Both keywords come from the nickname: the first is its full pinyin, the second its short
		// pinyin form.
		buf.append("<CATEGORIES>" +
				 "<KEYWORD>"	+ StringUtils.escapeForXML(ChineseHelper.hanziToPinyin(mVcard.getNickName())) + "</KEYWORD>" + 
				 "<KEYWORD>"	+ StringUtils.escapeForXML(ChineseHelper.hanziToShortPinyin(mVcard.getNickName())) + 
				"</KEYWORD></CATEGORIES>");
		buf.append("<X-JE>");
		// The English name is written every time; the short mobile below is skipped when its
		// object is null.
		buf.append("<ENGLISHNAME>" + StringUtils.escapeForXML(mVcard.getEngName()) + "</ENGLISHNAME>");
		if(mVcard.getMobileShort() != null){
			buf.append("<TEL_MOBILE_SHORT>" + StringUtils.escapeForXML(mVcard.getMobileShort().getPhoneNum()) + "</TEL_MOBILE_SHORT>");
		}			
		buf.append("</X-JE>");
		buf.append("</vCard>");
		return buf.toString();
	}

}
