/*
 * Stores sessions through SessionHelper and checks the list, paging and unread queries built on
 * them. Storing a session again for the same peer replaces the earlier one, so its message, time
 * and unread count are the latest values rather than sums. Each test starts from an emptied user
 * database.
 */
package com.renlelia.qixin.providers;

import android.content.Context;

import com.renlelia.qixin.service.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The recent-sessions list and unread badges as stored through the app's own provider. */
@RunWith(RobolectricTestRunner.class)
public class SessionHelperTest {
    static final String BOB = "bob@eim.local", ROOM = "devteam@jeconference.eim.local";
    private final Context context = RuntimeEnvironment.getApplication();
    private SessionHelper sessions;

    /** A fresh user store, as login opens it. */
    static void openUserDb(Context context) {
        // Deleting the file first leaves no rows from an earlier test before createUserDB opens
        // the store again.
        UserDataProvider.deleteDatabase(context, "unit_dyqx.db");
        UserDataProvider.createUserDB(context, "unit", "unit-key");
    }

    @Before
    public void setUp() {
        openUserDb(context);
        sessions = new SessionHelper(context);
    }

    private void store(String jid, String name, String last, int unread, long time) {
        // The jid carries a /mobile resource, yet every lookup below uses the bare jid, and
        // getParticipant returns it bare.
        Session s = new Session(jid + "/mobile");
        s.setParticipantName(name);
        s.setLastMessage(last);
        s.setUnRead(unread);
        s.setTimeStamp(new Date(time));
        sessions.addSession(s);
    }

    @Test
    public void sessionsListNewestFirstOnePerPeerWithUnreadTotals() {
        long t = 1797300000000L;
        store(BOB, "Bob", "hi", 2, t);
        store(ROOM, "Dev team", "meeting at 3", 3, t + 60000);
        store(BOB, "Bob", "are you there?", 1, t + 120000);

        // Paging takes a limit and an offset: (10, 0) returns both peers newest first, while (1,
        // 1) returns only the second one, the room.
        List<Session> page = sessions.getSessionLists(10, 0);
        assertEquals(2, page.size());
        assertEquals(BOB, page.get(0).getParticipant());
        assertEquals("are you there?", page.get(0).getLastMessage());
        assertEquals(ROOM, sessions.getSessionLists(1, 1).get(0).getParticipant());
        // Bob's second store sets his unread count to 1 instead of adding it to 2, so the total is
        // 1 plus the room's 3, which is 4.
        assertEquals(4, sessions.getTotalUnRead());
        assertArrayEquals(new String[] {"2", "4", "Bob", "are you there?"}, sessions.getUnReadInfo());
        assertEquals(Arrays.asList(ROOM), sessions.getSessionJidLists(true));

        sessions.deleteUnRead(BOB);
        assertEquals(3, sessions.getUnReadCount(null));
        assertEquals(0, sessions.getUnReadCount(BOB));
        // Clearing the unread count leaves the session's time untouched.
        assertEquals(new Date(t + 120000), sessions.getSession(BOB).getTimeStamp());
        sessions.delSession(ROOM);
        assertEquals(1, sessions.getSessionLists(10, 0).size());
    }
}
