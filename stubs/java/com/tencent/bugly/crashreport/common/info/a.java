/* Stand-in for Bugly's (obfuscated) client info holder, of which the app sets the user scene tag. */
package com.tencent.bugly.crashreport.common.info;

import android.content.Context;

public class a {
    private static a sInstance;
    private int mSceneTag;

    public static synchronized a a(Context context) {
        if (sInstance == null) {
            sInstance = new a();
        }
        return sInstance;
    }

    public synchronized void a(int tag) {
        mSceneTag = tag;
    }
}
