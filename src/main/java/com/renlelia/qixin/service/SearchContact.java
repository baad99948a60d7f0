/*
 * An immutable search result that can cross process boundaries. Its three strings go through the
 * parcel in constructor order.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user found by a search on the server: name, user id and a line that describes them.
 */
public class SearchContact implements Parcelable {

    public static final Parcelable.Creator<SearchContact> CREATOR = new Parcelable.Creator<SearchContact>() {
        public SearchContact createFromParcel(Parcel source) {
            // Arguments are evaluated from left to right, so the reads match writeToParcel's
            // order: name, user id, description.
            return new SearchContact(source.readString(), source.readString(), source.readString());
        }

        public SearchContact[] newArray(int size) {
            return new SearchContact[size];
        }
    };

    private String mName;
    private String mUserId;
    private String mDescription;

    public SearchContact(String name, String userId, String description) {
        mName = name;
        mUserId = userId;
        mDescription = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must stay the same as the CREATOR's reads.
        dest.writeString(mName);
        dest.writeString(mUserId);
        dest.writeString(mDescription);
    }

    public String getName() {
        return mName;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getDescription() {
        return mDescription;
    }
}
