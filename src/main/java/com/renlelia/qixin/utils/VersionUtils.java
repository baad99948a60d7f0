/*
 * Gets the installed app's version name and parses dotted version strings into four integers.
 * needUpgrade parses both the local and the server version this way, then hands the two arrays to
 * compareVer to decide whether to prompt an upgrade.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.StringTokenizer;

public class VersionUtils {
    public static String getAppVersionName(Context context) {
        String versionName = null;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    public static int[] getLocalAppVersionCode(Context context) {

        int[] verCode = null;
        try {
            // A null name makes parsing throw; the catch below then leaves the result null.
            String v = getAppVersionName(context);
            verCode = getAppVersionCode(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verCode;
    }

    public static int[] getAppVersionCode(String ver) {

        int[] versionCode = new int[4];
        // Drops a space followed by a or b and one digit, then every remaining letter. For
        // example, "2.1.3 b1" becomes "2.1.3".
        String s = ver.replaceAll(" a[0-9]", "").replaceAll(" b[0-9]", "").replaceAll("[a-zA-Z]", "");
        String[] strz = new String[4];
        StringTokenizer token = new StringTokenizer(s, ".");
        // Strings with fewer than three parts stay all zeros. For example, "2.1" gives {0,0,0,0}.
        if (token.countTokens() >= 3) {
            int i = 0;
            // Only the first four parts are kept, and any further parts are ignored.
            for (; i < strz.length && token.hasMoreTokens(); i++) {
                strz[i] = token.nextToken();
            }
            for (i = 0; i < 4; i++) {
                // A missing fourth part counts as 0. For example, "1.2.3" gives {1,2,3,0}.
                if (strz[i] == null)
                    versionCode[i] = 0;
                else {
                    try {
                        versionCode[i] = Integer.parseInt(strz[i]);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                        versionCode[i] = 0;
                    }
                }
            }
        }
        return versionCode;
    }

    /**
     * Both arrays need at least four entries.
     */
    public static Boolean compareVer(int[] lver, int[] ver) {
        //服务器版本为1.6.0时不提示升级
        if (ver[0] == 1 && ver[1] == 6 && ver[2] == 0) {
            return false;
        }
        //任一位与本地版本不同即需要升级
        for (int i = 0; i < 4; i++) {
            if (ver[i] != lver[i])
                return true;
        }
        return false;
    }

    public static Boolean needUpgrade(Context context, String newSrvVer) {
        int[] lver = getLocalAppVersionCode(context);
        int[] srcVer = getAppVersionCode(newSrvVer);
        return compareVer(lver, srcVer);
    }
}
