/*
 * Routes log lines and crash reports. Each level method v, d, i, w and e writes through
 * printlnBugly to x.b and then to JeLog, and each Throwable overload appends the stack trace text
 * and reuses the two-argument form. printlnWithLevel maps an android.util.Log level to one of
 * these after a Log.isLoggable check. The remaining methods forward to Bugly's CrashReport and
 * BuglyLog, or set a user scene tag after checking their arguments. A static block sets the cache
 * size when the class first initializes.
 */
package com.renlelia.qixin.model.utils.log;

import android.content.Context;
import android.util.Log;

import com.renlelia.qixin.service.JeLog;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.bugly.crashreport.ReportInitializedException;
import com.tencent.bugly.crashreport.common.info.a;
import com.tencent.bugly.proguard.w;
import com.tencent.bugly.proguard.x;

public class LogWrapper {

    /**
     * @param size
     */
    public static void setCache(int size){
        // The static initializer calls this with 12*1024 = 12288; any later call passes its new
        // size straight to BuglyLog.
        BuglyLog.setCache(size);
    }

    /**
     * @param userId
     */
    public static void setUserId(String userId){
        CrashReport.setUserId(userId);
    }

    /**
     * 对不同的用户场景设置不同的tag上报
     * @param context
     * @param tag
     */
    public static void setUserSceneTag(Context context, int tag) {
        // A null context or a negative tag is rejected before anything is recorded. Tag 0 is
        // allowed, and endUserSceneTag relies on that.
        if (context == null) {
            throw new ReportInitializedException("setTag args context should not be null");
        }
        if (tag < 0) {
            throw new ReportInitializedException("setTag args tagId should >= 0");
        }
        a.a(context).a(tag);
        w.b("[param] set user scene tag: %d", tag);
    }

    public static void beginUserSceneTag(Context context, int newTag){
        setUserSceneTag(context, newTag);
    }

    /**
     * Resets to 0, the smallest value setUserSceneTag accepts, rather than to whatever tag was
     * active before the matching begin.
     */
    public static void endUserSceneTag(Context context){
        setUserSceneTag(context, 0);
    }

    /**
     * 上报自定义错误
     * @param throwable
     */
    public static void postCatchedException(Throwable throwable){
        CrashReport.postCatchedException(throwable);
    }

    /**
     * 上报自定义错误
     * @param initiativeTraceMsg
     */
    public static void postCatchedException(String initiativeTraceMsg){
        // Wraps the message in an InitiativeTraceException whose text starts with a fixed header
        // and a CRLF. Its stack trace is captured here, so the report shows this method and its
        // caller.
        CrashReport.postCatchedException(new InitiativeTraceException("Uploaded for debug by developer!\r\n" + initiativeTraceMsg));
    }

    private static final void printlnBugly(String level, String tag, String msg){
        // A null tag is sent as an empty tag and a null message as the text "null", so x.b never
        // receives null for either one.
        x.b(level, tag==null?"":tag, msg==null?"null":msg);
    }

    /**
     * v
     * @param tag
     * @param msg
     */
    public static void v (String tag, String msg) {
        printlnBugly("V", tag, msg);
        JeLog.v(tag, msg);
    }

    /**
     * v
     * @param tag
     * @param msg
     * @param tr
     */
    public static void v (String tag, String msg, Throwable tr) {
        // Appends a newline and the stack trace text, then goes through the two-argument v, so the
        // combined text reaches both outputs. A null msg shows up as "null" before the trace.
        v(tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * d
     * @param tag
     * @param msg
     */
    public static void d (String tag, String msg) {
        printlnBugly("D", tag, msg);
        JeLog.d(tag, msg);
    }

    /**
     * d
     * @param tag
     * @param msg
     * @param tr
     */
    public static void d (String tag, String msg, Throwable tr) {
        d(tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * i
     * @param tag
     * @param msg
     */
    public static void i (String tag, String msg) {
        printlnBugly("I", tag, msg);
        JeLog.i(tag, msg);
    }

    /**
     * i
     * @param tag
     * @param msg
     * @param tr
     */
    public static void i (String tag, String msg, Throwable tr) {
        i(tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * w
     * @param tag
     * @param msg
     */
    public static void w (String tag, String msg) {
        printlnBugly("W", tag, msg);
        JeLog.w(tag, msg);
    }

    /**
     * w
     * @param tag
     * @param msg
     * @param tr
     */
    public static void w (String tag, String msg, Throwable tr) {
        w(tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * e
     * @param tag
     * @param msg
     */
    public static void e (String tag, String msg) {
        printlnBugly("E", tag, msg);
        JeLog.e(tag, msg);
    }

    /**
     * e
     * @param tag
     * @param msg
     * @param tr
     */
    public static void e (String tag, String msg, Throwable tr) {
        e(tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * all
     * @param tag
     * @param msg
     * @param level 例:Log.ERROR
     */
    public static void printlnWithLevel(String tag, String msg, int level){
        // Nothing is written when Log.isLoggable reports the level off for that tag, and level
        // values missing from the switch are silently ignored.
        if(Log.isLoggable(tag, level)){
            switch (level){
                case Log.VERBOSE:
                    LogWrapper.v(tag, msg);
                    break;
                case Log.DEBUG:
                    LogWrapper.d(tag, msg);
                    break;
                case Log.ERROR:
                    LogWrapper.e(tag, msg);
                    break;
                case Log.INFO:
                    LogWrapper.i(tag, msg);
                    break;
                case Log.WARN:
                    LogWrapper.w(tag, msg);
                    break;
                case Log.ASSERT:
                    // ASSERT goes straight to Log.wtf and skips printlnBugly and JeLog, so
                    // assert-level messages never reach x.b.
                    Log.wtf(tag, msg);
                    break;
            }
        }
    }

    /**
     * all
     * @param tag
     * @param msg
     * @param tr
     * @param level 例:Log.ERROR
     */
    public static void printlnWithLevel(String tag, String msg, Throwable tr, int level){
        // Same dispatch as the message-only overload, but each branch calls the Throwable variant
        // so the stack trace is appended. ASSERT again bypasses printlnBugly and JeLog and hands
        // tr to Log.wtf.
        if(Log.isLoggable(tag, level)){
            if(Log.isLoggable(tag, level)){
                switch (level){
                    case Log.VERBOSE:
                        LogWrapper.v(tag, msg, tr);
                        break;
                    case Log.DEBUG:
                        LogWrapper.d(tag, msg, tr);
                        break;
                    case Log.ERROR:
                        LogWrapper.e(tag, msg, tr);
                        break;
                    case Log.INFO:
                        LogWrapper.i(tag, msg, tr);
                        break;
                    case Log.WARN:
                        LogWrapper.w(tag, msg, tr);
                        break;
                    case Log.ASSERT:
                        Log.wtf(tag, msg, tr);
                        break;
                }
            }
        }
    }

    /**
     * for CrashReport
     */
    private static final class InitiativeTraceException extends Exception {

        public InitiativeTraceException() {
        }

        public InitiativeTraceException(String detailMessage) {
            super(detailMessage);
        }

        public InitiativeTraceException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public InitiativeTraceException(Throwable throwable) {
            super(throwable);
        }
    }

    static {
        //默认初始化
        setCache(12*1024);
    }

}
