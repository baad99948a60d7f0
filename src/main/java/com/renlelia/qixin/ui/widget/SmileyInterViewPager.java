/*
 * A ViewPager that decides, on each touch move, whether its parent may intercept the gesture.
 * Between the first and last page it keeps the whole gesture. On the first page a rightward drag,
 * and on the last page a leftward drag, is released to the parent so an enclosing panel can take
 * it. mDownPoint holds the down position and mCurPoint the latest one, and each move compares
 * them.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SmileyInterViewPager extends ViewPager {

    private PointF mDownPoint = new PointF();
    private PointF mCurPoint = new PointF();
    private static String TAG = "InterViewPager";

    public SmileyInterViewPager(Context context) {
        super(context);
    }

    public SmileyInterViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Runs the intercept logic for every event, even events a child page consumes;
        // super.dispatchTouchEvent may call onTouchEvent again for the same event.
        onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        mCurPoint.x = event.getX();
        mCurPoint.y = event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownPoint.x = event.getX();
            mDownPoint.y = event.getY();
            // The gesture is claimed from the start, and later moves decide whether to release it.
            getParent().requestDisallowInterceptTouchEvent(true);

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // 不在边界(第一页和最后一页)时，悬浮窗和侧边栏都无法滑动
            if(getCurrentItem() != 0 && getCurrentItem() != getAdapter().getCount() - 1) {
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (getCurrentItem() == 0) {
                // Down x minus current x is positive when the finger has moved left, for example
                // 300 - 250 = 50. With a single page, item 0 is also the last, so only these
                // first-page rules apply. Equal x values keep the state set on down.
                if (mDownPoint.x - mCurPoint.x > 0) {
                    // 在第一页，按住向左滑动，滑动viewpager
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if (mDownPoint.x - mCurPoint.x < 0) {
                    // 在第一页，按住向右滑动，侧边栏响应，不滑动viewpager
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            } else if (getCurrentItem() == getAdapter().getCount() - 1) {
                // For example, a down at 100 and a current x of 160 give 60, a rightward drag that
                // the pager keeps.
                if (mCurPoint.x - mDownPoint.x > 0) {
                    // 在最后一页，向右滑动，滑动viewpager
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if (mCurPoint.x - mDownPoint.x < 0) {
                    // 在最后一页，按住向左滑动，悬浮窗响应，不滑动viewpager
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        // 返回ViewPager自身对触摸事件的处理结果
        return handled;
    }

}
