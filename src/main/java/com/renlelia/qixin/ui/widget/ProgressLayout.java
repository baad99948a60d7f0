/*
 * Switches between content and a spinner by changing visibility. showProgress records each child's
 * visibility in a map and hides the child. showContent restores those values and empties the map.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

/**
 * A container that either shows its content (the children from the layout) or, while data loads,
 * hides them and shows a centred spinner. Each child gets back the visibility it had before.
 */
public class ProgressLayout extends FrameLayout {

    private ProgressBar mProgressBar;
    /**
     * Saved visibility of each child hidden by showProgress; a child stays here only until the
     * next showContent.
     */
    private final Map<View, Integer> mHiddenChildren = new HashMap<View, Integer>();

    public ProgressLayout(Context context) {
        super(context);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void showProgress() {
        if (mProgressBar == null) {
            // The spinner is created on first use and then kept as a child, so later calls only
            // change its visibility.
            mProgressBar = new ProgressBar(getContext());
            addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children already saved are skipped, so a second showProgress does not overwrite
            // their real visibility with GONE.
            if (child != mProgressBar && !mHiddenChildren.containsKey(child)) {
                mHiddenChildren.put(child, child.getVisibility());
                child.setVisibility(View.GONE);
            }
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        for (Map.Entry<View, Integer> entry : mHiddenChildren.entrySet()) {
            entry.getKey().setVisibility(entry.getValue());
        }
        mHiddenChildren.clear();
    }

}
