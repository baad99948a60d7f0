/*
 * Stand-in for ActionBarSherlock's MenuItem (4.4.0): a view of one platform menu item, handed to
 * the app by the Sherlock* base classes; only the members the app calls. The constants keep the
 * platform's values.
 */
package com.actionbarsherlock.view;

public interface MenuItem {

    int SHOW_AS_ACTION_IF_ROOM = android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM;

    int SHOW_AS_ACTION_ALWAYS = android.view.MenuItem.SHOW_AS_ACTION_ALWAYS;

    int getItemId();

    MenuItem setTitle(CharSequence title);

    MenuItem setIcon(int iconRes);

    MenuItem setVisible(boolean visible);

    void setShowAsAction(int actionEnum);
}
