/*
 * Stand-in for the old Umeng social share SDK (com.umeng.socialize), which is not served. It
 * records what the app asks to share and sends nothing.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final int mResId;

    public UMImage(Context context, int resId) {
        mResId = resId;
    }
}
