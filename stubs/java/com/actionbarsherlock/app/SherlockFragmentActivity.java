/*
 * Stand-in for ActionBarSherlock's SherlockFragmentActivity (4.4.0), whose resources can't be merged with appcompat's:
 * an appcompat activity (getSupportActionBar() is appcompat's) that hands the options menu to the
 * Sherlock-typed onCreateOptionsMenu/onOptionsItemSelected its subclasses override.
 */
package com.actionbarsherlock.app;

import android.support.v7.app.AppCompatActivity;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SherlockFragmentActivity extends AppCompatActivity {

    /**
     * Unlike ActionBarSherlock, onPrepareOptionsMenu is not routed to a Sherlock-typed override;
     * only these two calls are.
     */
    @Override
    public final boolean onCreateOptionsMenu(android.view.Menu menu) {
        return onCreateOptionsMenu(new MenuWrapper(menu));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(new MenuItemWrapper(item)) || super.onOptionsItemSelected(item);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
