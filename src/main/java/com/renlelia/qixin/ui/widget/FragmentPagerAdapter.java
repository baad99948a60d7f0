package com.renlelia.qixin.ui.widget;

import android.support.v4.app.FragmentManager;

/**
 * Pager adapter for the main screen's tabs: the support library's FragmentPagerAdapter, which
 * creates each page's fragment once, then only attaches and detaches it, and sets the user-visible
 * hint of the current page (what drives JeFragment's first-visible loading).
 */
public abstract class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
