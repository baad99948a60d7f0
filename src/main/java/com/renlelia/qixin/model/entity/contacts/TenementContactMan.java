/*
 * Tenement contact carrying an avatar URL, a fallback drawable, a jid and two string flags,
 * super-admin and has-newer. The private constructor leaves create as the only builder, and it
 * fixes TYPE_TENEMENT_CONTACT_MAN (2).
 */
package com.renlelia.qixin.model.entity.contacts;

import android.graphics.drawable.Drawable;

public class TenementContactMan extends BaseContactMan implements IHasAvater, IHasJId {

    private String mAvatarUrl;
    private Drawable mDefaultAvatarDrawable;
    private String mJid;
    /**
     * Kept as a raw string; this class does no parsing or validation of it.
     */
    private String mSuperAdmin;
    private String mHasNewer;

    private TenementContactMan(long rowId, int type, String name, String avatarUrl, Drawable defaultAvatarDrawable, String jid, String superAdmin, String hasNewer) {
        super(rowId, type, name);
        this.mAvatarUrl = avatarUrl;
        this.mDefaultAvatarDrawable = defaultAvatarDrawable;
        this.mJid = jid;
        this.mSuperAdmin = superAdmin;
        this.mHasNewer = hasNewer;
    }

    public static TenementContactMan create(long rowId, String name, String avatarUrl, Drawable defaultAvatarDrawable, String jid, String superAdmin, String hasNewer) {
        return new TenementContactMan(rowId, TYPE_TENEMENT_CONTACT_MAN, name, avatarUrl, defaultAvatarDrawable, jid, superAdmin, hasNewer);
    }

    @Override
    public String getAvatarUrl(){
        return mAvatarUrl;
    }

    @Override
    public String getJid(){
        return mJid;
    }

    @Override
    public Drawable getDefaultAvatarDrawable(){
        return mDefaultAvatarDrawable;
    }

    public String getSuperAdmin() {
        return mSuperAdmin;
    }

    public String getHasNewer() {
        return mHasNewer;
    }

    /**
     * This is the only setter in the class, so mHasNewer is the only field here that can change
     * after create. The value is stored exactly as given.
     */
    public void setHasNewer(String newer) {
        this.mHasNewer = newer;
    }
}
