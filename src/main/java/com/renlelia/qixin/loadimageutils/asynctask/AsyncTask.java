package com.renlelia.qixin.loadimageutils.asynctask;

/**
 * The app's AsyncTask base: the platform AsyncTask, kept under this name for the tasks written
 * against it.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
