/*
 * Sets up process-wide state when the app starts. It moves an older storage root into the current
 * one, or creates the root. It configures crash reporting tagged with the stored user name and
 * inner server address, sets the XMPP keep-alive and loads the native and SQLCipher libraries. It
 * points the native logger at the storage root, installs the crash handler, schedules the upload
 * of earlier reports and logs device memory and version facts. Static fields hold flags and limits
 * that other classes read, and static helpers check whether the core service runs.
 */
package com.renlelia.qixin;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.bumptech.glide.request.target.ViewTarget;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.ServerAddr;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.FileLogUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.VersionUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.SmackConfiguration;

@SuppressWarnings("unused")
public class JeApplication extends MultiDexApplication {
    private static final String TAG = "JeApplication";

    /**
     * Reassigned in onCreate from the release boolean resource, so this initial value holds only
     * until the application is created.
     */
    public static boolean CLOUD_VERSION = false;
    public static final boolean UMENG = true;
    public static boolean IS_DYQX_VERSION = true;
    public static int mNeed2Activity = 0;
    public static final boolean IS_REGISTER_SIP = true;
    public static final boolean USE_SIPPHONE_IN_3G_4G = true;

    public static boolean SEARCH_LIMIT = true;
    public static int SEARCH_RESULT_LIMIT_COUNT = 30;
    public static int HISTORY_MSG_LIMIT_COUNT = 20;
    public static int SEARCH_INTERVAL_TIME = 100;

    /**
     * NotificationBroadcastReceiver sets this to true whenever the stored start mode is not 12.
     */
    public static boolean mStartFromNotification = false;
    public static boolean isNeed2UpdateDatabase = false;

    static final public String DEFAULT_IN_IP = "eim.messaging.example";
    static final public String DEFAULT_OUT_IP = "eim.messaging.example";

    public static String mClientKey = "";
    public static String mIdentify = "";

    public static ServerAddr mServerAddr = ServerAddr.getInstance();

    public int signalStrength = -100;

    public static final int MIN_MEMORY = 64;
    /**
     * Filled in onCreate from ActivityManager.getMemoryClass, in megabytes; it stays 0 until then.
     */
    public static int memClass;

    /**
     * Runs one delayed crash-report upload on its own background thread rather than the main
     * thread.
     */
    public Timer logReportTimer;

    public boolean isSmackDebug() {
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load when application code first runs.
        MultiDex.install(this);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();

        // The qixin root wins over the workbal root: if both exist, only qixin is renamed. The
        // current root is created only when neither older root exists and it is missing.
        File gzBdir = new File(PathUtils.GZB_ROOT_PATH);

        File workbalDir = new File(PathUtils.WORKBAL_ROOT_PATH);
        File qixinDir = new File(PathUtils.QIXIN_ROOT_PATH);

        // Migrate an older root directory to the current one, or create it
        if(qixinDir.exists()){
            Log.d(TAG,"qixinDir exists");
            FileManageUtil.renameFile(qixinDir.getPath(), gzBdir.getPath());
        }else if(workbalDir.exists()){
            Log.d(TAG,"workbalDir exists");
            FileManageUtil.renameFile(workbalDir.getPath(), gzBdir.getPath());
        } else if(!gzBdir.exists()){
            Log.d(TAG,"gzbDir mkdirs");
            gzBdir.mkdirs();
        }

        // CLOUD_VERSION and the crash channel come from the same release resource, so they always
        // agree.
        CLOUD_VERSION = getResources().getBoolean(R.bool.release);
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(
                getApplicationContext());
        strategy.setAppChannel(getResources().getBoolean(R.bool.release) ? "release" : "debug");
        // The crash user id is the stored user name, an underscore, then the stored inner server
        // address, which groups reports by account and server.
        String crashUserId = SharePrefUtils.getUsername(getApplicationContext()) + "_"
                + SharePrefUtils.getEimInIp(getApplicationContext());
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
        CrashReport.setUserId(crashUserId);

        ActivityManager am = ((ActivityManager)
                getApplicationContext().getSystemService(
                        Context.ACTIVITY_SERVICE));

        SmackConfiguration.setKeepAliveInterval(Constant.keepAliveIntervalNormal);
        // Glide keeps its request under its own tag id, so adapters may tag the views it loads into.
        ViewTarget.setTagId(R.id.glide_tag_id);

        // The native libraries must load before the JeLog JNI calls below, and SQLCipher's
        // libraries before any encrypted database is opened.
        System.loadLibrary("jelog");
        System.loadLibrary("ntxsip");

        SQLiteDatabase.loadLibs(this);

        JeLog.JNI_SdcardPath(PathUtils.GZB_ROOT_PATH);
        JeLog.setLogLevel(5);

        FileLogUtils.detectExpiredFile();
        JeLog.i(TAG, "************************ onCreate Application begin ***********************");
        // The crash handler is initialised after the native log path is set, so its logging has
        // somewhere to write.
        final CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        // Upload pending crash reports one minute after start
        logReportTimer = new Timer();
        // The delay is 1000 * 60 = 60000 ms. The task runs once on the timer's thread, off the
        // main thread.
        logReportTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                crashHandler.sendPreviousReportsToServer();
            }
        }, 1000 * 60);

        JeLog.d(TAG, "getAppVersionName(): "
                + VersionUtils.getAppVersionName(this));
        JeLog.d(TAG, "getSipPhoneSupportNetwork: " + ConnectivityUtil.getSipPhoneSupportNetwork(this));
        JeLog.d(TAG, "getNetworkType: " + ConnectivityUtil.getNetworkType(this));

        memClass = am.getMemoryClass();
        JeLog.d(TAG, "getMemoryClass(): " + memClass);

        JeLog.d(TAG, "getSDKVersion(): " + AndroidVersion.getSdkVersion() + " " + Build.VERSION.SDK_INT);
        // getLargeMemoryClass needs API 11 and MemoryInfo.totalMem needs API 16, hence the version
        // guards.
        if (AndroidVersion.isHoneycombOrHigher()) {
            JeLog.d(TAG, "getLargeMemoryClass(): " + am.getLargeMemoryClass());
        }
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        JeLog.d(TAG, "getMemoryInfo availMem: " + memInfo.availMem);
        JeLog.d(TAG, "getMemoryInfo lowMemory: " + memInfo.lowMemory);
        JeLog.d(TAG, "getMemoryInfo threshold: " + memInfo.threshold);
        if (AndroidVersion.isJellyBeanOrHigher()) {
            JeLog.d(TAG, "getMemoryInfo totalMem: " + memInfo.totalMem);
        }

        JeLog.d(TAG, "QiXin version: " + VersionUtils.getAppVersionName(this));
        JeLog.d(TAG, "Build.BRAND: " + Build.BRAND);
        JeLog.d(TAG, "Build.DEVICE: " + Build.DEVICE);
        JeLog.i(TAG, "************************ onCreate Application end ***********************");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Asks for every running service (Integer.MAX_VALUE as the limit) and returns true at the
     * first one whose class name matches the core service.
     */
    public static boolean isCoreServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if ("com.renlelia.qixin.CoreService"
                    .equals(service.service.getClassName())) {
                return true;
            }
        }
        JeLog.d(TAG, "CoreService is NOT running");
        return false;
    }

    /**
     * Alias of isCoreServiceRunning: the XMPP connection is treated as running exactly when the
     * core service is.
     */
    public static boolean isXmppServiceRunning(Context context) {
        return isCoreServiceRunning(context);
    }

    /**
     * "@" plus the XMPP domain of the last logged-in user, so a user name followed by it is a
     * bare JID. "" before the first login.
     */
    public String getSrvDomain() {
        // For a stored value such as "u@host/res", parseServer yields "host", so the result is
        // "@host".
        String xmppUser = SharePrefUtils.getXMPPUser(this);
        if (xmppUser == null || xmppUser.length() == 0) {
            return "";
        }
        return "@" + org.jivesoftware.smack.util.StringUtils.parseServer(xmppUser);
    }

}
