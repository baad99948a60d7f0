/*
 * Builds a horizontal row of tab views, one per page of the pager's adapter, each given an equal
 * share of the width. The row is rebuilt each time the tab adapter or the pager is set, but only
 * once both are present and the pager has an adapter of its own. After a rebuild the pager's
 * current page is shown selected.
 */
package com.renlelia.qixin.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.renlelia.qixin.ui.adapter.TabsAdapter;

/**
 * A row of equally wide tabs, one per page of a ViewPager, taken from a TabsAdapter. selectTab
 * marks one tab selected (the others not), which the tab views draw as their selected state.
 */
public class FixedTabsView extends LinearLayout {

    private TabsAdapter mAdapter;
    private ViewPager mPager;

    public FixedTabsView(Context context) {
        this(context, null);
    }

    public FixedTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setAdapter(TabsAdapter adapter) {
        mAdapter = adapter;
        initTabs();
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        initTabs();
    }

    private void initTabs() {
        // Either setter may be called first: the first call returns here, and the second one
        // builds the tabs.
        if (mAdapter == null || mPager == null || mPager.getAdapter() == null) {
            return;
        }
        removeAllViews();
        for (int i = 0; i < mPager.getAdapter().getCount(); i++) {
            View tab = mAdapter.getView(i);
            // Zero width with weight 1 splits the row evenly, so four tabs in a 400-pixel row get
            // 100 pixels each.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        selectTab(mPager.getCurrentItem());
    }

    public void selectTab(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            // An index outside 0 to childCount - 1 leaves every tab unselected.
            getChildAt(i).setSelected(i == index);
        }
    }
}
