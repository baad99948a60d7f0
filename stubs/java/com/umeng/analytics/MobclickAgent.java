/*
 * Stand-in for Umeng analytics (the served versions lack updateOnlineConfig, and the real SDK sends usage to
 * its own servers): counts the events and pages the app reports, sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {

    private static final Map<String, Integer> sEvents = new HashMap<String, Integer>();
    private static boolean sActivityDurationTrack = true;
    private static String sPage;

    public static synchronized void onEvent(Context context, String eventId) {
        Integer n = sEvents.get(eventId);
        sEvents.put(eventId, n == null ? 1 : n + 1);
    }

    public static void onPageStart(String page) {
        sPage = page;
    }

    public static void onPageEnd(String page) {
        sPage = null;
    }

    /**
     * Empty here and in onPause, unlike Umeng, where these two calls mark the start and end of a
     * session.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void openActivityDurationTrack(boolean track) {
        sActivityDurationTrack = track;
    }

    public static void updateOnlineConfig(Context context) {
    }
}
