/*
 * A ListView in which each constructor converts a 60 dp overscroll limit to pixels using the
 * screen density; overScrollBy passes its arguments to ListView exactly as received.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ListView;

public class ScrollBackListView extends ListView{
    private static final float SCROLL_RATIO = 0.5f;
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 60;

    /**
     * Pixel value of MAX_Y_OVERSCROLL_DISTANCE for the current display, set the same way by all
     * three constructors.
     */
    private int mMaxYOverscrollDistance;

    private Context mContext;

    public ScrollBackListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        final float density = metrics.density;

        // The cast truncates, so a density of 1.5 gives 90 px and 2.0 gives 120 px.
        mMaxYOverscrollDistance = (int)(density * MAX_Y_OVERSCROLL_DISTANCE);

    }

    public ScrollBackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        final float density = metrics.density;

        mMaxYOverscrollDistance = (int)(density * MAX_Y_OVERSCROLL_DISTANCE);
    }

    public ScrollBackListView(Context context) {
        super(context);
        mContext = context;
        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        final float density = metrics.density;

        mMaxYOverscrollDistance = (int)(density * MAX_Y_OVERSCROLL_DISTANCE);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
            int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        int delta = (int) (deltaY * SCROLL_RATIO);
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

}
