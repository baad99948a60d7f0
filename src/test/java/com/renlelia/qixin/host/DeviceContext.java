/*
 * Shadows Robolectric's context so that every bindService call records its intent in a shared list
 * before the usual handling runs. Host clears that list when it is built. When Host drains the
 * started services, it removes each matching intent and skips it, so a bind never runs as a start.
 */
package com.renlelia.qixin.host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's contexts as the host gives them: Robolectric's, whose bindService also lists the intent among the
 * started services. On Android a bind starts nothing (no onStartCommand, and the service ends with its last
 * binding), so the binds are noted here for the host to tell them from starts.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class DeviceContext extends ShadowContextImpl {
    /** The intents bound and not yet taken by the host, in order. */
    static final List<Intent> BOUND = new ArrayList<>();

    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // The intent is recorded before super is called, because super also queues it among the
        // started services that Host drains later.
        BOUND.add(service);
        return super.bindService(service, conn, flags);
    }
}
