/*
 * Holds one node of an organization tree. mParentID links the node to its parent and mSortnum
 * orders it among its siblings, which is enough to rebuild the tree from a flat list of
 * departments. Instances move between processes inside a Tenement, so the seven-field layout
 * written by writeToParcel must match the order the Parcel constructor reads.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A department of a tenement's organization tree, as the org file and the departments table
 * give it. Parcelable, as a Tenement carries its departments.
 */
public class Department implements Parcelable {

    public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
        public Department createFromParcel(Parcel source) {
            return new Department(source);
        }

        public Department[] newArray(int size) {
            return new Department[size];
        }
    };

    private String mTid; // owning tenement
    private String mID;
    private String mParentID; // empty for a top department
    private String mName;
    private String mVersion;
    private int mCount; // members
    private int mSortnum; // order among its siblings

    /**
     * Sets only the id. Tenement, parent, name and version stay null, and both ints stay 0, until
     * their setters run.
     */
    public Department(String id) {
        mID = id;
    }

    public Department(String tid, String id, String parentID, String name, String version, int count,
            int sortnum) {
        mTid = tid;
        mID = id;
        mParentID = parentID;
        mName = name;
        mVersion = version;
        mCount = count;
        mSortnum = sortnum;
    }

    private Department(Parcel in) {
        // Java evaluates arguments left to right, so these reads take the five strings and two
        // ints in the order writeToParcel wrote them. They land in tid, id, parentID, name,
        // version, count and sortnum.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(),
                in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTid);
        dest.writeString(mID);
        dest.writeString(mParentID);
        dest.writeString(mName);
        dest.writeString(mVersion);
        dest.writeInt(mCount);
        dest.writeInt(mSortnum);
    }

    public String getTid() {
        return mTid;
    }

    public void setTid(String tid) {
        mTid = tid;
    }

    public String getID() {
        return mID;
    }

    public void setID(String id) {
        mID = id;
    }

    public String getParentID() {
        return mParentID;
    }

    public void setParentID(String parentID) {
        mParentID = parentID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public int getSortnum() {
        return mSortnum;
    }

    public void setSortnum(int sortnum) {
        mSortnum = sortnum;
    }
}
