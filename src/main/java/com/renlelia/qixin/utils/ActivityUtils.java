/*
 * Each method pairs a platform start or finish with overridePendingTransition, which has to follow
 * right after that call to apply to it. Opening slides in the push_left pair and finishActivity
 * the push_right pair. skip2Activity starts the new screen before finishing, so the opening slide
 * is the one shown.
 */
package com.renlelia.qixin.utils;

import android.app.Activity;
import android.content.Intent;

import com.renlelia.qixin.R;

/**
 * Starts and closes screens with the app's slide transition.
 */
public class ActivityUtils {

    public static void showActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void showActivity(Activity activity, Class<?> cls) {
        // An explicit intent for cls with no extras or flags.
        showActivity(activity, new Intent(activity, cls));
    }

    /**
     * Opens cls and closes the current screen, so back does not return to it.
     */
    public static void skip2Activity(Activity activity, Class<?> cls) {
        showActivity(activity, new Intent(activity, cls));
        activity.finish();
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
}
