/*
 * Supplies the shared pieces for the app's screens: do-nothing defaults for the optional setup
 * steps and for click handling, typed view lookups, and a helper that stretches a custom
 * action-bar view.
 */
package com.renlelia.qixin;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Base of the app's screens. Each screen binds CoreService itself and, once connected, runs
 * initOnService, initActionBar, initViews and setListeners in that order; this class gives the
 * shared view helpers and the empty defaults of the optional steps.
 */
public abstract class JeActivity extends JeBaseActivty implements View.OnClickListener {

    private static final String TAG = JeActivity.class.getSimpleName();

    /** Fetches the managers the screen needs from the bound service. */
    protected void initOnService() {
    }

    protected abstract void initActionBar();

    protected abstract void initViews();

    protected void setListeners() {
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * The cast is unchecked: T is inferred from the assignment, so a view of another class fails
     * with ClassCastException at the caller, not here.
     */
    @SuppressWarnings("unchecked")
    public final <T extends View> T getViewById(int id) {
        return (T) findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public final <T extends View> T getViewById(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    /**
     * Stretches a custom action bar view over the whole bar: the view fills its parent and the
     * toolbar holding it drops its start/end content insets.
     */
    protected void enforceCustomViewMatchActionbar(View customView) {
        // Layout params are null until the view has a parent, and the toolbar becomes its parent
        // only once it is set as the custom view, so call this afterwards; before that, nothing
        // changes.
        ViewGroup.LayoutParams lp = customView.getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            customView.setLayoutParams(lp);
        }
        ViewParent parent = customView.getParent();
        if (parent instanceof Toolbar) {
            ((Toolbar) parent).setContentInsetsAbsolute(0, 0);
        }
    }
}
