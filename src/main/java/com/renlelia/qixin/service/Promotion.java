/*
 * Parcelable holder of one promotion item, filled through setters. With no constructor that takes
 * the fields, the CREATOR fills them directly after default construction.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item of the cooperation platform: a name and icon that open a web page.
 */
public class Promotion implements Parcelable {

    public static final Parcelable.Creator<Promotion> CREATOR = new Parcelable.Creator<Promotion>() {
        public Promotion createFromParcel(Parcel source) {
            // Fields are set in writeToParcel's order: id, name, icon, url, then creation date.
            Promotion promotion = new Promotion();
            promotion.mId = source.readString();
            promotion.mName = source.readString();
            promotion.mIcon = source.readString();
            promotion.mUrl = source.readString();
            promotion.mCreationDate = source.readString();
            return promotion;
        }

        public Promotion[] newArray(int size) {
            return new Promotion[size];
        }
    };

    /**
     * The id and creation date have setters but no getters here; they are still parceled, so they
     * survive a round trip.
     */
    private String mId;
    private String mName;
    private String mIcon; // image url
    private String mUrl;
    private String mCreationDate;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the CREATOR.
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mIcon);
        dest.writeString(mUrl);
        dest.writeString(mCreationDate);
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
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

    public void setCreationDate(String creationDate) {
        mCreationDate = creationDate;
    }
}
