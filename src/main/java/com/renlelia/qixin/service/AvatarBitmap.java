/*
 * Identifies whose avatar to show with a bare JID, an avatar id and a kind code derived from the
 * JID text. It crosses process boundaries as a Parcel holding jid, avatarId and type, in that
 * order on both sides. The one-argument and two-argument string constructors derive jid and type
 * through getAvatarType; the (jid, int) constructor stores both values exactly as given.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.jivesoftware.smack.util.StringUtils;

public class AvatarBitmap implements Parcelable {

    public static int TYPE_CONTACT = 0;
    public static int TYPE_CHATROOM = 1;
    public static int TYPE_CONF = 2;
    public static int TYPE_PERSONAL = 3;
    public static int TYPE_TENEMENT = 4;
    public static int TYPE_PUBLIC =5;
    public static int TYPE_AXIN = 6;
    public static int TYPE_SYSTEM_MSG = 7;
    public static int TYPE_VERFI_MSG = 8;
    public static int TYPE_APP = 9;
    public static int TYPE_UNKNOW = 100;


    private String jid = "";
    private int type;
    private String avatarId = "";

    public AvatarBitmap() {

    }

    /**
     * Leaves avatarId empty; jid and type come from getAvatarType.
     */
    public AvatarBitmap(String jid) {
        getAvatarType(jid);
    }

    public AvatarBitmap(String jid, String avatarId) {
        getAvatarType(jid);
        this.avatarId = avatarId;
    }
    /**
     * Keeps jid as given, with no bare-address stripping and no type detection.
     */
    public AvatarBitmap(String jid,int type) {
        this.jid = jid;
        this.type = type;
    }
    public AvatarBitmap(Parcel in) {
        jid = in.readString();
        avatarId = in.readString();
        type = in.readInt();
    }

    public static final Creator<AvatarBitmap> CREATOR = new Creator<AvatarBitmap>() {
        @Override
        public AvatarBitmap createFromParcel(Parcel in) {
            return new AvatarBitmap(in);
        }

        @Override
        public AvatarBitmap[] newArray(int i) {
            return new AvatarBitmap[i];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jid);
        dest.writeString(avatarId);
        dest.writeInt(type);
    }

    public void getAvatarType(String jid) {
        if(!TextUtils.isEmpty(jid)) {
            this.jid = StringUtils.parseBareAddress(jid);
        } else {
            this.jid = jid;
        }
        if(TextUtils.isEmpty(jid)) type = TYPE_UNKNOW;
        else if(jid.contains("conference")) type = TYPE_CHATROOM;
        else if(jid.contains("customerservice@jepublic")) type = TYPE_AXIN;
        else if(jid.contains("@jepublic")) type = TYPE_PUBLIC;
        else if(jid.equals("verfication_message")) type = TYPE_VERFI_MSG;
        else if(jid.equals("system_message")) type = TYPE_SYSTEM_MSG;
        else type = TYPE_CONTACT;
    }

    public String getJid() {
        return jid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
