/*
 * All public methods read the active network through getActiveInfo and treat a missing or
 * disconnected one, or a null ConnectivityManager, as no network. getSipPhoneSupportNetwork sorts
 * mobile subtypes into generations with getMobileGeneration. getNetworkType passes the platform's
 * own type and subtype names through for display.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state as the SIP phone sees it. getSipPhoneSupportNetwork answers one of "WIFI",
 * "MOBILE_2G", "MOBILE_3G", "MOBILE_4G", "NETWORK_AVAILABLE" (connected, other kind) or
 * "NO_NETWORK".
 */
public class ConnectivityUtil {

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.isConnected();
    }

    public static String getSipPhoneSupportNetwork(Context context) {
        NetworkInfo info = getActiveInfo(context);
        // A network that exists but is still connecting also counts as "NO_NETWORK".
        if (info == null || !info.isConnected()) {
            return "NO_NETWORK";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Subtypes missing from the table, such as NETWORK_TYPE_UNKNOWN, map to 0 and give
            // "NETWORK_AVAILABLE".
            switch (getMobileGeneration(info.getSubtype())) {
                case 2:
                    return "MOBILE_2G";
                case 3:
                    return "MOBILE_3G";
                case 4:
                    return "MOBILE_4G";
                default:
                    return "NETWORK_AVAILABLE";
            }
        }
        // Other connected types, such as ethernet, end here.
        return "NETWORK_AVAILABLE";
    }

    /**
     * A readable name of the active network, e.g. "WIFI", "MOBILE(LTE)" or "NONE".
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveInfo(context);
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // The subtype name comes from the platform, for example "LTE" or "HSPA".
            return "MOBILE(" + info.getSubtypeName() + ")";
        }
        return info.getTypeName();
    }

    private static NetworkInfo getActiveInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * IWLAN and NR both count as 4, so they are reported as "MOBILE_4G"; 0 means the subtype is
     * not grouped.
     */
    private static int getMobileGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 4;
            default:
                return 0;
        }
    }
}
