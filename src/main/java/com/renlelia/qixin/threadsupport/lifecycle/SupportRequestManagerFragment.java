/*
 * The fragment's start, stop and destroy are forwarded to an ActivityFragmentLifecycle after the
 * fragment's own handling. getLifecycle exposes both that lifecycle's listener list and the
 * architecture registry through one object. The RequestManager is set from outside and read back
 * through either accessor pair.
 */
package com.renlelia.qixin.threadsupport.lifecycle;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.support.v4.app.Fragment;

import com.renlelia.qixin.threadsupport.core.RequestManager;

/**
 * Headless fragment that carries an activity's RequestManager and forwards the fragment's start,
 * stop and destroy to it through an ActivityFragmentLifecycle.
 */
public class SupportRequestManagerFragment extends Fragment {

    private final ActivityFragmentLifecycle mLifecycle = new ActivityFragmentLifecycle();
    private RequestManager mRequestManager;

    public SupportRequestManagerFragment() {
    }

    /**
     * Same field as getRequestManager; both accessor pairs read and write mRequestManager.
     */
    public RequestManager getmRequestManager() {
        return mRequestManager;
    }

    public void setmRequestManager(RequestManager requestManager) {
        mRequestManager = requestManager;
    }

    public RequestManager getRequestManager() {
        return mRequestManager;
    }

    public void setRequestManager(RequestManager requestManager) {
        mRequestManager = requestManager;
    }

    public ActivityFragmentLifecycle getmLifecycle() {
        return mLifecycle;
    }

    /**
     * The support Fragment already has getLifecycle(); this one answers both kinds: the
     * architecture Lifecycle calls go to the fragment's own registry, ILifecycle calls to
     * mLifecycle.
     */
    @Override
    public BothLifecycle getLifecycle() {
        // Returns a new wrapper on each call, so wrappers differ by identity; all of them share
        // the fragment's registry and mLifecycle, so a listener added through one can be removed
        // through another.
        return new BothLifecycle(super.getLifecycle());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners hear onStart only after super.onStart has returned.
        mLifecycle.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mLifecycle.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLifecycle.onDestroy();
    }

    public class BothLifecycle extends Lifecycle implements ILifecycle {
        private final Lifecycle mArchLifecycle;

        BothLifecycle(Lifecycle archLifecycle) {
            mArchLifecycle = archLifecycle;
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            mArchLifecycle.addObserver(observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            mArchLifecycle.removeObserver(observer);
        }

        @Override
        public State getCurrentState() {
            return mArchLifecycle.getCurrentState();
        }

        @Override
        public void addListener(ILifecycleListener listener) {
            // Goes to the outer fragment's mLifecycle, which the inner class reaches directly.
            mLifecycle.addListener(listener);
        }

        @Override
        public void removeListener(ILifecycleListener listener) {
            mLifecycle.removeListener(listener);
        }
    }
}
