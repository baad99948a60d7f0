/*
 * Drives asynchronous bitmap loading for ImageViews. loadImage answers from the memory cache at
 * once; otherwise it puts a new BitmapWorkerTask in the view's tag and runs it on the shared
 * thread pool. The task waits while work is paused, checks the disk cache, falls back to the
 * subclass's processBitmap and fills both cache levels. On the main thread it shows the result
 * only if the view's tag still names that task. The tag is thus the one record linking a view to
 * its current load, and without addImageCache every load goes to processBitmap.
 */
package com.renlelia.qixin.loadimageutils.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews off the main thread. The memory cache is checked first; otherwise
 * the loading image is shown and a task reads the disk cache or calls processBitmap. A view that
 * is reused for other data cancels its earlier load.
 */
public abstract class ImageWorker {

    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    protected final Context mContext;

    protected ImageWorker(Context context) {
        // Keeps the application context, so a worker that outlives a screen holds no Activity.
        mContext = context.getApplicationContext();
    }

    public void loadImage(String data, ImageView imageView, int reqWidth, int reqHeight) {
        if (data == null || imageView == null) {
            return;
        }
        Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(data);
        if (bitmap != null) {
            // Clearing the tag makes any pending task for this view see itself as detached and
            // drop its result, so that task cannot replace this bitmap.
            imageView.setTag(null);
            imageView.setImageBitmap(bitmap);
            return;
        }
        Object old = imageView.getTag();
        if (old instanceof BitmapWorkerTask) {
            BitmapWorkerTask oldTask = (BitmapWorkerTask) old;
            // A load already running for the same data is kept rather than restarted.
            if (data.equals(oldTask.mData)) {
                return;
            }
            // Interrupting lets a task that is waiting in the pause loop leave at once.
            oldTask.cancel(true);
        }
        BitmapWorkerTask task = new BitmapWorkerTask(data, imageView, reqWidth, reqHeight);
        imageView.setTag(task);
        if (mLoadingBitmap != null) {
            imageView.setImageBitmap(mLoadingBitmap);
        } else {
            imageView.setImageDrawable(null);
        }
        // The thread pool executor runs several loads in parallel instead of one after another.
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Unpauses as well, so waiting tasks wake and, when exiting early, return null.
        setPauseWork(false);
    }

    /**
     * While paused (e.g. during a fling), tasks wait before decoding.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                // Wakes every task waiting in doInBackground.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void clearCache() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    public void flushCache() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
    }

    public void closeCache() {
        if (mImageCache != null) {
            mImageCache.close();
            // With the field null, later loads skip both cache levels until addImageCache is
            // called again.
            mImageCache = null;
        }
    }

    /**
     * Produces the bitmap for data, scaled down to about the requested size; null on failure.
     * Runs on a worker thread.
     */
    protected abstract Bitmap processBitmap(String data, int reqWidth, int reqHeight);

    private class BitmapWorkerTask extends android.os.AsyncTask<Void, Void, Bitmap> {
        private final String mData;
        /**
         * Weak, so a running task does not keep a removed view in memory.
         */
        private final WeakReference<ImageView> mViewReference;
        private final int mReqWidth;
        private final int mReqHeight;

        BitmapWorkerTask(String data, ImageView view, int reqWidth, int reqHeight) {
            mData = data;
            mViewReference = new WeakReference<ImageView>(view);
            mReqWidth = reqWidth;
            mReqHeight = reqHeight;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                // The loop rechecks after each wake, so a task woken while work is still paused
                // goes back to waiting.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            // Stops before any I/O when the task is cancelled, when exiting early, or when the
            // view now belongs to another load.
            if (isCancelled() || mExitTasksEarly || getAttachedView() == null) {
                return null;
            }
            Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromDiskCache(mData);
            if (bitmap == null) {
                bitmap = processBitmap(mData, mReqWidth, mReqHeight);
            }
            // Results from processBitmap and from disk both go into the cache. For a disk hit this
            // refills memory, and the existing disk file is left as it is.
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(mData, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView view = getAttachedView();
            // A null bitmap leaves the loading image in place.
            if (isCancelled() || mExitTasksEarly || view == null || bitmap == null) {
                return;
            }
            // Clearing the tag keeps a later loadImage from mistaking this finished task for a
            // running one.
            view.setTag(null);
            view.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
        }

        private ImageView getAttachedView() {
            ImageView view = mViewReference.get();
            // The view counts only while its tag is still this task; reuse for other data, or a
            // memory hit, changes the tag.
            return view != null && view.getTag() == this ? view : null;
        }
    }
}
