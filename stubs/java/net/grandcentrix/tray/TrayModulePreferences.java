/*
 * Stand-in for the Tray library (net.grandcentrix.tray), which is not served: a versioned module
 * of preferences, kept here in the app's SharedPreferences file "tray_<module>". The first use
 * calls onCreate(version), a newer version later calls onUpgrade(old, new).
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class TrayModulePreferences {

    private static final String VERSION_KEY = "__tray_version__";

    private final SharedPreferences mPreferences;

    public TrayModulePreferences(Context context, String module, int version) {
        mPreferences = context.getApplicationContext().getSharedPreferences("tray_" + module, Context.MODE_PRIVATE);
        int old = mPreferences.getInt(VERSION_KEY, 0);
        if (old == 0) {
            onCreate(version);
        } else if (old < version) {
            onUpgrade(old, version);
        }
        if (old != version) {
            mPreferences.edit().putInt(VERSION_KEY, version).commit();
        }
    }

    protected abstract void onCreate(int initialVersion);

    protected abstract void onUpgrade(int oldVersion, int newVersion);

    public boolean put(String key, boolean value) {
        return mPreferences.edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }
}
