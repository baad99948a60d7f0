/*
 * Describes a public account: its jid, display text, icon, dates, status, admins and several
 * flags, all filled through setters. Only the jid, name, description, icon URL and admin list go
 * through writeToParcel and the Parcel constructor, in that order. Every other field of a rebuilt
 * instance is therefore back at its default: empty strings for icon path, dates and tenement id,
 * null for type, pinyin, status time and admin jid string, zero status and false flags. The admin
 * list and the admin jid string are stored separately, and nothing here keeps them in step.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PublicAccount implements Parcelable {

    /**
     * A fixed account jid exposed for other classes; nothing in this class reads it.
     */
    public static final String AXIN_JID = "customerservice@jepublic";
    
    private String mJid;
    private String mName;
    private String mDescription;
    private String mIconUrl = "";
    private String mIconPath = "";
    private String mCreationDate = "";
    private String mModificationDate = "";
    private String mTenementId = "";
    private String mTenementName; // set by the card screen, not parcelled
    private String mType;

    private String mPinyin;
    private String mShortPinyin;

    private int mStatus;
    private String mStatusUpdateTime;
    private List<String> mSupportAssociates = new ArrayList<String>();
    private List<String> mAdmins = new ArrayList<String>();
    private String mAdminJids;
    private boolean isInteractive;
    private boolean isPresenceEnabled;
    private boolean isCompeleted;

    /**
     * Reads in the same order as writeToParcel. readStringList fills the list created by the field
     * initializer, which runs before this body.
     */
    public PublicAccount(Parcel in) {
        mJid = in.readString();
        mName = in.readString();
        mDescription = in.readString();
        mIconUrl = in.readString();
        in.readStringList(mAdmins);
    }

    /**
     * Only the jid is set. Name and description stay null, while the icon URL, dates and tenement
     * id start as empty strings.
     */
    public PublicAccount(String jid) {
        mJid = jid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mIconUrl);
        // Name and description may still be null here, which writeString allows and which the read
        // side returns as null.
        dest.writeStringList(mAdmins);
    }

    public static final Creator<PublicAccount> CREATOR = new Creator<PublicAccount>() {
        public PublicAccount createFromParcel(Parcel source) {
            return new PublicAccount(source);
        }

        public PublicAccount[] newArray(int size) {
            return new PublicAccount[size];
        }
    };

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getPinyin() {
        return mPinyin;
    }

    public void setPinyin(String pinyin) {
        this.mPinyin = pinyin;
    }

    public String getShortPinyin() {
        return mShortPinyin;
    }

    public void setShortPinyin(String shortPinyin) {
        this.mShortPinyin = shortPinyin;
    }

    public String getJid() {
        return mJid;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setJid(String jid) {
        this.mJid = jid;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setIconUrl(String url) {
        this.mIconUrl = url;
    }

    public void setCreationDate(String date) {
        this.mCreationDate = date;
    }

    public String getCreationDate() {
        return mCreationDate;
    }

    public void setModificationDate(String date) {
        this.mModificationDate = date;
    }

    public String getModificationDate() {
        return mModificationDate;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getStatusUpdateTime() {
        return mStatusUpdateTime;
    }

    public void setStatusUpdateTime(String statusUpdateTime) {
        this.mStatusUpdateTime = statusUpdateTime;
    }

    public List<String> getAdmins() {
        return mAdmins;
    }

    /**
     * Does a linear scan with exact, case-sensitive equals over the admin list. It checks mAdmins
     * only, not the mAdminJids string.
     */
    public boolean getAdmin(final String jid) {
        for (String user : mAdmins) {
            if (user.equals(jid))
                return true;
        }
        return false;
    }

    /**
     * Appends without checking for duplicates, so adding the same jid twice stores it twice.
     */
    public void addAdmins(final String admin) {
        mAdmins.add(admin);
    }

    /**
     * Appends every element in order, again without removing duplicates already present.
     */
    public void addAllAdmins(final List<String> admins) {
        mAdmins.addAll(admins);
    }

    /**
     * Independent of the admin list: setting this string does not change what getAdmins or
     * getAdmin see.
     */
    public String getAdminJids() {
        return mAdminJids;
    }

    public void setAdminJids(String mAdminJids) {
        this.mAdminJids = mAdminJids;
    }

    public boolean isInteractive() {
        return isInteractive;
    }

    public void setInteractive(boolean isInteractive) {
        this.isInteractive = isInteractive;
    }

    public boolean isPresenceEnabled() {
        return isPresenceEnabled;
    }

    public void setPresenceEnabled(boolean isPresenceEnabled) {
        this.isPresenceEnabled = isPresenceEnabled;
    }

    public String getIconPath() {
        return mIconPath;
    }

    public void setIconPath(String path) {
        this.mIconPath = path;
    }

    public boolean isCompeleted() {
        return isCompeleted;
    }

    public void setCompeleted(boolean isCompeleted) {
        this.isCompeleted = isCompeleted;
    }

    public String getTenementId() {
        return mTenementId;
    }

    public void setTenementId(String mTenementId) {
        this.mTenementId = mTenementId;
    }

    public String getTenementName() {
        return mTenementName;
    }

    public void setTenementName(String tenementName) {
        mTenementName = tenementName;
    }
}
