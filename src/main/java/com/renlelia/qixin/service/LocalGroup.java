/*
 * Describes a group of the phone's contacts for the screens. It is sent between processes as a
 * Parcelable whose four fields are written and read in one fixed order.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group of the phone's own contacts: its row id and title, and for a group of a synced account
 * its system id.
 */
public class LocalGroup implements Parcelable {

    public static final Parcelable.Creator<LocalGroup> CREATOR = new Parcelable.Creator<LocalGroup>() {
        public LocalGroup createFromParcel(Parcel source) {
            return new LocalGroup(source);
        }

        public LocalGroup[] newArray(int size) {
            return new LocalGroup[size];
        }
    };

    private String mId;
    private String mName;
    private String mSysId;
    private int mType; // 1: a group with a system id, 0: one the user made

    /**
     * Sets only id and name. mSysId stays null and mType stays 0, the user-made value, until the
     * setters run.
     */
    public LocalGroup(String id, String name) {
        mId = id;
        mName = name;
    }

    private LocalGroup(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mSysId = in.readString();
        // Must follow the order of writeToParcel: id, name, system id, then the type int.
        mType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mSysId);
        dest.writeInt(mType);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setSysId(String sysId) {
        mSysId = sysId;
    }

    public void setType(int type) {
        mType = type;
    }
}
