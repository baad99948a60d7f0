/*
 * Keeps every tab page alive by raising the pager's offscreen limit to the page count before each
 * pager update.
 */
package com.renlelia.qixin.ui.widget;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

/**
 * Pager adapter for the main screen's tabs: the support library's FragmentPagerAdapter, which
 * creates each page's fragment once and sets the user-visible hint of the current page (what drives
 * JeFragment's first-visible loading). Its pager keeps every page: a page builds its views only the
 * first time it is shown, so none may be taken down.
 */
public abstract class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * This runs before every update, so pages added later still raise the limit. The cast assumes
     * the container is a ViewPager.
     */
    @Override
    public void startUpdate(ViewGroup container) {
        ((ViewPager) container).setOffscreenPageLimit(getCount());
        super.startUpdate(container);
    }
}
