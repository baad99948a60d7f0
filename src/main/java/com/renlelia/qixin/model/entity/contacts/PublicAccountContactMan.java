/*
 * Public account contact that holds an avatar URL, a fallback drawable and a jid beyond the base
 * fields. The constructor is private, so instances come only from create, which fixes the type to
 * TYPE_PUBLIC_ACCOUNT_CONTACT_MAN (16).
 */
package com.renlelia.qixin.model.entity.contacts;

import android.graphics.drawable.Drawable;

/**
 * 公众账号
 */
public class PublicAccountContactMan extends BaseContactMan implements IHasAvater, IHasJId {

    private String mAvatarUrl;
    private Drawable mDefaultAvatarDrawable;
    private String mJid;

    private PublicAccountContactMan(long rowId, int type, String name, String avatarUrl, Drawable defaultAvatarDrawable, String jid) {
        super(rowId, type, name);
        this.mAvatarUrl = avatarUrl;
        this.mDefaultAvatarDrawable = defaultAvatarDrawable;
        this.mJid = jid;
    }

    public static PublicAccountContactMan create(long rowId, String name, String avatarUrl, Drawable defaultAvatarDrawable, String jid) {
        return new PublicAccountContactMan(rowId, TYPE_PUBLIC_ACCOUNT_CONTACT_MAN, name, avatarUrl, defaultAvatarDrawable, jid);
    }

    @Override
    public String getAvatarUrl(){
        return mAvatarUrl;
    }

    /**
     * Implements IHasJId; like the other getters it returns the stored value unchanged, null
     * included.
     */
    @Override
    public String getJid(){
        return mJid;
    }

    @Override
    public Drawable getDefaultAvatarDrawable(){
        return mDefaultAvatarDrawable;
    }
}
