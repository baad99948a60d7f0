/*
 * Both touch entry points of ViewPager are wrapped in try-catch, and everything else is stock
 * ViewPager. A caught exception makes the method report the event as not handled, so the gesture
 * goes on.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The image browser's pager. Its pages are zoomable photo views that take multi-touch events; a
 * pinch that ends on a page can leave the pager with a stale pointer index, which ViewPager turns
 * into an IllegalArgumentException. Such events are dropped instead of crashing the screen.
 */
public class ScrollViewPager extends ViewPager {

    public ScrollViewPager(Context context) {
        super(context);
    }

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Not intercepting leaves the event with the child page, which keeps receiving the
            // pinch.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The event is reported unconsumed; later events of the same gesture still reach this
            // method.
            return false;
        }
    }
}
