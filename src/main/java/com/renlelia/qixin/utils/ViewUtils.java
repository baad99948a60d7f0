/*
 * Looks up a child view and casts it to whatever View subtype the caller's assignment expects.
 */
package com.renlelia.qixin.utils;

import android.view.View;

/**
 * Typed view lookup.
 */
public class ViewUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(View parent, int id) {
        return (T) parent.findViewById(id);
    }
}
