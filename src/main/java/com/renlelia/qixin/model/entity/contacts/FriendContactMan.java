/*
 * Friend contact that adds an avatar URL, a fallback avatar drawable, a jid and a cell phone
 * number to the base row id and name. The constructor is private, so instances come only from
 * create, which always stamps TYPE_FRIEND_CONTACT_MAN (4).
 */
package com.renlelia.qixin.model.entity.contacts;

import android.graphics.drawable.Drawable;

public class FriendContactMan extends BaseContactMan implements IHasAvater, IHasJId {

    private String mAvatarUrl;
    private Drawable mDefaultAvatarDrawable;
    private String mJid;
    private String mCellPhoneNum;

    private FriendContactMan(long rowId, int type, String name, String avatarUrl, Drawable defaultAvatarDrawable, String jid, String cellPhoneNum) {
        super(rowId, type, name);
        this.mAvatarUrl = avatarUrl;
        this.mDefaultAvatarDrawable = defaultAvatarDrawable;
        this.mJid = jid;
        this.mCellPhoneNum = cellPhoneNum;
    }

    public static FriendContactMan create(long rowId, String name, String avatarUrl, Drawable defaultAvatarDrawable, String jid, String cellPhoneNum) {
        return new FriendContactMan(rowId, TYPE_FRIEND_CONTACT_MAN, name, avatarUrl, defaultAvatarDrawable, jid, cellPhoneNum);
    }

    /**
     * Returns the stored value as is, so it is null whenever create was given null; no check is
     * made.
     */
    @Override
    public String getAvatarUrl(){
        return mAvatarUrl;
    }

    @Override
    public Drawable getDefaultAvatarDrawable(){
        return mDefaultAvatarDrawable;
    }

    @Override
    public String getJid(){
        return mJid;
    }

    /**
     * Belongs to neither interface, so callers need a FriendContactMan reference to reach it.
     */
    public String getCellPhoneNum(){
        return mCellPhoneNum;
    }

}
