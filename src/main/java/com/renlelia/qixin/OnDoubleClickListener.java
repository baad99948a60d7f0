/*
 * Tells a double click from a single one by timing successive clicks against one stored timestamp
 * per listener instance.
 */
package com.renlelia.qixin;

import android.view.View;

/**
 * A click listener that reports only the second of two clicks on the same view that come within
 * {@link #DOUBLE_CLICK_INTERVAL} ms of each other. A single click does nothing.
 */
public abstract class OnDoubleClickListener implements View.OnClickListener {

    public static final long DOUBLE_CLICK_INTERVAL = 300;

    private long mLastClickTime = 0;

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        // Clicks at 1000 and 1200 ms differ by 200, under 300, so onDouble runs; with clicks at
        // 1000 and 1400 the second click only becomes the new first.
        if (now - mLastClickTime < DOUBLE_CLICK_INTERVAL) {
            // The pair is used up, so a third quick click starts a new pair.
            mLastClickTime = 0;
            onDouble(v);
        } else {
            mLastClickTime = now;
        }
    }

    public abstract void onDouble(View v);
}
