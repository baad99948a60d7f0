package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A user's avatar as the avatars table keeps it: the ids of the small and the large image and
 * the url they are downloaded from.
 */
public class Avatar implements Parcelable {

    /** Type of the small avatar (column avatarid). */
    public static final int SMALL_AVATAR = 0;

    /** Type of the large avatar (column avatarid_large). */
    public static final int BIG_AVATAR = 1;

    public static final Parcelable.Creator<Avatar> CREATOR = new Parcelable.Creator<Avatar>() {
        public Avatar createFromParcel(Parcel source) {
            return new Avatar(source);
        }

        public Avatar[] newArray(int size) {
            return new Avatar[size];
        }
    };

    private String mJid;
    private String mName;
    private String mAvatarId;
    private String mBigAvatarId;
    private String mAvatarUrl;
    private String mBinval; // base64 image of a vCard BINVAL, not parcelled

    public Avatar(String jid) {
        mJid = jid;
    }

    private Avatar(Parcel in) {
        mJid = in.readString();
        mName = in.readString();
        mAvatarId = in.readString();
        mBigAvatarId = in.readString();
        mAvatarUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeString(mName);
        dest.writeString(mAvatarId);
        dest.writeString(mBigAvatarId);
        dest.writeString(mAvatarUrl);
    }

    /**
     * The id of the image set by setBinval: the hex SHA-1 of its bytes, as vCard avatar hashes
     * are made. Null when there is no image.
     */
    public String generateAvatarId() {
        if (mBinval == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return StringUtils.encodeHex(digest.digest(StringUtils.decodeBase64(mBinval)));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public void setBinval(String binval) {
        mBinval = binval;
    }

    /** The image bytes set by setBinval, or null. */
    public byte[] getBinval() {
        return mBinval == null ? null : StringUtils.decodeBase64(mBinval);
    }

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        mJid = jid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAvatarId() {
        return mAvatarId;
    }

    public void setAvatarId(String avatarId) {
        mAvatarId = avatarId;
    }

    public String getBigAvatarId() {
        return mBigAvatarId;
    }

    public void setBigAvatarId(String bigAvatarId) {
        mBigAvatarId = bigAvatarId;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }
}
