/*
 * Holds one conference participant and passes it between processes as a Parcelable. Its data is
 * the name, addresses, the phone being called, role, status, error code, member id and the phones
 * it can be reached on. Instances come from a vcard, from a vcard plus a number, or from a name,
 * JID and number; setVcard later refills the identity fields from a card. The vcard, match value
 * and version are not written to a parcel. A rebuilt member therefore has a null vcard, match
 * value 1 and version -1.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ConfMemberInfo implements Parcelable{
	private static String TAG = ConfMemberInfo.class.getSimpleName();
	/**
	 * Role, state and error constants are plain ints stored in mRole, mStatus and mErrorCode,
	 * where -1 means not yet set.
	 */
	public static final int ROLE_AUDIENCE = 0;
	public static final int ROLE_NORMAL = 1;
	public static final int ROLE_CHAIRMAN = 2;
	public static final int STATE_FAIL = 0;
	public static final int STATE_CALLING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_CHAIRMAN = 3;
	public static final int STATE_PUTHAND = 4;
	public static final int STATE_DELETED = 5;

	public static final int ERROR_DEFAULT = -1;
	/**
	 * Error numbers 0, 1, 2, 3 and 4 each have two names, so a stored code cannot tell, for
	 * example, ERROR_BUSY from ERROR_AUDIO_ERROR.
	 */
	public static final int ERROR_HANPUP = 0;
	public static final int ERROR_TIMEOUT_NO_VOICE = 1;
	public static final int ERROR_BUSY = 2;
	public static final int ERROR_AUDIO_ERROR = 2;
	public static final int ERROR_SER_ERROR = 3;
	public static final int ERROR_NOT_EXIST = 3;
	public static final int ERROR_TIMEOUT = 0;
	public static final int ERROR_HANGUPED = 4;
	public static final int ERROR_REPEAT = 4;
	public static final int ERROR_OUTLINEBUSY = 5;
	public static final int ERROR_OFFLINE = 1;
	public static final int ERROR_OTHER = 6;

	private String mName = "";
	private PhoneNum mPhone = null;	
	private String mSip = "";
	private String mMail = "";
	private String mJid = "";
	private String mMobile = "";
	private Vcard mVcard;
	/**
	 * Starts at 1; setMatchValue only ever sets it to 0.
	 */
	private Double mMatchValue = 1D;
	private int mRole = -1;
	// 参会成员状态
	private int mStatus = -1;	
	
	private int mErrorCode = -1;
	private int mMemberId = -1;
	private boolean mChecked = false;
	// 版本号
	private int mVersion = -1;
	// the member's phones, each checked when it is called
	private List<PhoneNum> mPhoneList = new ArrayList<PhoneNum>();

	public ConfMemberInfo() {
		
	}
	
	public ConfMemberInfo(Parcel source) {
		mName = source.readString();
		mSip = source.readString();
		mJid = source.readString();
		mMobile = source.readString();
		mMail = source.readString();		
		mRole = source.readInt();
		mMemberId = source.readInt();
		mStatus = source.readInt();
		mErrorCode = source.readInt();
		// The checked flag travels as a one-element boolean array, matching writeToParcel.
		boolean[] isChecks = new boolean[1];
		source.readBooleanArray(isChecks );
		mChecked = isChecks[0];
		mPhone = (PhoneNum) source.readParcelable(PhoneNum.class.getClassLoader());
		// Appends into this object's own new list, so the rebuilt member does not share phones
		// with any other.
		source.readTypedList(mPhoneList, PhoneNum.CREATOR);
	}

	public ConfMemberInfo(Vcard vcard, PhoneNum phoneNum) {
		mName = vcard.getNickName();
		// A null phone falls back to the card's work cell, and mSip becomes empty when the card
		// has no SIP account.
		mPhone = phoneNum == null ? vcard.getWorkCell() : phoneNum;
		mSip = vcard.getSipAccount() == null ? "" : vcard.getSipAccount().getPhoneNum();
		mMail = vcard.getCompanyEmail();
		mJid = vcard.getJid();
	}
	
	/**
	 * A member of the card calling phoneNum. A new member gets the card's phones as its list;
	 * otherwise it shares phoneList, that of the member the conference already holds.
	 */
	public ConfMemberInfo(Vcard vcard, String phoneNum, boolean isNew, List<PhoneNum> phoneList) {
		// vcard.getPhone picks the card's entry for phoneNum; if that yields null, the delegated
		// constructor uses the work cell.
		this(vcard, vcard.getPhone(phoneNum));
		// With isNew false, both members hold the same list object, so marking a phone on one
		// shows on the other.
		mPhoneList = isNew ? new ArrayList<PhoneNum>(vcard.getPhoneList()) : phoneList;
	}

	public List<PhoneNum> getPhoneList() {
		return mPhoneList;
	}

	public ConfMemberInfo(String nikeName, String jid, String phoneNum, int type) {
		// A null or empty nickname falls back to the number as the display name.
		mName = TextUtils.isEmpty(nikeName) ? phoneNum : nikeName;
		mJid = jid;
		mPhone = new PhoneNum(phoneNum, type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeString(mName);
		dest.writeString(mSip);
		dest.writeString(mJid);
		dest.writeString(mMobile);
		dest.writeString(mMail);
		dest.writeInt(mRole);
		dest.writeInt(mMemberId);
		dest.writeInt(mStatus);
		dest.writeInt(mErrorCode);
		dest.writeBooleanArray(new boolean[]{mChecked});
		dest.writeParcelable(mPhone, flags);
		dest.writeTypedList(mPhoneList);
	}

	public void setMatchValue() {
		this.mMatchValue  = 0D;
	}

	public Double getMatchValue() {
		return mMatchValue;
	}

	public static final Parcelable.Creator<ConfMemberInfo> CREATOR 
	= new Parcelable.Creator<ConfMemberInfo>() {

		@Override
		public ConfMemberInfo createFromParcel(Parcel source) {
			return new ConfMemberInfo(source);
		}

		@Override
		public ConfMemberInfo[] newArray(int size) {
			return new ConfMemberInfo[size];
		}
	};

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean mChecked) {
		this.mChecked = mChecked;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getName() {
		return this.mName;
	}
	
	public void setPhone(PhoneNum phoneNum) {
		this.mPhone = phoneNum;
	}

	public PhoneNum getPhone() {
		return mPhone;
	}
	
	/**
	 * Changes the number inside the current PhoneNum instead of replacing it, so a phone must
	 * already be set. Any other holder of that PhoneNum sees the change.
	 */
	public void setPhoneNum(String phoneNum){
		this.mPhone.setPhoneNum(phoneNum);
	}
	
	public void setMail(String mail) {
		this.mMail = mail;
	}

	public String getMail() {
		return mMail;
	}

	public void setSip(String mSip) {
		this.mSip = mSip;
	}

	public String getSip() {
		return mSip;
	}
	
	public void setJid(String mJid) {
		this.mJid = mJid;
	}
	
	public String getJid() {
		return mJid;
	}
	
	public void setRole(int role) {
		this.mRole = role;
	}
	
	public int getRole() {
		return mRole;
	}	

	public void setStatus(int status) {
		this.mStatus = status;
	}
	
	public int getStatus() {
		return mStatus;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		this.mErrorCode = errorCode;
	}
	
	public void setMemberId(int memberId) {
		this.mMemberId = memberId;
	}

	public int getMemberId() {
		return mMemberId;
	}

	public Vcard getVCard(){
		return mVcard;
	}
	
	public void setVcard(Vcard vcard){
		this.mVcard = vcard;
		// initValue reads the card at once, so the vcard must not be null.
		initValue();
	}

	public String getMobile() {
		return mMobile;
	}

	public void setMobile(String mobile) {
		this.mMobile = mobile;
	}

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(int versionCode) {
		this.mVersion = versionCode;
	}

	public void initValue(){
		mName = mVcard.getNickName();
		// Without a SIP account, mSip keeps its previous value here, while the Vcard constructor
		// sets it empty.
		if(mVcard.getSipAccount()!=null)
			mSip = mVcard.getSipAccount().getPhoneNum();
		mMail = mVcard.getCompanyEmail();
		mJid = mVcard.getJid();
		// Role, status and member id return to -1 whenever a card is applied. The error code,
		// checked flag and phones stay as they were.
		mRole = -1;
		mStatus = -1;
		mMemberId = -1;
	}
	
}
