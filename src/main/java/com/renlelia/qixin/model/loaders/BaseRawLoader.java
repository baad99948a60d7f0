/*
 * Keeps the last result of an AsyncTaskLoader and redelivers it on every start. It reloads in the
 * background when nothing is cached or when a change arrived while the loader was stopped. One
 * ForceLoadContentObserver is registered on every observed uri at start and removed only at reset.
 * Each result that drops out goes through onReleaseResources: one that is replaced, cancelled,
 * arrives after reset, or is still held at reset.
 */
package com.renlelia.qixin.model.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Loader that keeps its last result, reloads when one of the observed content uris changes and
 * lets the subclass free a result that is no longer delivered (onReleaseResources).
 */
public abstract class BaseRawLoader<RESULT> extends AsyncTaskLoader<RESULT> {

    private final Uri[] mObservedUris;
    private final ContentObserver mObserver;
    private boolean mObserving;
    private RESULT mResult;

    public BaseRawLoader(@NonNull Context context, @NonNull Uri[] observedUris) {
        super(context);
        // A null array becomes an empty one; the loader then observes nothing and loads only on
        // start when no result is cached, or when forced.
        mObservedUris = observedUris == null ? new Uri[0] : observedUris;
        mObserver = new ForceLoadContentObserver();
    }

    public Uri[] getObservedUris() {
        return mObservedUris;
    }

    @Override
    public void deliverResult(RESULT result) {
        // A result that arrives after reset has no receiver, so it is released at once and not
        // cached.
        if (isReset()) {
            if (result != null) {
                onReleaseResources(result);
            }
            return;
        }
        RESULT oldResult = mResult;
        mResult = result;
        // While stopped, the result is only cached; onStartLoading delivers it on the next start.
        if (isStarted()) {
            super.deliverResult(result);
        }
        // The old result is released only after the new one has gone out, and never when the same
        // object is delivered again, as onStartLoading does with the cached result.
        if (oldResult != null && oldResult != result) {
            onReleaseResources(oldResult);
        }
    }

    @Override
    protected void onStartLoading() {
        registerObserver();
        if (mResult != null) {
            deliverResult(mResult);
        }
        // takeContentChanged reports a change the observer saw while stopped; with a cached result
        // and no change, no reload happens.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(RESULT result) {
        super.onCanceled(result);
        if (result != null) {
            onReleaseResources(result);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        unregisterObserver();
        // Clearing the cached result after unregistering means the next start after a reset loads
        // afresh.
        if (mResult != null) {
            onReleaseResources(mResult);
            mResult = null;
        }
    }

    private void registerObserver() {
        // The flag keeps repeated starts from registering the same observer twice; one unregister
        // call drops all of its uri registrations.
        if (mObserving) {
            return;
        }
        for (Uri uri : mObservedUris) {
            getContext().getContentResolver().registerContentObserver(uri, true, mObserver);
        }
        mObserving = true;
    }

    private void unregisterObserver() {
        if (mObserving) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserving = false;
        }
    }

    /**
     * Frees what a result holds once it is replaced, cancelled or the loader is reset.
     */
    protected abstract void onReleaseResources(RESULT result);

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix);
        writer.print("mObservedUris=");
        writer.println(Arrays.toString(mObservedUris));
    }
}
