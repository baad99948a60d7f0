/*
 * A Parcelable value holder for a SIP call-log entry, moved between processes through CREATOR and
 * writeToParcel. Every String field starts as an empty string. The int fields start at zero, which
 * equals TYPE_ALL and DATA_TYPE_PHONE. Thirteen fields cross the parcel; the prefix number, serial
 * number and number type do not.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SIP 通话记录数据结构。<br/>
 * 每个数据记录可能包含一个或者多个通话记录。<br/>
 */
public class SipCallLog implements Parcelable {
	/*
	 * data type
	 */
	public static final int DATA_TYPE_PHONE = 0;
	public static final int DATA_TYPE_CONF = 1;
	
	/*
	 * SipCallLog type
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_CALL_OUT = 1;
	public static final int TYPE_CALL_IN = 2;
	public static final int TYPE_CALL_ANSWER = 3;
	public static final int TYPE_CALL_MISS = 4;

	public static final Parcelable.Creator<SipCallLog> CREATOR = new Parcelable.Creator<SipCallLog>() {

		@Override
		public SipCallLog createFromParcel(Parcel source) {
			return new SipCallLog(source);
		}

		@Override
		public SipCallLog[] newArray(int size) {
			return new SipCallLog[size];
		}
		
	};

	private String mCallName = "";
	private String mCallNum = "";
	private String mPrefixNum = "";
	private String mCallAvatarId = "";
	private String mCallJid = "";
	private String mCallId = "";
	private String mCallDate = "";
	private String mCallDuration = "";
	private String mStartTime = "";
	private String mEndTime = "";
	private String mSerialNum = "";
	/**
	 * Holds a TYPE_* value, read and written through getType() and setType() rather than under the
	 * field's own name.
	 */
	private int mCallType;
	/**
	 * Carried across the parcel as a plain int, independent of mCallType.
	 */
	private int mCallState;
	private int mCallCount;
	private String mNumType = "";
	/**
	 * Holds a DATA_TYPE_* value, telling a phone entry from a conference entry.
	 */
	private int mDataType;
	
	public SipCallLog() {
		super();
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them, so the two must change together.
	 * Reading a parcel written in another order mixes up the string fields without any error.
	 * mPrefixNum, mSerialNum and mNumType are not read, so they keep their empty defaults.
	 */
	public SipCallLog(Parcel source) {
		mCallType = source.readInt();
		mCallName = source.readString();
		mCallNum = source.readString();
		mCallAvatarId = source.readString();
		mCallJid = source.readString();
		mCallId = source.readString();
		mCallDate = source.readString();
		mCallDuration = source.readString();
		mCallState = source.readInt();
		mStartTime = source.readString();
		mEndTime = source.readString();
		mCallCount = source.readInt();
		mDataType = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCallType);
		dest.writeString(mCallName);
		dest.writeString(mCallNum);
		dest.writeString(mCallAvatarId);
		dest.writeString(mCallJid);
		dest.writeString(mCallId);
		dest.writeString(mCallDate);
		dest.writeString(mCallDuration);
		dest.writeInt(mCallState);
		dest.writeString(mStartTime);
		dest.writeString(mEndTime);
		dest.writeInt(mCallCount);
		dest.writeInt(mDataType);
	}
	
	/**
	 * Returns mCallType. It matches a TYPE_* constant only when it was set from one.
	 */
	public int getType() {
		return mCallType;
	}
	
	public void setType(int type) {
		mCallType = type;
	}
	
	public String getCallName() {
		return mCallName;
	}
	
	public void setCallName(String callName) {
		mCallName = callName;
	}
	
	public String getCallNum() {
		return mCallNum;
	}
	
	public void setCallNum(String callNum) {
		mCallNum = callNum;
	}
	
	public String getPrefixNum() {
		return mPrefixNum;
	}
	
	public void setPrefixNum(String num) {
		mPrefixNum = num;
	}
	
	public String getCallAvatarId() {
		return mCallAvatarId;
	}
	
	public void setCallAvatarId(String avatarId) {
		mCallAvatarId = avatarId;
	}
	
	public String getCallJid() {
		return mCallJid;
	}
	
	public void setCallJid(String jid) {
		mCallJid = jid;
	}
	
	public String getCallDate() {
		return mCallDate;
	}

	public void setCallDate(String date) {
		mCallDate = date;
	}
	
	public int getCallCount() {
		return mCallCount;
	}
	
	public void setCallCount(int count) {
		mCallCount = count;
	}
	
	public void setNumType(String type) {
		mNumType = type;
	}
	
	public String getNumType() {
		return mNumType;
	}

	public String getCallId() {
		return mCallId;
	}

	public void setCallId(String mCallId) {
		this.mCallId = mCallId;
	}

	public String getCallDuration() {
		return mCallDuration;
	}

	public void setCallDuration(String mCallDuration) {
		this.mCallDuration = mCallDuration;
	}

	public int getCallState() {
		return mCallState;
	}

	public void setCallState(int mCallState) {
		this.mCallState = mCallState;
	}

	public String getStartTime() {
		return mStartTime;
	}

	public void setStartTime(String mStartTime) {
		this.mStartTime = mStartTime;
	}

	public String getEndTime() {
		return mEndTime;
	}

	public void setEndTime(String mEndTime) {
		this.mEndTime = mEndTime;
	}

	public String getSerialNum() {
		return mSerialNum;
	}

	public void setSerialNum(String mSerialNum) {
		this.mSerialNum = mSerialNum;
	}

	public int getDataType() {
		return mDataType;
	}

	public void setDataType(int mDataType) {
		this.mDataType = mDataType;
	}
}
