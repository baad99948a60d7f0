/*
 * Stand-in for ActionBarSherlock's MenuInflater (4.4.0): inflates a menu resource into the
 * platform menu behind a Sherlock Menu.
 */
package com.actionbarsherlock.view;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

public class MenuInflater {

    private final android.view.MenuInflater mInflater;

    public MenuInflater(android.view.MenuInflater inflater) {
        mInflater = inflater;
    }

    public void inflate(int menuRes, Menu menu) {
        // Needs a MenuWrapper, else ClassCastException; ActionBarSherlock's inflater fills any
        // Sherlock Menu.
        mInflater.inflate(menuRes, ((MenuWrapper) menu).unwrap());
    }
}
