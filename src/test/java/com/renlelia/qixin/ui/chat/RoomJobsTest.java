/*
 * Runs chat room scenarios end to end, with the app signed in as alice and checked through its
 * screens and its ChatRoomHelper store, while inner Peer clients watch the server side. Each test
 * first creates its peers through peer(), so closePeers can disconnect them. It then calls
 * login(), which sets alice and devteam and makes the room parsers take turns, and must come
 * before aliceRoom or openSettings, which read alice. Navigation helpers find rows by visible text
 * and step the app until they appear, and Peer.event and Peer.message run the app until a matching
 * packet has arrived and then consume it.
 */
package com.renlelia.qixin.ui.chat;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.qixin.R;
import com.renlelia.qixin.host.AppTest;
import com.renlelia.qixin.pktextension.ChatRoomCreatEvent;
import com.renlelia.qixin.pktextension.ChatRoomDeleteEvent;
import com.renlelia.qixin.pktextension.ChatRoomExitEvent;
import com.renlelia.qixin.pktextension.ChatRoomRemoveUserEvent;
import com.renlelia.qixin.pktextension.ChatRoomTransferAdminEvent;
import com.renlelia.qixin.pktextension.ChatRoomUpdateEvent;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Chat room jobs from the program's start: the app is alice; bob and carol are plain Smack
 * clients that see what she does and act on their side. Rooms that a job changes are made fresh
 * by bob, so the seeded room stays as it is for other tests.
 */
public class RoomJobsTest extends AppTest {
    /**
     * Namespace of room events and room iqs; the same constant object is also the lock the wrapped
     * parsers share in login.
     */
    private static final String NS = "http://ejiahe.com/eim/chatRoom";
    /**
     * Peer here names the inner class below, which hides the same-named class of this package.
     */
    private final List<Peer> peers = new ArrayList<Peer>();
    private String alice;
    /**
     * Jid of the seeded room on the jeconference subdomain, set in login.
     */
    private String devteam;

    @After
    public void closePeers() {
        host.run(500); // room events still on their way land before the app shuts down
        // Disconnecting after the wait lets late room events be handled first.
        for (Peer m : peers) {
            m.conn.disconnect();
        }
    }

    // ---- list my groups and open one

    @Test
    public void groupsListShowsMyRoomsAndOpensTheOneTapped() throws Exception {
        Peer bob = peer("bob");
        login();
        aliceRoom(bob, "Zoo"); // listed after the seeded room
        // openRoom scrolls the room list until the row appears and returns only once the chat
        // shows the subject as its title.
        openRoom("Dev team");
    }

    // ---- create a group from picked members (the "+" entry); one pick (the groups list's) opens a 1:1 chat instead

    @Test
    public void pickedMembersMakeANewRoomAndOnePickOpensAChat() throws Exception {
        Peer bob = peer("bob");
        Peer carol = peer("carol");
        login();
        plusEntry(host.waitFor(MainActivity.class, TIMEOUT), R.string.new_room);
        host.waitFor(PickMemberActivity.class, TIMEOUT);
        pick("Bob");
        pick("Carol");
        host.click(R.id.pick_member_ok_btn);
        // Matching on alice as operator separates the room the app just made from rooms the peers
        // create.
        ChatRoomCreatEvent made = bob.event(ChatRoomCreatEvent.class, e -> alice.equals(e.getOperatorJid()));
        String room = made.getChatRoomJid();
        carol.event(ChatRoomCreatEvent.class, e -> room.equals(e.getChatRoomJid()));
        // The expected subject is the app's default: the room_who_create pattern filled with
        // alice's nickname.
        String subject = String.format(app.getString(R.string.room_who_create),
                VcardHelper.getHelperInstance(app).getNickNameByJid(alice));
        assertEquals(subject, made.getChatRoom().getSubject());
        assertEquals(alice, made.getChatRoom().getAdmin());
        // waitForChat compares the jid carried in the top activity's intent data, so a room jid
        // works like a user jid.
        ChatActivity chat = waitForChat(room);
        host.waitUntil("chat titled " + subject, TIMEOUT, () -> subject.equals(title(chat)));

        host.back();
        openGroups();
        // In the groups list this button opens the picker for a single pick, which leads to a
        // one-to-one chat with bob rather than a new room.
        host.click(R.id.tab_right_btn);
        host.waitFor(PickMemberActivity.class, TIMEOUT);
        pick("Bob");
        host.click(R.id.pick_member_ok_btn);
        waitForChat(bob.jid);
    }

    /** The same, picked through the company as a new user would: a department opened, a member ticked in each. */
    @Test
    public void membersPickedThroughTheCompanyMakeANewRoom() throws Exception {
        Peer bob = peer("bob");
        Peer carol = peer("carol");
        login();
        plusEntry(host.waitFor(MainActivity.class, TIMEOUT), R.string.new_room);
        host.waitFor(PickMemberActivity.class, TIMEOUT);
        // The company is chosen first so its department tree fills.
        clickItem((ListView) host.view(R.id.tenement_list), "Demo Corp");
        ListView tree = (ListView) host.view(R.id.official_tree_list);
        ListView members = (ListView) host.view(R.id.sectionList);
        clickItem(tree, "Demo Corp"); // the company's top department opens to its own
        clickItem(tree, "Development");
        // Tapping the member row itself ticks it, while department rows go through clickItem to
        // open.
        rowOf(members, "Bob Li").performClick();
        clickItem(tree, "Sales");
        rowOf(members, "Carol Wang").performClick();
        host.click(R.id.pick_member_ok_btn);
        String room = bob.event(ChatRoomCreatEvent.class, e -> alice.equals(e.getOperatorJid())).getChatRoomJid();
        carol.event(ChatRoomCreatEvent.class, e -> room.equals(e.getChatRoomJid()));
        waitForChat(room);
        // The members are compared as sets, so order and repeats are ignored, and the store must
        // hold exactly the three.
        host.waitUntil("room of the three kept", TIMEOUT, () -> new HashSet<String>(Arrays.asList(alice, bob.jid, carol.jid))
                .equals(new HashSet<String>(ChatRoomHelper.getHelperInstance(app).getRoomMembers(room))));
    }

    // ---- chat in a room

    @Test
    public void roomTextReachesTheOtherMembersAndTheirsShowsHere() throws Exception {
        Peer bob = peer("bob");
        Peer carol = peer("carol");
        login();
        ChatActivity chat = openRoom("Dev team");
        host.typeInto(R.id.chat_message_input, "hello team");
        host.click(R.id.chat_sendmessage_btn);
        Message got = bob.message(m -> "hello team".equals(m.getBody()));
        // A room message reaches members from the room jid with alice's full jid as the resource
        // part.
        assertEquals(devteam + "/" + alice, got.getFrom());
        carol.message(m -> "hello team".equals(m.getBody()));

        // bob writes to the room jid, so the app gets it as a room line.
        bob.say(devteam, "hi alice");
        host.waitUntil("bob's line shown", TIMEOUT, () -> shows(chat.findViewById(R.id.chat_messages_list), "hi alice"));
    }

    // ---- phone conference with the room's members

    @Test
    public void roomCallOpensAConferenceOfItsMembers() throws Exception {
        Peer carol = peer("carol");
        // The app runs as bob here, so alice and devteam stay unset and the room address is built
        // in full on the next line.
        loginAs("bob"); // a member: the room's own setting allows it
        // carol's message to the seeded room gives bob's app a session row for it in the message
        // list, where openSession looks.
        carol.say(StubServer.SEED_ROOM + "@jeconference." + server.getDomain(), "call us");
        openSession("Dev team");
        host.click(R.id.tab_call);
        ConfOperationActivity conf = host.waitFor(ConfOperationActivity.class, TIMEOUT);
        host.waitUntil("members listed", TIMEOUT, () -> shows(conf.getWindow().getDecorView(), "Alice Zhang")
                && shows(conf.getWindow().getDecorView(), "Carol Wang"));
    }

    // ---- settings: name and privileges

    @Test
    public void adminRenamesTheRoomAndLocksLeavingAndMembersSeeIt() throws Exception {
        Peer bob = peer("bob");
        login();
        // carol is added so the room has a member besides alice and bob.
        String room = aliceRoom(bob, "Rename me", "carol");
        openRoom("Rename me");
        ChatRoomSettingActivity settings = openSettings();
        host.click(R.id.subject_layout);
        // The rename dialog is the newest dialog after tapping the subject row.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.room_subject_edit)).setText("Renamed");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // bob, as a member, is told of the new subject through an update event.
        ChatRoomUpdateEvent up = bob.event(ChatRoomUpdateEvent.class, e -> room.equals(e.getChatRoomJid()));
        assertEquals("Renamed", up.getSubject());
        host.waitUntil("new name shown", TIMEOUT,
                () -> "Renamed".equals(((TextView) settings.findViewById(R.id.subject_text)).getText().toString()));

        host.view(R.id.allow_exit_switch_btn).performClick();
        up = bob.event(ChatRoomUpdateEvent.class, e -> room.equals(e.getChatRoomJid()));
        // Only the exit flag changed: leaving is now off while inviting stays on.
        assertFalse(up.isMemberExitEnabled());
        assertTrue(up.isMemberInviteEnabled());
        // The device's own copy of the room must keep the new flag as well.
        host.waitUntil("kept", TIMEOUT, () -> !ChatRoomHelper.getHelperInstance(app).getChatRoom(room).getMemberExitFlag());
    }

    /** A room the device no longer holds (its row gone, as when it was dissolved meanwhile): its settings just close. */
    @Test
    public void settingsOfARoomNoLongerStoredCloseBackToTheChat() throws Exception {
        login();
        ChatActivity chat = openRoom("Dev team");
        // Deleting the row behind the open chat makes the settings screen find no room.
        ChatRoomHelper.getHelperInstance(app).removeChatRoom(devteam);
        host.click(R.id.tab_setting);
        // The same ChatActivity instance being on top shows the settings closed rather than a new
        // chat opening.
        assertSame(chat, host.waitFor(ChatActivity.class, TIMEOUT));
    }

    // ---- add members

    @Test
    public void pickedContactsJoinTheRoom() throws Exception {
        Peer bob = peer("bob");
        Peer carol = peer("carol");
        login();
        String room = aliceRoom(bob, "Add to me");
        openRoom("Add to me");
        // "add_btn" is a control cell in the member grid, found by its jid like a member.
        clickGridItem(openSettings(), "add_btn");
        host.waitFor(PickMemberActivity.class, TIMEOUT);
        pick("Carol");
        host.click(R.id.pick_member_ok_btn);
        ChatRoomUpdateEvent up = carol.event(ChatRoomUpdateEvent.class, e -> room.equals(e.getChatRoomJid()));
        // The update names exactly one invited jid, carol's.
        assertEquals(Collections.singletonList(carol.jid), up.getInviteUserJids());
        // After the pick the app comes back to the room settings.
        ChatRoomSettingActivity settings = host.waitFor(ChatRoomSettingActivity.class, TIMEOUT);
        host.waitUntil("carol shown", TIMEOUT, () -> gridPosition(settings, carol.jid) >= 0);
    }

    // ---- admin removes a member

    @Test
    public void adminRemovesAMemberAndTheMemberIsTold() throws Exception {
        Peer bob = peer("bob");
        Peer carol = peer("carol");
        login();
        String room = aliceRoom(bob, "Remove from me", "carol");
        openRoom("Remove from me");
        ChatRoomSettingActivity settings = openSettings();
        // The delete control cell comes first, then the member to remove.
        clickGridItem(settings, "delete_btn");
        clickGridItem(settings, alice);
        // Tapping the admin's own cell is refused with a toast and sends nothing.
        assertEquals(app.getString(R.string.not_allow_delete_admin), lastToast());
        clickGridItem(settings, carol.jid);
        ChatRoomRemoveUserEvent out = carol.event(ChatRoomRemoveUserEvent.class, e -> room.equals(e.getChatRoomJid()));
        assertEquals(alice, out.getOperatorJid());
        // The remaining member bob learns of the removal through an update listing carol.
        ChatRoomUpdateEvent up = bob.event(ChatRoomUpdateEvent.class, e -> room.equals(e.getChatRoomJid()));
        assertEquals(Collections.singletonList(carol.jid), up.getRemoveUserJids());
        host.waitUntil("carol gone", TIMEOUT, () -> gridPosition(settings, carol.jid) < 0);
        // Removing carol must not drop alice from the stored member list.
        assertTrue(ChatRoomHelper.getHelperInstance(app).getRoomMembers(room).contains(alice));
    }

    // ---- transfer admin

    @Test
    public void adminHandsTheRoomToAMember() throws Exception {
        Peer bob = peer("bob");
        login();
        String room = aliceRoom(bob, "Hand me over", "carol");
        openRoom("Hand me over");
        ChatRoomSettingActivity settings = openSettings();
        host.click(R.id.transfer_admin_layout);
        ChatRoomCheckAllActivity all = host.waitFor(ChatRoomCheckAllActivity.class, TIMEOUT);
        RecyclerView list = (RecyclerView) all.findViewById(R.id.room_more_members_list_view);
        // A one-element array lets the lambda hand the found row out, since lambdas capture only
        // effectively final locals.
        View[] row = new View[1];
        host.waitUntil("bob listed", TIMEOUT, () -> (row[0] = child(list, "Bob Li")) != null);
        row[0].performClick();
        // One step lets the confirmation dialog appear before clickDialog presses it.
        host.step();
        clickDialog(DialogAction.POSITIVE);
        ChatRoomTransferAdminEvent to = bob.event(ChatRoomTransferAdminEvent.class, e -> room.equals(e.getChatRoomJid()));
        assertEquals(bob.jid, to.getAdminJid());
        // The app returns to the settings screen it left, not a new one.
        assertSame(settings, host.waitFor(ChatRoomSettingActivity.class, TIMEOUT));
        assertEquals(app.getString(R.string.room_transfer_suc), lastToast());
        // The exit button now reads exit_room, which shows alice is no longer admin.
        host.waitUntil("no longer admin", TIMEOUT,
                () -> app.getString(R.string.exit_room).equals(((TextView) settings.findViewById(R.id.btn_exit_session)).getText().toString()));
        assertEquals(View.GONE, settings.findViewById(R.id.transfer_admin_layout).getVisibility());
    }

    // ---- leave or dissolve

    @Test
    public void adminDissolvesAndMemberLeaves() throws Exception {
        Peer bob = peer("bob");
        login();
        String mine = aliceRoom(bob, "Dissolve me");
        openRoom("Dissolve me");
        openSettings();
        // As admin, the exit button dissolves the room, confirmed in the next dialog.
        host.click(R.id.btn_exit_session);
        host.step();
        clickDialog(DialogAction.POSITIVE);
        ChatRoomDeleteEvent gone = bob.event(ChatRoomDeleteEvent.class, e -> mine.equals(e.getChatRoomJid()));
        assertEquals(alice, gone.getOperatorJid());
        // After dissolving, the app goes back to the room list and drops the stored room.
        host.waitFor(ChatRoomActivity.class, TIMEOUT);
        assertNull(ChatRoomHelper.getHelperInstance(app).getChatRoom(mine));

        // bob creates and keeps this room, so alice is only a member and the same button means
        // leaving.
        String theirs = bob.createRoom("Leave me", alice);
        // The message gives alice a session row to open the room from.
        bob.say(theirs, "stay?");
        // Back from the room list to the main screen, where openSession starts.
        host.back();
        openSession("Leave me");
        openSettings();
        host.click(R.id.btn_exit_session);
        host.step();
        clickDialog(DialogAction.POSITIVE);
        ChatRoomExitEvent left = bob.event(ChatRoomExitEvent.class, e -> theirs.equals(e.getChatRoomJid()));
        assertEquals(alice, left.getOperatorJid());
        // Leaving ends on the main screen, and the room is gone from the store.
        host.waitFor(MainActivity.class, TIMEOUT);
        assertNull(ChatRoomHelper.getHelperInstance(app).getChatRoom(theirs));
    }

    // ---- react to others' room events

    @Test
    public void roomEventsFromOthersReachTheOpenChat() throws Exception {
        Peer bob = peer("bob");
        login();
        String room = bob.createRoom("Bob's room", alice);
        bob.say(room, "welcome");
        ChatActivity chat = openSession("Bob's room");

        // The raw update goes to the server as bob's iq, and the app must retitle the open chat.
        bob.room("<updateChatRoom><chatRoom jid=\"" + room + "\"><subject>Bob's place</subject></chatRoom></updateChatRoom>");
        host.waitUntil("renamed", TIMEOUT, () -> "Bob's place".equals(title(chat)));

        // Removing alice makes the app show a dialog naming bob's nickname and the quoted new
        // subject.
        bob.room("<updateChatRoom><chatRoom jid=\"" + room + "\"><removeUsers><user jid=\"" + alice + "\"/></removeUsers></chatRoom></updateChatRoom>");
        host.waitUntil("told of removal", TIMEOUT, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(String.format(app.getString(R.string.room_remove_you), "Bob Li", "\"Bob's place\""),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // Confirming the dialog closes the chat, returns to the main screen and drops the stored
        // room.
        clickDialog(DialogAction.POSITIVE);
        host.waitFor(MainActivity.class, TIMEOUT);
        assertNull(ChatRoomHelper.getHelperInstance(app).getChatRoom(room));
    }

    // ---- helpers

    private void login() {
        // alice is set before loginAs so helpers that read it see the jid.
        alice = server.jid("alice");
        loginAs("alice");
        // The app's room parsers keep state in a field, which is safe in its own process with one
        // connection; here the peers' connections share Smack's registry, so they take turns.
        ProviderManager pm = ProviderManager.getInstance();
        // The app's own parsers are fetched first so the wrappers below can delegate to them.
        final PacketExtensionProvider events = (PacketExtensionProvider) pm.getExtensionProvider("jeEvent", NS);
        final IQProvider replies = (IQProvider) pm.getIQProvider("jeExtension", NS);
        // Adding under the same element name and namespace replaces the registered provider, so
        // every connection in the process now parses through the wrapper.
        pm.addExtensionProvider("jeEvent", NS, new PacketExtensionProvider() {
            @Override
            public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
                synchronized (NS) {
                    return events.parseExtension(parser);
                }
            }
        });
        pm.addIQProvider("jeExtension", NS, new IQProvider() {
            @Override
            public IQ parseIQ(XmlPullParser parser) throws Exception {
                synchronized (NS) {
                    return replies.parseIQ(parser);
                }
            }
        });
        // The seeded room lives on the jeconference subdomain under the name StubServer.SEED_ROOM.
        devteam = StubServer.SEED_ROOM + "@jeconference." + server.getDomain();
    }

    /** The contacts tab's groups row: the room list. */
    private ChatRoomActivity openGroups() {
        MainActivity main = host.waitFor(MainActivity.class, TIMEOUT);
        showTabs(main, 1, 2, 3, 0, 2); // every tab, then the contacts tab again
        // The groups row of the contacts tab opens the room list.
        host.click(R.id.groups);
        return host.waitFor(ChatRoomActivity.class, TIMEOUT);
    }

    /** From the main screen, through the room list, into the room's chat. */
    private ChatActivity openRoom(String subject) {
        RecyclerView list = (RecyclerView) openGroups().findViewById(R.id.room_list_view);
        View[] row = new View[1];
        // Each check scrolls the list afresh, so a row still loading is found on a later check.
        host.waitUntil("room " + subject + " listed", TIMEOUT, () -> (row[0] = scrollTo(list, subject)) != null);
        row[0].performClick();
        ChatActivity chat = host.waitFor(ChatActivity.class, TIMEOUT);
        // Returning only once the title matches means the chat has loaded its room.
        host.waitUntil("chat titled " + subject, TIMEOUT, () -> subject.equals(title(chat)));
        return chat;
    }

    /** From the main screen's message list into the room's chat. */
    private ChatActivity openSession(String subject) {
        MainActivity main = host.waitFor(MainActivity.class, TIMEOUT);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        AdapterView<?> sessions = (AdapterView<?>) main.findViewById(R.id.session_list);
        View[] row = new View[1];
        host.waitUntil("session " + subject + " listed", TIMEOUT, () -> (row[0] = child(sessions, subject)) != null);
        // AdapterView clicks need the row's adapter position, taken from the view itself.
        sessions.performItemClick(row[0], sessions.getPositionForView(row[0]), 0);
        ChatActivity chat = host.waitFor(ChatActivity.class, TIMEOUT);
        host.waitUntil("chat titled " + subject, TIMEOUT, () -> subject.equals(title(chat)));
        return chat;
    }

    private ChatRoomSettingActivity openSettings() {
        host.click(R.id.tab_setting);
        ChatRoomSettingActivity settings = host.waitFor(ChatRoomSettingActivity.class, TIMEOUT);
        // alice's cell in the grid shows the member list has loaded, so login() must have run.
        host.waitUntil("members shown", TIMEOUT, () -> gridPosition(settings, alice) >= 0);
        return settings;
    }

    private static String title(ChatActivity chat) {
        return ((TextView) chat.findViewById(R.id.group_name)).getText().toString();
    }

    private ChatActivity waitForChat(String jid) {
        // Both checks are needed, since another activity or a chat with a different jid may be on
        // top while the app is still switching.
        host.waitUntil("chat with " + jid, TIMEOUT, () -> host.top() instanceof ChatActivity
                && jid.equals(Contact.getJidFromUri(host.top().getIntent().getData())));
        return (ChatActivity) host.top();
    }

    /** Types the name into the picker's search and checks the row found. */
    private void pick(String name) {
        // The search box opens on a touch, so it is tapped before typing.
        tap(host.view(R.id.pick_members_search_edit));
        host.typeInto(R.id.pick_members_search_edit, name);
        ListView found = (ListView) host.view(R.id.pick_members_search_list);
        View[] row = new View[1];
        host.waitUntil(name + " found", TIMEOUT, () -> (row[0] = child(found, name)) != null);
        row[0].performClick();
        // A step lets the tick take effect before the next pick or the OK button.
        host.step();
    }

    /** Clicks the list's item that shows the text. */
    private void clickItem(ListView list, String text) {
        View row = rowOf(list, text);
        // The id is given as 0, since it is not used here.
        list.performItemClick(row, list.getPositionForView(row), 0);
        host.step();
    }

    /** The list's row that shows the text, scrolled into view. */
    private View rowOf(ListView list, String text) {
        View[] row = new View[1];
        host.waitUntil(text + " listed", TIMEOUT, () -> {
            // Each check first looks at the laid-out children, then selects positions 0, 1 and so
            // on, stepping after each so the list lays out and a row further down can appear.
            for (int i = 0; (row[0] = child(list, text)) == null && i < list.getCount(); i++) {
                list.setSelection(i);
                host.step();
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Where the settings' member grid shows the member (or control cell) jid, or -1. */
    private static int gridPosition(ChatRoomSettingActivity settings, String jid) {
        AdapterView<?> grid = (AdapterView<?>) settings.findViewById(R.id.gridview);
        // A grid without an adapter counts as empty, so the result is -1 until members load.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // Every grid item, control cells included, is a Member with a jid.
            if (jid.equals(((com.renlelia.qixin.service.Member) grid.getAdapter().getItem(i)).getJid())) {
                return i;
            }
        }
        return -1;
    }

    private void clickGridItem(ChatRoomSettingActivity settings, String jid) {
        AdapterView<?> grid = (AdapterView<?>) settings.findViewById(R.id.gridview);
        int at = gridPosition(settings, jid);
        assertTrue(jid + " in the grid", at >= 0);
        // getChildAt takes an index among visible children, so the first visible position is
        // subtracted, e.g. position 7 with position 4 first visible gives child 3.
        grid.performItemClick(grid.getChildAt(at - grid.getFirstVisiblePosition()), at, at);
        host.step();
    }

    /** A finger down and up on the view, as a tap that opens a search box. */
    private void tap(View v) {
        // obtain takes down time, event time, action, x, y and meta state, so this is a touch at
        // (1, 1) with zero times.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        host.step();
    }

    /** The row of the list that shows the text, scrolled into view, or null. */
    private View scrollTo(RecyclerView list, String text) {
        View v = child(list, text);
        // Scrolls one position at a time and rechecks after a step, up to the adapter's item
        // count.
        for (int i = 0; v == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            host.step();
            v = child(list, text);
        }
        return v;
    }

    /** The child of the list that shows the text somewhere, or null. */
    private static View child(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        // Only views on screen count, and the match is by substring, so "Bob" also matches "Bob
        // Li".
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        // Groups are searched depth first, so text in any nested TextView counts.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Peer peer(String user) throws Exception {
        // Every peer is recorded so closePeers disconnects it after the test.
        Peer m = new Peer(user);
        peers.add(m);
        return m;
    }

    /** A fresh room made by bob with alice and the others, handed to alice as its admin. */
    private String aliceRoom(Peer bob, String subject, String... others) {
        // alice comes first, then the others, e.g. others {"carol"} gives alice's jid and carol's
        // jid.
        String[] jids = new String[others.length + 1];
        jids[0] = alice;
        for (int i = 0; i < others.length; i++) {
            jids[i + 1] = server.jid(others[i]);
        }
        String room = bob.createRoom(subject, jids);
        // bob creates the room as its admin, then hands admin to alice.
        bob.room("<transferAdmin><chatRoom jid=\"" + room + "\"/><user jid=\"" + alice + "\"/></transferAdmin>");
        // bob's own transfer event is consumed so later event calls do not find it.
        bob.event(ChatRoomTransferAdminEvent.class, e -> room.equals(e.getChatRoomJid()));
        // The app must also store alice as admin before a test opens the room.
        host.waitUntil("alice admin of " + subject, TIMEOUT, () -> {
            ChatRoom r = ChatRoomHelper.getHelperInstance(app).getChatRoom(room);
            return r != null && alice.equals(r.getAdmin());
        });
        return room;
    }

    /** Another room member: a plain Smack client logged in as a seeded user. */
    private final class Peer {
        final XMPPConnection conn;
        final String jid;
        /**
         * Filled from Smack's thread and scanned from the test thread; the concurrent queue allows
         * that without locking.
         */
        final LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<Message>();

        Peer(String user) throws Exception {
            ConnectionConfiguration cc = new ConnectionConfiguration(StubServer.ADDRESS, server.getXmppPort(), server.getDomain());
            cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            conn = new XMPPConnection(cc);
            conn.connect();
            // The listener comes before login so messages sent right after login are kept.
            conn.addPacketListener(p -> got.add((Message) p), new PacketTypeFilter(Message.class));
            conn.login(user, server.password(user), "test");
            jid = server.jid(user);
        }

        /** Sends a jeconference request; fails on no answer or an error. */
        IQ room(final String op) {
            // The request is an anonymous iq whose child is the op wrapped in a jeExtension
            // element of NS.
            IQ iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    return "<jeExtension xmlns='" + NS + "'>" + op + "</jeExtension>";
                }
            };
            iq.setType(IQ.Type.SET);
            iq.setTo("jeconference." + server.getDomain());
            PacketCollector c = conn.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
            conn.sendPacket(iq);
            IQ r = (IQ) c.nextResult(TIMEOUT);
            c.cancel();
            // No answer within TIMEOUT, or any type other than RESULT, fails the test.
            assertTrue(op + " answered", r != null && r.getType() == IQ.Type.RESULT);
            return r;
        }

        String createRoom(String subject, String... jids) {
            StringBuilder users = new StringBuilder();
            for (String j : jids) {
                users.append("<user jid=\"").append(j).append("\"/>");
            }
            room("<createChatRoom><subject>" + subject + "</subject><inviteUsers>" + users + "</inviteUsers></createChatRoom>");
            // The room is found by its creation event's subject, so rooms made in one test need
            // distinct subjects.
            return event(ChatRoomCreatEvent.class, e -> e.getChatRoom().getSubject().equals(subject)).getChatRoomJid();
        }

        void say(String to, String body) {
            Message m = new Message(to, Message.Type.chat);
            m.setBody(body);
            conn.sendPacket(m);
        }

        /** Runs the app until this member got a room event of that kind that matches. */
        <T extends PacketExtension> T event(final Class<T> kind, final Predicate<T> match) {
            final Object[] found = new Object[1];
            host.waitUntil(jid + " told " + kind.getSimpleName(), TIMEOUT, () -> {
                // The matched message is removed, so a later call with the same kind and match
                // finds the next one instead.
                for (Message m : got) {
                    PacketExtension e = m.getExtension("jeEvent", NS);
                    if (kind.isInstance(e) && match.test(kind.cast(e))) {
                        got.remove(m);
                        found[0] = e;
                        return true;
                    }
                }
                return false;
            });
            // found is empty only if waitUntil returned without a match.
            return kind.cast(found[0]);
        }

        Message message(final Predicate<Message> match) {
            final Message[] found = new Message[1];
            host.waitUntil(jid + " got a message", TIMEOUT, () -> {
                for (Message m : got) {
                    // Messages without a body, such as bare room events, never reach match.
                    if (m.getBody() != null && match.test(m)) {
                        got.remove(m);
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }
    }
}
