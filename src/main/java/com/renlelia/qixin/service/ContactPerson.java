/*
 * Describes a candidate for invitation, found by name and phone. It tracks whether the person was
 * already invited and whether the server knows them as a user, and it travels as a Parcelable
 * between the service and the screens. The two flags are changed in place by their setters as
 * answers arrive. The seven fields must be parcelled in one fixed order on both sides.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person to invite, known by the phone number they authenticate with; userId is set once the
 * server reports the number as registered.
 */
public class ContactPerson implements Parcelable {

    public static final Parcelable.Creator<ContactPerson> CREATOR = new Parcelable.Creator<ContactPerson>() {
        public ContactPerson createFromParcel(Parcel source) {
            return new ContactPerson(source);
        }

        public ContactPerson[] newArray(int size) {
            return new ContactPerson[size];
        }
    };

    private String mName;
    private String mUserId;
    private String mPinYin;
    private String mShortPinYin;
    private String mAuthPhone;
    private boolean mIsInvited;
    private boolean mIsRegistered;

    public ContactPerson(String name, String userId, String pinYin, String shortPinYin, String authPhone,
            boolean isInvited, boolean isRegistered) {
        mName = name;
        mUserId = userId;
        mPinYin = pinYin;
        mShortPinYin = shortPinYin;
        mAuthPhone = authPhone;
        mIsInvited = isInvited;
        mIsRegistered = isRegistered;
    }

    public ContactPerson(String name, String authPhone) {
        // Starts a person known only locally. The user id and both pinyin forms become empty
        // strings rather than null, and neither flag is set.
        this(name, "", "", "", authPhone, false, false);
    }

    private ContactPerson(Parcel in) {
        mName = in.readString();
        mUserId = in.readString();
        mPinYin = in.readString();
        mShortPinYin = in.readString();
        mAuthPhone = in.readString();
        // Booleans travel as ints: writeToParcel puts 1 or 0, and any non-zero value reads back as
        // true.
        mIsInvited = in.readInt() != 0;
        mIsRegistered = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mUserId);
        dest.writeString(mPinYin);
        dest.writeString(mShortPinYin);
        dest.writeString(mAuthPhone);
        // Must stay in step with the Parcel constructor: five strings, then the invited flag, then
        // the registered flag.
        dest.writeInt(mIsInvited ? 1 : 0);
        dest.writeInt(mIsRegistered ? 1 : 0);
    }

    public String getName() {
        return mName;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getAuthPhone() {
        return mAuthPhone;
    }

    public boolean getIsInvited() {
        return mIsInvited;
    }

    public void setIsInvited(boolean isInvited) {
        mIsInvited = isInvited;
    }

    public boolean getIsRegistered() {
        return mIsRegistered;
    }

    public void setIsRegistered(boolean isRegistered) {
        mIsRegistered = isRegistered;
    }

    @Override
    public String toString() {
        // Lists name, user id, phone and both flags; the pinyin forms are left out.
        return "ContactPerson[name=" + mName + ", userId=" + mUserId + ", authPhone=" + mAuthPhone
                + ", invited=" + mIsInvited + ", registered=" + mIsRegistered + "]";
    }
}
