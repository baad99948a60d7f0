package com.renlelia.qixin.host;

import android.app.Application;
import android.preference.PreferenceManager;

import com.renlelia.qixin.service.JeLog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import stubserver.StubServer;

/**
 * Base of the job tests: the server stand-in runs in-process on this machine (one for the whole run, on a
 * loopback address of its own, since the client's JSON-RPC ports are fixed, 9090 and 9091), the app's own
 * server settings point at it, and the host runs the app as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected static final long TIMEOUT = 20000;
    protected static StubServer server;
    protected Application app;
    protected Host host;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            java.util.Random random = new java.util.Random();
            System.setProperty("stubserver.address", "127.0." + (1 + random.nextInt(250)) + "." + (1 + random.nextInt(250)));
            server = StubServer.start(StubServer.DEFAULT_DOMAIN, 0, 0, 9090, 9091);
            Host.trustServer(StubServer.ADDRESS, server.getRpcHttpsPort());
        }
        app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("qixin.log")) {
            JeLog.setLogWriteType(3); // the app's log to stderr too
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("out_ip", StubServer.ADDRESS).putString("in_ip", StubServer.ADDRESS)
                .putString("xmpp_port", String.valueOf(server.getXmppPort())).commit();
        host = new Host();
    }

    @After
    public void stopHost() {
        host.shutdown();
    }
}
