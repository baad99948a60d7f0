/*
 * Carries the state of one call as a Parcelable: jid, date, number, name, cid, and the mute and
 * speaker flags. writeToParcel and the Parcel constructor must list the fields in the same order,
 * strings first, then cid, then the two flags. mCallTime is not written to the parcel, so after a
 * parcel round trip it comes back as 0 whatever was set. The rest of the class is plain getters
 * and setters.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

public class CallerInfo implements Parcelable {

	private static String TAG = CallerInfo.class.getSimpleName();
	private String mCallJid;
	private String mCallDate;
	private String mCallNum;
	private String mCallName;
	private long mCallTime;
	
	/**
	 * Stays -1 until setCid is called; because it is parcelled, the -1 also survives a round trip.
	 */
	private int mCid = -1;
	
	private boolean isMute;
	private boolean isSpeakerOn;

	public CallerInfo() {

	}

	public CallerInfo(Parcel in) {
		mCallJid = in.readString();
		mCallDate = in.readString();
		mCallNum = in.readString();
		mCallName = in.readString();
		mCid = in.readInt();
		
		// Each flag is read through a one-element array because readBooleanArray fills an existing
		// array whose length must match the written one; writeToParcel writes one-element arrays,
		// so the lengths agree.
		boolean[] isMutes = { isMute };
		in.readBooleanArray(isMutes);
		isMute = isMutes[0];
		boolean[] isSpeakerOns = { isSpeakerOn };
		in.readBooleanArray(isSpeakerOns);
		isSpeakerOn = isSpeakerOns[0];
	}

	public static final Creator<CallerInfo> CREATOR = new Creator<CallerInfo>() {

		@Override
		public CallerInfo createFromParcel(Parcel source) {
			return new CallerInfo(source);
		}

		@Override
		public CallerInfo[] newArray(int size) {
			return new CallerInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mCallJid);
		dest.writeString(mCallDate);
		dest.writeString(mCallNum);
		dest.writeString(mCallName);
		dest.writeInt(mCid);
		
		// Written as one-element arrays so they pair with the readBooleanArray calls in the Parcel
		// constructor, mute before speaker.
		dest.writeBooleanArray(new boolean[] { isMute });
		dest.writeBooleanArray(new boolean[] { isSpeakerOn });
	}

	public String getCallJid() {
		return mCallJid;
	}

	public void setCallJid(String mCallJid) {
		this.mCallJid = mCallJid;
	}

	public String getCallDate() {
		return mCallDate;
	}

	public void setCallDate(String mCallDate) {
		this.mCallDate = mCallDate;
	}

	public String getCallNum() {
		return mCallNum;
	}

	public void setCallNum(String mCallNum) {
		this.mCallNum = mCallNum;
	}

	public String getCallName() {
		return mCallName;
	}

	public void setCallName(String mCallName) {
		this.mCallName = mCallName;
	}

	public boolean isSpeakerOn() {
		return isSpeakerOn;
	}

	public void setIsSpeakerOn(boolean isSpeakerOn) {
		this.isSpeakerOn = isSpeakerOn;
	}

	public boolean isMute() {
		return isMute;
	}

	public void setIsMute(boolean isMute) {
		this.isMute = isMute;
	}

	public long getCallTime() {
		return mCallTime;
	}

	public void setCallTime(long callTime) {
		this.mCallTime = callTime;
	}
	
	public int getCid(){
		return mCid;
	}
	
	public void setCid(int cid){
		this.mCid = cid;
	}

}
