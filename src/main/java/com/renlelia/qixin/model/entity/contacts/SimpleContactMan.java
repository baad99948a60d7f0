/*
 * Plain contact with an avatar URL and a fallback drawable but no jid, implementing only
 * IHasAvater. create is the only entry point and always sets TYPE_SIMPLE_CONTACT_MAN (1).
 */
package com.renlelia.qixin.model.entity.contacts;

import android.graphics.drawable.Drawable;

public class SimpleContactMan extends BaseContactMan implements IHasAvater {

    private String mAvatarUrl;
    private Drawable mDefaultAvatarDrawable;

    private SimpleContactMan(long rowId, int type, String name, String avatarUrl, Drawable defaultAvatarDrawable) {
        super(rowId, type, name);
        this.mAvatarUrl = avatarUrl;
        this.mDefaultAvatarDrawable = defaultAvatarDrawable;
    }

    public static SimpleContactMan create(long rowId, String name, String avatarUrl, Drawable defaultAvatarDrawable) {
        return new SimpleContactMan(rowId, TYPE_SIMPLE_CONTACT_MAN, name, avatarUrl, defaultAvatarDrawable);
    }

    @Override
    public String getAvatarUrl(){
        return mAvatarUrl;
    }

    /**
     * Returns the stored drawable as given; no default is substituted when it is null.
     */
    @Override
    public Drawable getDefaultAvatarDrawable(){
        return mDefaultAvatarDrawable;
    }

}
