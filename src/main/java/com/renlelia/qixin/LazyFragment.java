/*
 * Fragment that turns user-visible hints into onFirstUserVisible, onUserVisible and
 * onUserInVisible calls, but only while its view exists. Both setUserVisibleHint and onViewCreated
 * funnel into onUserVisibleChanged, so a hint that arrives before the view is created is handled
 * once the view appears.
 */
package com.renlelia.qixin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class LazyFragment extends Fragment {

    private boolean mIsFirstUserVisible = true;
    private boolean mIsViewCreated;

    public LazyFragment() {
        super();
    }

    protected abstract void onFirstUserVisible();

    protected abstract void onUserInVisible();

    protected abstract void onUserVisible();

    public String getLogTag() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onUserVisibleChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mIsViewCreated = true;
        onUserVisibleChanged();
    }

    @Override
    public void onDestroyView() {
        mIsViewCreated = false;
        super.onDestroyView();
    }

    private void onUserVisibleChanged() {
        // A pager can deliver the hint before onCreateView; returning here defers it to
        // onViewCreated, which reads the current hint.
        if (!mIsViewCreated) return;

        final boolean isUserVisible = getUserVisibleHint();
        if (isUserVisible) {
            // The first visible call runs onFirstUserVisible and then onUserVisible. The flag is
            // never reset, so a recreated view does not repeat it.
            if (mIsFirstUserVisible) {
                onFirstUserVisible();
                mIsFirstUserVisible = false;
            }

            onUserVisible();
        } else {
            onUserInVisible();
        }
    }

}
