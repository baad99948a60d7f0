/*
 * Holds call-range settings, each an enable flag and a remaining-time count for local, national
 * and international calls. They are parcelled as three flag-and-count pairs in that order.
 * Defaults are local and national enabled with -1, and international disabled with 0. Each flag
 * travels as a one-element boolean array, and the Parcel constructor and writeToParcel must keep
 * the same pair order.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

public class CallTimeLimit  implements Parcelable {
	private boolean isLocalCallEnable = true;
	private int localCallMin = -1;
	private boolean isNationalCallEnable = true;
	private int nationalCallMin = -1;
	private boolean isInternationalCallEnable = false;
	private int internationalCallMin = 0;
	
	public CallTimeLimit() {
		
	}
	public CallTimeLimit(Parcel in) {
		// One array is reused for all three flags. Each read overwrites temps[0], so the value
		// copied in before the read does not affect the result. Its length must stay one to match
		// the arrays that writeToParcel writes.
		boolean[] temps= {isLocalCallEnable};
		in.readBooleanArray(temps);
		isLocalCallEnable = temps[0];
		localCallMin = in.readInt();
		
		temps[0] = isNationalCallEnable;
		in.readBooleanArray(temps);
		isNationalCallEnable = temps[0];
		nationalCallMin = in.readInt();
		
		temps[0] = isInternationalCallEnable;
		in.readBooleanArray(temps);
		isInternationalCallEnable = temps[0];
		internationalCallMin = in.readInt();
		
	}
	
	public static final Creator<CallTimeLimit> CREATOR
			= new Creator<CallTimeLimit>() {
		public CallTimeLimit createFromParcel(Parcel in) {
			return new CallTimeLimit(in);
		}

		public CallTimeLimit[] newArray(int size) {
			return new CallTimeLimit[size];
		}
	};
	
	/**
	 * 本地呼叫剩余时长
	 */
	public boolean isLocalCallEnable() {
		return isLocalCallEnable;
	}
	public void setLocalCallEnable(boolean isLocalCallEnable) {
		this.isLocalCallEnable = isLocalCallEnable;
	}
	public int getLocalCallMin() {
		return localCallMin;
	}
	public void setLocalCallMin(int localCallMin) {
		this.localCallMin = localCallMin;
	}
	/**
	 * 国内长途呼叫剩余时长
	 */
	public boolean isNationalCallEnable() {
		return isNationalCallEnable;
	}
	public void setNationalCallEnable(boolean isNationalCallEnable) {
		this.isNationalCallEnable = isNationalCallEnable;
	}
	public int getNationalCallMin() {
		return nationalCallMin;
	}
	public void setNationalCallMin(int nationalCallMin) {
		this.nationalCallMin = nationalCallMin;
	}
	/**
	 * 国际长途剩余时长
	 */
	public boolean isInternationalCallEnable() {
		return isInternationalCallEnable;
	}
	public void setInternationalCallEnable(boolean isInternationalCallEnable) {
		this.isInternationalCallEnable = isInternationalCallEnable;
	}
	public int getInternationalCallMin() {
		return internationalCallMin;
	}
	public void setInternationalCallMin(int internationalCallMin) {
		this.internationalCallMin = internationalCallMin;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each flag gets a fresh one-element array followed by its int, matching the
		// read-flag-then-read-int steps in the Parcel constructor.
		dest.writeBooleanArray(new boolean[] {isLocalCallEnable});
		dest.writeInt(localCallMin);
		
		dest.writeBooleanArray(new boolean[] {isNationalCallEnable});
		dest.writeInt(nationalCallMin);
		
		dest.writeBooleanArray(new boolean[] {isInternationalCallEnable});
		dest.writeInt(internationalCallMin);

	}
	@Override
	public String toString() {
		// Prints the pairs in parcel order, which makes it usable for comparing against a
		// parcelled copy.
		return "CallTimeLimit ["
				+ "isLocalCallEnable=" + isLocalCallEnable
				+ ", localCallMin=" + localCallMin
				+ ", isNationalCallEnable=" + isNationalCallEnable
				+ ", nationalCallMin=" + nationalCallMin
				+ ", isInternationalCallEnable=" + isInternationalCallEnable
				+ ", internationalCallMin=" + internationalCallMin + "]";
	}

}
