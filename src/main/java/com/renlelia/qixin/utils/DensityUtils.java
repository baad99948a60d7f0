/*
 * dip2px scales by the display density from the context's resources, and getScreenW reads the
 * default display's pixel width through the activity's window manager.
 */
package com.renlelia.qixin.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Unit conversions against the display density.
 */
public class DensityUtils {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5 +
        // 0.5, giving 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getScreenW(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
