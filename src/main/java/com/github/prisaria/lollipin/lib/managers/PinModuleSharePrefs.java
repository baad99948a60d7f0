/*
 * Stores, per user, whether the app's password lock is enabled, in a Tray preferences module at
 * version 1. The setter and getter read and write one boolean key, and onUpgrade runs one step for
 * each version it crosses.
 */
package com.github.prisaria.lollipin.lib.managers;

import android.content.Context;

import net.grandcentrix.tray.TrayModulePreferences;

/**
 * 创建SharePrefs模块，用于保存应用密码锁是否开启的信息
 */
public class PinModuleSharePrefs extends TrayModulePreferences {

    public final static String MODULE_NAME = "pin_module_shareprefs";
    public final static int VERSION = 1;

    public PinModuleSharePrefs(Context context, String userId) {
        // Appending userId gives each user a separate module; for example, userId "42" yields
        // "pin_module_shareprefs42", with no separator.
        super(context, MODULE_NAME + userId, VERSION);
    }

    /***
     * Called when the module is created for the first time.
     *
     * @param initialVersionTray the version the module is created with
     */
    @Override
    protected void onCreate(final int initialVersionTray) {

    }

    @Override
    protected void onUpgrade(final int oldVersion, final int newVersion) {
        // perform needed upgrades here
        for (int i = oldVersion; i < newVersion; i++) {
            // Each value of i is the version being left, so case 1 runs only on an upgrade from
            // version 1 to a later one. When the old and new versions are both 1, the loop body
            // never runs.
            switch (i) {
                case 1:
                    onUpgradeFromVersion1();
                    break;
                default:
                    break;
            }
        }
    }

    private void onUpgradeFromVersion1() {
    }

    public void setAppsPasswordLockEnabled(boolean enable) {
        put("apps_password_lock_enabled", enable);
    }

    public boolean getAppsPasswordLockEnabled() {
        // Reads false when the key has never been written.
        return getBoolean("apps_password_lock_enabled", false);
    }
}
