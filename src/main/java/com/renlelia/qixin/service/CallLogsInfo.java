/*
 * Flat record for one row of a call-log list, carrying call details and conference details, passed
 * between processes as a Parcel. The Parcel constructor and writeToParcel handle all twelve fields
 * in one fixed order, which differs from declaration order: mCallLogsType comes last. Strings
 * start null and ints start 0, and no setter checks its input. Three CALLLOG_ constants give
 * row-kind codes.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

public class CallLogsInfo implements Parcelable {
    private static String TAG = CallLogsInfo.class.getSimpleName();


    /**
     * 通话记录类型
     */
    public final static int CALLLOG_HISTORY = 0;
    /**
     * 会议列表
     */
    public final static int CALLLOG_CONFLIST = CALLLOG_HISTORY + 1;
    /**
     * 分割线
     */
    public final static int CALLLOG_DIVIDER = CALLLOG_CONFLIST + 1;

    /**
     * Every field is both parcelled and exposed through a plain getter and setter pair.
     */
    private String mCallJid;
    private String mGroupId;
    private int mCallType;
    private int mDataType;
    private int mCallLogsType;
    // call info
    private String mCallDate;
    private String mCallNum;
    private String mCallName;
    private String mCallerName;

    // conf info
    private String mConfSerial;
    private String mConfId;
    private int mConfType;

    public CallLogsInfo() {
    }

    /**
     * Reads in writeToParcel order. mCallLogsType is read last even though it is declared before
     * the call fields, so moving it on only one side misaligns the values around it.
     */
    public CallLogsInfo(Parcel in) {
        mCallJid = in.readString();
        mGroupId = in.readString();
        // The two ints sit between the id strings and the date string; a string read here instead
        // would consume the wrong bytes.
        mCallType =in.readInt();
        mDataType = in.readInt();
        mCallDate = in.readString();
        mCallNum = in.readString();
        mCallName = in.readString();
        mCallerName = in.readString();
        mConfSerial = in.readString();
        mConfId = in.readString();
        // mConfType is an int placed between the conference strings and the final int.
        mConfType = in.readInt();
        mCallLogsType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flags argument is ignored, so every write produces the same layout.
        parcel.writeString(mCallJid);
        parcel.writeString(mGroupId);
        parcel.writeInt(mCallType);
        parcel.writeInt(mDataType);
        parcel.writeString(mCallDate);
        parcel.writeString(mCallNum);
        parcel.writeString(mCallName);
        parcel.writeString(mCallerName);
        parcel.writeString(mConfSerial);
        parcel.writeString(mConfId);
        parcel.writeInt(mConfType);
        parcel.writeInt(mCallLogsType);
    }

    public static final Creator<CallLogsInfo> CREATOR = new Creator<CallLogsInfo>() {
        @Override
        public CallLogsInfo createFromParcel(Parcel in) {
            return new CallLogsInfo(in);
        }

        @Override
        public CallLogsInfo[] newArray(int i) {
            return new CallLogsInfo[i];
        }
    };

    public String getCallJid() {
        return mCallJid;
    }

    public void setCallJid(String mCallJid) {
        this.mCallJid = mCallJid;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String mGroupId) {
        this.mGroupId = mGroupId;
    }

    public int getCallType() {
        return mCallType;
    }

    public void setCallType(int mCallType) {
        this.mCallType = mCallType;
    }

    public int getDataType() {
        return mDataType;
    }

    public void setDataType(int mDataType) {
        this.mDataType = mDataType;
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

    public String getCallerName() {
        return mCallerName;
    }

    public void setCallerName(String mCallerName) {
        this.mCallerName = mCallerName;
    }

    public String getConfSerial() {
        return mConfSerial;
    }

    public void setConfSerial(String mConfSerial) {
        this.mConfSerial = mConfSerial;
    }

    public String getConfId() {
        return mConfId;
    }

    public void setConfId(String mConfId) {
        this.mConfId = mConfId;
    }

    public int getConfType() {
        return mConfType;
    }

    public void setConfType(int mConfType) {
        this.mConfType = mConfType;
    }

    public int getCallLogsType() {
        return mCallLogsType;
    }

    public void setCallLogsType(int mCallLogsType) {
        this.mCallLogsType = mCallLogsType;
    }
}
