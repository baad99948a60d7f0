/*
 * Moves diagnostic files off the device. copyFile streams one file into another and creates the
 * target's folders. upload2Srv works out the address from its uri argument or from the server
 * settings, then streams the file in a single PUT. Both report failure by logging and returning
 * false rather than throwing. Both rely on close, which ignores errors from closing.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.service.JeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies diagnostic files and uploads them (logs, database exports, contact backups) to the
 * server with an HTTP PUT of the raw bytes.
 */
public class LogReportUtils {
    private static final String TAG = "LogReportUtils";

    /**
     * Overwrites dst. If the folders cannot be made, opening dst fails and false is returned. A
     * failure during copying can leave dst partly written.
     */
    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            JeLog.e(TAG, "copy " + src + " to " + dst + " failed: " + e.getMessage());
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * PUTs the file and returns true on a 2xx answer. With a non-empty uri the file goes to that
     * address as it is (the contact backup gets one from the server), or, when uri ends with '/',
     * to uri + the file name. Otherwise it goes to
     * "<file server>/logs/<file name>?type=<type>&token=<download token>", where the file server is
     * the configured eimfs base URL, or http://<server>:9090 when none is known. Runs on the
     * calling thread.
     */
    public static boolean upload2Srv(Context context, File file, int type, String uri) {
        // A missing file or a folder is refused before any network work.
        if (file == null || !file.isFile()) {
            JeLog.e(TAG, "nothing to upload: " + file);
            return false;
        }
        String target = uri;
        if (!TextUtils.isEmpty(target) && target.endsWith("/")) {
            target = target + Uri.encode(file.getName());
        } else if (TextUtils.isEmpty(target)) {
            // The file server address held by JeApplication.mServerAddr comes first. Only when it
            // is empty is a base built from getEimOutIp, or from getEimInIp when that is empty
            // too.
            String base = JeApplication.mServerAddr.mEimfsUrl;
            if (TextUtils.isEmpty(base)) {
                String host = SharePrefUtils.getEimOutIp(context);
                if (TextUtils.isEmpty(host)) {
                    host = SharePrefUtils.getEimInIp(context);
                }
                base = "http://" + host + ":9090";
            }
            // The trailing slash is cut so the path does not contain "//logs".
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            target = base + "/logs/" + Uri.encode(file.getName()) + "?type=" + type
                    + "&token=" + Uri.encode(PrefUtils.getDownloadToken(context));
        }
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length mode sends a Content-Length header and streams the body instead of
            // buffering it in memory. The bytes written must add up to exactly that length, or the
            // request fails.
            conn.setFixedLengthStreamingMode((int) file.length());
            OutputStream out = conn.getOutputStream();
            in = new FileInputStream(file);
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Closing the body stream ends the request. getResponseCode then waits for the answer,
            // bounded by the read timeout.
            out.close();
            int code = conn.getResponseCode();
            JeLog.d(TAG, "upload " + file.getName() + " to " + target + ": " + code);
            // Redirects and error statuses both count as failure, and the reply body is never
            // read.
            return code >= 200 && code < 300;
        } catch (IOException e) {
            JeLog.e(TAG, "upload " + file.getName() + " failed: " + e.getMessage());
            return false;
        } finally {
            close(in);
            // The connection is disconnected on every path, whether the upload succeeded or
            // failed.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Accepts any Closeable and ignores null and errors from close, so cleanup in the finally
     * blocks never changes the result already chosen.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
