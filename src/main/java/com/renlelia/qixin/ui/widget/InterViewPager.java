/*
 * ViewPager for use inside a scrolling parent that keeps the parent from taking horizontal drags,
 * except a drag past the first or last page. onTouchEvent stores the down point and compares each
 * move point with it. On inner pages the parent is always blocked; on edge pages it is released
 * only for a drag toward the side with no page. The intercept and dispatch overrides only
 * delegate.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InterViewPager extends ViewPager {

    private static final String TAG = "InterViewPager";

    /**
     * Latest touch position, updated on every event.
     */
    private PointF mCurPoint = new PointF();
    /**
     * Where the current gesture began; compared with mCurPoint on each move.
     */
    private PointF mDownPoint = new PointF();

    public InterViewPager(Context context) {
        super(context);
    }

    public InterViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = super.onInterceptTouchEvent(event);
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = super.dispatchTouchEvent(event);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super.onTouchEvent(ev);
        mCurPoint.x = ev.getX();
        mCurPoint.y = ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownPoint.x = ev.getX();
            mDownPoint.y = ev.getY();
            // Blocks the parent from the first touch, so it cannot claim the gesture before any
            // move is judged.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // With a single page, item 0 is also the last page, and the first-page branch decides.
            if (getCurrentItem() == 0 || getCurrentItem() == getAdapter().getCount() - 1) {
                if (getCurrentItem() == 0) {
                    // For example, down at x=300 and move to x=250 on page 0: 300-250=50>0, the
                    // finger heads toward page 1, and the parent stays blocked. Moving to 350
                    // gives -50, and the parent may intercept. An equal x leaves the earlier
                    // request in place.
                    if (mDownPoint.x - mCurPoint.x > 0) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else if (mDownPoint.x - mCurPoint.x < 0) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                } else if (getCurrentItem() == getAdapter().getCount() - 1) {
                    // On the last page, a rightward drag heads back to the previous page and stays
                    // here, while a leftward one has no page to reach and goes to the parent.
                    if (mCurPoint.x - mDownPoint.x > 0) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else if (mCurPoint.x - mDownPoint.x < 0) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
            } else {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Moves are reported as handled whatever the superclass returned.
            result = true;
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            // The end of a gesture always hands interception back to the parent and reports the
            // event as not handled.
            getParent().requestDisallowInterceptTouchEvent(false);
            result = false;
        }
        return result;
    }
}
