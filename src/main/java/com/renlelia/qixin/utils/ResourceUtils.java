/*
 * Looks up a colour through the context's theme, so the result follows the active theme. The
 * TypedArray is recycled even when reading it throws.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Theme attribute lookups.
 */
public class ResourceUtils {

    /**
     * The colour the context's theme gives attr, or fallback when the theme has none.
     */
    public static int resolveColor(Context context, int attr, int fallback) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
