/*
 * Part of the ActionBarSherlock stand-in: a Sherlock MenuItem over a platform menu item.
 */
package com.actionbarsherlock.internal.view.menu;

import com.actionbarsherlock.view.MenuItem;

/**
 * Forwards each call to the wrapped platform item; setters return this for chaining.
 */
public class MenuItemWrapper implements MenuItem {

    private final android.view.MenuItem mItem;

    public MenuItemWrapper(android.view.MenuItem item) {
        mItem = item;
    }

    @Override
    public int getItemId() {
        return mItem.getItemId();
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        mItem.setTitle(title);
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        mItem.setIcon(iconRes);
        return this;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        mItem.setVisible(visible);
        return this;
    }

    @Override
    public void setShowAsAction(int actionEnum) {
        mItem.setShowAsAction(actionEnum);
    }
}
