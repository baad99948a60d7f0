/*
 * Contract for contacts that expose an avatar URL together with a fallback drawable.
 */
package com.renlelia.qixin.model.entity.contacts;

import android.graphics.drawable.Drawable;

public interface IHasAvater {

    /**
     * @return contactman的头像的URL
     */
    String getAvatarUrl();

    /**
     * @return contactman的头像的默认图片
     */
    Drawable getDefaultAvatarDrawable();

}
