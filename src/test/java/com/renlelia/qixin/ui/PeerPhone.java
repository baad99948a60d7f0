/*
 * Records bob's side of SIP calls in the tests. The constructor registers one account for the
 * given user. Every callback the phone reports lands in the shared EVENTS list as a short text
 * entry, and the tests poll it with last() or contains(). onWifi has to run before the app's own
 * phone can register.
 */
package com.renlelia.qixin.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renlelia.qixin.pjsip.NativeSipPhone;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Another user's softphone in the same run: an account of the SIP stand-in added through this subclass,
 * so the stand-in hands its calls' callbacks to the static methods below instead of the app's listener.
 * Each callback is kept as "name cid" (or "reg code").
 */
public class PeerPhone extends NativeSipPhone {
    /**
     * Static and shared by every PeerPhone. Each constructor empties it, so after a new phone only
     * that phone's callbacks are in it. It is a synchronized list because the callbacks append
     * while test code reads.
     */
    static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public PeerPhone(Context context, String user) {
        super(context);
        // Cleared before registering, so a wait for "reg 200" cannot match an earlier phone's
        // registration.
        EVENTS.clear();
        // The password is derived from the user, e.g. user "8002" gets "pw-8002".
        addAcc("127.0.0.1", user, user, "pw-" + user);
        setRegistration(true);
    }

    /** Puts the device on Wi-Fi, where the app lets its softphone register (not on 2G, the emulated default). */
    static void onWifi(Context context) {
        // Marks Wi-Fi as the active, connected network in Robolectric's ConnectivityManager.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The cid of the last callback of that name, or -1. */
    static int last(String name) {
        // The list is iterated by index here, so the lock is held for the whole scan, not just for
        // single calls.
        synchronized (EVENTS) {
            // Scans from the end, so the newest matching entry wins, e.g. "incoming 3" after
            // "incoming 1" gives 3.
            for (int i = EVENTS.size() - 1; i >= 0; i--) {
                // The trailing space keeps a name from matching a longer one, e.g. "hangup"
                // matches "hangup 2" but not "hangupfail 2 500".
                if (EVENTS.get(i).startsWith(name + " ")) {
                    // The second token is the cid; for "hangupfail 2 500" that gives 2, and the
                    // code is ignored.
                    return Integer.parseInt(EVENTS.get(i).split(" ")[1]);
                }
            }
        }
        return -1;
    }

    /**
     * Only the code is kept, so the tests wait on strings such as "reg 200"; the expiration is
     * dropped.
     */
    public static void onRegStateChanged(int code, int expiration) {
        EVENTS.add("reg " + code);
    }

    public static void onIncomingCallWithExt(int cid, String extheader) {
        EVENTS.add("incoming " + cid);
    }

    public static void onCallout(int cid) {
        EVENTS.add("callout " + cid);
    }

    public static void onCalleeRinging(int cid) {
        EVENTS.add("ringing " + cid);
    }

    public static void onCalleeRejected(int cid) {
        EVENTS.add("rejected " + cid);
    }

    public static void onCallerRequestTerminated(int cid) {
        EVENTS.add("terminated " + cid);
    }

    public static void onCallerRequestTimeout(int cid) {
        EVENTS.add("timeout " + cid);
    }

    public static void onCalleeTemporarilyUnavailable(int cid) {
        EVENTS.add("unavailable " + cid);
    }

    public static void onCallConnected(int cid) {
        EVENTS.add("connected " + cid);
    }

    public static void onHolding(int cid) {
        EVENTS.add("holding " + cid);
    }

    public static void onCallEnd(int cid) {
        EVENTS.add("end " + cid);
    }

    public static void onCallDisconnElse(int cid) {
        EVENTS.add("disconnected " + cid);
    }

    public static void onAnswerFail(int cid) {
        EVENTS.add("answerfail " + cid);
    }

    public static void onHangup(int cid) {
        EVENTS.add("hangup " + cid);
    }

    /**
     * The failure code is a third token, which last() ignores.
     */
    public static void onHangupFail(int cid, int code) {
        EVENTS.add("hangupfail " + cid + " " + code);
    }

    public static void onPlayFileDone(int cid) {
        EVENTS.add("played " + cid);
    }
}
