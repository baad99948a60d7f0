/*
 * Stand-in for ActionBarSherlock's Menu (com.actionbarsherlock:actionbarsherlock 4.4.0), whose
 * resources can't be merged with appcompat's. It wraps the platform menu that appcompat hands to
 * the Sherlock* base classes; only the members the app calls.
 */
package com.actionbarsherlock.view;

public interface Menu {

    MenuItem add(int groupId, int itemId, int order, CharSequence title);
}
