/*
 * Holds one process-wide bitmap cache behind static synchronized methods. init creates it once and
 * isInited reports whether it exists. clear empties it but keeps the object, so later use needs no
 * new init.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache of the decoded photo thumbnails shown while picking photos. It is set up by
 * CheckImageLoaderConfiguration and emptied when the picker closes.
 */
public class UniversalImageLoadTool {

    private static LruCache<String, Bitmap> sMemoryCache;

    static synchronized boolean isInited() {
        return sMemoryCache != null;
    }

    /**
     * Sizes the cache to an eighth of the VM heap.
     */
    static synchronized void init(Context context) {
        if (sMemoryCache == null) {
            // maxMemory is a long, so min keeps the cast within int. The limit is in bytes because
            // sizeOf counts bytes.
            int size = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
            sMemoryCache = new LruCache<String, Bitmap>(size) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Each entry weighs its bitmap's byte count, so large photos push out more of
                    // the older entries.
                    return value.getByteCount();
                }
            };
        }
    }

    /**
     * Before init this does nothing.
     */
    public static synchronized void clear() {
        if (sMemoryCache != null) {
            sMemoryCache.evictAll();
        }
    }
}
