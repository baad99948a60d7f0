/*
 * Lays the adapter's rows side by side and shifts them by a pixel offset instead of scrolling the
 * view itself. Any data change rebuilds all rows through the observer. Measuring gives each row
 * its natural width, and layoutRows places the rows and records the total width that bounds the
 * offset. A drag changes the offset directly, while a fling drives a Scroller that computeScroll
 * follows frame by frame. setSelection only stores a row, and the next layout scrolls to it.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-row list that scrolls sideways (the strip of picked members). Its rows are built from the
 * adapter again only when the data changes, reusing the old rows as convert views, and laid out
 * left to right; a drag or fling scrolls them and a tap reports the row as an item click.
 * setSelection scrolls so that the given row is fully in view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Rows from the last rebuild, by adapter position; the next rebuild offers each one as the
     * convert view for the same position.
     */
    private final List<View> mRows = new ArrayList<View>();
    private final Scroller mScroller;
    private final GestureDetector mGesture;
    /**
     * How far the content is shifted left, in pixels; layoutRows keeps it between 0 and
     * maxOffset().
     */
    private int mOffset;
    /**
     * Sum of the rows' measured widths, recomputed on every layoutRows pass; it is 0 until the
     * first layout, so maxOffset() is 0 then.
     */
    private int mContentWidth;
    /**
     * Row to bring into view at the next layout; -1 means none, and onLayout always resets it.
     */
    private int mPendingSelection = -1;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildRows();
        }

        @Override
        public void onInvalidated() {
            rebuildRows();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling, so the finger takes over at the current
                // offset.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so dragging left gives a
                // positive value, raises the offset and moves the content left.
                scrollContentTo(mOffset + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a rightward fling must lower the offset. The fling
                // is bounded by the content width from the last layout.
                mScroller.fling(mOffset, 0, (int) -velocityX, 0, 0, maxOffset(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A child's index equals its adapter position because rows are added in order. The
                // children's left and right edges already include the offset, so they match touch
                // coordinates.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // Old rows belong to the previous adapter, so they are dropped rather than offered to the
        // new one as convert views.
        mRows.clear();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        rebuildRows();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        mPendingSelection = position;
        requestLayout();
    }

    private void rebuildRows() {
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        List<View> old = new ArrayList<View>(mRows);
        mRows.clear();
        for (int i = 0; i < count; i++) {
            // Example: after the data grows from 3 to 5 items, positions 0 to 2 get their old
            // views back and positions 3 and 4 get null.
            View row = mAdapter.getView(i, i < old.size() ? old.get(i) : null, this);
            LayoutParams lp = row.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            // addViewInLayout skips a layout request for each row; a single requestLayout follows
            // the loop.
            addViewInLayout(row, i, lp, true);
            mRows.add(row);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // A positive fixed width is kept. wrap_content and match_parent are negative
            // constants, so those rows are measured without a width limit and take their natural
            // width.
            int widthSpec = lp.width > 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mPendingSelection >= 0 && mPendingSelection < getChildCount()) {
            // end is the right edge of the selected row in content coordinates. Example: with rows
            // 50 px wide, selection 4 and 200 px visible, end is 250 and the offset becomes 50,
            // which puts that row's right edge at the view's right edge. A row that already ends
            // within view leaves the offset as it is.
            int end = 0;
            for (int i = 0; i <= mPendingSelection; i++) {
                end += getChildAt(i).getMeasuredWidth();
            }
            int visible = getWidth() - getPaddingLeft() - getPaddingRight();
            if (end - mOffset > visible) {
                mOffset = end - visible;
            }
        }
        mPendingSelection = -1;
        layoutRows();
    }

    private void layoutRows() {
        int x = getPaddingLeft() - mOffset;
        int top = getPaddingTop();
        mContentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            child.layout(x, top, x + w, top + child.getMeasuredHeight());
            x += w;
            mContentWidth += w;
        }
        // The valid range depends on mContentWidth from this pass, so clamping comes after the
        // rows are placed. If clamping moves the offset, one more pass places the rows at the new
        // value, which is then in range and ends the recursion. Example: if the content shrinks to
        // 150 px in a 200 px view with offset 100, the rows are laid out again at 0.
        int clamped = Math.max(0, Math.min(mOffset, maxOffset()));
        if (clamped != mOffset) {
            mOffset = clamped;
            layoutRows();
        }
    }

    private int maxOffset() {
        return Math.max(0, mContentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private void scrollContentTo(int offset) {
        mOffset = Math.max(0, Math.min(offset, maxOffset()));
        layoutRows();
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Called while drawing; as long as the fling runs, this moves to its current x and asks
        // for another frame.
        if (mScroller.computeScrollOffset()) {
            scrollContentTo(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before normal dispatch, and the non-short-circuit | makes
        // super run even when the detector handled the event.
        boolean handled = mGesture.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) | handled;
    }
}
