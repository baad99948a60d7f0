/*
 * Pairs a regex string with a prefix string and parcels them, regex first and then prefix; the
 * Parcel constructor reads them back in that same order. Nothing in this class compiles or applies
 * the regex.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

public class CallPrefixRule implements Parcelable {

	/**
	 * Package-private fields, so classes in this package can reach them without the accessors.
	 */
	String regex;
	String prefix;
	public CallPrefixRule() {
		
	}
	public CallPrefixRule(Parcel in) {
		
		regex = in.readString();
		prefix = in.readString();
		
	}
	
	public static final Creator<CallPrefixRule> CREATOR
			= new Creator<CallPrefixRule>() {
		public CallPrefixRule createFromParcel(Parcel in) {
			return new CallPrefixRule(in);
		}

		public CallPrefixRule[] newArray(int size) {
			return new CallPrefixRule[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(regex);
		dest.writeString(prefix);
		
	} 

	public String getRegex() {
		return regex;
	}
	
	public void setRegex(String numString) {
		regex = numString;
	}

	public String getPrefix() {
		return prefix;
	}
 
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
}
