package com.renlelia.qixin.loadimageutils.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ImageWorker for local files and http(s) addresses. Remote images are fetched to a temporary
 * file first, then decoded with a sample size that keeps them near the requested size.
 */
public class ImageFetcher extends ImageWorker {

    public ImageFetcher(Context context) {
        super(context);
    }

    @Override
    protected Bitmap processBitmap(String data, int reqWidth, int reqHeight) {
        if (data.startsWith("http://") || data.startsWith("https://")) {
            File tmp = null;
            try {
                tmp = File.createTempFile("fetch", null, mContext.getCacheDir());
                if (!download(data, tmp)) {
                    return null;
                }
                return decodeSampled(tmp.getPath(), reqWidth, reqHeight);
            } catch (IOException e) {
                return null;
            } finally {
                if (tmp != null) {
                    // The temporary file is removed in every case, since the decoded bitmap no
                    // longer needs it.
                    tmp.delete();
                }
            }
        }
        return decodeSampled(data.startsWith("file://") ? data.substring(7) : data, reqWidth, reqHeight);
    }

    private static boolean download(String url, File target) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15-second limits on connecting and on each read keep a stalled server from holding a
            // worker thread indefinitely.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any status other than 200 counts as failure, and nothing is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // Doubles while halving once more would still leave both sides at or above the
            // request. For example, 2000x1500 for 400x300 gives 4 (500x375), since 8 would make
            // 250x187. A zero or negative request keeps sample 1.
            while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
