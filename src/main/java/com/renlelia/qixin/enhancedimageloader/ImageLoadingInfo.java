/*
 * Computes the target size and the cache key of one load once, at construction, so the key always
 * matches the size the bitmap is decoded to.
 */
package com.renlelia.qixin.enhancedimageloader;

import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.locks.ReentrantLock;

/**
 * What one avatar load task needs: the file, the view, the lock shared by loads of the same
 * file, the size the bitmap is scaled to (the view's laid-out size, else its layout params,
 * else DEFAULT_SIZE) and the memory cache key made from path and size.
 */
public class ImageLoadingInfo {

	private static final int DEFAULT_SIZE = 96;

	final String path;
	final ImageView imageView;
	final ReentrantLock reentrantLock;
	final ImageSize targetSize;
	final String memoryCacheKey;

	public ImageLoadingInfo(String path, ImageView imageView, ReentrantLock reentrantLock) {
		this.path = path;
		this.imageView = imageView;
		this.reentrantLock = reentrantLock;
		// targetSize must be set before the key, because the key embeds it.
		targetSize = getImageSizeScaleTo(imageView);
		memoryCacheKey = MemoryCacheUtil.generateKey(path, targetSize);
	}

	private static ImageSize getImageSizeScaleTo(ImageView view) {
		int width = 0;
		int height = 0;
		// A null view goes straight to 96x96.
		if (view != null) {
			width = view.getWidth();
			height = view.getHeight();
			ViewGroup.LayoutParams params = view.getLayoutParams();
			// A view not yet laid out has width 0; layout params of 60 give 60, while WRAP_CONTENT
			// (-2) or MATCH_PARENT (-1) still fall through to 96.
			if (width <= 0 && params != null) {
				width = params.width;
			}
			if (height <= 0 && params != null) {
				height = params.height;
			}
		}
		if (width <= 0) {
			width = DEFAULT_SIZE;
		}
		if (height <= 0) {
			height = DEFAULT_SIZE;
		}
		return new ImageSize(width, height);
	}
}
