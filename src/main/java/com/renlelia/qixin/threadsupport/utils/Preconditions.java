/*
 * Static checks that throw on a null argument, or on a null or empty string, and otherwise return
 * the value so they can wrap an assignment.
 */
package com.renlelia.qixin.threadsupport.utils;

import android.text.TextUtils;

/**
 * Argument checks that fail fast and hand the checked value back.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T arg) {
        if (arg == null) {
            throw new NullPointerException("Argument must not be null");
        }
        return arg;
    }

    public static String checkNotEmpty(String string) {
        // A null string also lands here, so it gives IllegalArgumentException rather than
        // NullPointerException.
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Must not be null or empty");
        }
        return string;
    }
}
