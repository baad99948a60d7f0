/*
 * Keeps decoded bitmaps for ImageWorker in two places: an LruCache in memory, measured in
 * kilobytes, and PNG files in a cache folder named by the MD5 of the key. getInstance stores the
 * cache on a fragment with setRetainInstance, so an activity gets the same cache back after it is
 * recreated, and the params are used only the first time. Writes go to both levels at once. Reads
 * are split so that the memory lookup can run on the main thread and the disk lookup on a worker.
 */
package com.renlelia.qixin.loadimageutils.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two-level bitmap cache: an LRU memory cache sized as a share of the heap, and a directory of
 * PNG files under the app cache directory. The cache of an activity survives configuration
 * changes on a retained headless fragment.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    private LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;

    private ImageCache(ImageCacheParams params) {
        mDiskCacheDir = params.diskCacheDir;
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are weighed in KB with a minimum of 1, so memCacheSize is a KB budget
                // and even tiny bitmaps count against it.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    /**
     * The cache kept on fragmentManager's retained fragment, created with params the first time.
     */
    static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        RetainFragment retain = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (retain == null) {
            retain = new RetainFragment();
            // commitAllowingStateLoss lets this run even after the activity has saved its state.
            fragmentManager.beginTransaction().add(retain, TAG).commitAllowingStateLoss();
        }
        // A new fragment, or one whose cache was dropped, gets a cache built from params.
        if (retain.mCache == null) {
            retain.mCache = new ImageCache(params);
        }
        return retain.mCache;
    }

    synchronized void addBitmapToCache(String data, Bitmap bitmap) {
        if (data == null || bitmap == null || mMemoryCache == null) {
            return;
        }
        // The memory entry is replaced for an existing key, but the disk file is written only once
        // per key.
        mMemoryCache.put(data, bitmap);
        File file = diskFile(data);
        if (file != null && !file.exists()) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // Removing the partial file keeps a later disk read from finding a broken entry.
                file.delete();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    synchronized Bitmap getBitmapFromMemCache(String data) {
        return mMemoryCache == null ? null : mMemoryCache.get(data);
    }

    Bitmap getBitmapFromDiskCache(String data) {
        File file = diskFile(data);
        // Runs without the lock and decodes the whole file; a missing file gives null.
        return file != null && file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    synchronized void clearCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
        // Deletes only the files directly in the folder.
        File[] files = mDiskCacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Disk entries are written through, so there is nothing left to write out.
     */
    void flush() {
    }

    /**
     * Only memory is released; the files stay on disk.
     */
    synchronized void close() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    private File diskFile(String data) {
        // Creates the folder on demand. It returns null when it cannot, which makes callers skip
        // the disk level.
        if (!mDiskCacheDir.exists() && !mDiskCacheDir.mkdirs()) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            // Keys such as URLs contain characters unfit for file names, so the hex MD5 of their
            // UTF-8 bytes, always 32 characters, becomes the file name.
            for (byte b : md.digest(data.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return new File(mDiskCacheDir, sb.toString());
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static class ImageCacheParams {
        /**
         * The default is 5 * 1024 KB, that is 5 MB, given sizeOf's KB units.
         */
        int memCacheSize = 5 * 1024;
        final File diskCacheDir;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /**
         * percent of the VM heap, between 0.01 and 0.8, in KB as the memory cache's size.
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            // For example, percent 0.25 with a 64 MB heap limit gives 0.25 * 67108864 / 1024 =
            // 16384 KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    public static class RetainFragment extends Fragment {
        ImageCache mCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained, so the fragment and its mCache outlive the activity's recreation.
            setRetainInstance(true);
        }
    }
}
