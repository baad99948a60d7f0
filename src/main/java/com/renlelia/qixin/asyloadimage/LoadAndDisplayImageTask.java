/*
 * Resolves the middle-size image file for a NonTextImage on a worker thread, then posts to the
 * handler's thread to show it in a PhotoView and report through the listener. The task first waits
 * while the loader's pause flag is set and stops if the view is no longer bound to this task's
 * memoryCacheKey. Under the lock from the loading info, it uses an existing local file or
 * downloads through the core service. It stores the result with setMiddlePath and puts it in the
 * loader's memory cache. The posted runnable checks the binding again, displays the image, and
 * clears the view's binding.
 */
package com.renlelia.qixin.asyloadimage;

import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.servercachetransfer.CacheFile;
import com.renlelia.qixin.service.NonTextImage;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.PhotoView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class LoadAndDisplayImageTask implements Runnable {

	
	private static final String TAG = LoadAndDisplayImageTask.class
			.getSimpleName();
	/**
	 * Compared with the key the loader currently holds for the view; a mismatch means a newer
	 * request has taken the view.
	 */
	private final String memoryCacheKey;
	private final String path;
	private final ImageView imageView;

	private final Handler handler;

	private NonTextImage nonTextImage;

	private ICoreService mCoreService;
	
	/**
	 * Held while the path is resolved, so tasks given the same lock object resolve one at a time.
	 */
	ReentrantLock reentrantLock;
	
	private ImageLoadingListener imageLoadingListener;

	public LoadAndDisplayImageTask(ImageLoadingInfo imageLoadingInfo,
			Handler handler,
			NonTextImage nontext,ICoreService coreService) {
		this.handler = handler;
		path = imageLoadingInfo.path;
		memoryCacheKey = imageLoadingInfo.memoryCacheKey;
		imageView = imageLoadingInfo.imageView;
		reentrantLock = imageLoadingInfo.reentrantLock;
		mCoreService = coreService;
		nonTextImage = nontext;
		imageLoadingListener = imageLoadingInfo.imageLoadingListener;
	}

	@Override
	public void run() {

		// Blocks once on the flag's monitor until notified; an interrupt ends the task without
		// loading anything.
		final AtomicBoolean pause = ImageLoader.getInstance().getPause();
		if (pause.get()) {
			synchronized (pause) {
				try {
					pause.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
		
		

		if (checkTaskIsNotActual()) {
			Log.d(TAG, "checkTaskIsNotActual 1");
			return;
		}
		reentrantLock.lock();
		try {
			// Checked again after acquiring the lock, because the view may have been rebound while
			// this task waited.
			if (checkTaskIsNotActual()) {
				Log.d(TAG, "checkTaskIsNotActual 2");
				return ;
			}
		
			// Starts empty, so the cancel, failure and setMiddlePath calls get "" when no download
			// result replaces it.
			String path1 = "";

			// "NOT_EXIST" is treated as a marker, not a file: cancellation is reported and the
			// middle path is cleared to "".
			if (!TextUtils.isEmpty(path) && path.equals("NOT_EXIST")) {
				imageLoadingListener.onLoadingCancelled("NOT_EXIST");
				nonTextImage.setMiddlePath(path1);
			} else if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				nonTextImage.setMiddlePath(path);

				ImageLoader.getInstance().getMemoryCache()
						.put(memoryCacheKey, path);
			} else {
				try {
					// When offline, failure is reported and the task returns before posting any UI
					// work; the finally block still releases the lock.
					if (!mCoreService.getXmppConnection().isConnected()) {
						imageLoadingListener.onLoadingFailed(path1);
						return;
					}
					// A RemoteException leaves path1 as "", which falls through to onLoadingFailed
					// below.
					path1 = mCoreService.getNonTextChatManager().getChat(
									nonTextImage.getParticipant())
							.asynDownload(nonTextImage,
									CacheFile.DOWN_MID_IMAGE);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (!TextUtils.isEmpty(path1) && path1.equals("NOT_EXIST")) {
       				imageLoadingListener.onLoadingCancelled(path1);
					nonTextImage.setMiddlePath(path1);
				} else if (!TextUtils.isEmpty(path1) ) {
					nonTextImage.setMiddlePath(path1);
					ImageLoader.getInstance().getMemoryCache()
							.put(memoryCacheKey, path1);
				} else {
					imageLoadingListener.onLoadingFailed(path1);
				}
			}
		} finally {
			// Releasing in finally covers the early returns inside the try block.
			reentrantLock.unlock();
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the handler's thread as well, since the view may have been rebound
				// while this runnable sat in the queue.
				if (checkTaskIsNotActual()) {
					return;
				}
				// Only a PhotoView gets an image; any other non-null view gets no display and no
				// callback, only the binding cleanup below.
				if (imageView != null) {
					if (imageView instanceof PhotoView) {
						if (!TextUtils.isEmpty(nonTextImage.getMiddlePath()) && nonTextImage.getMiddlePath().equals("NOT_EXIST")) {
							imageLoadingListener.onLoadingCancelled(nonTextImage.getMiddlePath());
						}
						else if(!TextUtils.isEmpty(nonTextImage.getMiddlePath()))
						{
							// A trial decode is run first, so an unreadable file reports
							// onLoadingError instead of being handed to setBitmap.
							if(BitmapUtil.decodeBitmapFromCache(nonTextImage.getMiddlePath(), 1024) == null)
							{
								imageLoadingListener.onLoadingError(nonTextImage.getMiddlePath());
							}else
							{
								((PhotoView) imageView)
								.setBitmap(nonTextImage.getMiddlePath());
								imageLoadingListener
								.onLoadingComplete(nonTextImage.getMiddlePath());
							}
						}else
						{
							imageLoadingListener.onLoadingError(nonTextImage.getMiddlePath());
						}
						
							
						
					}
				} else {
					imageLoadingListener
							.onLoadingFailed(nonTextImage.getMiddlePath());
				}
				// Runs after every display attempt that passed the check above, whatever its
				// outcome.
				ImageLoader.getInstance().cancelDisplayTask(imageView);
			}
		});
	}

	/**
	 * Returns true when the loader's current key for the view differs from this task's key,
	 * including when it has none, because equals(null) is false.
	 */
	private boolean checkTaskIsNotActual() {
		String currentCacheKey = ImageLoader.getInstance()
				.getMemoryCacheForView(imageView);
		// Check whether imageView contains another image
		// or there is no at all connected to this view.
		if (!memoryCacheKey.equals(currentCacheKey)) {
			return true;
		}
		return false;

	}

}
