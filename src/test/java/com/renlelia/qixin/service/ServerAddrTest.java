/*
 * Checks how ServerAddr reads the server addresses saved as JSON under the "server_addrs"
 * preference and rewrites URLs through its list of source and destination pairs. load saves the
 * JSON and then calls ServerAddr.load on the instance it is given, so a second load can be applied
 * to the same instance to see what a later, shorter JSON replaces.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The server addresses the app stores at its start, and the rewrite of server-given URLs (org file, files, avatars) onto them. */
@RunWith(RobolectricTestRunner.class)
public class ServerAddrTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ServerAddr load(ServerAddr addr, String json) {
        // commit writes synchronously, so the value is already saved when addr.load reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_addrs", json).commit();
        addr.load(context);
        return addr;
    }

    @Test
    public void loadsAddressesAndRewritesUrlsThroughEachPair() {
        ServerAddr addr = load(new ServerAddr(), "{'eimfs.baseUrl':'http://127.0.0.1:9090/fs','eimfs.baseUrlSafe':'https://127.0.0.1:9091/fs',"
                + "'xmpp.login.ip':'127.0.0.1','xmpp.login.port':'5222','eim.http.port':'9090','adjustUrlList':["
                + "{'srcUrl':'http://im.inner:9090','dstUrl':'http://127.0.0.1:9090'},{'srcUrl':'/old/','dstUrl':'/new/'}]}");
        assertEquals("127.0.0.1", addr.mXmppLoginIP);
        assertEquals("5222", addr.mXmppLoginPort);
        assertEquals("http://127.0.0.1:9090/new/org.tar.gz?t=1",
                addr.replaceUrlDomain("http://im.inner:9090/old/org.tar.gz?t=1"));
        // A URL that matches no pair comes back unchanged, and a null URL comes back as an empty
        // string.
        assertEquals("http://other/x", addr.replaceUrlDomain("http://other/x"));
        assertEquals("", addr.replaceUrlDomain(null));
    }

    @Test
    public void missingKeyKeepsWhatWasReadAndDropsOldPairs() {
        ServerAddr addr = load(new ServerAddr(), "{'eimfs.baseUrl':'x','eimfs.baseUrlSafe':'y','xmpp.login.ip':'10.0.0.1',"
                + "'xmpp.login.port':'5222','eim.http.port':'9090','adjustUrlList':[{'srcUrl':'a','dstUrl':'b'}]}");
        assertEquals("b", addr.replaceUrlDomain("a"));
        // The second JSON has only the two file server URLs: the base URL is replaced, the login
        // IP becomes empty, and the "a" to "b" pair from the first load no longer applies.
        load(addr, "{'eimfs.baseUrl':'http://127.0.0.1/fs','eimfs.baseUrlSafe':'https://127.0.0.1/fs'}");
        assertEquals("http://127.0.0.1/fs", addr.mEimfsUrl);
        assertEquals("", addr.mXmppLoginIP);
        assertEquals("a", addr.replaceUrlDomain("a"));
    }
}
