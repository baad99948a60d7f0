/*
 * Holds a source and destination string pair that can be passed between components as a
 * Parcelable; the Parcel constructor must read the two strings in the same order writeToParcel
 * writes them, src first and then dst.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

public class AddrPair implements Parcelable {

	public String src;
	public String dst;

	/**
	 * Starts both fields as empty strings rather than null, so toString prints '' for an unset
	 * pair.
	 */
	public AddrPair() {
		src = "";
		dst = "";
	}

	/**
	 * Used by CREATOR; reads src then dst to match writeToParcel.
	 */
	public AddrPair(Parcel in) {
		src = in.readString();
		dst = in.readString();
	}

	public AddrPair(String src, String dst) {
		this.src = src;
		this.dst = dst;
	}

	public static final Parcelable.Creator<AddrPair> CREATOR = new Parcelable.Creator<AddrPair>() {

		@Override
		public AddrPair createFromParcel(Parcel source) {
			return new AddrPair(source);
		}

		@Override
		public AddrPair[] newArray(int size) {
			return new AddrPair[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(src);
		dest.writeString(dst);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "{" + "src='" + src + '\'' + ", dst='" + dst + '\'' + '}';
	}
}
