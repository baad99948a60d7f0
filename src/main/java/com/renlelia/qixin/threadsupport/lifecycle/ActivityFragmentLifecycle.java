/*
 * Tracks whether a page is started or destroyed and forwards onStart, onStop and onDestroy to
 * every registered listener. A listener added later is told the current state at once: destroyed
 * takes priority over started, and a page not yet started is reported as stopped. Listeners are
 * held through weak keys, so the set does not keep them alive.
 */
package com.renlelia.qixin.threadsupport.lifecycle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ActivityFragmentLifecycle implements ILifecycle {
    /**
     * Weak keys let a listener drop out once nothing else refers to it, with no call to
     * removeListener.
     */
    private final Set<ILifecycleListener> mLifecycleListeners = Collections.newSetFromMap(new WeakHashMap<ILifecycleListener, Boolean>());
    private boolean mIsStarted;
    private boolean mIsDestroyed;

    @Override
    public void addListener(ILifecycleListener listener) {
        mLifecycleListeners.add(listener);

        // Destroyed is checked first because mIsStarted can still be true after onDestroy.
        if (mIsDestroyed) {
            listener.onDestroy();
        } else if (mIsStarted) {
            listener.onStart();
        } else {
            listener.onStop();
        }
    }

    @Override
    public void removeListener(ILifecycleListener listener) {
        mLifecycleListeners.remove(listener);
    }

    void onStart() {
        mIsStarted = true;
        for (ILifecycleListener lifecycleListener : mLifecycleListeners) {
            lifecycleListener.onStart();
        }
    }

    void onStop() {
        mIsStarted = false;
        for (ILifecycleListener lifecycleListener : mLifecycleListeners) {
            lifecycleListener.onStop();
        }
    }

    void onDestroy() {
        mIsDestroyed = true;
        for (ILifecycleListener lifecycleListener : mLifecycleListeners) {
            lifecycleListener.onDestroy();
        }
    }
}
