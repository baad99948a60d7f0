/*
 * Adapts an image worker to IImageLoader: the constructor builds cache parameters for the given
 * directory, creates an ImageFetcher for the activity, sets the default placeholder and attaches
 * the cache through the activity's support FragmentManager; each interface method then forwards
 * its arguments unchanged to that single worker.
 */
package com.renlelia.qixin.loadimageutils;

import android.support.annotation.DrawableRes;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.loadimageutils.asynctask.ImageCache;
import com.renlelia.qixin.loadimageutils.asynctask.ImageFetcher;
import com.renlelia.qixin.loadimageutils.asynctask.ImageWorker;

public class AsyncTaskImageLoader implements IImageLoader {

    /**
     * Assigned once in the constructor, so every method below acts on the same worker and cache.
     */
    private ImageWorker mImageWorker;

    public AsyncTaskImageLoader(FragmentActivity activity, String imgCacheDir) {

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity, imgCacheDir);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory


        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        mImageWorker = new ImageFetcher(activity);
        mImageWorker.setLoadingImage(R.drawable.empty_photo);
        // cacheParams is used only here, so its settings must be made before this call.
        mImageWorker.addImageCache(activity.getSupportFragmentManager(), cacheParams);
    }

    @Override
    public void loadImage(String imgPath, ImageView imageView, int reqWidth, int reqHeight) {
        mImageWorker.loadImage(imgPath, imageView, reqWidth, reqHeight);
    }

    @Override
    public void setLoadingImage(@DrawableRes int drawId) {
        mImageWorker.setLoadingImage(drawId);
    }

    @Override
    public void pauseRequestsRecursive() {
        // Pause and resume call the same worker setter, with true and false.
        mImageWorker.setPauseWork(true);
    }

    @Override
    public void resumeRequestsRecursive() {
        mImageWorker.setPauseWork(false);
    }

    @Override
    public void setExitTasksEarly(boolean isExitTasksEarly) {
        mImageWorker.setExitTasksEarly(isExitTasksEarly);
    }

    @Override
    public void clearCache() {
        mImageWorker.clearCache();
    }

    @Override
    public void flushCache() {
        mImageWorker.flushCache();
    }

    @Override
    public void closeCache() {
        mImageWorker.closeCache();
    }
}
