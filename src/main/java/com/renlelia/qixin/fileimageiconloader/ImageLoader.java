/*
 * Process-wide singleton that makes 60x60 thumbnails for file list items. loadImageIcon first
 * checks a memory cache of weak bitmap references keyed by path plus target size. On a hit it sets
 * the icon and refreshes the adapter at once; otherwise it submits a LoadAndDisplayImageTask to a
 * fixed pool of five threads. cacheKeysForImageViews records the latest key requested per item,
 * and tasks compare against it to drop stale work. pause and resume toggle a flag that tasks wait
 * on, and getLock supplies one lock per path so tasks for the same path run one at a time.
 */
package com.renlelia.qixin.fileimageiconloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.renlelia.qixin.filemanage.FileListAdapter;
import com.renlelia.qixin.filemanage.FileListItem;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ImageLoader {
	public static final String TAG = ImageLoader.class.getSimpleName();
	
	/**
	 * One below Thread.NORM_PRIORITY (5), so loading threads yield to normal-priority work.
	 */
	public static final int DEFAULT_THREAD_PRIORITY = 4;
	
	public static final int THREAD_POOL_SIZE = 5;
	
	private final AtomicBoolean paused = new AtomicBoolean(false);
	
	private static volatile ImageLoader instance;
	
	private ExecutorService imageLoadingExecutor;
	
	/**
	 * Weak references let the collector reclaim bitmaps, so a hit needs get() to be non-null and
	 * the bitmap not recycled.
	 */
	private Map<String, WeakReference<Bitmap>> mMemoryCache = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());

	/**
	 * Keyed by the item's hashCode, so items with equal hashes share one entry and the last put
	 * wins.
	 */
	@SuppressLint("UseSparseArrays") 
	private final Map<Integer, String> cacheKeysForImageViews = Collections.synchronizedMap( new HashMap<Integer, String>());
	
	/**
	 * loadImageIcon passes the same path String instance to the ImageLoadingInfo, so the entry
	 * stays while the request or task holding that path is reachable.
	 */
	private final Map<String, ReentrantLock> reentrantLocks = new WeakHashMap<String, ReentrantLock>();
	
	private ImageLoader() {
		initExecutors();
		mMemoryCache.clear();
	}
	
	/**
	 * Double-checked locking; the volatile field makes the fully built instance visible to other
	 * threads.
	 */
	public static ImageLoader getInstance() {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null)
					instance = new ImageLoader();
			}
		}
		return instance;
	}
	
	private void initExecutors() {
		// Rebuilds the pool after stopExecutors, so loading still works once the pool has been
		// shut down.
		if (imageLoadingExecutor == null || imageLoadingExecutor.isShutdown()) {
			BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
			ThreadFactory facotry = new ThreadFactory() {	
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					t.setPriority(DEFAULT_THREAD_PRIORITY);
					return t;
				}
			};
			// Core and maximum sizes are both 5 and the queue is unbounded, so extra tasks queue
			// instead of starting more threads.
			imageLoadingExecutor = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, taskQueue, facotry);
		}
	}
	
	/**
	 * shutdownNow interrupts running tasks; a task blocked in the pause wait then returns without
	 * loading.
	 */
	public void stopExecutors() {
		if (imageLoadingExecutor != null) {
			imageLoadingExecutor.shutdownNow();
		}
	}
	
	/**
	 * No notify is needed here, because tasks read the flag when they start.
	 */
	public void pause() {
		paused.set(true);
	}
	
	public void resume() {
		// notifyAll must run while holding the same monitor the tasks wait on, or it throws.
		synchronized (paused) {
			paused.set(false);
			paused.notifyAll();
		}
	}
	
	/**
	 * Tasks synchronize and wait on this very object, so it must not be replaced.
	 */
	AtomicBoolean getPause() {
		return paused;
	}
	
	public Map<String, WeakReference<Bitmap>> getMemoryCache() {
		return mMemoryCache ;
	}
	
	private String CACHE_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/mediacenter/imgcache/";
	
	public void loadImageIcon(Context context, FileListAdapter adapter, FileListItem item) {
        // Cache file name is the item's whole path, encoded, so files of the same name in other
        // folders keep their own thumbnails. For example "/a/b.png" becomes "%2Fa%2Fb.png".
        String path = CACHE_PATH + Uri.encode(item.getPath());
        if(path == null){
        	cacheKeysForImageViews.remove(item.hashCode());
        }else{
        	ImageLoadingInfo imageLoadingInfo = new ImageLoadingInfo(path, adapter, item, getLock(path));
        	
            // Recorded before the cache lookup, so any earlier task for this item with a different
            // key finds a mismatch and drops itself.
            cacheKeysForImageViews.put(item.hashCode(), imageLoadingInfo.memoryCacheKey);
            WeakReference<Bitmap> wr_bmp= mMemoryCache.get(imageLoadingInfo.memoryCacheKey);
            
            if(wr_bmp != null){
            	Bitmap scaleBmp= wr_bmp.get();
            	
            	if(scaleBmp != null && !scaleBmp.isRecycled()){
            		if(item != null){
            			item.setIcon(scaleBmp);
            			adapter.notifyDataSetChanged();
            		}
            		
            		return;
            	}
            }
            
            // Handler() binds to the calling thread's Looper, so this method must be called on a
            // Looper thread, and the display step later runs there.
            LoadAndDisplayImageTask loadAnddisplayTask = new LoadAndDisplayImageTask(context, imageLoadingInfo, new Handler());
            initExecutors();
            imageLoadingExecutor.submit(loadAnddisplayTask);
        }        
    }
	
	 public String getMemoryCacheForView(FileListItem listItem) {
	       return cacheKeysForImageViews.get(listItem.hashCode());
	 }
	 
	 public void cancelDisplayTask(FileListItem listItem) {
		 cacheKeysForImageViews.remove(listItem.hashCode());
	 }
	 
	 /**
	  * Returns the same lock for equal path strings, so concurrent tasks for one path serialise on
	  * it.
	  */
	 private ReentrantLock getLock(String path) {
	        ReentrantLock lock = reentrantLocks.get(path);
	        if (lock == null) {
	            lock = new ReentrantLock();
	            reentrantLocks.put(path, lock);
	        }
	        return lock;
	 }
}
