/*
 * Carries a conference member's details across process boundaries as a Parcelable. The fields are
 * written and read in one fixed order, and the shorter constructors fill the missing values with
 * empty strings rather than null.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A conference member as the conference requests name it: sip account, the number called, name,
 * mail and, for a number change, the new number.
 */
public class Participator implements Parcelable {

    /**
     * Rebuilds a Participator through the private Parcel constructor.
     */
    public static final Parcelable.Creator<Participator> CREATOR = new Parcelable.Creator<Participator>() {
        public Participator createFromParcel(Parcel source) {
            return new Participator(source);
        }

        public Participator[] newArray(int size) {
            return new Participator[size];
        }
    };

    private String mSipAccount;
    private String mCallNumber;
    private String mName;
    private String mEmail;
    private String mNewCallNumber;

    public Participator(String sipAccount, String callNumber, String name, String email, String newCallNumber) {
        mSipAccount = sipAccount;
        mCallNumber = callNumber;
        mName = name;
        mEmail = email;
        mNewCallNumber = newCallNumber;
    }

    public Participator(String sipAccount, String callNumber, String name, String email) {
        // With no number change given, the new number defaults to an empty string, not null.
        this(sipAccount, callNumber, name, email, "");
    }

    /**
     * A member known only by number, as a call-back names it.
     */
    public Participator(String callNumber, String name, String email) {
        // The sip account defaults to empty, so callers must test for empty rather than null.
        this("", callNumber, name, email, "");
    }

    private Participator(Parcel in) {
        // Reads in the same order writeToParcel writes. Adding or reordering a field means
        // changing both methods together.
        mSipAccount = in.readString();
        mCallNumber = in.readString();
        mName = in.readString();
        mEmail = in.readString();
        mNewCallNumber = in.readString();
    }

    @Override
    public int describeContents() {
        // Nothing here holds a file descriptor, so no contents flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSipAccount);
        dest.writeString(mCallNumber);
        dest.writeString(mName);
        dest.writeString(mEmail);
        dest.writeString(mNewCallNumber);
    }

    public String getSipAccount() {
        return mSipAccount;
    }

    public String getCallNumber() {
        return mCallNumber;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getNewCallNumber() {
        return mNewCallNumber;
    }
}
