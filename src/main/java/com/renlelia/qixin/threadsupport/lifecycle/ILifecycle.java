package com.renlelia.qixin.threadsupport.lifecycle;

/**
 * Source of start, stop and destroy events for registered ILifecycleListener objects.
 */
public interface ILifecycle {
    /**
     * Adds the given listener to the set of listeners managed by this lifecycle.
     *
     * @param listener The listener to add.
     */
    void addListener(ILifecycleListener listener);

    /**
     * Removes the given listener from the set of listeners managed by this lifecycle.
     *
     * @param listener The listener to remove.
     */
    void removeListener(ILifecycleListener listener);
}
