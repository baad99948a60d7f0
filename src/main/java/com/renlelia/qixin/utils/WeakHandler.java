/*
 * Forwards queued messages to an IHandler that is held only through a weak reference, so the
 * handler does not keep the receiver alive.
 */
package com.renlelia.qixin.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {

    public interface IHandler {
        void handleMessage(Message msg);
    }
    private WeakReference<IHandler> mWeaActivity;

    public WeakHandler(IHandler activity) {
        super();
        mWeaActivity = new WeakReference<IHandler>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        if (mWeaActivity != null) {
            // Once the receiver has been collected, messages are silently dropped.
            IHandler activity = mWeaActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
