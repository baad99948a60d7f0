/*
 * Adds a pull-down refresh gesture to a child view that a subclass builds, placed under a spinner
 * header that negative top padding hides. onInterceptTouchEvent takes a gesture over once the
 * finger moves down past the touch slop while isReadyForPull holds. onTouchEvent then moves the
 * header with the finger and, on release, either starts a refresh or hides the header again.
 * mRefreshing blocks all dragging until onRefreshComplete is called, so the owner must call it
 * after every onRefresh.
 */
package com.renlelia.qixin.ui.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A refreshable view (made by the subclass) under a spinner header. When the view is scrolled to
 * its top, pulling down brings the header in; letting go with the header fully out starts a
 * refresh and calls the listener, and onRefreshComplete hides the header again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The header moves half the finger's travel. */
    private static final float FRICTION = 2f;

    private final LinearLayout mHeader;
    /**
     * Measured once in the constructor. It is both the hidden offset and the pull distance, after
     * friction, that triggers a refresh.
     */
    private final int mHeaderHeight;
    private final int mTouchSlop;
    private final T mRefreshableView;
    private OnRefreshListener<T> mOnRefreshListener;
    /**
     * Set from a release past the threshold until onRefreshComplete. While it is set the child
     * keeps its touches and this view swallows the rest.
     */
    private boolean mRefreshing;
    private boolean mBeingDragged;
    /**
     * Where the finger went down. The header offset is always measured from this point, not from
     * where the drag was recognised.
     */
    private float mInitialY;
    private float mLastY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);

        mHeader = new LinearLayout(context);
        mHeader.setGravity(Gravity.CENTER);
        LayoutParams spinnerLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        spinnerLp.setMargins(0, pad, 0, pad);
        mHeader.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall), spinnerLp);
        // Measuring with no limits gives the header's natural height before any layout pass, so
        // the header can be hidden at once.
        mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeaderHeight = mHeader.getMeasuredHeight();
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setHeaderScroll(0);

        // Runs inside this constructor, before a subclass's own field initialisers, so
        // implementations must not rely on their fields.
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its very top, so a pull means "refresh". */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        setHeaderScroll(0);
    }

    /** Shows this many pixels of the header (0 hides it). */
    private void setHeaderScroll(int shown) {
        // Top padding runs from -mHeaderHeight (hidden) up to +mHeaderHeight. With a 40px header,
        // shown 30 gives -10, so 30px show; shown 100 is capped at 80, giving 40px of space above
        // the spinner.
        mHeader.setPadding(0, Math.min(shown, mHeaderHeight * 2) - mHeaderHeight, 0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mRefreshing) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = mLastY = event.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mInitialY;
                // dy is measured from the down point and only a downward move counts, so once past
                // the slop the header starts at half the distance already travelled.
                if (dy > mTouchSlop && isReadyForPull()) {
                    mLastY = event.getY();
                    mBeingDragged = true;
                }
                break;
            default:
                mBeingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture away from the child and sends it to
        // onTouchEvent.
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRefreshing) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = mLastY = event.getY();
                // Claims the gesture only if a pull could start; otherwise the event goes on up
                // the view hierarchy.
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                if (mBeingDragged) {
                    mLastY = event.getY();
                    // An upward drag clamps to 0, so the header stays hidden instead of getting a
                    // negative offset.
                    setHeaderScroll(Math.max(0, Math.round((mLastY - mInitialY) / FRICTION)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    // Uses the same friction as while dragging. With a 40px header, a 90px pull
                    // gives 45 and refreshes, while a 70px pull gives 35 and springs back.
                    if ((mLastY - mInitialY) / FRICTION >= mHeaderHeight) {
                        mRefreshing = true;
                        setHeaderScroll(mHeaderHeight);
                        if (mOnRefreshListener != null) {
                            // Called synchronously while handling the touch event. The listener
                            // must later call onRefreshComplete, or the view stays locked.
                            mOnRefreshListener.onRefresh(this);
                        }
                    } else {
                        setHeaderScroll(0);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
}
