/*
 * Turns a page's download request into an ACTION_VIEW intent on the URL, so another app fetches
 * the file; the web view itself saves nothing.
 */
package com.renlelia.qixin.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.DownloadListener;

/**
 * Hands downloads started in a page to the system (the browser or a download app).
 */
public class JeDownloadListener implements DownloadListener {
    private static final String TAG = JeDownloadListener.class.getSimpleName();

    private final Context mContext;

    public JeDownloadListener(Context context) {
        mContext = context;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        Log.i(TAG, "download " + url + " (" + mimetype + ", " + contentLength + " bytes)");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because mContext may be a non-Activity context, which can start activities only
        // in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the URL, the download is dropped after logging and the user sees
            // nothing.
            Log.w(TAG, "no app for download " + url);
        }
    }
}
