/*
 * Receives the download stages from DownloadTask and turns them into a status-bar notification,
 * then launches the package installer once the file is complete. It keeps the notification from
 * the INIT message and updates its custom content view in place for each progress message,
 * reposting it under one fixed id so the same entry is replaced. Completion cancels that entry and
 * failure swaps in a failure layout.
 */
package com.renlelia.qixin.upgrade;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.renlelia.qixin.R;

import java.io.File;
import java.text.DecimalFormat;

public class DownloadTaskHandler extends Handler
{
    private Context mContext;
    
    /**
     * Codes must match the ones DownloadTask sends.
     */
    private static final int DOWNLOAD_PREPARE = 1, DOWNLOAD_ING = 2, DOWNLOAD_COMPLETE = 3, DOWNLOAD_FAIL = 4, DOWNLOAD_INIT = 0;

    private int mFileSize;
    
    private int mDownLoadFileSize;
    
    private NotificationManager mManager;
    
    /**
     * Fixed id, so each notify replaces the same entry and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 18;
    
    private int mProgress = 0;
    
    private Notification mNotify;
    
    public DownloadTaskHandler(Context context)
    {
        mContext = context;
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        
        switch (msg.what)
        {
            case DOWNLOAD_INIT:
                mNotify = (Notification) msg.obj;
                // INIT only primes the bar at mProgress; nothing is shown until the first ING or
                // FAIL message calls notify.
                mNotify.contentView.setProgressBar(R.id.progressbar_load, 100, mProgress, false);
                break;
            case DOWNLOAD_PREPARE:
                // Overwritten by arg2 on every ING message, so this value is not read on its own.
                mFileSize = msg.arg1;
                break;
            case DOWNLOAD_ING:
                String version = null;
                mDownLoadFileSize = msg.arg1;
                mFileSize = msg.arg2;
                // For example, 2,621,440 of 5,000,000 bytes gives 262,144,000 / 5,000,000 = 52
                // percent; the long multiply keeps the product from overflowing int.
                mProgress = (int) (mDownLoadFileSize * 100L / mFileSize);
                Bundle data = msg.getData();
                version = data.getString("version");
                mNotify.contentView.setTextViewText(R.id.upgrade_version, mContext.getResources().getString(R.string.app_name)
                        + " " + version);
                mNotify.contentView.setProgressBar(R.id.progressbar_load, 100, mProgress, false);
                mNotify.contentView.setTextViewText(R.id.txtview_title, mProgress + "%");
                // Sizes use decimal megabytes, so 2,621,440 bytes shows as "2.62MB".
                String trans = decimalFormat.format(mDownLoadFileSize / 1000000.0);
                mNotify.contentView.setTextViewText(R.id.textview_downloaded, trans + "MB");
                trans = decimalFormat.format(mFileSize / 1000000.0);
                mNotify.contentView.setTextViewText(R.id.textview_total, "/" + trans + "MB");
                mManager.notify(NOTIFICATION_ID, mNotify);
                break;
            case DOWNLOAD_COMPLETE:
                File saveFile = (File) msg.obj;
                // 安装新版本
                update(saveFile);
                mManager.cancel(NOTIFICATION_ID);
                break;
            case DOWNLOAD_FAIL:
                // Relies on mNotify having been set by INIT, which downloadFile always sends
                // before FAIL; the context must again be an Activity.
                mNotify.contentView = new RemoteViews(((Activity) mContext).getApplication().getPackageName(),
                        R.layout.upgrade_download_failed);
                String failedReason = (String) msg.obj;
                mNotify.contentView.setTextViewText(R.id.show_failedReason, failedReason);
                mManager.notify(NOTIFICATION_ID, mNotify);
                break;
        }
    }
    
    private void update(File saveFile)
    {
        Intent intent = new Intent();
        
        // Lets the installer activity start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setAction(android.content.Intent.ACTION_VIEW);

        // The file Uri and the package-archive MIME type make ACTION_VIEW resolve to the package
        // installer.
        intent.setDataAndType(Uri.fromFile(saveFile), "application/vnd.android.package-archive");// apk路径
        mContext.startActivity(intent);
    }
}
