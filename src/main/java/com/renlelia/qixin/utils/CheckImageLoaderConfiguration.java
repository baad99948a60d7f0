/*
 * Initialises UniversalImageLoadTool with the application context only while it reports not
 * initialised, so calls after the first do nothing.
 */
package com.renlelia.qixin.utils;

import android.app.Activity;

/**
 * Sets up the photo picker's image cache the first time a picker screen starts.
 */
public class CheckImageLoaderConfiguration {

    public static void checkImageLoaderConfiguration(Activity activity) {
        if (!UniversalImageLoadTool.isInited()) {
            UniversalImageLoadTool.init(activity.getApplicationContext());
        }
    }
}
