/*
 * Diagnostics screen for network checks, device info and log and database upload. If the core
 * service is not running, onCreate sends the user to WelcomeActivity and finishes. Otherwise it
 * builds the views and starts three PingAsync tasks that time a TCP connect to an external host
 * and to the EIM outer and inner addresses from preferences, appending each outcome to
 * mCommandText. The buttons show device and preference info with memory logging, delete the log
 * directories, pack and upload recent logs, or export and upload a decrypted database. Uploads run
 * on new cached thread pools behind a non-cancelable DoingDialog kept in the shared mDoingDialog
 * field.
 */
package com.renlelia.qixin.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.db.SqlCipher;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.dialog.DoingDialog;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.FilenameUtils;
import com.renlelia.qixin.utils.LogReportUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.TarGzipTask;
import com.renlelia.qixin.utils.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 一键诊断，log上报，库文件上报，日志控制
 *
 */
public class DiagnosticsActivity extends JeActivity implements View.OnClickListener {
    private static final String TAG = DiagnosticsActivity.class.getSimpleName();

    /**
     * Ten seconds, used both as the socket connect timeout and in the failure message.
     */
    private static final int TIMEOUT = 1000 * 10;
    /**
     * Upper bound for the DateUtils.compareDate result when deciding whether a .gzip log is copied
     * in uploadLogs; archives above it are left out of the upload.
     */
    private static final long SEVEN_DAYS = 7;
    private TextView mCommandText;

    /**
     * Timestamp pattern for upload file names. The fixed locale keeps the digits independent of
     * the device language.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);

    private ConnectivityManager mConnectivityManager;
    /**
     * Set by whichever upload task last ran onPreExecute and dismissed in its onPostExecute;
     * uploadLogs also dismisses it when the log upload fails.
     */
    private DoingDialog mDoingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // In this branch no content view is set, so mCommandText stays null and no ping runs.
        if (!JeApplication.isCoreServiceRunning((this))) {
            JeLog.d(TAG, "isCoreServiceRunning false");
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.activity_diagnostics);
            initActionBar();
            initViews();
            setListeners();

            // The header goes in first; each PingAsync appends its line to the current text when
            // it finishes.
            mCommandText.setText(mCommandText.getText() + "\n******* network diagnostics *******\n");

			/* 外网可以ping通 */
            new PingAsync().execute(new String[][]{
                    {"m.baidu.com", "80", "m.baidu.com "},
            });

			/* EIM ping */
            new PingAsync().execute(new String[][]{
                    {SharePrefUtils.getEimOutIp(this), "" + SharePrefUtils.getEimPort(this), "EIM outIp "},
            });

            // Same port as the outer address; if the stored IP is empty, the task writes an "ip is
            // null" line instead of connecting.
            new PingAsync().execute(new String[][]{
                    {SharePrefUtils.getEimInIp(this), "" + SharePrefUtils.getEimPort(this), "EIM inIp "},
            });

        }
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout2, null);
        actionBar.setCustomView(headView);
        actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        enforceCustomViewMatchActionbar(headView);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
        TextView titleTextView = (TextView) headView.findViewById(R.id.titleText);
        titleTextView.setText(R.string.diagnose_title);
    }

    @Override
    protected void initViews() {
        mCommandText = (TextView) getViewById(R.id.commandText);
    }

    @Override
    protected void setListeners() {
        getViewById(R.id.upload_logs).setOnClickListener(this);
        getViewById(R.id.clean_logs).setOnClickListener(this);
        getViewById(R.id.lookup_sharedpreferences).setOnClickListener(this);
        getViewById(R.id.upload_databases).setOnClickListener(this);
    }

    @Override
    protected void initOnService() {
    }

    void lookUpPreferences() {
        // The block is added only once, keyed on the header text; later presses only repeat the
        // memory logging done in onClick.
        if (!mCommandText.getText().toString().contains("sharedPreferences")) {
            mCommandText.setText(mCommandText.getText() + "\n******* sharedPreferences info *******");
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String preferencesInfo = "\nNetWorkType: " + ConnectivityUtil.getNetworkType(this) +
                    "\nDatabase version: 38" +
                    "\nBuild.MODEL: " + android.os.Build.MODEL +
                    "\nSimOperator " + tm.getSimOperator() + "\n";
            mCommandText.setText(mCommandText.getText() + preferencesInfo);
        }
    }

    void clearLogs() {
        File extDir = Environment.getExternalStorageDirectory();
        File logPath = new File(PathUtils.LOG_DIR);
        String[] logFiles = logPath.list();
        // list() returns null for a missing directory, which is skipped; every entry is deleted,
        // with sorting fixing only the order.
        if (logFiles != null && logFiles.length > 0) {
            SortedSet<String> sortedFiles = new TreeSet<String>();
            sortedFiles.addAll(Arrays.asList(logFiles));
            for (String fileName : sortedFiles) {
                File log = new File(logPath, fileName);
                log.delete();
            }
        }

        // The same staging directory that uploadLogs fills and packs.
        File tmpPath = new File(extDir, "gzb/application_log_temp");
        String[] tmpFiles = tmpPath.list();
        if (tmpFiles != null && tmpFiles.length > 0) {
            SortedSet<String> sortedFiles = new TreeSet<String>();
            sortedFiles.addAll(Arrays.asList(tmpFiles));
            for (String fileName : sortedFiles) {
                File log = new File(tmpPath, fileName);
                log.delete();
            }
        }
        Toast.makeText(this, R.string.clean_logs_succ, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on UploadLogsAsync's background thread. Returns true only when upload2Srv reports
     * success, and false when LOG_DIR is missing or empty or the upload fails.
     */
    boolean uploadLogs() {
        boolean result = false;
        File extDir = Environment.getExternalStorageDirectory();
        File logPath = new File(PathUtils.LOG_DIR);
        File tmpPath = new File(extDir, "gzb/application_log_temp");
        // todo 怎么确保是同一用户
        String user = SharePrefUtils.getUsername(this);
        Date date = new Date(System.currentTimeMillis());

        if (!tmpPath.exists()) {
            tmpPath.mkdirs();
        }

        // The staging directory is emptied first so copies left from an earlier run are not packed
        // again.
        String[] tmpFiles = tmpPath.list();
        if (tmpFiles != null && tmpFiles.length > 0) {
            SortedSet<String> sortedFiles = new TreeSet<String>();
            sortedFiles.addAll(Arrays.asList(tmpFiles));
            for (String fileName : sortedFiles) {
                File log = new File(tmpPath, fileName);
                log.delete();
            }
        }

        // Upload type 1 for logs; uploadDB passes 2 for database files.
        int type = 1;
        String[] logFiles = logPath.list();
        if (logFiles != null && logFiles.length > 0) {
            SortedSet<String> sortedFiles = new TreeSet<String>();
            sortedFiles.addAll(Arrays.asList(logFiles));
            File tmpdir = new File(tmpPath, "android-log");
            // The name is the prefix, user name, timestamp and app version joined by hyphens, e.g.
            // "android-log-<user>-<timestamp>-<version>.tar.gz".
            File zip = new File(tmpPath, "android-log" + "-" + user + "-"
                    + mDateFormat.format(date) + "-" + VersionUtils.getAppVersionName(this) + ".tar.gz");
            if (!tmpdir.exists()) {
                tmpdir.mkdir();
            }
            try {
                for (String fileName : sortedFiles) {
                    // .txt logs are always copied, .gzip logs only within the age bound, and any
                    // other extension is ignored.
                    if (FilenameUtils.getExtension(fileName).equals("txt")) {
                        File log = new File(logPath, fileName);
                        File copy = new File(tmpdir, fileName);
                        LogReportUtils.copyFile(log, copy);
                    } else if (FilenameUtils.getExtension(fileName).equals("gzip")) {
                        File f = new File(logPath, fileName);
                        File copy = new File(tmpdir, fileName);
                        long lastModifiedTime = f.lastModified();
                        Date lastmodify = new Date(lastModifiedTime);
                        // 只复制七天内的压缩日志
                        if (DateUtils.compareDate(lastmodify, new Date()) <= SEVEN_DAYS) {
                            LogReportUtils.copyFile(f, copy);
                        }
                    }
                }
                // Copy or packing failures are only printed; the upload below is still attempted
                // with whatever archive file exists.
                TarGzipTask task = new TarGzipTask(tmpdir, zip);
                task.pack();
            } catch (Exception e) {
                e.printStackTrace();
            }
            JeLog.d(TAG, "uploading log file: " + zip.getName());
            // On success the archive and the staging folder are deleted; on failure only the
            // dialog is dismissed and the files stay.
            if (LogReportUtils.upload2Srv(this, zip, type, null)) {
                result = true;
                JeLog.d(TAG, "upload log file: " + zip.getName() + " successed");
                zip.delete();
                tmpdir.delete();
            } else {
                mDoingDialog.dismissAllowingStateLoss();
            }
        }
        return result;
    }


    /**
     * 导出解密后的数据库文件并上传，上传后删除本地副本
     */
    void uploadDB() {
        // Does nothing unless external storage is mounted.
        int type;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String user = SharePrefUtils.getUsername(this);
            Date date = new Date(System.currentTimeMillis());

            type = 2;//数据库文件
            String xmppUser = SharePrefUtils.getXMPPUser(this);
            String name = StringUtils.parseName(xmppUser);
            String domain = StringUtils.parseServer(xmppUser);
            // Built from the XMPP user as local part, underscore, then server, so "user@host"
            // gives "user_host".
            String fileName = name + "_" + domain;
            // srcFile supplies only the extension for the copy's name; the data itself comes from
            // SqlCipher.export_decryption.
            File srcFile = new File(PathUtils.DATABASE_PATH + fileName + "_dyqx.db");
            File dstFile = new File(getCacheDir(),
                    "android-db-" + user + "-"
                            + mDateFormat.format(date) + "-" + VersionUtils.getAppVersionName(this)
                            + "." + FilenameUtils.getExtension(srcFile.getName()));
            try {
                dstFile.createNewFile();
                // The decrypted export is written to the cache directory, uploaded, then deleted
                // whatever upload2Srv returns.
                SqlCipher.export_decryption(this, dstFile.getAbsolutePath());
                LogReportUtils.upload2Srv(this, dstFile, type, null);
                FileManageUtil.deleteSDFile(dstFile.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                finish();
                break;
            case R.id.lookup_sharedpreferences:
                // Requests a collection before the memory readings below; both methods only log
                // and their results are discarded.
                System.gc();
                lookUpPreferences();
                getThisProcessMemeryInfo();
                getSystemAvaialbeMemorySize();
                break;
            case R.id.upload_logs://上传log日志至服务器
                // A new cached thread pool is created for each click.
                new UploadLogsAsync().executeOnExecutor(Executors.newCachedThreadPool());
                break;
            case R.id.clean_logs:
                clearLogs();
                break;
            case R.id.upload_databases:
                //上传数据库文件
                new UploadDatabaseFileTask().executeOnExecutor(Executors.newCachedThreadPool());
                break;
            default:
                break;
        }

    }

    private String getSystemAvaialbeMemorySize() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        am.getMemoryInfo(memoryInfo);
        long memSize = memoryInfo.availMem;
        // Formatter turns the byte count into a short human-readable size string.
        String availMemStr = formateFileSize(memSize);
        JeLog.d(TAG, "System MemoryInfo " + availMemStr);
        return availMemStr;
    }

    private String formateFileSize(long size) {
        return Formatter.formatFileSize(this, size);
    }

    public void getThisProcessMemeryInfo() {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(new int[]{pid});
        // getTotalPrivateDirty reports kilobytes, so dividing by 1024 logs megabytes, e.g. 51200
        // kB is logged as "50.0m".
        JeLog.d(TAG, "App MemoryInfo " + memoryInfoArray[0].getTotalPrivateDirty() / 1024.0F + "m");
    }


    private class UploadDatabaseFileTask extends AsyncTask<String, String, Integer> {
        private NetworkInfo wifiInfo;
        private NetworkInfo mobileInfo;

        /**
         * Network state is captured when the task is built, before the upload, and later decides
         * which toast is shown.
         */
        UploadDatabaseFileTask() {
            wifiInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            mobileInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDoingDialog = new DoingDialog();
            mDoingDialog.setTitle(getResources().getString(R.string.diagnosis_data));
            mDoingDialog.setTip(getResources().getString(R.string.diagnosis_ing));
            mDoingDialog.show(getSupportFragmentManager(), "doingdialog");
            mDoingDialog.setCancelable(false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            //上传
            uploadDB();
            // The result is unused; onPostExecute decides only from the connectivity snapshot.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (DiagnosticsActivity.this != null) {
                if (mDoingDialog != null) {
                    mDoingDialog.dismissAllowingStateLoss();
                }

                // Failure is reported only when neither wifi nor mobile was connected; the upload
                // outcome itself does not affect the toast.
                if ((wifiInfo == null || !wifiInfo.isConnected()) && (mobileInfo == null || !mobileInfo.isConnected())) {
                    Toast.makeText(DiagnosticsActivity.this, R.string.diagnosis_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DiagnosticsActivity.this, R.string.diagnosis_success, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    class UploadLogsAsync extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDoingDialog = new DoingDialog();
            mDoingDialog.setTitle(getResources().getString(R.string.diagnosis_problem));
            mDoingDialog.setTip(getResources().getString(R.string.diagnosis_ing));
            mDoingDialog.show(getSupportFragmentManager(), "doingdialog");
            mDoingDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = uploadLogs();

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (DiagnosticsActivity.this != null) {
                if (mDoingDialog != null) {
                    mDoingDialog.dismissAllowingStateLoss();
                }
                // The toast follows uploadLogs' return value, so missing logs also show the
                // failure message.
                if (result) {
                    Toast.makeText(DiagnosticsActivity.this, R.string.diagnosis_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DiagnosticsActivity.this, R.string.diagnosis_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    class PingAsync extends AsyncTask<String[], String, String> {
        @Override
        protected String doInBackground(String[]... params) {
            String result = "";
            String ip = params[0][0];
            // The port arrives as text; the EIM port is turned into a string when the task is
            // started in onCreate.
            int port = Integer.parseInt(params[0][1]);
            String description = params[0][2];

            // A null or empty address skips the connect and reports "<description> ip is null".
            if (ip == null || (ip != null && ip.equals(""))) {
                result = description + " ip is null \n";
            } else {
                try {
                    InetAddress remoteInetAddr = InetAddress.getByName(ip);

                    InetSocketAddress endpointSocketAddr = new InetSocketAddress(
                            remoteInetAddr, port);
                    // Measures a TCP connect rather than an ICMP ping; the time covers only
                    // connect, not the name lookup above.
                    Socket socket = new Socket();
                    long t1 = System.currentTimeMillis();
                    socket.connect(endpointSocketAddr, TIMEOUT);
                    long t2 = System.currentTimeMillis();
                    socket.close();

                    result = description + "connect:"
                            + remoteInetAddr.getHostAddress() + "  Success"
                            + " Time:" + String.valueOf(t2 - t1) + "ms\n";
                } catch (Exception ex) {
                    // Any exception, such as an unknown host, a refusal or the timeout, produces
                    // this line with the exception message.
                    result = description + "fail, timeout: "
                            + String.valueOf(TIMEOUT)
                            + "ms reason:" + ex.getMessage() + "\n";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String old = mCommandText.getText().toString();
            // Runs on the UI thread and appends to the text already shown.
            mCommandText.setText(old + result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
