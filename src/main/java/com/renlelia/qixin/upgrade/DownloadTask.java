/*
 * Downloads an upgrade package in the background, saves it as a versioned APK on external storage
 * and reports each stage to a Handler supplied by the caller. onPreExecute builds the progress
 * notification and picks the target file, then doInBackground streams the URL into that file
 * through downloadFile. Stage codes go out through overloaded sendMsg helpers, each filling the
 * Message fields its stage needs, in the order init, prepare, repeated progress, then complete or
 * fail. A downloaded file counts as complete only when its signing certificates equal those of the
 * installed app.
 */
package com.renlelia.qixin.upgrade;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.AndroidVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class DownloadTask extends AsyncTask<Void, Void, Void>
{
    private String TAG = "DownloadTask";
    
    private Context mContext;
    
    private Handler mHandler;
    
    private String mUrl;
    
    private String mVersion;
    
    /**
     * Message.what codes: INIT carries the notification in obj, PREPARE the total size in arg1,
     * ING bytes so far in arg1, the total in arg2 and the version in the data bundle, COMPLETE the
     * saved File in obj and FAIL a text in obj.
     */
    private final static int DOWNLOAD_PREPARE = 1, DOWNLOAD_ING = 2, DOWNLOAD_COMPLETE = 3, DOWNLOAD_FAIL = 4, DOWNLOAD_INIT = 0;

    /**
     * Content length reported by the connection; the divisor for percent progress.
     */
    private int mFileSize;
    
    /**
     * Bytes written so far, reset to zero before the copy loop starts.
     */
    private int mDownLoadFileSize;
    
    private File mSaveFile = null;
    
    private Notification mNotify;
    
    private long tmp = 0;
    
    /**
     * version names the saved file and travels with each progress message; url gets its domain
     * rewritten before use.
     */
    public DownloadTask(Context context, Handler handler, String url, String version)
    {
        mContext = context;
        mHandler = handler;
        mUrl = url;
        mVersion = version;
    }
    
    @Override
    protected void onPreExecute()
    {
        // The cast throws ClassCastException unless the task was built with an Activity context.
        RemoteViews contentView = new RemoteViews(((Activity) mContext).getApplication().getPackageName(), R.layout.upgrade_dl);
        contentView.setImageViewResource(R.id.icon, R.drawable.bar_message_icon);
        
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext()).setContent(contentView)
                .setTicker(mContext.getResources().getString(R.string.updating))
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());

        mNotify = builder.build();
        // Replaces the small icon with one chosen by platform version.
        mNotify.icon = getNotificationIcon();
        
        // Chosen on the UI thread before doInBackground runs; null when external storage is not
        // mounted.
        mSaveFile = findStorageSeat();
    }

    @Override
    protected Void doInBackground(Void... arg)
    {
        downloadFile(mUrl, mSaveFile);
        return null;
    }

    public void downloadFile(String srcFilePath, File distFile)
    {
        InputStream is = null;
        FileOutputStream fos = null;
        // Last whole percent reported; local, so each call starts from zero.
        long tmp = 0L;

        // Sent before any network work, so the handler receives it even when the URL turns out to
        // be bad.
        sendMsg(DOWNLOAD_INIT, mNotify);
        
        if (!TextUtils.isEmpty(srcFilePath))
        {
            // A null or empty URL skips the rewrite and then throws MalformedURLException in the
            // URL constructor, ending in the failure message.
            srcFilePath = JeApplication.mServerAddr.replaceUrlDomain(srcFilePath);
        }
        JeLog.d(TAG, "downloadFile, url " + srcFilePath);

        try
        {
            URL myURL = new URL(srcFilePath);
            URLConnection conn = myURL.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.connect();
            is = conn.getInputStream();
            mFileSize = conn.getContentLength();
            // A null distFile throws NullPointerException here, which the generic catch turns into
            // the failure message.
            fos = new FileOutputStream(distFile);
            byte buf[] = new byte[128 * 1024];
            mDownLoadFileSize = 0;
            sendMsg(DOWNLOAD_PREPARE, mFileSize);
            // save file
            do
            {
                int numread = is.read(buf);
                if (numread == -1)
                {
                    break;
                }
                fos.write(buf, 0, numread);
                mDownLoadFileSize += numread;
                // Reports only when the whole percent rises: with a total of 1,000,000 and a full
                // 131072-byte first read, 131072*100/1000000 gives 13, so one message goes out and
                // tmp becomes 13. The 100L keeps the product in long arithmetic.
                if (tmp < (mDownLoadFileSize * 100L / mFileSize))
                {
                    sendMsg(DOWNLOAD_ING, mDownLoadFileSize, mFileSize, mVersion);
                    tmp = (mDownLoadFileSize * 100L / mFileSize);
                }
            }
            while (true);

            // The package sits on shared storage: it is installed only when it is signed with
            // this app's own certificates, else the download fails.
            if (isSignedAsThisApp(distFile))
            {
                // Returns before the failure message; the finally block still runs and closes both
                // streams.
                sendMsg(DOWNLOAD_COMPLETE, mSaveFile);
                return;
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (SocketTimeoutException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached after any caught exception or when the signature check returns false.
        sendMsg(DOWNLOAD_FAIL, mContext.getResources().getString(R.string.download_fail));

    }

    /**
     * Compares the archive's signatures with the installed package's as ordered arrays; an
     * unparsable archive, a missing signature list or a missing own package gives false.
     */
    private boolean isSignedAsThisApp(File apk)
    {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo update = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        try
        {
            return update != null && update.signatures != null && Arrays.equals(update.signatures,
                    pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Creates gzb/upgrade under the external storage root if absent and names the file from
     * mVersion, so version 3.2 gives GZB_Android_3.2.apk.
     */
    public File findStorageSeat()
    {
        File file = null;

        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist)
        {
            File storageRoot = Environment.getExternalStorageDirectory();
            File storageDir = new File(storageRoot, "gzb/upgrade");
            if (!storageDir.exists())
            {
                storageDir.mkdirs();
            }
            file = new File(storageDir, "GZB_Android_" + mVersion + ".apk");
        }

        return file;
    }
    
    /**
     * Each overload calls handleMessage directly, so the handler code runs synchronously on the
     * calling thread, the background thread during downloadFile, instead of being queued.
     */
    private void sendMsg(int flag, Notification noti)
    {
        Message msg = mHandler.obtainMessage();
        msg.what = flag;
        msg.obj = noti;
        mHandler.handleMessage(msg);
    }
    
    private void sendMsg(int flag, int fileSize)
    {
        Message msg = mHandler.obtainMessage();
        msg.what = flag;
        msg.arg1 = fileSize;
        mHandler.handleMessage(msg);
    }
    
    /**
     * Carries raw byte counts, not a percent; the version goes in the data bundle under the key
     * "version".
     */
    private void sendMsg(int flag, int progress, int fileSize, String version)
    {
        Message msg = mHandler.obtainMessage();
        msg.what = flag;
        msg.arg1 = progress;
        msg.arg2 = fileSize;
        Bundle data = new Bundle();
        data.putString("version", version);
        msg.setData(data);
        mHandler.handleMessage(msg);
    }
    
    private void sendMsg(int flag, File file)
    {
        Message msg = mHandler.obtainMessage();
        msg.what = flag;
        msg.obj = file;
        mHandler.handleMessage(msg);
    }
    
    private void sendMsg(int flag, String msgString)
    {
        Message msg = mHandler.obtainMessage();
        msg.what = flag;
        msg.obj = msgString;
        mHandler.handleMessage(msg);
    }
    
    /**
     * Lollipop and later get the separate _l drawable; earlier versions use the same icon the
     * notification layout shows.
     */
    private static int getNotificationIcon()
    {
        boolean whiteIcon = AndroidVersion.isLollipopOrHigher();
        return whiteIcon ? R.drawable.bar_message_icon_l : R.drawable.bar_message_icon;
    }
    
}
