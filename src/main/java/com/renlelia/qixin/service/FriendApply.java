/*
 * Records one friend request (sender, recipient, status, checked flag and modification time) as a
 * Parcelable. The status is a plain string, and the STATUS_* fields hold the values used for it.
 * writeToParcel sends four strings and then one byte, and the protected Parcel constructor reads
 * them back in the same order for CREATOR.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendApply implements Parcelable{
	public static String STATUS_ALL="all";
	public static String STATUS_APPLYING="applying";//申请中
	public static String STATUS_REFUSE="refuse";
	public static String STATUS_ACCEPT="accept";
	private String from;
	private String to;
	private String applyStatus;
	private boolean isChecked;
	private String modificationTime;
	public FriendApply(){
		
	}
	/**
	 * Status, checked flag and modification time keep their defaults (null, false, null) until
	 * they are set.
	 */
	public FriendApply(String from, String to){
		this.from=from;
		this.to=to;
	}
	public String getApplyStatus() {
		return applyStatus;
	}
	public void setApplyStatus(String applyStatus) {
		this.applyStatus = applyStatus;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getModificationTime() {
		return modificationTime;
	}
	public void setModificationTime(String modificationTime) {
		this.modificationTime = modificationTime;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(from);
		dest.writeString(to);
		dest.writeString(applyStatus);
		dest.writeString(modificationTime);
		// The boolean goes last as a single byte, 1 or 0; the reader treats any non-zero byte as
		// true.
		dest.writeByte((byte) (isChecked ? 1 : 0));
	}
	protected FriendApply(Parcel in) {
		from = in.readString();
		to = in.readString();
		applyStatus = in.readString();
		modificationTime = in.readString();
		// This must stay the last read to match writeToParcel, which writes the flag byte after
		// the four strings.
		isChecked = in.readByte() != 0;
	}
	public static final Creator<FriendApply> CREATOR = new Creator<FriendApply>() {
		@Override
		public FriendApply createFromParcel(Parcel in) {
			return new FriendApply(in);
		}

		@Override
		public FriendApply[] newArray(int size) {
			return new FriendApply[size];
		}
	};
}
