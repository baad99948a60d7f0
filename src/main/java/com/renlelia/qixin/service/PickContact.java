/*
 * Pairs a jid with an optional PhoneNum and an editable flag, the entry type that PickList stores.
 * Only the jid and the phone are parcelled, and the phone goes through PhoneNum's own parcel code.
 * Because the editable flag is not parcelled, a contact rebuilt from a Parcel is always editable
 * through the field default.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class PickContact implements Parcelable {

    private static final String TAG = PickContact.class.getSimpleName(); 
    
    private String mJid = "";
    private PhoneNum mPhone;
    private boolean mEditable = true;

    public PickContact() {
    }

    public PickContact(Parcel in) {
        mJid = in.readString();
        // The PhoneNum class loader is passed so readParcelable can locate PhoneNum's CREATOR when
        // rebuilding the nested phone.
        mPhone =  in.readParcelable(PhoneNum.class.getClassLoader());
        Log.d("PickContact", " mJid is " + mJid
                + "phone is " + mPhone);
    }

    public PickContact(String number, int type, boolean editable) {
        mPhone = new PhoneNum(number, type);
        mEditable = editable;
    }

    public PickContact(String jid, PhoneNum phone, boolean editable) {
        mJid = jid;
        mPhone = phone;
        mEditable = editable;
    }

    public PickContact(String jid, String number, int type, boolean editable) {
        mJid = jid;
        mPhone = new PhoneNum(number, type);
        mEditable = editable;
    }

    /**
     * Leaves mPhone null, so getPhoneNum returns an empty string and a later changePhone creates
     * the PhoneNum.
     */
    public PickContact(String jid, boolean editable) {
        mJid = jid;
        mEditable = editable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeParcelable(mPhone, flags);
        Log.d("PickContact", " mJid is " + mJid
                    + "phone is " + mPhone);
    }

    public static final Creator<PickContact> CREATOR = new Creator<PickContact>() {
        public PickContact createFromParcel(Parcel source) {
            return new PickContact(source);
        }

        public PickContact[] newArray(int size) {
            return new PickContact[size];
        }
    };

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        this.mJid = jid;
    }

    /**
     * Maps a missing phone to an empty string so callers such as PickList.containPhone can call
     * equals on the result without a null check.
     */
    public String getPhoneNum() {
        return mPhone == null ? "" : mPhone.getPhoneNum();
    }

    public PhoneNum getPhone() {
        return mPhone;
    }

    public void setPhone(PhoneNum phone) {
        this.mPhone = phone;
    }

    /**
     * When a phone already exists it is changed in place rather than replaced. Any other holder of
     * the same PhoneNum, such as one passed to the jid-and-phone constructor, therefore sees the
     * new number and type as well.
     */
    public void changePhone(String phone, int type) {
        if(mPhone == null) {
            mPhone = new PhoneNum(phone, type);
        } else {
            mPhone.setPhoneNum(phone);
            mPhone.setType(type);
        }
    }

    public boolean isEditable() {
        return mEditable;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("{mJid: ")
                .append(mJid)
                .append(", phone: ")
                .append(mPhone == null ? "null" : mPhone.toString())
                .append(", mEditable: ")
                .append(mEditable)
                .append("}")
                .toString();
    }
}
