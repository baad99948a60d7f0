/*
 * Carries one person's identity and presence between the service and the screens as a Parcelable.
 * The Parcel constructor and writeToParcel must read and write the eight fields in the same order,
 * since a Parcel holds no field names. The two static helpers only forward to ContactDigest, so
 * code holding a Contact can convert between jids and xmpp: uris through this class.
 */
package com.renlelia.qixin.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact of the organization or a friend, as kept in the contacts and friends tables.
 */
public class Contact implements Parcelable {

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * The only field the public constructor sets. All others stay null, or 0 for mStatus, until
     * their setters run.
     */
    private String mJid;
    private String mName;
    private String mPinYin;
    private String mShortPinYin;
    private String mSex;
    private String mTitle;
    private int mStatus;
    private String mStatusUpdateTime; // milliseconds, as a decimal string

    public Contact(String jid) {
        mJid = jid;
    }

    /**
     * Reads in exactly the order writeToParcel writes: six strings, the status int, then the
     * update-time string. A new field must go at the same position in both methods.
     */
    private Contact(Parcel in) {
        mJid = in.readString();
        mName = in.readString();
        mPinYin = in.readString();
        mShortPinYin = in.readString();
        mSex = in.readString();
        mTitle = in.readString();
        mStatus = in.readInt();
        mStatusUpdateTime = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeString(mName);
        dest.writeString(mPinYin);
        dest.writeString(mShortPinYin);
        dest.writeString(mSex);
        dest.writeString(mTitle);
        dest.writeInt(mStatus);
        dest.writeString(mStatusUpdateTime);
    }

    /**
     * The bare jid of an xmpp: uri.
     */
    public static String getJidFromUri(Uri uri) {
        return ContactDigest.getJidFromUri(uri);
    }

    /**
     * The xmpp: uri of a jid, as the chat screens take it.
     */
    public static Uri makeXmppUri(String jid) {
        return ContactDigest.makeXmppUri(jid);
    }

    public String getJid() {
        return mJid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPinYin() {
        return mPinYin;
    }

    public void setPinYin(String pinYin) {
        mPinYin = pinYin;
    }

    public void setShortPinYin(String shortPinYin) {
        mShortPinYin = shortPinYin;
    }

    public void setSex(String sex) {
        mSex = sex;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getStatusUpdateTime() {
        return mStatusUpdateTime;
    }

    public void setStatusUpdateTime(String statusUpdateTime) {
        mStatusUpdateTime = statusUpdateTime;
    }
}
