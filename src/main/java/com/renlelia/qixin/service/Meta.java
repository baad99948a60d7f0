/*
 * Carries the display settings of one vcard field as a Parcelable. All four values are strings;
 * the field id is fixed at construction, while the other three can be changed.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a vcard field of a tenement is shown: its display name (dn), show mode and category,
 * keyed by the field's id.
 */
public class Meta implements Parcelable {

    public static final Parcelable.Creator<Meta> CREATOR = new Parcelable.Creator<Meta>() {
        public Meta createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so the four reads fill id, dn, showMode and
            // category in the order writeToParcel writes them.
            return new Meta(source.readString(), source.readString(), source.readString(), source.readString());
        }

        public Meta[] newArray(int size) {
            return new Meta[size];
        }
    };

    private String mId;
    private String mDn;
    private String mShowMode;
    private String mCategory;

    /**
     * Only the id is set; dn, show mode and category stay null until their setters run.
     */
    public Meta(String id) {
        mId = id;
    }

    public Meta(String id, String dn, String showMode, String category) {
        mId = id;
        mDn = dn;
        mShowMode = showMode;
        mCategory = category;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mDn);
        dest.writeString(mShowMode);
        dest.writeString(mCategory);
    }

    public String getId() {
        return mId;
    }

    public String getDn() {
        return mDn;
    }

    public void setDn(String dn) {
        mDn = dn;
    }

    public String getShowMode() {
        return mShowMode;
    }

    public void setShowMode(String showMode) {
        mShowMode = showMode;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }
}
