/*
 * In-memory bitmap cache shared by the whole process and keyed by string. Its size is an eighth of
 * JeApplication.memClass megabytes, counted in bytes per bitmap. initBitmapCache must run before
 * adds and lookups take effect. Until then, and after clearCache, they do nothing or return null.
 */
package com.renlelia.qixin.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.renlelia.qixin.JeApplication;

public class MidBitmapCache {
	private static String TAG = MidBitmapCache.class.getSimpleName();
    
    /**
     * 为缓存设置的大小, 以byte为单位, 这里设置为1Mb * 虚拟机内存大小的八分之一
     */
    private final static int cacheSize = 1024 * 1024 * JeApplication.memClass / 8;

    public static LruCache<String, Bitmap> mBitmapCache = null;

    public static void initBitmapCache() {
        mBitmapCache = new LruCache<String, Bitmap>(cacheSize){
            // Each entry is weighed in bytes to match cacheSize: getByteCount on newer API levels,
            // otherwise row bytes times height. For example, a 100x100 ARGB_8888 bitmap weighs
            // 40000.
            @Override
            @SuppressLint("NewApi")
            protected int sizeOf(String key, Bitmap bitmap) {
                // 根据API版本重写方法
                return AndroidVersion.isHoneycombMr2OrHigher() ? bitmap.getByteCount()
                        : bitmap.getRowBytes() * bitmap.getHeight();
            }
            
            @Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
			}
        };
    }
    
    public static void clearCache() {
    	if(mBitmapCache != null) {
	    	if (mBitmapCache.size() > 0) {
	    		mBitmapCache.evictAll();
	    	}
	    	// Setting the cache to null disables every method below until initBitmapCache is
	    	// called again.
	    	mBitmapCache = null;
    	}
    }

    /**
	 * 向缓存中添加bitmap对象
	 */
	synchronized public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    // An existing entry for the key is never replaced, and null bitmaps are ignored.
	    if (mBitmapCache != null && key != null && mBitmapCache.get(key) == null) {
	        if (bitmap != null)
	        	mBitmapCache.put(key, bitmap);
	    }
	}

	/**
	 * 从缓存中获取bitmap
	 */
	synchronized public static Bitmap getBitmapFromMemCache(String key) {
		Bitmap bm = null;
		
		if(mBitmapCache != null && key != null) {
			bm = mBitmapCache.get(key);
		}
		
	    return bm;
	}
	
	/**
	 * 清除指定缓存
	 */
	synchronized public static void removeImageCache(String key) {
		if (key != null && mBitmapCache != null) {
			// The removed bitmap is recycled, so a caller still holding it must not draw it
			// afterwards.
			Bitmap bm = mBitmapCache.remove(key);
			if (bm != null)
				bm.recycle();
		}
	}

}
