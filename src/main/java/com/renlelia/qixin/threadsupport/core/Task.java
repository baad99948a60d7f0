package com.renlelia.qixin.threadsupport.core;

/**
 * Interface used in {@link Request} for performing a time-expensive task.
 * <p/>
 * The task will not be run on the UI thread.
 */
public interface Task<RESULT> {
    /**
     * Runs on a pool worker thread; the result goes to the target's onFinished.
     */
    RESULT doInBackground();
}
