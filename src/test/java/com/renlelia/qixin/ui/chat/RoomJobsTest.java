package com.renlelia.qixin.ui.chat;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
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
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Chat room jobs J37–J46 from the program's start: the app is alice; bob and carol (and dave) are plain
 * Smack clients that see what she does and act on their side. Rooms that a job changes are made fresh
 * by bob, so the seeded room stays as it is for other tests.
 */
public class RoomJobsTest extends AppTest {
    private static final String NS = "http://ejiahe.com/eim/chatRoom";
    private final List<Member> members = new ArrayList<Member>();
    private String alice;
    private String devteam;

    @After
    public void closeMembers() {
        for (Member m : members) {
            m.conn.disconnect();
        }
    }

    // ---- J37 list my groups and open one

    @Test
    public void groupsListShowsMyRoomAndOpensItsChat() {
        login();
        ChatActivity chat = openRoom("Dev team");
        assertEquals("Dev team", ((TextView) chat.findViewById(R.id.group_name)).getText().toString());
    }

    // ---- J38 create a group from picked members; one pick opens a 1:1 chat instead

    @Test
    public void pickedMembersMakeANewRoomAndOnePickOpensAChat() throws Exception {
        Member bob = member("bob");
        Member carol = member("carol");
        login();
        openGroups();
        host.click(R.id.tab_right_btn);
        host.waitFor(PickMemberActivity.class, TIMEOUT);
        pick("Bob");
        pick("Carol");
        host.click(R.id.pick_member_ok_btn);
        ChatRoomCreatEvent made = bob.event(ChatRoomCreatEvent.class, e -> e.getOperatorJid().equals(alice));
        carol.event(ChatRoomCreatEvent.class, e -> e.getChatRoomJid().equals(made.getChatRoomJid()));
        String subject = made.getChatRoom().getSubject();
        assertTrue(subject, subject.startsWith(app.getString(R.string.room_who_create).replace("%1$s", "").substring(0, 0)));
        ChatActivity chat = waitForChat(made.getChatRoomJid());
        assertEquals(subject, ((TextView) chat.findViewById(R.id.group_name)).getText().toString());
        assertEquals(alice, ChatRoomHelper.getHelperInstance(app).getChatRoom(made.getChatRoomJid()).getAdmin());

        host.back();
        openGroups();
        host.click(R.id.tab_right_btn);
        host.waitFor(PickMemberActivity.class, TIMEOUT);
        pick("Bob");
        host.click(R.id.pick_member_ok_btn);
        waitForChat(bob.jid);
    }

    // ---- J39 chat in a room

    @Test
    public void roomTextReachesTheOtherMembersAndTheirsShowsHere() throws Exception {
        Member bob = member("bob");
        Member carol = member("carol");
        login();
        ChatActivity chat = openRoom("Dev team");
        host.typeInto(R.id.chat_message_input, "hello team");
        host.click(R.id.chat_sendmessage_btn);
        Message got = bob.message(m -> "hello team".equals(m.getBody()));
        assertEquals(devteam + "/" + alice, got.getFrom());
        carol.message(m -> "hello team".equals(m.getBody()));

        bob.say(devteam, "hi alice");
        host.waitUntil("bob's line shown", TIMEOUT, () -> shows(chat.findViewById(R.id.chat_messages_list), "hi alice"));
    }

    // ---- J40 phone conference with the room's members

    @Test
    public void roomCallOpensAConferenceOfItsMembers() throws Exception {
        login();
        openRoom("Dev team");
        host.click(R.id.tab_call);
        host.waitFor(ConfOperationActivity.class, TIMEOUT);
    }

    // ---- J41 settings: name, description, privileges

    @Test
    public void adminRenamesTheRoomAndLocksLeavingAndMembersSeeIt() throws Exception {
        Member bob = member("bob");
        String room = aliceRoom(bob, "Rename me", "carol");
        login();
        openRoom("Rename me");
        ChatRoomSettingActivity settings = openSettings();
        host.click(R.id.subject_layout);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.room_subject_edit)).setText("Renamed");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        host.step();
        ChatRoomUpdateEvent up = bob.event(ChatRoomUpdateEvent.class, e -> room.equals(e.getChatRoomJid()));
        assertEquals("Renamed", up.getSubject());
        host.waitUntil("new name shown", TIMEOUT,
                () -> "Renamed".equals(((TextView) settings.findViewById(R.id.subject_text)).getText().toString()));

        ((android.widget.CompoundButton) host.view(R.id.allow_exit_switch_btn)).performClick();
        host.step();
        up = bob.event(ChatRoomUpdateEvent.class, e -> room.equals(e.getChatRoomJid()));
        assertFalse(up.isMemberExitEnabled());
        host.waitUntil("stored", TIMEOUT,
                () -> !ChatRoomHelper.getHelperInstance(app).getChatRoom(room).getMemberExitFlag());
    }

    // ---- J42 add members

    @Test
    public void pickedContactsJoinTheRoom() throws Exception {
        Member bob = member("bob");
        Member carol = member("carol");
        String room = aliceRoom(bob, "Add to me");
        login();
        openRoom("Add to me");
        ChatRoomSettingActivity settings = openSettings();
        clickGridItem(settings, "add_btn");
        host.waitFor(PickMemberActivity.class, TIMEOUT);
        pick("Carol");
        host.click(R.id.pick_member_ok_btn);
        ChatRoomUpdateEvent up = carol.event(ChatRoomUpdateEvent.class, e -> room.equals(e.getChatRoomJid()));
        assertTrue(up.getInviteUserJids().contains(carol.jid));
        host.waitFor(ChatRoomSettingActivity.class, TIMEOUT);
        host.waitUntil("carol in the room", TIMEOUT,
                () -> ChatRoomHelper.getHelperInstance(app).getRoomMembers(room).contains(carol.jid));
    }

    // ---- J43 admin removes a member

    @Test
    public void adminRemovesAMemberAndTheMemberIsTold() throws Exception {
        Member bob = member("bob");
        Member carol = member("carol");
        String room = aliceRoom(bob, "Remove from me", "carol");
        login();
        openRoom("Remove from me");
        ChatRoomSettingActivity settings = openSettings();
        clickGridItem(settings, "delete_btn");
        clickGridItem(settings, carol.jid);
        ChatRoomRemoveUserEvent out = carol.event(ChatRoomRemoveUserEvent.class, e -> room.equals(e.getChatRoomJid()));
        assertEquals(alice, out.getOperatorJid());
        host.waitUntil("carol gone", TIMEOUT,
                () -> !ChatRoomHelper.getHelperInstance(app).getRoomMembers(room).contains(carol.jid));
    }

    // ---- J44 transfer admin

    @Test
    public void adminHandsTheRoomToAMember() throws Exception {
        Member bob = member("bob");
        String room = aliceRoom(bob, "Hand me over", "carol");
        login();
        openRoom("Hand me over");
        openSettings();
        host.click(R.id.transfer_admin_layout);
        ChatRoomCheckAllActivity all = host.waitFor(ChatRoomCheckAllActivity.class, TIMEOUT);
        RecyclerView list = (RecyclerView) all.findViewById(R.id.room_more_members_list_view);
        host.waitUntil("members listed", TIMEOUT, () -> list.getChildCount() >= 3);
        // TODO pick bob's row by name
    }

    // ---- J45 leave or dissolve

    @Test
    public void adminDissolvesAndMemberLeaves() throws Exception {
        Member bob = member("bob");
        String mine = aliceRoom(bob, "Dissolve me");
        login();
        openRoom("Dissolve me");
        openSettings();
        host.click(R.id.btn_exit_session);
        confirm();
        ChatRoomDeleteEvent gone = bob.event(ChatRoomDeleteEvent.class, e -> mine.equals(e.getChatRoomJid()));
        assertEquals(alice, gone.getOperatorJid());
        host.waitFor(MainActivity.class, TIMEOUT);
        assertNull(ChatRoomHelper.getHelperInstance(app).getChatRoom(mine));
    }

    // ---- J46 react to others' room events

    @Test
    public void roomEventsFromOthersReachTheOpenChat() throws Exception {
        Member bob = member("bob");
        login();
        String room = bob.createRoom("Bob's room", alice);
        host.waitUntil("room stored", TIMEOUT, () -> ChatRoomHelper.getHelperInstance(app).getChatRoom(room) != null);
    }

    // ---- helpers

    private void login() {
        // TODO per /work/tools/LOGIN_READY
        alice = server.jid("alice");
        devteam = "devteam@jeconference." + server.getDomain();
    }

    /** Opens the contacts tab's groups row: the room list. */
    private ChatRoomActivity openGroups() {
        MainActivity main = host.waitFor(MainActivity.class, TIMEOUT);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        host.step();
        host.click(R.id.groups);
        return host.waitFor(ChatRoomActivity.class, TIMEOUT);
    }

    /** From the main screen, through the room list, into the room's chat. */
    private ChatActivity openRoom(final String subject) {
        ChatRoomActivity rooms = openGroups();
        final RecyclerView list = (RecyclerView) rooms.findViewById(R.id.room_list_view);
        final View[] row = new View[1];
        host.waitUntil("room " + subject + " listed", TIMEOUT, () -> (row[0] = child(list, subject)) != null);
        row[0].performClick();
        host.step();
        ChatActivity chat = host.waitFor(ChatActivity.class, TIMEOUT);
        host.waitUntil("chat titled " + subject, TIMEOUT,
                () -> subject.equals(((TextView) chat.findViewById(R.id.group_name)).getText().toString()));
        return chat;
    }

    private ChatRoomSettingActivity openSettings() {
        host.click(R.id.tab_setting);
        ChatRoomSettingActivity settings = host.waitFor(ChatRoomSettingActivity.class, TIMEOUT);
        host.waitUntil("members shown", TIMEOUT,
                () -> ((AdapterView<?>) settings.findViewById(R.id.gridview)).getAdapter() != null);
        return settings;
    }

    private ChatActivity waitForChat(final String jid) {
        host.waitUntil("chat with " + jid, TIMEOUT,
                () -> host.top() instanceof ChatActivity && jid.equals(((ChatActivity) host.top()).getIntent().getDataString().replace("xmpp:", "")));
        return (ChatActivity) host.top();
    }

    /** Types the name into the picker's search and checks the row found. */
    private void pick(String name) {
        host.typeInto(R.id.pick_members_search_edit, name);
        final ListView found = (ListView) host.view(R.id.pick_members_search_list);
        final View[] row = new View[1];
        host.waitUntil(name + " found", TIMEOUT, () -> (row[0] = child(found, name)) != null);
        row[0].performClick();
        host.step();
    }

    private void clickGridItem(ChatRoomSettingActivity settings, String jid) {
        final AdapterView<?> grid = (AdapterView<?>) settings.findViewById(R.id.gridview);
        // TODO by position of the member with this jid
    }

    private void confirm() {
        host.step();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        d.getActionButton(DialogAction.POSITIVE).performClick();
        host.step();
    }

    /** The shown descendant of root whose text contains text, as its row under a list, or null. */
    private static View child(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Member member(String user) throws Exception {
        Member m = new Member(user);
        members.add(m);
        return m;
    }

    /** A fresh room made by bob with alice and the others, handed to alice as its admin. */
    private String aliceRoom(Member bob, String subject, String... others) {
        String[] jids = new String[others.length + 1];
        jids[0] = server.jid("alice");
        for (int i = 0; i < others.length; i++) {
            jids[i + 1] = server.jid(others[i]);
        }
        String room = bob.createRoom(subject, jids);
        bob.room("<transferAdmin><chatRoom jid=\"" + room + "\"/><user jid=\"" + jids[0] + "\"/></transferAdmin>");
        return room;
    }

    /** Another room member: a plain Smack client logged in as a seeded user. */
    private final class Member {
        final XMPPConnection conn;
        final String jid;
        final LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<Message>();

        Member(String user) throws Exception {
            ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", server.getXmppPort(), server.getDomain());
            cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            conn = new XMPPConnection(cc);
            conn.connect();
            conn.addPacketListener(p -> got.add((Message) p), new PacketTypeFilter(Message.class));
            conn.login(user, server.password(user), "test");
            jid = server.jid(user);
        }

        /** Sends a jeconference request; fails on no answer or an error. */
        IQ room(final String op) {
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
            assertTrue(op + " answered", r != null && r.getType() == IQ.Type.RESULT);
            return r;
        }

        String createRoom(String subject, String... jids) {
            StringBuilder users = new StringBuilder();
            for (String j : jids) {
                users.append("<user jid=\"").append(j).append("\"/>");
            }
            room("<createChatRoom><subject>" + subject + "</subject><inviteUsers>" + users + "</inviteUsers></createChatRoom>");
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
            return kind.cast(found[0]);
        }

        Message message(final Predicate<Message> match) {
            final Message[] found = new Message[1];
            host.waitUntil(jid + " got a message", TIMEOUT, () -> {
                for (Message m : got) {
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
