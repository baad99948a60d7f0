/*
 * Wraps the app's default SharedPreferences in static getter and setter pairs, one pair per stored
 * setting. The settings cover login, logout and exit flags, credentials, server addresses and
 * ports, update markers, audio levels and free-form string settings. Every method fetches the same
 * default preferences from the passed Context, so all keys live in one shared file. A key written
 * here is seen by every reader and by any listener registered through this class. Setters open an
 * Editor, put one or a few values and commit, and getters pass a per-key default that applies
 * until the key is first written.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import com.renlelia.qixin.JeApplication;

/**
 * 用于在preference中读取、保存参数值
 * 
 */
public class SharePrefUtils {

    static String TAG = "SharePrefUtils";

    /**
     * 在preference中注册监听器，监听参数的改变
     * 
     * @param context
     * @param l
     */
    public static void registerOnSharedPreferenceChangeListener(Context context, OnSharedPreferenceChangeListener l) {
        // The Context hands back one cached SharedPreferences instance per file name, so this is
        // the same object that unregister later uses. The registry holds the listener only weakly,
        // so the caller must keep its own strong reference or the callbacks stop. The listener
        // fires for a key changed by any setter in this class.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.registerOnSharedPreferenceChangeListener(l);
    }

    /**
     * 取消监听preference中参数的改变
     * 
     * @param context
     * @param l
     */
    public static void unregisterOnSharedPreferenceChangeListener(Context context, OnSharedPreferenceChangeListener l) {
        // Removes the listener only when given the exact object that was registered; an object
        // that was never registered is ignored.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.unregisterOnSharedPreferenceChangeListener(l);
    }

    /**
     * 用于在preference中保存启动登录界面向导的选择结果 true：启动向导；false：不启动
     * 
     * @param context
     * @param t
     *            启动标志
     */
    public static void saveWizardFlagPreferece(Context context, boolean t) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("need_wizard", t);
        // commit() writes to disk on the calling thread and returns a success flag that is dropped
        // here, so the caller never learns of a failed write. Every setter follows this pattern
        // except savePwdCheckResult.
        editor.commit();
    }

    /**
     * 用于在preference中获取启动登录界面向导的参数
     * 
     * @param context
     * @return 启动标志
     */
    public static boolean getWizardFlag(Context context) {
        // Defaults to true, so on a fresh install the wizard is shown. Only an explicit save of
        // false suppresses it.
        boolean flag = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        flag = sp.getBoolean("need_wizard", flag);
        return flag;
    }

    /**
     * 用于在preference中保存是否弹出退出对话框的参数(是否登出服务器不退出应用) true：表示退出服务器；false：表示只是退出应用
     * 
     * @param context
     * @param t
     *            退出标志
     */
    public static void saveLogoutFlagPreferece(Context context, boolean t) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("is_logout", t);
        editor.commit();
    }

    /**
     * 用于在preference中获取是否弹出退出对话框的参数
     * 
     * @param context
     */
    public static boolean getLogoutFlag(Context context) {
        // Defaults to false, so until a value is saved this reads as the app-only exit case
        // described by the setter.
        boolean flag = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        flag = sp.getBoolean("is_logout", flag);
        return flag;
    }

    /**
     * 用于在preference中保存登出失败时，记录退出操作的参数
     * 
     * @param context
     * @param t
     *            退出标志
     */
    public static void saveExitFlagPreferece(Context context, boolean t) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("is_exit", t);
        editor.commit();
    }

    /**
     * 用于在preference中获取登出失败记录的退出操作
     * 
     * @param context
     */
    public static boolean getExitFlag(Context context) {
        // Defaults to false, so no exit is pending until saveExitFlagPreferece(true) is called.
        boolean flag = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        flag = sp.getBoolean("is_exit", flag);
        return flag;
    }

    /**
     * 用于在preference中保存是否因登录失败而停留在登录页面的参数
     * 
     * @param context
     * @param t
     */
    public static void saveStayAtLoginPage(Context context, boolean t) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("is_stay_at_login", t);
        editor.commit();
    }

    /**
     * 用于在preference中获取是否停留在登录页面的参数
     * 
     * @param context
     */
    public static boolean getStayAtLoginPage(Context context) {
        boolean flag = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        flag = sp.getBoolean("is_stay_at_login", flag);
        // Defaults to false when never saved. The value survives process restarts, so it stays
        // true until false is saved again.
        return flag;
    }

    /**
     * 用于在preference中保存连续登录失败的次数
     * 
     * @param context
     * @param cnt
     */
    public static void saveLoginFailTimes(Context context, int cnt) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // The count is stored as a plain int with no bounds check, and callers own incrementing
        // and resetting it. For example, reading 2, adding one and saving 3 extends the streak,
        // and saving 0 clears it.
        editor.putInt("login_fail_times", cnt);
        editor.commit();
    }

    /**
     * 用于在preference中获取连续登录失败的次数
     * 
     * @param context
     */
    public static int getLoginFailTimes(Context context) {
        int cnt = 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no count has been saved.
        cnt = sp.getInt("login_fail_times", cnt);
        return cnt;
    }

    /**
     * 用于在preference中保存账号是否被删除的参数
     * 
     * @param context
     *            环境句柄
     * @param v
     *            账号是否删除的标志值
     */
    public static void saveAccDeletedPreferece(Context context, boolean v) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("is_acc_deleted", v);
        editor.commit();
    }

    /**
     * 用于在preference中获取账号是否被删除的标志值
     * 
     * @param context
     *            环境句柄
     */
    public static boolean getAccDeletedFlag(Context context) {
        boolean flag = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        flag = sp.getBoolean("is_acc_deleted", flag);
        // Defaults to false. The flag persists until the setter writes false.
        return flag;
    }

    /**
     * 用于在preference中保存是否已经提示过账号的当前登录页面另有地方登录的标志值
     * 这样做是为了不重复提示多次相同的提示信息，这种情况可能出现在网络连不上或者网络慢的情况下
     * 
     * @param context
     *            环境句柄
     * @param v
     *            是否已经提示过另有地方登录的标志值
     */
    public static void saveConflictFlagPreferece(Context context, boolean v) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Lives in preferences and so survives restarts. The prompt stays suppressed until false
        // is saved again.
        editor.putBoolean("is_conflict", v);
        editor.commit();
    }

    /**
     * 用于在preference中获取是否已经提示过账号的当前登录页面另有地方登录的标志值
     * 
     * @param context
     *            环境句柄
     */
    public static boolean getConflictFlag(Context context) {
        boolean flag = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        flag = sp.getBoolean("is_conflict", flag);
        return flag;
    }

    /**
     * 用于在preference中保存用户密码是否被修改了的标志值
     * 
     * @param context
     *            环境句柄
     * @param v
     *            当前用户密码是否被更改的标志值
     */
    public static void savePasswordBeenModifyFlag(Context context, boolean v) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("pwd_been_modify", v);
        editor.commit();
    }

    /**
     * 用于在preference中获取当前用户密码是否被修改的标志值
     * 
     * @param context
     */
    public static boolean getPasswordBeenModifyFlag(Context context) {
        boolean flag = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when nothing was saved.
        flag = sp.getBoolean("pwd_been_modify", flag);
        return flag;
    }

    /**
     * 用于在preference中保存permit资源超出限制的标志值
     * 
     * @param context
     * @param v
     */
    public static void saveResourceLimitedFlag(Context context, boolean v) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("ResourceLimited", v);
        editor.commit();
    }

    /**
     * 用于在preference中获取permit资源超出限制的标志值
     * 
     * @param context
     */
    public static boolean getResourceLimitedFlag(Context context) {
        boolean flag = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        flag = sp.getBoolean("ResourceLimited", flag);
        // Defaults to false. The matching message text is kept separately under
        // PolicyViolationText.
        return flag;
    }

    /**
     * 用于在preference中保存permit资源超出限制的提示信息
     * 
     * @param context
     * @param text
     */
    public static void savePolicyViolationText(Context context, String text) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Passing null to putString removes the key, after which getPolicyViolationText returns ""
        // again.
        editor.putString("PolicyViolationText", text);
        editor.commit();
    }

    /**
     * 用于在preference中获取permit资源超出限制的提示信息
     * 
     * @param context
     */
    public static String getPolicyViolationText(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when no text was ever saved or the key was removed.
        return sp.getString("PolicyViolationText", "");
    }

    /**
     * 用于在preference中保存主activity back按键被点击的标志值
     * 
     * @param context
     *            环境句柄
     * @param t
     *            back按键是否被点击的标志值
     */
    public static void saveBackKeyDownInMainActivityFlag(Context context, boolean t) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Defaults to false in the getter below, so no back press is recorded until true is saved.
        editor.putBoolean("back_keydown_in_mainactivity", t);
        editor.commit();
    }

    /**
     * 用于在preference中获取主activity back按键是否被点击的标志值
     * 
     * @param context
     *            环境句柄
     */
    public static boolean getBackKeyDownInMainActivityFlag(Context context) {
        boolean flag = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        flag = sp.getBoolean("back_keydown_in_mainactivity", flag);
        return flag;
    }

    /**
     * 用于在preference中获取显示名字
     * 
     * @param context
     * @return 显示名字（小写）
     */
    public static String getShowName(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Lower-casing happens only here on read, using the default locale, and the stored value
        // keeps its original case. For example, saving "AbC" stores "AbC", but this method returns
        // "abc".
        return sp.getString("showname", "").toLowerCase();

    }

    /**
     * 用于在preference中保存显示名字
     * 
     * @param context
     * @param shown
     *            显示名字
     */
    public static void saveShowNameToPreference(Context context, String shown) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("showname", shown); // 用于显示
        editor.commit();
    }

    /**
     * 用于在preference中获取账号
     * 
     * @param context
     * @return 用户账号（小写）
     */
    public static String getUsername(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Lower-cased on read just like the display name. A comparison against the raw stored
        // string can therefore differ in case.
        return sp.getString("username", "").toLowerCase();

    }

    /**
     * 用于在preference中保存账号
     * 
     * @param context
     * @param user
     *            用户账号
     */
    public static void saveUserToPreference(Context context, String user) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("username", user); // 用于认证
        editor.commit();
    }

    /**
     * 获取用户密码，在sharedpreference
     * 
     * @param context
     *            环境句柄
     * @return 保存在preference中的用户密码
     */
    public static String getPassword(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returned exactly as stored, with no case change, unlike the username.
        return sp.getString("password", "");
    }

    /**
     * 保存用户密码到sharedpreference
     * 
     * @param context
     *            环境句柄
     * @param password
     *            要保存到preference中的用户密码
     */
    public static void savePswdToPreference(Context context, String password) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("password", password);
        editor.commit();
    }

    /**
     * 用于在preference中清除用户名
     * 
     * @param context
     */
    public static void clearUsernamePreferece(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Writes "" instead of removing the key. Because getUsername also defaults to "", callers
        // see the same result either way.
        editor.putString("username", "");
        editor.commit();
    }

    /**
     * 用于在preference中清除显示名字
     * 
     * @param context
     */
    public static void clearShowNamePreferece(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Writes "" rather than removing the key, so getShowName returns "" afterwards.
        editor.putString("showname", "");
        editor.commit();
    }

    /**
     * 用于在preference中清除用户密码
     * 
     * @param context
     */
    public static void clearPasswordPreferece(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Writes "" rather than removing the key, so getPassword returns "" afterwards.
        editor.putString("password", "");
        editor.commit();
    }

    /**
     * 用于在preference中保存临时账号值
     * 
     * @param context
     * @param domain
     */
    public static void saveXMPPUserToPreference(Context context, String domain) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Whatever is passed as domain is stored under xmpp_user and is what getXMPPUser returns.
        editor.putString("xmpp_user", domain);
        editor.commit();
    }

    /**
     * 用于在preference中获取临时账号值
     * 
     * @param context
     * @return 临时用户账号
     */
    public static String getXMPPUser(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String xmppUser = sp.getString("xmpp_user", "");
        return xmppUser;
    }

    /**
     * 用于在preference中保存服务器私有、公有地址及端口
     * 
     * @param context
     * @param inip
     * @param outip
     * @param port
     */
    public static void saveSrvToPreference(Context context, String inip, String outip, int port) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("in_ip", inip);
        editor.putString("out_ip", outip);
        // The port is stored as its decimal string, so 5223 becomes "5223", because getEimPort
        // reads xmpp_port with getString. Storing an int there would make that read throw
        // ClassCastException. All three entries are written in one commit.
        editor.putString("xmpp_port", String.valueOf(port));
        editor.commit();
    }

    /**
     * 用于在preference中保存私有域名（用户的IP地址值）
     * 
     * @param context
     * @param inip
     */
    public static void saveInnerSrv(Context context, String inip) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Overwrites only in_ip. The out_ip and xmpp_port values from an earlier
        // saveSrvToPreference are left as they were.
        editor.putString("in_ip", inip);
        editor.commit();
    }

    /**
     * 用于在preference中保存公有域名（用户的IP地址值）
     * 
     * @param context
     * @param outip
     */
    public static void saveOuterSrv(Context context, String outip) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Overwrites only out_ip. An empty string saved here is returned as "" by getEimOutIp
        // rather than the built-in default.
        editor.putString("out_ip", outip);
        editor.commit();
    }

    /**
     * 用于在user prference中检测是否需要显示为你推荐的好友
     * 
     * @param context
     */
    public static boolean getNeedToShowRecommendFriend(Context context) {
        boolean flag = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the recommended friends show until false is saved.
        flag = sp.getBoolean("showrecommend_afterregister", flag);
        return flag;
    }

    /**
     * 用于在user prference中存是否需要显示为你推荐的好友
     * 
     * @param context
     */
    public static void saveNeedToRecommendFriend(Context context, boolean isFirstUse) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putBoolean("showrecommend_afterregister", isFirstUse);
        editor.commit();
    }

    /**
     * 用于在preference中获取服务器公有域名（用户的IP地址值）
     * 
     * @param context
     * @return 域名（用户的IP地址值）
     */
    public static String getEimOutIp(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to JeApplication.DEFAULT_OUT_IP only when the key was never written. A saved
        // empty string is returned as "".
        return sp.getString("out_ip", JeApplication.DEFAULT_OUT_IP);

    }

    /**
     * Reads the same key as getEimOutIp but defaults to "". An empty result therefore tells the
     * caller that no address was saved, instead of hiding that behind the built-in default.
     */
    public static String getEimOutIp2(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("out_ip", "");

    }

    /**
     * 用于在preference中获取服务器私有域名（用户的IP地址值）
     * 
     * @param context
     * @return 域名（用户的IP地址值）
     */
    public static String getEimInIp(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to JeApplication.DEFAULT_IN_IP only when in_ip was never written.
        return sp.getString("in_ip", JeApplication.DEFAULT_IN_IP);
    }

    /**
     * Same key as getEimInIp but defaults to "", so callers can tell a saved address from the
     * built-in one.
     */
    public static String getEimInIp2(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("in_ip", "");
    }

    /**
     * 从preference中读取xmpp端口
     * 
     * @param context
     */
    public static String getEimPort(Context context) {
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	// Returns the port as a string that callers must parse themselves, and returns "5222" until
	// saveSrvToPreference stores a port.
	return sp.getString("xmpp_port", "5222");
    }

    /**
     * 保存wifi网络ssid到preference
     * 
     * @param context
     */
    public static void saveWifiSSIDToPreferece(Context context, String ssid) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("wifi_ssid", ssid);
        editor.commit();
    }

    /**
     * Returns "" when no SSID has been saved.
     */
    public static String getWifiSSIDFromPreferece(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("wifi_ssid", "");
    }

    /**
     * Stored apart from the version string, so setting this flag leaves new_version untouched.
     */
    public static void setHasNewVersion(Context context, boolean hasNewVersion) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("has_new_version", hasNewVersion);
        editor.commit();
    }

    /**
     * Defaults to false until setHasNewVersion(true) is called.
     */
    public static boolean hasNewVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("has_new_version", false);
    }

    /**
     * Stored independently of has_new_version; each setter writes only its own key.
     */
    public static void setNewVersion(Context context, String newVersion) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("new_version", newVersion);
        editor.commit();
    }

    /**
     * Returns "" when no version string has been saved.
     */
    public static String getNewVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("new_version", "");
    }

    /**
     * Kept under its own key, separate from new_version. Neither setter touches the other's value.
     */
    public static void setDelayedVersion(Context context, String version) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("delayed_version", version);
        editor.commit();
    }

    /**
     * Returns "" until setDelayedVersion stores a value.
     */
    public static String getDelayedVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("delayed_version", "");
    }

    public static boolean isMiui(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until setMiuiType saves a value.
        return sp.getBoolean("is_miui", false);
    }

    public static void setMiuiType(Context context, boolean t) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("is_miui", t);
        editor.commit();
    }

    public static void saveRxLevel(Context context, float f) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Stored as a float with no range check, so the value is kept exactly as passed.
        editor.putFloat("sip_rxlevel", f);
        editor.commit();
    }

    public static float getRxLevel(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 1.0f when no level was saved.
        return sp.getFloat("sip_rxlevel", 1.0f);
    }

    public static void saveTxLevel(Context context, float f) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Stored as a float without validation, the same way as the receive level.
        editor.putFloat("sip_txlevel", f);
        editor.commit();
    }

    public static float getTxLevel(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 1.0f when no level was saved.
        return sp.getFloat("sip_txlevel", 1.0f);
    }

    public static void saveStartModeToPreferece(Context context, int mode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Any int is accepted and stored unchanged.
        editor.putInt("login_mode", mode);
        editor.commit();
    }

    public static int getStartModeFromPreferece(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 12 when no mode has ever been saved.
        return sp.getInt("login_mode", 12);
    }

    public static void saveIsNewInstalled(Context context, boolean v) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // The caller saves false to end the new-install state. Nothing in this class clears it
        // automatically.
        editor.putBoolean("new_installed", v);
        editor.commit();
    }

    public static boolean IsNewInstalled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the first read after installation reports a new install.
        return sp.getBoolean("new_installed", true);
    }

    /**
     * 保存一般配置信息
     * 
     * @param context
     * @param propName
     * @param value
     */
    public static void saveGeneralConfig(Context context, String propName, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Writes an arbitrary key into the same file that every typed setter uses. A string saved
        // under a key that a typed getter reads as a boolean, int or float, such as "need_wizard",
        // makes that getter throw ClassCastException. A null value removes the key.
        editor.putString(propName, value);
        editor.commit();
    }

    /**
     * 获取一般配置信息
     * 
     * @param context
     * @param propName
     */
    public static String getGeneralConfig(Context context, String propName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" for a missing key. Throws ClassCastException if the key holds a non-string
        // value, such as a port saved by saveHttpsServers.
        return sp.getString(propName, "");
    }

    /**
     * 保存主持人控制是否已经提示的标志值
     * 
     * @param context
     * @param t
     */
    public static void saveConfControlFlagPreferece(Context context, boolean t) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("confcontrol_tips", t);
        editor.commit();
    }

    /**
     * 取得主持人控制是否已经提示的标志值
     * 
     * @param context
     */
    public static boolean getConfControlFlag(Context context) {
        boolean flag = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when nothing has been saved.
        flag = sp.getBoolean("confcontrol_tips", flag);
        return flag;
    }

    /**
     * 保存服务器地址
     * 
     * @param context
     * @param value
     */
    public static void saveServerAddr(Context context, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // The whole value is stored as one string, and any list format inside it is left to the
        // caller.
        editor.putString("server_addrs", value);
        editor.commit();
    }

    /**
     * 取得服务器地址
     * 
     * @param context
     */
    public static String getServersAddr(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("server_addrs", "");
    }
    
    /**
     * 纪录密码是否合规
     * 
     * @param context
     * @param text
     */
    public static void savePwdCheckResult(Context context, String text) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor editor = sp.edit();
    	editor.putString("pwd_check_result", text);
		// apply() updates the in-memory values at once and writes to disk in the background. A
		// following getPwdCheckResult in the same process therefore sees the new text even before
		// the write finishes, but a failed disk write is never reported.
		editor.apply();
	}
    public static String getPwdCheckResult(Context context) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    // Returns "" when no result has been recorded.
	    return sp.getString("pwd_check_result", "");
	}

    /**
     * Saved under the general-config key "sms.signature", where the SMS code receiver looks for it.
     */
    public static void saveSmsSignature(Context context, String signature) {
        // Goes through saveGeneralConfig, so the value is a string that can be read back with
        // getGeneralConfig and the same key.
        saveGeneralConfig(context, Constant.GENERAL_CONFIG_SMS_SIGNATRUE, signature);
    }

    /**
     * Whether the account is bound to a phone number; false until saved.
     */
    public static boolean getAccountBindFlag(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false when the key is absent. If the key holds a string, for instance one
        // written through saveGeneralConfig, getBoolean throws ClassCastException.
        return sp.getBoolean(Constant.IS_ACC_BINDED, false);
    }

    public static void saveCompanyName(Context context, String name) {
        // Stored as a string through saveGeneralConfig, so it is read back with getGeneralConfig
        // and Constant.COMPANY_NAME.
        saveGeneralConfig(context, Constant.COMPANY_NAME, name);
    }

    public static void saveIdentifyCode(Context context, String code) {
        // Stored as a string under "corp_code". It can be read back with getGeneralConfig(context,
        // "corp_code").
        saveGeneralConfig(context, "corp_code", code);
    }

    /**
     * The HTTPS server addresses of the company, under the names the server gives them.
     */
    public static void saveHttpsServers(Context context, String innerIp, int innerPort, String outerIp, int outerPort) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Both ports are stored as ints, unlike xmpp_port, which is a string. Readers must use
        // getInt, because getGeneralConfig on a port key throws ClassCastException. All four
        // entries are written in one commit.
        editor.putString("eim.https.inner.ip", innerIp);
        editor.putInt("eim.https.inner.port", innerPort);
        editor.putString("eim.https.outer.ip", outerIp);
        editor.putInt("eim.https.outer.port", outerPort);
        editor.commit();
    }
}
