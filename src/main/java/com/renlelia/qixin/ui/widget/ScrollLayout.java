/*
 * Children are laid out left to right at their measured widths, and the view moves between them by
 * scrolling its own content horizontally. onInterceptTouchEvent takes a gesture once the finger
 * passes the touch slop, or at once while a snap is still animating. onTouchEvent then drags the
 * content and, on release, picks the target screen for snapToScreen. snapToScreen starts a
 * Scroller animation that computeScroll advances frame by frame, and mCurScreen is applied again
 * on every measure.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Side-by-side screens, each as wide as this layout, switched by a horizontal swipe that snaps to
 * the nearest screen (or the next one on a fast fling). When a switch ends on a new screen the
 * listener's doAction gets that screen's index.
 */
public class ScrollLayout extends ViewGroup {

    public interface OnScrollToScreenListener {
        void doAction(int whichScreen);
    }

    /**
     * Fling speed in pixels per second above which a release goes to the neighbouring screen,
     * however short the drag was.
     */
    private static final int SNAP_VELOCITY = 600;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private OnScrollToScreenListener mListener;
    /**
     * Set when a snap starts, not when its animation ends.
     */
    private int mCurScreen;
    /**
     * Set on ACTION_DOWN in intercept and not moved there, so the first drag move scrolls by the
     * whole distance from the down point, slop included.
     */
    private float mLastMotionX;
    private boolean mDragging;

    public ScrollLayout(Context context) {
        this(context, null);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollToScreen(OnScrollToScreenListener listener) {
        mListener = listener;
    }

    public int getCurScreen() {
        return mCurScreen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each child gets the parent's own specs, so every screen is as wide as this layout.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        // Re-aligns the content to the current screen after a size change; screen 2 at width 480
        // scrolls to 960.
        scrollTo(mCurScreen * MeasureSpec.getSize(widthMeasureSpec), 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Gone children take no slot, but snap targets still count every child.
            if (child.getVisibility() != View.GONE) {
                int w = child.getMeasuredWidth();
                child.layout(left, 0, left + w, child.getMeasuredHeight());
                left += w;
            }
        }
    }

    public void snapToScreen(int whichScreen) {
        // With no children the clamp gives max(0, -1) = 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        int delta = whichScreen * getWidth() - getScrollX();
        if (delta != 0) {
            // The animation takes 2 ms per pixel, so 480 px takes 960 ms.
            mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
            invalidate();
        }
        // The listener fires when the target changes, before the animation runs, and not when
        // snapping back to the same screen.
        boolean changed = whichScreen != mCurScreen;
        mCurScreen = whichScreen;
        if (changed && mListener != null) {
            mListener.doAction(whichScreen);
        }
    }

    @Override
    public void computeScroll() {
        // True while the animation runs; each frame scrolls to the interpolated x and requests
        // another draw.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = ev.getX();
                // A touch that lands during a running snap is taken at once, so the moving screen
                // can be caught.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
                    mDragging = true;
                }
                break;
            default:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // One tracker per gesture, created on first use and recycled on release.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive delta means the finger moved left, so the content scrolls towards the
                // next screen.
                int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                // The scroll is clamped between the first and last screen, so a drag never shows
                // space past the ends.
                int max = Math.max(0, (getChildCount() - 1) * getWidth());
                scrollTo(Math.max(0, Math.min(getScrollX() + deltaX, max)), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) mVelocityTracker.getXVelocity();
                // Velocity is in pixels per second; a positive value is a rightward fling, which
                // goes to the previous screen.
                if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
                    snapToScreen(mCurScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
                    snapToScreen(mCurScreen + 1);
                } else {
                    int width = Math.max(1, getWidth());
                    // Rounds to the nearest screen: width 480 and scrollX 250 give (250 + 240) /
                    // 480 = 1. The width floor of 1 avoids dividing by zero before layout.
                    snapToScreen((getScrollX() + width / 2) / width);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                break;
            default:
                break;
        }
        // Consumes every event, so the rest of the gesture keeps arriving here.
        return true;
    }
}
