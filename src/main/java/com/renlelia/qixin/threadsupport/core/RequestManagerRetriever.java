/*
 * Gives each FragmentActivity one RequestManager bound to a headless
 * SupportRequestManagerFragment, whose lifecycle the manager is built with. get looks the fragment
 * up by a fixed tag in the activity's FragmentManager, falls back to a pending map, and otherwise
 * creates, records and adds a new fragment. The RequestManager is created lazily and stored on the
 * fragment, so later calls reuse it. Because fragment commits run later, the pending map covers
 * the gap until the add has run, and a message on the main looper then drops the entry.
 */
package com.renlelia.qixin.threadsupport.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.renlelia.qixin.threadsupport.lifecycle.SupportRequestManagerFragment;

import java.util.HashMap;
import java.util.Map;

public class RequestManagerRetriever implements Handler.Callback {
    private static final String TAG = "RequestManagerRetriever";

    /**
     * Eagerly created single instance; the constructor is package-private, so other code reaches
     * it through getInstance.
     */
    private static final RequestManagerRetriever INSTANCE = new RequestManagerRetriever();

    RequestManagerRetriever() {
    }

    public static RequestManagerRetriever getInstance() {
        return INSTANCE;
    }

    public RequestManager get(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        return findOrCreateRequestManager(activity, fm);
    }

    RequestManager findOrCreateRequestManager(Context context,
                                              FragmentManager fm) {
        SupportRequestManagerFragment current = getSupportRequestManagerFragment(fm);
        // A fragment that already holds a manager returns it, so each fragment owns at most one
        // RequestManager.
        RequestManager requestManager = current.getRequestManager();
        if (requestManager == null) {
            requestManager = new RequestManager(context, current.getLifecycle());
            current.setRequestManager(requestManager);
        }
        return requestManager;
    }

    SupportRequestManagerFragment getSupportRequestManagerFragment(final FragmentManager fm) {
        SupportRequestManagerFragment current = (SupportRequestManagerFragment) fm
                .findFragmentByTag("com.renlelia.qixin.threadsupport.lifecycle.SupportRequestManagerFragment");
        if (current == null) {
            // Between commitAllowingStateLoss and the transaction running, findFragmentByTag still
            // returns null; checking the pending map stops a second fragment from being created
            // for the same FragmentManager in that window.
            current = pendingSupportRequestManagerFragments.get(fm);
            if (current == null) {
                current = new SupportRequestManagerFragment();
                pendingSupportRequestManagerFragments.put(fm, current);
                // commitAllowingStateLoss lets the add go ahead even after the activity's state
                // has been saved, where a plain commit would throw.
                fm.beginTransaction().add(current, "com.renlelia.qixin.threadsupport.lifecycle.SupportRequestManagerFragment")
                        .commitAllowingStateLoss();
                // drop the pending entry once the transaction has been committed on the main thread
                handler.obtainMessage(ID_REMOVE_SUPPORT_FRAGMENT_MANAGER, fm).sendToTarget();
            }
        }
        return current;
    }

    final Map<FragmentManager, SupportRequestManagerFragment> pendingSupportRequestManagerFragments = new HashMap<>();

    /**
     * Runs on the main looper with this class as callback, so the removal happens on the main
     * thread, queued after the commit that was scheduled before the message was sent.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private static final int ID_REMOVE_SUPPORT_FRAGMENT_MANAGER = 1;

    @Override
    @SuppressWarnings("deprecation")
    public boolean handleMessage(Message message) {
        boolean handled = true;
        Object removed = null;
        Object key = null;
        switch (message.what) {
            case ID_REMOVE_SUPPORT_FRAGMENT_MANAGER:
                FragmentManager supportFm = (FragmentManager) message.obj;
                key = supportFm;
                removed = pendingSupportRequestManagerFragments.remove(supportFm);
                break;
            default:
                handled = false;
                break;
        }
        // Warns when a removal message finds no pending entry for its FragmentManager, and only if
        // WARN logging is enabled for the tag.
        if (handled && removed == null && Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "Failed to remove expected request manager fragment, manager: " + key);
        }
        // Returns false for unknown message codes so the Handler's own handling can still run.
        return handled;
    }
}
