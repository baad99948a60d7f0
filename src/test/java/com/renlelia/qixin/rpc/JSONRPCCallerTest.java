/*
 * Checks that a request made through JSONRPCCallerAux still reaches its listener after a garbage
 * collection, when the caller is the only object holding that listener.
 */
package com.renlelia.qixin.rpc;

import com.renlelia.qixin.host.AppTest;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/** Every screen's server call: the answer reaches the listener even when a collection runs before the request. */
public class JSONRPCCallerTest extends AppTest {

    @Test
    public void listenerHandedOnlyToTheCallerStillGetsTheAnswer() throws Exception {
        final CountDownLatch answered = new CountDownLatch(1);
        JSONRPCCaller caller = JSONRPCCallerAux.getRPCCaller(app, new JSONRPCCaller.OnRPCJsonRequestListener() {
            @Override
            public void onRequestSuccess(String response) {
                answered.countDown();
            }

            @Override
            public void onRequestFailed(JeJSONRPCException exception) {
                answered.countDown();
            }
        });
        // The collection runs between handing over the listener and sending the request, so a
        // listener held only weakly would be gone before the answer arrives. Success and failure
        // both count down, because only delivery is checked.
        System.gc();
        caller.checkVersionForUpdate("1.0.0");
        assertTrue(answered.await(TIMEOUT, TimeUnit.MILLISECONDS));
    }
}
