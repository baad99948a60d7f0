/*
 * Part of the ActionBarSherlock stand-in: a Sherlock Menu over a platform menu.
 */
package com.actionbarsherlock.internal.view.menu;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class MenuWrapper implements Menu {

    private final android.view.Menu mMenu;

    public MenuWrapper(android.view.Menu menu) {
        mMenu = menu;
    }

    public android.view.Menu unwrap() {
        return mMenu;
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return new MenuItemWrapper(mMenu.add(groupId, itemId, order, title));
    }
}
