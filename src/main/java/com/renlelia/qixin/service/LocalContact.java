/*
 * A contact from the device's address book, holding its jid, name, pinyin forms, phone number,
 * selection and new-contact flags, and relationship and signature data. Only seven strings and two
 * one-element boolean arrays travel through the Parcel. Signature, relationship and phone-option
 * fields return to their defaults in a copy built by CREATOR. equals and hashCode depend only on
 * the jid, so the jid must be non-null before an instance is hashed or compared.
 */
package com.renlelia.qixin.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 本机联系人
 *
 */
public class LocalContact implements Parcelable {

	/**
	 * The three relationship codes are 0, 1 and 2; this class never checks mRelationShip against
	 * them.
	 */
	public static final int NOTREGISTERED = 0;
	public static final int REGISTERED_NOTFRIEND = 1;
	public static final int REGISTERED_ISFRIEND = 2;
	protected boolean mIsCheck = false;
	protected String mJid;
	protected String mConcactId;
	protected String mGroup;
	protected String mName;
	protected String mPinYin;
	protected String mShortPinYin;
	protected String mPhoneNum;

	// select contact return data
	protected int mSelectPhoneOption;
	private boolean isNew;

	private String mSignatrue;
	private int mRelationShip;

	public LocalContact() {

	}

	public LocalContact(Parcel in) {
		mJid = in.readString();
		mConcactId = in.readString();
		mGroup = in.readString();
		mName = in.readString();
		mPinYin = in.readString();
		mShortPinYin = in.readString();
		mPhoneNum = in.readString();
		// readBooleanArray needs an array of the same length as the one written (1 here); a
		// different length makes the read throw.
		boolean[] isChecks = new boolean[1];
		in.readBooleanArray(isChecks);
		mIsCheck = isChecks[0];
		boolean [] isNews = new boolean [1];
		in.readBooleanArray(isNews);
		isNew = isNews [0] ;
	}

	/**
	 * {@link Parcelable#writeToParcel(Parcel, int)}
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mJid);
		dest.writeString(mConcactId);
		dest.writeString(mGroup);
		dest.writeString(mName);
		dest.writeString(mPinYin);
		dest.writeString(mShortPinYin);
		dest.writeString(mPhoneNum);
		// 与读取顺序一致：先选中状态，后新联系人标记
		dest.writeBooleanArray(new boolean[] { mIsCheck });
		dest.writeBooleanArray(new boolean[] { isNew });
	}

	/**
	 * {@link Parcelable#describeContents()}
	 */
	public int describeContents() {
		return 0;
	}

	public LocalContact(String jid) {
		// Drops any resource part and takes the local part as the name: "alice@host/phone" gives
		// jid "alice@host" and name "alice".
		mJid = StringUtils.parseBareAddress(jid);
		mName = StringUtils.parseName(mJid);
	}

	public LocalContact(String jid, String name) {
		mJid = jid;
		mName = name;
	}

	public String getConcactId() {
		return mConcactId;
	}

	public void setConcactId(String mConcactId) {
		this.mConcactId = mConcactId;
	}

	public String getShortPinYin() {
		return mShortPinYin;
	}

	public void setShortPinYin(String mShortPinYin) {
		this.mShortPinYin = mShortPinYin;
	}

	/**
	 * 生成xmpp:形式的Uri
	 */
	public Uri toUri(String resource) {
		// Builds "xmpp:" + local part + '@' + server + '/' + resource. For jid "alice@host" and
		// resource "phone" that is "xmpp:alice@host/phone". An empty local part drops the '@', and
		// an empty resource drops the "/resource" tail.
		StringBuilder build = new StringBuilder("xmpp:");

		String name = StringUtils.parseName(mJid);
		build.append(name);
		if (!"".equals(name))
			build.append('@');

		build.append(StringUtils.parseServer(mJid));

		if (!"".equals(resource)) {
			build.append('/');
			build.append(resource);
		}

		Uri u = Uri.parse(build.toString());
		return u;
	}

	public void setSignatrue(String signatrue) {
		this.mSignatrue = signatrue;
	}

	public String getSignatrue() {
		return mSignatrue;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean aNew) {
		isNew = aNew;
	}

	public String getJid() {
		return mJid;
	}

	public void setJID(String jid) {
		this.mJid = jid;
	}

	public String getGroup() {
		return mGroup;
	}

	public void setGroup(String mGroups) {
		this.mGroup = mGroups;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getPinYin() {
		return mPinYin;
	}

	public void setPinYin(String mPinYin) {
		this.mPinYin = mPinYin;
	}

	public String getPhoneNum() {
		return mPhoneNum;
	}

	public void setPhoneNum(String mPhoneNum) {
		this.mPhoneNum = mPhoneNum;
	}

	public boolean isCheck() {
		return mIsCheck;
	}

	public void setCheck(boolean mIsCheck) {
		this.mIsCheck = mIsCheck;
	}

	public int getSelectPhoneOption() {
		return mSelectPhoneOption;
	}

	public void setSelectPhoneOption(int selectPhoneOption) {
		this.mSelectPhoneOption = selectPhoneOption;
	}

	public int getRelationShip() {
		return mRelationShip;
	}

	public void setRelationShip(int mRelationShip) {
		this.mRelationShip = mRelationShip;
	}

	public static final Parcelable.Creator<LocalContact> CREATOR = new Parcelable.Creator<LocalContact>() {

		@Override
		public LocalContact createFromParcel(Parcel source) {
			return new LocalContact(source);
		}

		@Override
		public LocalContact[] newArray(int size) {
			return new LocalContact[size];
		}

	};

	@Override
	public int hashCode() {
		// Throws NullPointerException when the jid is null; this matches equals, which also
		// compares jids only.
		return mJid.hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		// Two contacts are equal when their jids are equal, whatever their names or phone numbers.
		if(!(other instanceof LocalContact)){
			return false;
		}
		if(other == this){
			return true;
		}
		if(((LocalContact)other).getJid().equals(this.getJid())){
			return true;
		}
		return false;
	}
}
