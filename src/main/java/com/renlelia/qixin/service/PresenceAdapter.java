/*
 * Carries one presence change, an address and a status code, across process boundaries. Both
 * fields are final, so an instance never changes after it is built.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A presence change handed to presence listeners: the sender's address and its status code
 * (utils.StatusType).
 */
public class PresenceAdapter implements Parcelable {

    private final String mFrom;
    private final int mStatus;

    public PresenceAdapter(String from, int status) {
        mFrom = from;
        mStatus = status;
    }

    private PresenceAdapter(Parcel in) {
        // The order matches writeToParcel: the string first, then the int.
        mFrom = in.readString();
        mStatus = in.readInt();
    }

    public String getFrom() {
        return mFrom;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFrom);
        // The status is written as a plain int, so any code survives the round trip unchanged.
        dest.writeInt(mStatus);
    }

    public static final Creator<PresenceAdapter> CREATOR = new Creator<PresenceAdapter>() {
        @Override
        public PresenceAdapter createFromParcel(Parcel source) {
            return new PresenceAdapter(source);
        }

        @Override
        public PresenceAdapter[] newArray(int size) {
            return new PresenceAdapter[size];
        }
    };
}
