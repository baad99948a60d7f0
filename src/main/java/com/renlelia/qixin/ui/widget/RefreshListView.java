/*
 * Drags are tracked in onTouchEvent only while onScroll reports the list at its top, and the
 * header is shown by shrinking its negative top padding. The state moves from DONE to
 * PULL_TO_REFRESH or RELEASE_TO_REFRESH and then to REFRESHING. Only onRefreshComplete leaves
 * REFRESHING, so the owner must call it after every onRefresh or later pulls are ignored. Every
 * touch event still reaches ListView, so ordinary scrolling keeps working.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * The chat message list. Pulling down at the top shows a spinner header (row 0); letting go once
 * the header is fully out starts a refresh, which loads older messages through the listener, and
 * onRefreshComplete folds the header away. headContentHeight is the header's height, used to keep
 * the old first message in place after rows are added above it. isBottomPos says whether the last
 * row is in view; arriving there tells the listener to hide the new-message badge.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();

        void onRefreshDropLayoutStatus(boolean isVisible);
    }

    /**
     * mState is REFRESHING from the release until onRefreshComplete, and move events make no
     * header changes while it is set.
     */
    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;
    /** The header moves a third of the finger's travel. */
    private static final int RATIO = 3;

    /**
     * Measured once in the constructor; a top padding of minus this value hides the header row
     * completely.
     */
    public int headContentHeight;
    /**
     * Starts true, so the first scroll report that finds the list at the bottom does not fire the
     * badge callback.
     */
    public boolean isBottomPos = true;

    private final LinearLayout mHeadView;
    private OnRefreshListener mRefreshListener;
    private int mState = DONE;
    private boolean mRecording;
    /**
     * Finger y where the current pull began, taken on ACTION_DOWN at the top or on the first move
     * after the list reached the top.
     */
    private int mStartY;
    /**
     * Kept by onScroll; a pull may only begin while this is true.
     */
    private boolean mAtTop = true;

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 10dp in pixels, used above and below the spinner; density 2 gives 20 px.
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        mHeadView = new LinearLayout(context);
        mHeadView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, pad, 0, pad);
        mHeadView.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall), lp);
        // UNSPECIFIED specs give the header's natural height, spinner plus both margins, before it
        // has a parent, so the hide padding can be set at once.
        mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headContentHeight = mHeadView.getMeasuredHeight();
        setHeaderPadding(-headContentHeight);
        // Added as a non-selectable header, so it is always adapter position 0 and the message
        // rows start at 1.
        addHeaderView(mHeadView, null, false);
        // The list listens to its own scrolling; another setOnScrollListener call would replace
        // this and stop mAtTop and isBottomPos updating.
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void onRefreshComplete() {
        mState = DONE;
        setHeaderPadding(-headContentHeight);
    }

    private void setHeaderPadding(int top) {
        mHeadView.setPadding(0, top, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mAtTop) {
                    mRecording = true;
                    mStartY = (int) event.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int y = (int) event.getY();
                // A drag that scrolls the list up to its top starts recording mid-gesture, with
                // this move as the origin.
                if (!mRecording && mAtTop) {
                    mRecording = true;
                    mStartY = y;
                }
                if (mRecording && mState != REFRESHING) {
                    // With a 60 px header, a 180 px drag gives pulled 60, which is
                    // RELEASE_TO_REFRESH with padding 0 and the header fully shown; a 90 px drag
                    // gives 30, PULL_TO_REFRESH with padding -30.
                    int pulled = (y - mStartY) / RATIO;
                    if (pulled > 0) {
                        setSelection(0);
                        mState = pulled >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
                        setHeaderPadding(pulled - headContentHeight);
                    } else if (mState != DONE) {
                        mState = DONE;
                        setHeaderPadding(-headContentHeight);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a release past the full height refreshes; the header stays at padding 0
                // while loading.
                if (mState == RELEASE_TO_REFRESH) {
                    mState = REFRESHING;
                    setHeaderPadding(0);
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefresh();
                    }
                } else if (mState == PULL_TO_REFRESH) {
                    mState = DONE;
                    setHeaderPadding(-headContentHeight);
                }
                mRecording = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = getChildAt(0);
        // An empty list counts as at the top; otherwise the header must be first and not partly
        // scrolled off.
        mAtTop = firstVisibleItem == 0 && (first == null || first.getTop() >= 0);
        boolean atBottom = totalItemCount == 0 || firstVisibleItem + visibleItemCount >= totalItemCount;
        // Fires only on the change from not-at-bottom to at-bottom, not on every scroll while
        // there.
        if (atBottom && !isBottomPos && mRefreshListener != null) {
            mRefreshListener.onRefreshDropLayoutStatus(false);
        }
        isBottomPos = atBottom;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
