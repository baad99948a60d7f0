/*
 * Holds one phone number with its pick and privacy flags and four integer attributes, and lets it
 * cross process or component boundaries as an Android Parcelable. The Parcel constructor and
 * writeToParcel must keep the same field order, because a Parcel is read back by position. CREATOR
 * is how the framework rebuilds instances. The integer fields start at -1 and the number at an
 * empty string, so a value built with the two- or three-argument constructor keeps those defaults
 * for everything it does not set.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneNum implements Parcelable {

    private String mPhoneNum = "";
    private boolean mIsPick = false;
    private boolean mIsPrivacy = false;
    private int mStatus = -1;
    private int mMemberId = -1;
    private int mRole = -1;
    private int mType = -1;

    public PhoneNum() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: number, pick flag, privacy flag, status,
     * role, member id, type. Swapping any two reads would quietly put values into the wrong
     * fields.
     */
    public PhoneNum(Parcel in) {
        mPhoneNum = in.readString();
        // Each flag travels as a one-element boolean array, and readBooleanArray needs an array of
        // the written length, so this buffer must stay at length one.
        boolean[] isPicks = { mIsPick };
        in.readBooleanArray(isPicks);
        mIsPick = isPicks[0];
        boolean[] isPrivacys = { mIsPrivacy };
        in.readBooleanArray(isPrivacys);
        mIsPrivacy = isPrivacys[0];
        mStatus = in.readInt();
        mRole = in.readInt();
        mMemberId = in.readInt();
        mType = in.readInt();
    }

    public PhoneNum(String num, int type) {
        mPhoneNum = num;
        mType = type;
    }

    public PhoneNum(String num, boolean isPick, int type) {
        mPhoneNum = num;
        mIsPick = isPick;
        mType = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPhoneNum);
        // Flags are wrapped in one-element arrays because the matching reads in the Parcel
        // constructor expect arrays of length one.
        dest.writeBooleanArray(new boolean[] { mIsPick });
        dest.writeBooleanArray(new boolean[] { mIsPrivacy });
        dest.writeInt(mStatus);
        dest.writeInt(mRole);
        dest.writeInt(mMemberId);
        dest.writeInt(mType);
    }

    public static final Parcelable.Creator<PhoneNum> CREATOR = new Parcelable.Creator<PhoneNum>() {

        @Override
        public PhoneNum createFromParcel(Parcel source) {
            return new PhoneNum(source);
        }

        @Override
        public PhoneNum[] newArray(int size) {
            return new PhoneNum[size];
        }

    };

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }
    
    public void setRole(int role) {
        this.mRole = role;
    }
    
    public int getRole() {
        return this.mRole;
    }

    public String getPhoneNum() {
        return mPhoneNum;
    }

    public void setPhoneNum(String mPhoneNum) {
        this.mPhoneNum = mPhoneNum;
    }

    /**
     * Reports the pick flag; isCheck and setCheck are the only accessors for mIsPick.
     */
    public boolean isCheck() {
        return mIsPick;
    }

    public void setCheck(boolean mCheck) {
        this.mIsPick = mCheck;
    }
    
    public boolean isPrivacy() {
        return mIsPrivacy;
    }

    public void setPrivacy(boolean isPrivacy) {
        this.mIsPrivacy = isPrivacy;
    }

    public void setMemberId(int memberId) {
        this.mMemberId = memberId;
    }

    public int getMemberId() {
        return mMemberId;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getType() {
        return mType;
    }

    @Override
    public String toString() {
        StringBuffer phoneBuffer = new StringBuffer();
        phoneBuffer.append("{ mPhoneNum: ").append(mPhoneNum)
            .append(", mStatus: ")
            .append(mStatus)
            .append(", mRole: ")
            .append(mRole);
        phoneBuffer.append(", mMemberId: ")
            .append(mMemberId)
            .append(", mType: ")
            .append(mType)
            .append(", mIsPick: ")
            .append(mIsPick)
            .append(", mIsPrivacy: ")
            .append(mIsPrivacy);
        phoneBuffer.append(" }");
        return phoneBuffer.toString();
    }
}
