/*
 * Runs Request objects on a fixed pool of 20 threads that pauses and resumes with a lifecycle, and
 * hands each finished request back to the main thread through a handler. A request made by
 * doInBackground starts only when Request.forTarget queues it; doInBackgroundWithoutTarget queues
 * it at once. After the task runs, the worker calls respondForRequest, which posts a message whose
 * handler calls onResponded on the main thread. clear cancels a target's request, and onDestroy
 * shuts the pool down, after which responses are dropped.
 */
package com.renlelia.qixin.threadsupport.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.renlelia.qixin.threadsupport.lifecycle.ILifecycle;
import com.renlelia.qixin.threadsupport.lifecycle.ILifecycleListener;
import com.renlelia.qixin.threadsupport.target.Target;
import com.renlelia.qixin.threadsupport.utils.Preconditions;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class RequestManager implements ILifecycleListener {

    /**
     * TAG.
     */
    public static final String TAG = "RequestManager";

    /**
     * DEFAULT_THREAD_COUNT.
     */
    public static final int DEFAULT_THREAD_COUNT = 20;

    /**
     * The what code of the message posted by respondForRequest and matched in MainThreadHandler.
     */
    private static final int MSG_RESPOND_REQUEST = 1;

    /**
     * Context
     */
    private Context mContext;
    /**
     * Pausable pool that runs the requests.
     */
    private PausableThreadPoolExecutor mThreadPool;

    /**
     * Worker thread and its handler.
     */
    private HandlerThread mWorkerThread;
    private Handler mWorkerThreadHandler;

    private Handler mMainThreadHandler;

    private List<Runnable> mTaskQueue;

    private ILifecycle mLifecycle;

    /**
     * Constructor.
     *
     * @param context context.
     */
    public RequestManager(Context context, ILifecycle lifecycle) {
        init(context, lifecycle);
    }

    private void init(Context context, ILifecycle lifecycle) {
        mContext = context;
        // Bound to the main looper, so handleMessage runs on the UI thread whichever worker sends
        // the message.
        mMainThreadHandler = new MainThreadHandler(this, Looper.getMainLooper());
        // Core and maximum sizes are equal and the queue is unbounded, so at most 20 requests run
        // at once and the rest wait in the queue.
        mThreadPool = new PausableThreadPoolExecutor(DEFAULT_THREAD_COUNT,
                DEFAULT_THREAD_COUNT,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        mLifecycle = lifecycle;
        // Registering here lets onStart, onStop and onDestroy drive resume, pause and shutdown of
        // the pool.
        mLifecycle.addListener(this);
    }

    /**
     * Returns the request without queueing it.
     */
    public Request doInBackground(String name, Task task) {
        return Request.acquire(name, task, this);
    }

    public Request doInBackgroundWithoutTarget(String name, Task task) {
        Request request = Request.acquire(name, task, this);
        addTask(request);
        return request;
    }

    /**
     * Cancels any pending actions managed by the manager and clears the target.
     *
     * @param target The target to find cancel and clear the given {@link Target}'s Request
     * @return true if there was no request or it was removed from the queue, false otherwise.
     */
    public boolean clear(Target target) {
        Target nTarget = Preconditions.checkNotNull(target);
        Request request = nTarget.getRequest();
        // If the Request is null, the Request has already been cleared and we don't need to dispatch another cancellation.
        if (request == null) {
            return true;
        }

        // Cancelling first makes onResponded drop the result if the task is already running or
        // done.
        request.cancel();
        nTarget.setName(null);
        nTarget.setRequest(null);
        request.clear();

        boolean isRemoveSuccess = removeTask(request);
        // if runnable is still in queue, we can remove it and doing manually clean work.
        if (isRemoveSuccess) {
            // Only a request taken out of the queue before any thread started it is recycled here;
            // one already running is recycled by onResponded when its cancelled response arrives.
            request.recycle();
        }
        return isRemoveSuccess;
    }

    public void addTask(Runnable task) {
        mThreadPool.execute(task);
    }

    public boolean removeTask(Runnable task) {
        // ThreadPoolExecutor.remove only takes a task out of the waiting queue, so this is false
        // for a request already running or finished.
        return mThreadPool.remove(task);
    }

    @TargetApi(18)
    public void shutdown() {
        Log.i(TAG, "RequestManager.shutdown");
        // shutdownNow interrupts running workers and drops queued requests; isShutdown then makes
        // onResponded recycle results instead of delivering them.
        mThreadPool.shutdownNow();
    }

    public boolean isShutdown() {
        return mThreadPool.isShutdown();
    }

    /**
     * Called on the worker after the task; the pooled Message carries the request as obj.
     */
    @WorkerThread
    public final void respondForRequest(Request request) {
        // Message handled by RequestManager.MainThreadHandler
        mMainThreadHandler.sendMessage(Message.obtain(mMainThreadHandler, MSG_RESPOND_REQUEST, request));
    }

    @Override
    public void onStart() {
        mThreadPool.resume();
        Log.i(TAG, "RequestManager.resume");
    }

    @Override
    public void onStop() {
        // Running requests finish, but each worker blocks in beforeExecute before its next request
        // until onStart.
        mThreadPool.pause();
        Log.i(TAG, "RequestManager.pause");
    }

    @Override
    public void onDestroy() {
        shutdown();
    }

    /**
     * Handler bound to a worker looper.
     */
    public static class WorkerHandler extends WeakReferenceHandler<RequestManager> {

        public WorkerHandler(RequestManager owner, Looper looper) {
            super(owner, looper);
        }

        @WorkerThread
        @Override
        protected void handleMessage(RequestManager requestManager, Message msg) {
        }
    }

    /**
     * Deliver the result to UI Thread and related target.
     */
    public static class MainThreadHandler extends WeakReferenceHandler<RequestManager> {

        public MainThreadHandler(RequestManager owner, Looper looper) {
            super(owner, looper);
        }

        @MainThread
        @Override
        protected void handleMessage(RequestManager requestManager, Message msg) {
            switch (msg.what) {
                case MSG_RESPOND_REQUEST:
                    Request request = (Request) msg.obj;
                    request.onResponded();
                    break;
            }
        }
    }

    public static class PausableThreadPoolExecutor extends ThreadPoolExecutor {

        private boolean mIsPaused;
        private ReentrantLock mPauseLock = new ReentrantLock();
        private Condition mUnpaused = mPauseLock.newCondition();

        public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                                          long keepAliveTime, TimeUnit unit,
                                          BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            mPauseLock.lock();
            // Waits in a loop so that a worker woken while still paused waits again.
            try {
                while (mIsPaused) mUnpaused.await();
            } catch (InterruptedException ie) {
                // Restores the interrupt flag, for example after shutdownNow, and lets the request
                // run instead of waiting.
                t.interrupt();
            } finally {
                mPauseLock.unlock();
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
        }

        @Override
        protected void terminated() {
            super.terminated();
        }

        public void pause() {
            mPauseLock.lock();
            try {
                mIsPaused = true;
            } finally {
                mPauseLock.unlock();
            }
        }

        public void resume() {
            mPauseLock.lock();
            try {
                mIsPaused = false;
                // Wakes every worker blocked in beforeExecute.
                mUnpaused.signalAll();
            } finally {
                mPauseLock.unlock();   
            }
        }
    }
}
