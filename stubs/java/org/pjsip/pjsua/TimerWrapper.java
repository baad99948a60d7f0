/*
 * Stand-in for org.pjsip.pjsua.TimerWrapper of the pjsua Android binding (pjproject cannot be had
 * here). The real one runs the SIP stack's timers as alarms so they also fire while the device
 * sleeps; the stand-in stack (stubs/jni/ntxsip.c) keeps its own timers, so this only holds the
 * context between create and destroy.
 */
package org.pjsip.pjsua;

import android.content.Context;

public class TimerWrapper {
    private static Context sContext;

    public static synchronized void create(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void destroy() {
        sContext = null;
    }
}
