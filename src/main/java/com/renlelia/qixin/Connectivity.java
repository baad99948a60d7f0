/*
 * Maps the active network from ConnectivityManager to one of three labels: no connected network
 * gives TYPE_NONE, Wi-Fi or Ethernet gives TYPE_WIFI, and any other connected type gives
 * TYPE_MOBILE.
 */
package com.renlelia.qixin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network type as the soft phone sees it: "WIFI", "MOBILE" or "NONE".
 */
public class Connectivity {

    public static final String TYPE_WIFI = "WIFI";
    public static final String TYPE_MOBILE = "MOBILE";
    public static final String TYPE_NONE = "NONE";

    public static String getSipPhoneNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        // Ethernet is reported as WIFI too, so a wired device is treated like one on Wi-Fi.
        if (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return TYPE_WIFI;
        }
        return TYPE_MOBILE;
    }
}
