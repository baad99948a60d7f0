/*
 * Holds one SIP call or conference, identified by a call id, along with its from and to strings, a
 * type, a call-log id and the call-log date, and passes it between Android components as a
 * Parcelable. The Parcel constructor reads fields in exactly the order writeToParcel writes them:
 * cid, type, from, to, call type, date.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

public class SipPhoneCall implements Parcelable {

    /**
     * Values for mCallType. The constructor without a type leaves mCallType at SIP_CALL.
     */
    public static final int SIP_CALL = 0;
    public static final int SIP_CONF = 1;

    private int mCid;
    private String mToStr;
    private String mFrStr;
    /**
     * Stays -1 until setCallLogId is called. The call-log id is not written to the parcel, so a
     * copy rebuilt by CREATOR starts at -1.
     */
    private long mCallLogId = -1;
    /**
     * Only the Parcel constructor assigns mType, so it holds a value only when it came through a
     * parcel. It has no getter and is separate from mCallType.
     */
    private int mType;
    private int mCallType = SIP_CALL;   // SIP_CALL or SIP_CONF
    private String mDate; // of the call log entry, as deleteCallLog takes it

    public SipPhoneCall(int cid) {
        mCid = cid;
    }

    public SipPhoneCall(int cid, int type) {
        mCid = cid;
        mCallType = type;
    }

    /**
     * Must read in the same order that writeToParcel writes. A new field has to go at the same
     * position in both methods, or every later field is read into the wrong slot.
     */
    public SipPhoneCall(Parcel in) {
        mCid = in.readInt();
        mType = in.readInt();
        mFrStr = in.readString();
        mToStr = in.readString();
        mCallType = in.readInt();
        mDate = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mCid);
        out.writeInt(mType);
        out.writeString(mFrStr);
        out.writeString(mToStr);
        out.writeInt(mCallType);
        out.writeString(mDate);
    }

    /**
     * The number the call went to.
     */
    public String getNum() {
        return mToStr;
    }

    /**
     * The account the call came from.
     */
    public String getAccount() {
        return mFrStr;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public int getCid() {
        return mCid;
    }

    public void setCid(int cid) {
        mCid = cid;
    }

    public String getFrStr() {
        return mFrStr;
    }

    public void setFrStr(String frStr) {
        mFrStr = frStr;
    }

    public String getToStr() {
        return mToStr;
    }

    public void setToStr(String toStr) {
        mToStr = toStr;
    }

    public long getCallLogId() {
        return mCallLogId;
    }

    public void setCallLogId(long callLogId) {
        this.mCallLogId = callLogId;
    }

    public int getCallType() {
        return mCallType;
    }

    public void setCallType(int mCallType) {
        this.mCallType = mCallType;
    }

    public static final Parcelable.Creator<SipPhoneCall> CREATOR = new Parcelable.Creator<SipPhoneCall>() {
        public SipPhoneCall createFromParcel(Parcel source) {
            return new SipPhoneCall(source);
        }

        @Override
        public SipPhoneCall[] newArray(int size) {
            return new SipPhoneCall[size];
        }
    };
}
