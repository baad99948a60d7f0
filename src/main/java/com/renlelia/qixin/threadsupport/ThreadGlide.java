/*
 * Hands out one RequestManager per activity, kept in a headless support fragment found by a fixed
 * tag. Repeated calls for the same activity, or for any of its fragments, therefore share one
 * manager tied to that fragment's lifecycle.
 */
package com.renlelia.qixin.threadsupport;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.renlelia.qixin.threadsupport.core.RequestManager;
import com.renlelia.qixin.threadsupport.lifecycle.SupportRequestManagerFragment;

public class ThreadGlide {
    public static RequestManager with(FragmentActivity activity) {
        return findOrCreateRequestManager(activity);
    }

    public static RequestManager with(Fragment fragment) {
        return findOrCreateRequestManager(fragment.getActivity());
    }

    private static RequestManager findOrCreateRequestManager(FragmentActivity activity) {
        SupportRequestManagerFragment fragment = findOrCreateRetainFragment(activity.getSupportFragmentManager());
        RequestManager rm = fragment.getmRequestManager();
        // The manager is created on first use and given the fragment's lifecycle, so it pauses,
        // resumes and shuts down with it.
        if (rm == null) {
            rm = new RequestManager(activity, fragment.getmLifecycle());
            fragment.setmRequestManager(rm);
        }
        return rm;
    }

    private static SupportRequestManagerFragment findOrCreateRetainFragment(FragmentManager fm) {
        SupportRequestManagerFragment fragment = (SupportRequestManagerFragment) fm
                .findFragmentByTag("com.renlelia.qixin.threadsupport.lifecycle.SupportRequestManagerFragment");
        if (fragment == null) {
            fragment = new SupportRequestManagerFragment();
            fm.beginTransaction().add(fragment, "com.renlelia.qixin.threadsupport.lifecycle.SupportRequestManagerFragment").commitAllowingStateLoss();
            // Runs the add at once, so a second call in the same pass finds this fragment by tag
            // instead of adding another.
            fm.executePendingTransactions();
        }
        return fragment;
    }
}
