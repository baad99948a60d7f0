package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message of the server archive to delete: its id, its kind ("message", "offlineFile",
 * "chatRoomSharedFile"), the peer it was with and whether the local file goes too.
 */
public class ArchiveMessage implements Parcelable {

    public static final Parcelable.Creator<ArchiveMessage> CREATOR = new Parcelable.Creator<ArchiveMessage>() {
        public ArchiveMessage createFromParcel(Parcel source) {
            return new ArchiveMessage(source);
        }

        public ArchiveMessage[] newArray(int size) {
            return new ArchiveMessage[size];
        }
    };

    private String mId;
    private String mType;
    private String mWith;
    private boolean mDelLocalFile;

    public ArchiveMessage() {
    }

    private ArchiveMessage(Parcel in) {
        mId = in.readString();
        mType = in.readString();
        mWith = in.readString();
        mDelLocalFile = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mType);
        dest.writeString(mWith);
        dest.writeInt(mDelLocalFile ? 1 : 0);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getWith() {
        return mWith;
    }

    public void setWith(String with) {
        mWith = with;
    }

    public boolean isDelLocalFile() {
        return mDelLocalFile;
    }

    public void setDelLocalFile(boolean delLocalFile) {
        mDelLocalFile = delLocalFile;
    }
}
