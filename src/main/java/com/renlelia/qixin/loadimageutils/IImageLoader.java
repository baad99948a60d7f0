/*
 * Declares the image-loading operations a caller can use without tying itself to one loader;
 * AsyncTaskImageLoader implements each by delegating to a single worker.
 */
package com.renlelia.qixin.loadimageutils;

import android.support.annotation.DrawableRes;
import android.widget.ImageView;

public interface IImageLoader {


    void loadImage(String imgPath, ImageView imageView, int reqWidth, int reqHeight);

    void setLoadingImage(@DrawableRes int drawId);

    void pauseRequestsRecursive();

    void resumeRequestsRecursive();

    void setExitTasksEarly(boolean isExitTasksEarly);

    void clearCache();

    void flushCache();

    void closeCache();
}
