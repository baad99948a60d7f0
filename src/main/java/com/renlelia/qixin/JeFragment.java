/*
 * An abstract base whose lifecycle hooks are all empty except initViews, so each fragment
 * overrides only the visibility callbacks and setup steps it uses.
 */
package com.renlelia.qixin;

import android.view.View;

/**
 * Base of the app's tab and picker fragments. Subclasses build their views in initViews, fetch
 * managers from the service in initOnService and hook clicks in setListeners, typically from
 * onActivityCreated or from the first time the tab is shown (LazyFragment's callbacks, which are
 * empty here so a fragment overrides only those it uses).
 */
public abstract class JeFragment extends LazyFragment {

    protected void initOnService() {
    }

    protected abstract void initViews();

    protected void setListeners() {
    }

    @Override
    protected void onFirstUserVisible() {
    }

    @Override
    protected void onUserVisible() {
    }

    @Override
    protected void onUserInVisible() {
    }

    /**
     * The cast is unchecked: the type comes from the caller's assignment, so a mismatch throws
     * ClassCastException there, and an unknown id yields null.
     */
    @SuppressWarnings("unchecked")
    public final <T extends View> T getViewById(View parent, int id) {
        return (T) parent.findViewById(id);
    }
}
