/*
 * Holds one top contact (bare JID, display name and description) and carries it between processes
 * as a Parcelable. Only these three fields go through the parcel, and the reading constructor and
 * writeToParcel must keep the same order: jid, name, desc.
 */
package com.renlelia.qixin.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.util.StringUtils;

public class TopContact implements Parcelable {
    @SuppressWarnings("unused")
    private static String TAG = TopContact.class.getSimpleName();

    public static final Parcelable.Creator<TopContact> CREATOR = new Parcelable.Creator<TopContact>() {
        public TopContact createFromParcel(Parcel source) {
            return new TopContact(source);
        }

        public TopContact[] newArray(int size) {
            return new TopContact[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a contact from a parcel written by writeToParcel, reading the strings in the order
     * they were written. mType and mCreayDate keep their defaults.
     */
    public TopContact (Parcel in) {
        mJid  = in.readString();
        mName = in.readString();
        mDesc = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeString(mName);
        dest.writeString(mDesc);
    }

    protected int mType;
    protected String mName;
    protected String mJid;
    protected String mCreayDate;
    protected String mDesc;

    public TopContact(String jid, String name) {
        mJid  = jid;
        mName = name;
    }

    /**
     * Strips any resource, so "name@domain/resource" is stored as "name@domain". The name stays
     * null.
     */
    public TopContact(String jid) {
        mJid  = StringUtils.parseBareAddress(jid);
    }

    /**
     * Accepts only xmpp URIs and throws IllegalArgumentException for any other scheme. For
     * "xmpp:name@domain/resource" the jid becomes "name@domain" and the name becomes "name", the
     * local part.
     */
    public TopContact(Uri uri) {
        if (!"xmpp".equals(uri.getScheme())) {
            throw new IllegalArgumentException();
        }
        String enduri = uri.getEncodedSchemeSpecificPart();
        mJid = StringUtils.parseBareAddress(enduri);
        mName = StringUtils.parseName(mJid);
    }

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        this.mJid = jid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        this.mDesc = desc;
    }
}
