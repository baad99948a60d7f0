/*
 * Stand-in for Tencent Bugly's crash report SDK (the served versions lack members the app calls, and the
 * real one sends reports to its own servers): keeps what the app sets and the exceptions it posts, sends nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {

    static Context sContext;
    static String sUserId;
    static int sSceneTag;
    static final List<Throwable> sPosted = new ArrayList<Throwable>();

    public static class UserStrategy {
        private String mAppChannel;

        public UserStrategy(Context context) {
        }

        public void setAppChannel(String appChannel) {
            mAppChannel = appChannel;
        }

        public String getAppChannel() {
            return mAppChannel;
        }
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        // Ignores appId, debug and strategy and installs no crash handler, unlike Bugly, which
        // starts catching crashes here.
        sContext = context;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static synchronized void postCatchedException(Throwable throwable) {
        sPosted.add(throwable);
    }
}
