/*
 * Singleton that shows avatar bitmaps in ImageViews, either from an LRU bitmap cache sized from
 * the app's memory class or by submitting a LoadAndDisplayImageTask to a fixed pool of five
 * threads. A synchronized map from each view's hashCode to its most recently requested cache key
 * lets callers tell whether a view still wants a given image, and cancelDisplayTask drops that
 * binding. Per-path ReentrantLocks are handed out so loads of one path can be serialized. A pause
 * flag is exposed through getPause, and resume wakes threads waiting on its monitor.
 */
package com.renlelia.qixin.enhancedimageloader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.providers.AvatarHelper;
import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.AvatarView;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.AndroidVersion;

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

/**
 * 异步下载图片
 */
public class ImageLoader {
	public static final String TAG = ImageLoader.class.getSimpleName();

	/**
	 * Also serves as the monitor that resume notifies.
	 */
	private final AtomicBoolean paused = new AtomicBoolean(false);

	public static final int DEFAULT_THREAD_PRIORITY = Thread.NORM_PRIORITY - 1;

	public static final int THREAD_POOL_SIZE = 5;

	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built instance.
	 */
	private static volatile ImageLoader instance;

	private ExecutorService imageLoadingExecutor;
	
	/** 计算公式 1024*1024*(Xmx值)/8  */
	final int cacheSize = 1024 * 1024 * JeApplication.memClass/8;
	
	/**
	 * Capacity is in bytes because sizeOf returns bitmap byte sizes; with memClass 64, cacheSize =
	 * 1024*1024*64/8 = 8,388,608, i.e. 8 MB.
	 */
	LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(cacheSize) {

		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// 在每次存入缓存的时候会调用
			if (AndroidVersion.isHoneycombMr2OrHigher()) {
				// Both branches count pixel bytes; a 100x100 ARGB_8888 bitmap gives 400 row bytes
				// * 100 rows = 40,000.
				return bitmap.getByteCount();
			} else {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		}

		// Evicted or replaced bitmaps are only dropped from the cache here, not recycled.
		@Override
		protected void entryRemoved(boolean evicted, String key,
				Bitmap oldValue, Bitmap newValue) {
			
		}
	};
	

	/**
	 * 
	 * 用 HashMap 记录 图片缓存的key
	 * */
	@SuppressLint("UseSparseArrays")
	private final Map<Integer, String> cacheKeysForImageViews = Collections
			.synchronizedMap(new HashMap<Integer, String>());
	
	/**
	 * Keyed by file path so requests for the same path get one lock; keys are weak, so an entry
	 * can vanish once its path string is unreachable, and a later getLock then makes a new lock.
	 */
	private final Map<String, ReentrantLock> reentrantLocks = new WeakHashMap<String, ReentrantLock>();

	private ImageLoader() {
		initExecutors();
	}

	/**
	 * Double-checked locking: the class monitor is taken only while no instance exists.
	 */
	public static ImageLoader getInstance() {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader();
				}
			}
		}
		return instance;
	}

	private void initExecutors() {
		// Builds a pool only when none exists or the current one has been shut down.
		if (imageLoadingExecutor == null || imageLoadingExecutor.isShutdown()) {
			BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();

			ThreadFactory facotry = new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					// One below normal priority, so loading threads yield to the UI thread.
					t.setPriority(DEFAULT_THREAD_PRIORITY);
					return t;
				}
			};

			// Core and max size are equal and the queue is unbounded, so submissions beyond five
			// running tasks wait in the queue instead of being rejected.
			imageLoadingExecutor = new ThreadPoolExecutor(THREAD_POOL_SIZE,
					THREAD_POOL_SIZE, 0, TimeUnit.MILLISECONDS, taskQueue,
					facotry);
		}
	}

	/**
	 * Shuts down the image loading executor, cancelling running and queued tasks.
	 */
	public void stopExecutors() {
		if (imageLoadingExecutor != null) {
			// shutdownNow interrupts running tasks and returns the queued ones, which are
			// discarded here.
			imageLoadingExecutor.shutdownNow();
		}
	}

	public void pause() {
		// Only sets the flag; threads that wait on it sleep until resume calls notifyAll.
		paused.set(true);
	}

	public void resume() {
		// notifyAll requires holding the flag's monitor, and clearing the flag inside the same
		// block avoids a waiter seeing it still set.
		synchronized (paused) {
			paused.set(false);
			paused.notifyAll();
		}
	}

	AtomicBoolean getPause()
	{
		return paused;
	}
	
	public LruCache<String, Bitmap> getMemoryCache()
	{
		return mLruCache;
	}

	public void loadAndDisplayImage(Context context,ImageView avatarView,AvatarBitmap avatarBitmap,ICoreService coreService )
	{
		// Defaults the status to AvatarView.NO_STATUS.
		loadAndDisplayImage(context,avatarView,avatarBitmap,AvatarView.NO_STATUS,coreService);
	}
	public void loadAndDisplayImage(Context context,int type,ImageView avatarView,AvatarBitmap avatarBitmap, ICoreService coreService)
	{
		// Same as the five-argument form, with the status given before the view.
		loadAndDisplayImage(context,avatarView,avatarBitmap,type,coreService);
	}
	/**
	 * Adds display image task to execution pool. Image will be set to ImageView when it's turn.
	 * */
	public void loadAndDisplayImage(Context context,ImageView avatarView,AvatarBitmap avatarBitmap,int status,ICoreService coreService)
	{
		// "NO_IMAGE" and an empty id both just drop the view's binding; nothing is set on the
		// view.
		String avatarId = AvatarHelper.getHelperInstance(context).getAvatarId(avatarBitmap.getJid(),Avatar.SMALL_AVATAR);
		if (avatarId != null && avatarId.equals("NO_IMAGE")) {
			cacheKeysForImageViews.remove(avatarView.hashCode());
		}else if (TextUtils.isEmpty(avatarId)) {
			cacheKeysForImageViews.remove(avatarView.hashCode());
		}else
		{
			String path = BitmapUtil.getFilePathByAvatarId(context, avatarId);
			ImageLoadingInfo imageLoadingInfo = new ImageLoadingInfo(path,
					avatarView, getLock(path));
			// The binding is recorded before the cache lookup, so a task submitted below finds its
			// key current.
			cacheKeysForImageViews.put(avatarView.hashCode(),imageLoadingInfo.memoryCacheKey);

			
			Bitmap bmp = mLruCache.get(imageLoadingInfo.memoryCacheKey);

			// A recycled bitmap counts as a cache miss and triggers a fresh load.
			if (bmp != null && avatarView != null && !bmp.isRecycled()) {
				// AvatarView also receives the status; CircleImageView has setCharacterview(false)
				// applied before the bitmap.
				if (avatarView instanceof AvatarView) {
					((AvatarView) avatarView)
							.setAvatar(bmp, status);

				} else if (avatarView instanceof CircleImageView) {
						((CircleImageView) avatarView)
								.setCharacterview(false);
						avatarView.setImageBitmap(bmp);
				} else {
					avatarView.setImageBitmap(bmp);	
				}
			} else {
				// new Handler() binds to the calling thread's Looper, so this must be called from
				// a thread that has one, such as the main thread.
				LoadAndDisplayImageTask loadAnddisplayTask = new LoadAndDisplayImageTask(
						context, imageLoadingInfo, new Handler(), avatarBitmap, status, coreService);
				imageLoadingExecutor.submit(loadAnddisplayTask);
			}	
		}
	}

	
	/**
	 * Same flow as loadAndDisplayImage, except the avatar id comes from the AvatarBitmap instead
	 * of an AvatarHelper lookup.
	 */
	public void loadAndDisplayImageWithAvatarId(Context context,ImageView avatarView,AvatarBitmap avatarBitmap,int status,ICoreService coreService)
	{
		if (avatarBitmap.getAvatarId() != null && avatarBitmap.getAvatarId().equals("NO_IMAGE")) {
			cacheKeysForImageViews.remove(avatarView.hashCode());
		}else if (TextUtils.isEmpty(avatarBitmap.getAvatarId())) {
			cacheKeysForImageViews.remove(avatarView.hashCode());
		}else
		{
			String path = BitmapUtil.getFilePathByAvatarId(context, avatarBitmap.getAvatarId());
			ImageLoadingInfo imageLoadingInfo = new ImageLoadingInfo(path,
					avatarView, getLock(path));
			cacheKeysForImageViews.put(avatarView.hashCode(),imageLoadingInfo.memoryCacheKey);

			Bitmap bmp = mLruCache.get(imageLoadingInfo.memoryCacheKey);
			
			if (bmp != null && avatarView != null && !bmp.isRecycled()) {
				if (avatarView instanceof AvatarView) {
					((AvatarView) avatarView)
							.setAvatar(bmp, status);

				} else if (avatarView instanceof CircleImageView) {
						((CircleImageView) avatarView)
								.setCharacterview(false);
						avatarView.setImageBitmap(bmp);
				} else {
					avatarView.setImageBitmap(bmp);	
				}
	
			} else {
				LoadAndDisplayImageTask loadAnddisplayTask = new LoadAndDisplayImageTask(
						context, imageLoadingInfo, new Handler(), avatarBitmap, status, coreService);
				imageLoadingExecutor.submit(loadAnddisplayTask);
			}	}
	}
	
	/**
	 * Returns memory cache key (as {@link String}) for incoming image view. Key associated with view.
	 */
	public String getMemoryCacheForView(ImageView imageView) {
		// Looks up by the view's hashCode and returns null when the view has no binding.
		return cacheKeysForImageViews.get(imageView.hashCode());
	}
	
	/**
	 * Cancels the task of loading and displaying image for incoming imageView.
	 * 
	 * @param imageView
	 *            {@link ImageView} for which display task will be cancelled
	 */
	public void cancelDisplayTask(ImageView imageView) {
		if (imageView != null)
		{
			cacheKeysForImageViews.remove(imageView.hashCode());
		}
		
	}
	
	/**
	 * Creates and stores a lock on the first request for a path; later calls return the stored one
	 * while its entry remains.
	 */
	private ReentrantLock getLock(String uri) {
		ReentrantLock lock = reentrantLocks.get(uri);
		if (lock == null) {
			lock = new ReentrantLock();
			reentrantLocks.put(uri, lock);
		}
		return lock;
	}

}
