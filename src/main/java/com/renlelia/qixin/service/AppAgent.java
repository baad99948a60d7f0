/*
 * Holds one app entry (ids, display text, icon, link, client-type bits, notify and new flags,
 * message count, sort key) and carries it between processes through an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in the same order and with the
 * same types, because a Parcel stores no field names. Each boolean travels as a one-element
 * boolean array. AppManager receives lists of these from the server and writes them into the local
 * store.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

public class AppAgent implements Parcelable{

    /**
     * String fields start empty rather than null, so a fresh or appId-only instance prints and
     * parcels without null text. modifyDate has no initializer and starts null.
     */
    private String mAppId = "";
    private String mTid = "";
    private String mName = "";
    private String mDesc = "";
    private String mIcon = "";
    private String mUrl = "";
    private int mClientType = 0;
    private String modifyDate;
    private boolean isNotify = false;
    private String mMsgCount = "";
    private boolean isNew = false;
    private int mSort = 0;

    public AppAgent() {}

    public static final Creator<AppAgent> CREATOR = new Creator<AppAgent>() {
        @Override
        public AppAgent createFromParcel(Parcel in) {
            return new AppAgent(in);
        }

        @Override
        public AppAgent[] newArray(int i) {
            return new AppAgent[i];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: six strings, then modifyDate, client type,
     * the notify flag, message count, the new flag and sort. Reordering only one side shifts every
     * later read onto the wrong field.
     */
    public AppAgent(Parcel in) {
        mAppId = in.readString();
        mTid = in.readString();
        mName = in.readString();
        mDesc = in.readString();
        mIcon = in.readString();
        mUrl = in.readString();
        modifyDate = in.readString();
        mClientType = in.readInt();
        // The array must hold one element to match the one-element array that was written;
        // Parcel.readBooleanArray compares the stored length with the given array and throws on a
        // mismatch. The preset element is replaced by the value read.
        boolean isNotifys[] = {isNotify};
        in.readBooleanArray(isNotifys);
        isNotify = isNotifys[0];
        mMsgCount = in.readString();
        boolean isNews[] = {isNew};
        in.readBooleanArray(isNews);
        isNew = isNews[0];
        mSort = in.readInt();
    }
    
    /**
     * Sets only the id; every other field keeps its default.
     */
    public AppAgent(String appId) {
        mAppId = appId;
    }

    @Override
    public int describeContents() {
        //如果包含文件描述符返回1，否则返回0
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAppId);
        dest.writeString(mTid);
        dest.writeString(mName);
        dest.writeString(mDesc);
        dest.writeString(mIcon);
        dest.writeString(mUrl);
        dest.writeString(modifyDate);
        dest.writeInt(mClientType);
        boolean isNotifys[] = {isNotify};
        dest.writeBooleanArray(isNotifys);
        dest.writeString(mMsgCount);
        boolean isNews[] = {isNew};
        dest.writeBooleanArray(isNews);
        dest.writeInt(mSort);
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getTid() {
        return mTid;
    }

    public void setTid(String tid) {
        mTid = tid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public int getClientType() {
        return mClientType;
    }

    /**
     * Merges bits into the current type instead of replacing it. A type of 1 becomes 3 after
     * addClientType(2), and adding 2 again leaves it at 3. setClientType overwrites the value
     * instead.
     */
    public void addClientType(int clientType) {
        mClientType |= clientType;
    }

    public void setClientType(int clientType) {
        mClientType = clientType;
    }

    public boolean isNotify() {
        return isNotify;
    }

    public void setIsNotify(boolean isNotify) {
        this.isNotify = isNotify;
    }

    public String getMsgCount() {
        return mMsgCount;
    }

    public void setMsgCount(String msgCount) {
        mMsgCount = msgCount;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public int getSort() {
        return mSort;
    }

    public void setSort(int sort) {
        mSort = sort;
    }

    @Override
    public String toString() {
        // The text lists the fields in a different order from the parcel, so it cannot be used to
        // check the wire layout.
        return "AppAgent{" +
                "mTid='" + mTid + '\'' +
                ", mAppId='" + mAppId + '\'' +
                ", mName='" + mName + '\'' +
                ", mDesc='" + mDesc + '\'' +
                ", mIcon='" + mIcon + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", modifyDate='" + modifyDate + '\'' +
                ", mClientType=" + mClientType +
                ", isNew=" + isNew +
                ", isNotify=" + isNotify +
                ", mMsgCount='" + mMsgCount + '\'' +
                ", mSort=" + mSort +
                '}';
    }
}
