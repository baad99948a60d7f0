/*
 * Parcelable room card data. The member list is never null after the constructor, which every
 * path, the parcel path included, goes through.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat room as the older room card shows it: jid, subject, description, admin and the jids of
 * the other members.
 */
public class Room implements Parcelable {

    public static final Parcelable.Creator<Room> CREATOR = new Parcelable.Creator<Room>() {
        public Room createFromParcel(Parcel source) {
            // Reads jid, subject, description, admin and then the member list, the order
            // writeToParcel uses.
            return new Room(source.readString(), source.readString(), source.readString(), source.readString(),
                    source.createStringArrayList());
        }

        public Room[] newArray(int size) {
            return new Room[size];
        }
    };

    private String mJid;
    private String mSubject;
    private String mDescription;
    private String mAdmin;
    private List<String> mUsers;

    public Room(String jid, String subject, String description, String admin, List<String> users) {
        mJid = jid;
        mSubject = subject;
        mDescription = description;
        mAdmin = admin;
        // A null member list becomes an empty one, so getUsers callers and writeStringList never
        // see null.
        mUsers = users != null ? users : new ArrayList<String>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeString(mSubject);
        dest.writeString(mDescription);
        dest.writeString(mAdmin);
        // writeStringList writes the count and then each jid, which createStringArrayList reads
        // back in the CREATOR.
        dest.writeStringList(mUsers);
    }

    public String getJid() {
        return mJid;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getAdmin() {
        return mAdmin;
    }

    public List<String> getUsers() {
        // Returns the room's own list, so a caller's changes to it show in this room.
        return mUsers;
    }
}
