/*
 * An immutable pair of name and type that can cross process boundaries.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A subscriber of a public account: a user, a department or a tenement, by name.
 */
public class PublicSubscriber implements Parcelable {

    public static final Parcelable.Creator<PublicSubscriber> CREATOR = new Parcelable.Creator<PublicSubscriber>() {
        public PublicSubscriber createFromParcel(Parcel source) {
            // Java evaluates arguments from left to right, so the first read is the name and the
            // second the type, matching writeToParcel.
            return new PublicSubscriber(source.readString(), source.readString());
        }

        public PublicSubscriber[] newArray(int size) {
            return new PublicSubscriber[size];
        }
    };

    private String mName;
    private String mType; // "user", "department" or "tenement"

    public PublicSubscriber(String name, String type) {
        mName = name;
        mType = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        // Written after the name, which is the order the CREATOR reads back.
        dest.writeString(mType);
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }
}
