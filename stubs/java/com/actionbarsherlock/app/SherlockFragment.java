/*
 * Stand-in for ActionBarSherlock's SherlockFragment (4.4.0), whose resources can't be merged with
 * appcompat's: a support-v4 fragment that hands its options menu to the Sherlock-typed
 * onCreateOptionsMenu/onOptionsItemSelected its subclasses override.
 */
package com.actionbarsherlock.app;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * This stub attaches to any activity; ActionBarSherlock's SherlockFragment throws from onAttach
 * unless the activity is a SherlockFragmentActivity.
 */
public class SherlockFragment extends Fragment {

    @Override
    public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        onCreateOptionsMenu(new MenuWrapper(menu), new MenuInflater(inflater));
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(new MenuItemWrapper(item));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
