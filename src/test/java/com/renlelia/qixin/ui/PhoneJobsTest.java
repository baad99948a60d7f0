package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.chat.TwoUserTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** SIP phone and call log jobs (J83-J91), the app being alice (SIP 8001), bob's softphone a PeerPhone (8002). */
public class PhoneJobsTest extends TwoUserTest {

    /** The app's core service, bound as a screen binds it. */
    private ICoreService core() {
        final IBinder[] binder = new IBinder[1];
        app.bindService(new Intent().setComponent(new ComponentName(app, CoreService.class)), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.waitUntil("core service", TIMEOUT, () -> binder[0] != null);
        return ICoreService.Stub.asInterface(binder[0]);
    }

    /** Logs alice in, waits for her softphone to register and registers bob's. */
    private PeerPhone aliceRegisteredAndBob() throws Exception {
        start("alice");
        final ICoreService core = core();
        host.waitUntil("alice registered", TIMEOUT, () -> core.getSipPhoneManager().getRegStateCode() == 200);
        PeerPhone bob = new PeerPhone(app, "8002");
        host.waitUntil("bob registered", TIMEOUT, () -> PeerPhone.EVENTS.contains("reg 200"));
        return bob;
    }

    private void gsm(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        host.step();
    }

    /** J90: after login the SIP account from the server registers; during a GSM call SIP calls are turned away. */
    @Test
    public void sipAccountRegistersAndPausesDuringGsmCall() throws Exception {
        PeerPhone bob = aliceRegisteredAndBob();
        gsm(TelephonyManager.EXTRA_STATE_OFFHOOK);
        int cid = bob.makeCall("8001");
        host.waitUntil("480 during the GSM call", TIMEOUT, () -> PeerPhone.last("unavailable") == cid);
        gsm(TelephonyManager.EXTRA_STATE_IDLE);
        bob.makeCall("8001");
        IncomingCallActivity ringing = host.waitFor(IncomingCallActivity.class, TIMEOUT);
        assertEquals("8002", ((android.widget.TextView) ringing.findViewById(com.renlelia.qixin.R.id.callee_num)).getText().toString());
    }
}
