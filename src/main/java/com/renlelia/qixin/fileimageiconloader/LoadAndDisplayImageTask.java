/*
 * Runs on ImageLoader's pool to produce one thumbnail and hand it to the item. run waits while the
 * loader is paused, drops itself if the item now wants another key, takes the per-path lock,
 * checks again, decodes and caches a weak reference. It then posts to the handler, which checks a
 * third time before setting the icon, notifying the adapter and clearing the item's key.
 * decodeWithOOMHandling reuses the on-disk JPEG when present, otherwise builds a thumbnail from
 * the source file and writes it.
 */
package com.renlelia.qixin.fileimageiconloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.renlelia.qixin.R;
import android.media.ThumbnailUtils;
import com.renlelia.qixin.enhancedimageloader.ImageSize;
import com.renlelia.qixin.filemanage.FileListAdapter;
import com.renlelia.qixin.filemanage.FileListItem;
import com.renlelia.qixin.imageedit.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class LoadAndDisplayImageTask implements Runnable {
	private static final String TAG = "LoadAndDisplayImageTask";
	
	private static final int ATTEMPT_COUNT_TO_DECODE_BITMAP = 3;
	
	private final String path;
	
	private final String memoryCacheKey;
	
	private final FileListAdapter mFileListAdapter;	
	private final FileListItem mFileListItem;
	
	private final Handler handler;
	
	private Context mContext;
	
	private String CACHE_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/mediacenter/imgcache/";
	
	private final ImageSize targetSize;
	
	ReentrantLock reentrantLock;
	
	public LoadAndDisplayImageTask(Context context, ImageLoadingInfo imageLoadingInfo, Handler handler) {
		mContext = context;
		this.handler = handler;
		this.path = imageLoadingInfo.path;
		this.memoryCacheKey = imageLoadingInfo.memoryCacheKey;
		this.mFileListAdapter = imageLoadingInfo.mFileListAdapter;
		this.mFileListItem = imageLoadingInfo.mFileListItem;
		this.targetSize = imageLoadingInfo.targetSize;
		this.reentrantLock = imageLoadingInfo.reentrantLock;
	}
	
	@Override
	public void run() {
		AtomicBoolean pause = ImageLoader.getInstance().getPause();
		if (pause.get()) {
			synchronized (pause) {
				Log.d(TAG, "ImageLoader is paused. Waiting... "+ memoryCacheKey);
				try {
					// Checked again under the monitor, since resume may have cleared the flag
					// after the first read.
					if (pause.get()) {
						pause.wait();
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "task interrupted! "+ memoryCacheKey);
					return;
				}

				Log.d(TAG, "resume after pause " + memoryCacheKey);
			}
		}
		
		// Skips the lock entirely when the item has already moved on to another key.
		if (checkTaskIsNotActual()) {
			Log.d(TAG, "### 1");
			return;
		}
		
		Log.d(TAG, "start loadAndDisplay image task "+ memoryCacheKey);
		
		if (reentrantLock.isLocked()) {
			Log.d(TAG, "Image is already loading. Waiting... " + memoryCacheKey);
		}
		
		// A second task for the same path blocks here, then rechecks staleness below once the
		// first has finished.
		reentrantLock.lock();
		final Bitmap scaleBmp;
		try {
			if (checkTaskIsNotActual())		{
				Log.d(TAG, "### 2");
				return;
			}
			
			scaleBmp = decodeWithOOMHandling(path);
			
			// A null result is stored as a reference whose get() is null, which loadImageIcon
			// treats as a miss.
			ImageLoader.getInstance().getMemoryCache().put(memoryCacheKey, new WeakReference<Bitmap>(scaleBmp));
			Log.d(TAG, "Cache image in memory "+ memoryCacheKey);			
		} finally {
			 // Unlocks in finally, so an OutOfMemoryError rethrown on the last attempt does not
			 // leave the path locked.
			 reentrantLock.unlock();
		}
					
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (checkTaskIsNotActual()) {
					Log.d(TAG, "checkTaskIsNotActual");
					return;
				}
				
				if(mFileListItem !=null){
					mFileListItem.setIcon(scaleBmp);
					mFileListAdapter.notifyDataSetChanged();
				}
				
				// Clearing the key marks the request done; any other queued task for this item
				// then fails its staleness check.
				ImageLoader.getInstance().cancelDisplayTask(mFileListItem);
			}
		});
	}
	
	private Bitmap decodeWithOOMHandling(String path) {
		Bitmap bmp = null;
		Bitmap result = null;
		// Only OutOfMemoryError retries; success or an IOException leaves the loop.
		for (int attemp = 1; attemp <= ATTEMPT_COUNT_TO_DECODE_BITMAP; attemp++) {
			try {	
				File file = new File(CACHE_PATH);
				// If the cache folder is missing it is only created, and the loop then breaks with
				// result still null.
				if (!file.exists()) {
					file.mkdirs();
				} else {
					bmp = BitmapFactory.decodeFile(path);;

					File thumImage = new File(path);
					if (thumImage.exists()) {						
						bmp = BitmapFactory.decodeFile(thumImage.getAbsolutePath());
						result = bmp;
					} else {
						BitmapFactory.Options options = new BitmapFactory.Options();			
						// Decodes the source with options from BitmapUtil, then extractThumbnail
						// centre-crops and scales it to 60x60.
						options = BitmapUtil.getBitmapOptions(
								mFileListItem.getPath(), 512);
						bmp = BitmapFactory.decodeFile(mFileListItem.getPath(), options);
						result = ThumbnailUtils.extractThumbnail(bmp, 60, 60);
						// 写入缓存
						if (result != null) {
							// Saved as JPEG at quality 60, so the next load takes the exists
							// branch instead.
							thumImage.createNewFile();
							OutputStream out = new FileOutputStream(thumImage);
							try {
								result.compress(Bitmap.CompressFormat.JPEG, 60, out);
							} finally {
								out.close();
							}
						} else {	
							// If decoding fails, the bundled drawable scaled to 50x60 is used; it
							// is not written to disk, so the source is tried again next time.
							result = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.image);
							result = Bitmap.createScaledBitmap(result, 50, 60, false);
						}	
					}								
				}
				if (bmp != null && !bmp.isRecycled()) {
				}
				break;
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemoryError! "+ memoryCacheKey);
				// Escalates step by step: attempt 1 runs gc, attempt 2 also empties the memory
				// cache, attempt 3 rethrows; the sleeps between are 1 s and then 2 s.
				switch (attemp) {
				case 1:
					System.gc();
					break;
				case 2:
					ImageLoader.getInstance().getMemoryCache().clear();
					System.gc();
					break;
				case 3:
					throw e;
				}

				SystemClock.sleep(1000 * attemp);
			} catch (IOException e) {
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * A null current key, either never set or cleared by cancelDisplayTask, also counts as stale.
	 */
	private boolean checkTaskIsNotActual() {
		String currentCacheKey = ImageLoader.getInstance().getMemoryCacheForView(mFileListItem);
		boolean notActualTask = !memoryCacheKey.equals(currentCacheKey);

		if (notActualTask) {
			Log.d(TAG, "ImageView is reused for another image. Task is cancelled "
							+ memoryCacheKey);
		}
		return notActualTask;
	}
}
