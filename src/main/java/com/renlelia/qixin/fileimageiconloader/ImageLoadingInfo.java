/*
 * Holds the fixed inputs of one thumbnail request: the cache file path, the adapter, the item, the
 * per-path lock, a 60x60 target size and the memory-cache key built from path and size by
 * MemoryCacheUtil.generateKey.
 */
package com.renlelia.qixin.fileimageiconloader;

import com.renlelia.qixin.enhancedimageloader.ImageSize;
import com.renlelia.qixin.enhancedimageloader.MemoryCacheUtil;
import com.renlelia.qixin.filemanage.FileListAdapter;
import com.renlelia.qixin.filemanage.FileListItem;

import java.util.concurrent.locks.ReentrantLock;

public class ImageLoadingInfo {
	private static final String TAG = "ImageLoadingInfo";
	
	final String path;
	final FileListAdapter mFileListAdapter;
	final FileListItem mFileListItem;
    final ReentrantLock reentrantLock;
	
	
	 final String memoryCacheKey;
	 final ImageSize targetSize;
	
	public ImageLoadingInfo(String path, FileListAdapter fileListAdapter, FileListItem item, ReentrantLock reentrantLock) {
        this.path = path;
        mFileListAdapter = fileListAdapter;
        mFileListItem = item;
        // Must be assigned before memoryCacheKey, because the key is derived from it.
        targetSize = getImageSizeScaleTo();
        this.reentrantLock = reentrantLock;
     
        memoryCacheKey = MemoryCacheUtil.generateKey(path, targetSize);
	}

	/**
	 * Always 60x60, the same size LoadAndDisplayImageTask extracts.
	 */
	private ImageSize getImageSizeScaleTo() {
		return new ImageSize(60, 60);
	}
}
