/*
 * Process-wide memory cache of thumbnail bitmaps keyed by string, bounded in bytes and evicting
 * the least recently used entries. initBitmapCache must run first; until then, and after
 * clearCache, adds are ignored and lookups return null.
 */
package com.renlelia.qixin.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.renlelia.qixin.JeApplication;

public class ThumbnailBitmapCache {
	private static String TAG = ThumbnailBitmapCache.class.getSimpleName();
	//缩略图缓存，在缓存达到设定大小时会将最近最少使用的图片移除掉。
	private static LruCache<String, Bitmap> mBitmapCache = null;

	/**
	 * 设置图片缓存，缓存大小
	 */
	private static final int cacheSize = 1024 * 1024 * JeApplication.memClass / 8;

	/**
	 * cacheSize is fixed when the class loads; with memClass 64 the limit is 1024*1024*64/8 =
	 * 8,388,608. sizeOf measures each entry in bytes, so this limit counts bytes, not items.
	 */
	public static void initBitmapCache() {
		mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			@SuppressLint("NewApi")
			protected int sizeOf(String key, Bitmap bitmap) {
				if (AndroidVersion.isHoneycombMr2OrHigher()) {
					return bitmap.getByteCount();
				}
				return bitmap.getRowBytes() * bitmap.getHeight();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
										Bitmap oldValue, Bitmap newValue) {
			}
		};
	}

	public static void clearCache() {
		if (mBitmapCache != null) {
			if (mBitmapCache.size() > 0) {
				mBitmapCache.evictAll();
			}
			mBitmapCache = null;
		}
	}

	/*
	 * 增加到缓存
	 */
	public static synchronized void addBitmapToMemoryCache(String key,
			Bitmap bitmap) {
		// An existing entry is never replaced; the first bitmap stored under a key stays until it
		// is evicted or removed.
		if (mBitmapCache != null && key != null && mBitmapCache.get(key) == null) {
			if (bitmap != null) {
				mBitmapCache.put(key, bitmap);
			}
		}
	}

	/*
	 * 从缓存读取
	 */
	public static synchronized Bitmap getBitmapFromMemCache(String key) {
		Bitmap bm = null;
		if (mBitmapCache != null && key != null) {
			bm = mBitmapCache.get(key);
		}
		return bm;
	}

	/**
	 * 从缓存删除
	 */
	public static synchronized void removeImageCache(String fileName) {
		if (fileName != null && mBitmapCache != null) {
			Bitmap bm = mBitmapCache.remove(fileName);
			if (bm != null) {
				// The removed bitmap is recycled, so anyone still holding it must not draw it.
				// Bitmaps evicted for size are not recycled, because entryRemoved does nothing.
				bm.recycle();
			}
		}
	}
}
