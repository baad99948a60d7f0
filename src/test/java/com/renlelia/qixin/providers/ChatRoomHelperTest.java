/*
 * Stores a group through ChatRoomHelper in a freshly created user database and reads it back
 * through its other queries. Adding the same jid again rewrites the stored room instead of adding
 * a second row, and the member list starts with the admin. Moving the admin puts the new one first
 * and keeps the old one as a member.
 */
package com.renlelia.qixin.providers;

import android.content.Context;

import com.renlelia.qixin.service.ChatRoom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The stored group list and members: admin first, rewritten on refresh, handed over on transfer. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomHelperTest {
    static final String ROOM = "devteam@jeconference.eim.local";
    static final String ALICE = "alice@eim.local", BOB = "bob@eim.local", CAROL = "carol@eim.local";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The admin is passed apart from the users, yet the stored member list counts it: room(ALICE,
     * CAROL, BOB) gives 3 members with ALICE first.
     */
    private static ChatRoom room(String admin, String... users) {
        ChatRoom room = new ChatRoom(ROOM);
        room.setSubject("Dev team");
        room.setAdmin(admin);
        room.setMemberInviteFlag(true);
        room.addAllUser(Arrays.asList(users));
        return room;
    }

    @Test
    public void roomIsStoredOnceWithItsAdminFirstAndTransfersAdmin() {
        SessionHelperTest.openUserDb(context);
        ChatRoomHelper rooms = new ChatRoomHelper(context);
        rooms.addChatRoom(room(ALICE, CAROL, BOB));
        assertEquals(3, rooms.getRoomMembers(ROOM).size());
        assertEquals(ALICE, rooms.getRoomMembers(ROOM).get(0));

        rooms.addChatRoom(room(ALICE, BOB));
        ChatRoom stored = rooms.getChatRoom(ROOM);
        assertEquals(Arrays.asList(ALICE, BOB), stored.getUsers());
        assertEquals("Dev team", stored.getSubject());
        assertTrue(stored.getMemberInviteFlag());
        assertEquals(1, rooms.getChatRoomJids().size());
        assertEquals("Dev team", rooms.getChatRoomNameByJid(ROOM));

        // Only the new admin is set on the passed room; the old admin ALICE stays on as the second
        // member.
        rooms.updateChatRoomAdmin(room(BOB), ALICE);
        assertEquals(Arrays.asList(BOB, ALICE), rooms.getRoomMembers(ROOM));
        assertEquals(BOB, rooms.getChatRoom(ROOM).getAdmin());
        rooms.removeChatRoom(ROOM);
        assertEquals(null, rooms.getChatRoom(ROOM));
    }
}
