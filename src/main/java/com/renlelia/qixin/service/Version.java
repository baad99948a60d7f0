/*
 * Describes an offered app version and can cross process boundaries as a Parcelable. The change
 * list is never null after construction, so callers can iterate it without a check.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A version of the app offered by the server: its version string, the download url, the update
 * type ("force" or optional) and the list of what it changes.
 */
public class Version implements Parcelable {

    public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
        public Version createFromParcel(Parcel source) {
            // Reads version, url, update type and then the change list, the order writeToParcel
            // uses.
            return new Version(source.readString(), source.readString(), source.readString(),
                    source.createStringArrayList());
        }

        public Version[] newArray(int size) {
            return new Version[size];
        }
    };

    private String mVersionStr;
    private String mDownloadUrl;
    private String mUpdateType;
    private List<String> mUpdateItems;

    public Version(String versionStr, String downloadUrl, String updateType, List<String> updateItems) {
        mVersionStr = versionStr;
        mDownloadUrl = downloadUrl;
        mUpdateType = updateType;
        // A null change list becomes an empty one, so writeStringList and getUpdateItems callers
        // never see null.
        mUpdateItems = updateItems != null ? updateItems : new ArrayList<String>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVersionStr);
        dest.writeString(mDownloadUrl);
        dest.writeString(mUpdateType);
        // writeStringList writes the count and then each item, which createStringArrayList reads
        // back.
        dest.writeStringList(mUpdateItems);
    }

    public String getVersionStr() {
        return mVersionStr;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getUpdateType() {
        return mUpdateType;
    }

    public List<String> getUpdateItems() {
        return mUpdateItems;
    }
}
