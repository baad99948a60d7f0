/*
 * Stand-in for the Lollipin library (PIN lock screen), which is not served: the process-wide
 * holder of the AppLock, set up by the first lock screen.
 */
package com.github.prisaria.lollipin.lib.managers;

import android.content.Context;

public class LockManager {

    private static LockManager sInstance;

    private AppLock mAppLock;

    public static synchronized LockManager getInstance() {
        if (sInstance == null) {
            sInstance = new LockManager();
        }
        return sInstance;
    }

    synchronized void init(Context context) {
        if (mAppLock == null) {
            mAppLock = new AppLock(context);
        }
    }

    /**
     * The app's lock; null until a lock screen has been shown.
     */
    public synchronized AppLock getAppLock() {
        return mAppLock;
    }
}
