package com.renlelia.qixin.threadsupport.core;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.Pools;

import com.renlelia.qixin.threadsupport.target.Target;
import com.renlelia.qixin.threadsupport.utils.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pooled unit of background work bound to at most one Target; instances are reused through
 * acquire() and recycle().
 */
public class Request implements Runnable {

    /** TAG. */
    public static final String TAG = "Request";

    private String mName;

    /** The Task. */
    private Task mTask;

    /** The Target (UI component which is related to this request). */
    private Target mTarget;

    /** The Request Manager. */
    private RequestManager mRequestManager;

    /** The result of the task. */
    private Object mTaskResult;

    private final AtomicBoolean mCancelled = new AtomicBoolean();

    /**
     * Keeps up to 50 recycled requests. SimplePool throws if an instance already in the pool is
     * released again, so recycle() must run once per use.
     */
    private static final Pools.Pool<Request> REQUEST_POOL = new RequestPool<>(50);

    private Request() {
    }

    private void init(Task task, RequestManager requestManager, String name) {
        mTask = Preconditions.checkNotNull(task);
        mRequestManager = Preconditions.checkNotNull(requestManager);
        mName = Preconditions.checkNotNull(name);
    }

    /**
     * Takes a pooled instance when one is free; init overwrites task, manager and name left from
     * its previous use.
     */
    public static Request acquire(String name, Task task, RequestManager requestManager) {
        Request request = REQUEST_POOL.acquire();

        if (request == null) {
            request = new Request();
        }

        request.init(task, requestManager, name);
        return request;

    }

    @WorkerThread
    @Override
    public void run() {
        // With no task nothing runs and no response is posted to the main thread.
        if (mTask != null) {
            onBeforeRunTask(mTask); // do some preparation.

            Object result = this.mTask.doInBackground(); // run.
            this.mTaskResult = result;

            // The result is stored before responding so onResponded on the main thread can read
            // it.
            OnAfterRunTask(mTask); // do some wrapping.
        }
    }

    /**
     *  This request added to RequestManager
     */
    protected void onAdded() {
    }

    protected void onRemoved(final Boolean isCanceled) {

    }

    @WorkerThread
    protected void onBeforeRunTask(Task task) {

    }

    @WorkerThread
    protected void OnAfterRunTask(@NonNull Task task) {
        // send result from worker thread to main thread.
        mRequestManager.respondForRequest(this);
    }

    /**
     * Checks whether the given target currently holds this request.
     *
     * @param target The target to check.
     */
    public final boolean isEqualsRequestAttachedInTarget(@Nullable Target target) {
        return target != null && target.getRequest() != null && this == target.getRequest();
    }

    /**
     * Called on the main thread once the task has run, the task result handle process begin here.
     */
    public final void onResponded() {
        // Cancelled requests, and those whose manager has shut down, go back to the pool without
        // touching the target.
        if (isCancelled() || mRequestManager.isShutdown()) {
            recycle();
            return;
        }

        // Delivers only if the target still points at this request; a target rebound to a newer
        // request ignores this stale result.
        if (isEqualsRequestAttachedInTarget(mTarget)) {
            mTarget.onFinished(mTaskResult);
        }
    }

    /**
     *  Notifies the target that it has been cleared.
     */
    public void clear() {
        if (null != mRequestManager && null != mTarget) {
            mTarget.onCleared();
        }
    }

    /**
     * Recycle this request into request pool.
     */
    @MainThread
    public void recycle() {
        // do some cleanup work.
        this.mName = "recycled_request";
        this.mTarget = null;
        this.mRequestManager = null;
        this.mTaskResult = null;
        // Resets the cancel flag so the next acquire starts with an uncancelled request.
        this.mCancelled.compareAndSet(true, false);

        // back this obj into request pool ;
        REQUEST_POOL.release(this);
    }

    public final void cancel() {
        mCancelled.set(true);
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    @MainThread
    public <Y extends Target> Y forTarget(Y target) {
        if (target == null) {
            throw new IllegalArgumentException("You must pass in a non null Target");
        }
        // clear previous request attached with a target and detach components' relation.
        Request previous = target.getRequest();
        // A target holds one request at a time: the previous one is cancelled and cleared before
        // this one is attached.
        if (previous != null) {
            Boolean result = mRequestManager.clear(target);
            previous.onRemoved(result);
        }

        target.setName(mName);
        target.setRequest(this);

        mTarget = target;
        // Submit this request into RequestManager's task queue.
        mRequestManager.addTask(this);
        onAdded();
        return target;
    }

    @Override
    public String toString() {
        return "Request{" +
                "name='" + mName + '\'' +
                " " + super.toString() +
                ", target='" + mTarget + '\'' +
                " }";
    }
}
