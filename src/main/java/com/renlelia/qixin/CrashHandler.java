/*
 * Installs itself as the process-wide default uncaught-exception handler through init, keeping the
 * handler that was installed before. On a crash it builds one text report with the time, thread,
 * app version, device and stack trace, logs it, writes it to a new file in CRASH_DIR and then
 * passes the crash to the kept handler. On a later run, sendPreviousReportsToServer uploads the
 * matching files found there.
 */
package com.renlelia.qixin;

import android.content.Context;
import android.os.Build;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.LogReportUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.VersionUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches uncaught exceptions, writes each one to a report file under the log directory and hands
 * the crash on to the previous handler. Reports left from earlier runs are uploaded later by
 * sendPreviousReportsToServer and deleted once the upload succeeds.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    public static final String CRASH_DIR = PathUtils.LOG_DIR + "crash/";
    private static final String CRASH_PREFIX = "crash-";
    private static final String CRASH_EXT = ".txt";
    /** Upload type of the log file kind, as DiagnosticsActivity sends it. */
    private static final int UPLOAD_TYPE_LOG = 1;

    /**
     * Created lazily under the class lock by getInstance, so all callers share one handler and one
     * remembered previous handler.
     */
    private static CrashHandler sInstance;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    public void init(Context context) {
        // sendPreviousReportsToServer does nothing while mContext is null, so init has to run
        // first; the application context is kept so that no activity is held.
        mContext = context.getApplicationContext();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The report is written before delegating, because the previous handler normally ends the
        // process.
        saveCrashReport(thread, ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashReport(Thread thread, Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("time: " + new Date());
        pw.println("thread: " + thread.getName());
        if (mContext != null) {
            pw.println("version: " + VersionUtils.getAppVersionName(mContext));
        }
        pw.println("brand: " + Build.BRAND + ", device: " + Build.DEVICE + ", sdk: " + Build.VERSION.SDK_INT);
        ex.printStackTrace(pw);
        pw.flush();
        JeLog.e(TAG, sw.toString());

        FileWriter writer = null;
        try {
            File dir = new File(CRASH_DIR);
            // If mkdirs fails, FileWriter throws and the catch drops the file; the report has
            // still reached the log above.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String name = CRASH_PREFIX
                    + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ENGLISH).format(new Date())
                    + CRASH_EXT;
            writer = new FileWriter(new File(dir, name));
            writer.write(sw.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads every report saved by an earlier crash. A report stays on disk until its upload
     * succeeds, so a failed upload is tried again on the next start.
     */
    public void sendPreviousReportsToServer() {
        if (mContext == null) {
            return;
        }
        // listFiles returns null when the directory does not exist yet, that is, when no crash was
        // ever saved.
        File[] reports = new File(CRASH_DIR).listFiles();
        if (reports == null) {
            return;
        }
        for (File report : reports) {
            // Other files in the directory are skipped.
            if (!report.getName().startsWith(CRASH_PREFIX) || !report.getName().endsWith(CRASH_EXT)) {
                continue;
            }
            try {
                // A failed upload of one report is only logged, so the remaining reports are still
                // tried.
                if (LogReportUtils.upload2Srv(mContext, report, UPLOAD_TYPE_LOG, null)) {
                    report.delete();
                }
            } catch (Exception e) {
                JeLog.e(TAG, "upload crash report failed: " + e.getMessage());
            }
        }
    }
}
