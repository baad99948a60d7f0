/*
 * Exercises phone conferences: alice runs the app, and bob is a Peer connection whose Message
 * listener collects every cti jeEvent extension into events. Tests create a conference through
 * confirmWithBob and begin, then wait on both sides. bobSees and over scan a copy of events, while
 * cell, historyRow and confRow search the app's views. The @Before step puts PeerPhone on wifi
 * before every test. Booking tests turn the picker wheels with key events and compare the start
 * time the server stored; the history and Phone tab tests reopen conferences from their rows.
 */
package com.renlelia.qixin.ui;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.pktextension.CTIConferenceOverEvent;
import com.renlelia.qixin.pktextension.CTIEvent;
import com.renlelia.qixin.pktextension.ConferenceCreateExtension;
import com.renlelia.qixin.pktextension.ConferenceQueryOwn;
import com.renlelia.qixin.providers.ConferenceHelper;
import com.renlelia.qixin.providers.UserDataMeta.ConferencesTable;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.ui.chat.Peer;
import com.renlelia.qixin.ui.chat.TwoUserTest;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Phone conference jobs: alice (the app) calls a conference with bob, whose client is a Peer. */
public class ConferenceJobsTest extends TwoUserTest {
    /**
     * The namespace of the jeEvent extensions that the listener picks out of bob's messages.
     */
    private static final String CTI = "http://ejiahe.com/eim/cti";
    /**
     * Bob's mobile number, used both to find him in the member search and to match member events
     * about him.
     */
    private static final String BOB_MOBILE = "13800000002";
    private MainActivity main;
    /** The cti events bob's client got. */
    private final List<PacketExtension> events = Collections.synchronizedList(new ArrayList<PacketExtension>());

    private Peer bob() throws Exception {
        Peer bob = peer("bob");
        // The listener is attached before the test starts anything, so no event from the
        // conference is missed.
        bob.con.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (packet.getExtension("jeEvent", CTI) != null) {
                    events.add(packet.getExtension("jeEvent", CTI));
                }
            }
        }, new PacketTypeFilter(Message.class));
        return bob;
    }

    @Before
    public void onWifi() {
        // Runs before each test, before any conference is started.
        PeerPhone.onWifi(app);
    }

    /** From the main screen's "+" conference entry, bob picked by his mobile number, to the confirm screen. */
    private ConfOperationActivity confirmWithBob() {
        main = start("alice");
        plusEntry(main, R.string.sub_make_conference);
        host.waitFor(PickMemberActivity.class, TIMEOUT);
        // Bob is added from a search by his mobile number rather than picked from the contact
        // list.
        host.typeInto(R.id.pick_members_search_edit, BOB_MOBILE);
        host.click(R.id.pick_members_search_add_btn);
        host.click(R.id.pick_member_ok_btn);
        ConfOperationActivity conf = host.waitFor(ConfOperationActivity.class, TIMEOUT);
        // Running for 300 ms lets layout finish, so the height check below measures a laid-out
        // button.
        host.run(300);
        assertTrue("begin on screen", conf.findViewById(R.id.conf_begin).getHeight() > 0);
        return conf;
    }

    /** The last conference member event bob's client got about the member of that SIP number, or null. */
    private ConfMemberInfo bobSees(String callNumber) {
        // The last matching event wins, so a later status update replaces an earlier one about the
        // same number.
        ConfMemberInfo seen = null;
        for (PacketExtension e : new ArrayList<PacketExtension>(events)) {
            if (e instanceof CTIEvent) {
                ConfMemberInfo info = ((CTIEvent) e).getConfMemberInfo();
                // Events are matched on the phone number inside the member info, which is the
                // mobile or the SIP number depending on how bob is dialled.
                if (info != null && callNumber.equals(info.getPhone().getPhoneNum())) {
                    seen = info;
                }
            }
        }
        return seen;
    }

    private ConfOperationActivity begin(ConfOperationActivity conf) {
        host.click(R.id.conf_begin);
        // Once the control frame is visible, the conference has moved from the confirm screen to
        // its running view.
        host.waitUntil("control view", TIMEOUT, () -> conf.findViewById(R.id.conf_control_frame).getVisibility() == View.VISIBLE);
        return conf;
    }

    /** Alice starts a conference with bob; the server dials him, his client hears of it and he shows as joined. */
    @Test
    public void instantConferenceCallsTheMembers() throws Exception {
        bob();
        ConfOperationActivity conf = begin(confirmWithBob());
        // Both sides have to agree: bob's client must have an event with status 3, and the app's
        // grid must show his cell with its speak button.
        host.waitUntil("bob joined", TIMEOUT, () -> bobSees(BOB_MOBILE) != null && bobSees(BOB_MOBILE).getStatus() == 3);
        final GridView grid = (GridView) conf.findViewById(R.id.conf_ctrl_gridview);
        host.waitUntil("bob shown joined", TIMEOUT, () -> cell(grid, "Bob Li") != null
                && cell(grid, "Bob Li").findViewById(R.id.speak_allow_btn).getVisibility() == View.VISIBLE);
        View add = grid.getChildAt(grid.getChildCount() - 1); // the add cell ends the grid
        ((ScrollView) grid.getParent()).fullScroll(View.FOCUS_DOWN);
        host.step();
        assertTrue("add cell reachable", add.getGlobalVisibleRect(new Rect()));
    }

    /** Before starting, "all by app" switches bob from his mobile to his SIP number, which the server then dials. */
    @Test
    public void routeSwitchedToMobileBeforeStart() throws Exception {
        bob();
        ConfOperationActivity conf = confirmWithBob();
        host.click(R.id.tab_more);
        // The popup item switches every member to the app route before the conference begins.
        clickPopupItem(app.getString(R.string.conf_all_change_qixin));
        begin(conf);
        host.waitUntil("bob dialled on his SIP number", TIMEOUT, () -> bobSees("8002") != null);
        // No event may ever have named bob's mobile number, so only the SIP route was dialled.
        assertTrue(bobSees(BOB_MOBILE) == null);
    }

    /** A conference booked for later is created with its subject and members. */
    @Test
    public void bookedConferenceIsCreated() throws Exception {
        Peer bob = bob();
        confirmWithBob();
        // The first click on conf_appointment opens the booking screen; the second one, made
        // there, submits the booking.
        host.click(R.id.conf_appointment);
        host.waitFor(ConfAppointmentActivity.class, TIMEOUT);
        host.typeInto(R.id.conf_title_edit, "Weekly sync");
        host.click(R.id.conf_appointment);
        host.waitUntil("booked", TIMEOUT, () -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.appoint_conf_success)));
        ConferenceQueryOwn own = (ConferenceQueryOwn) bob.ask(new ConferenceQueryOwn(), "cti");
        // The last conference bob's query returns is taken to be the newest one, the one just
        // booked.
        Conference booked = own.getConferences().get(own.getConferences().size() - 1);
        assertEquals("Weekly sync", booked.getConfTitle());
        // After waiting two seconds, no member event may carry the booked conference's serial.
        host.run(2000);
        for (PacketExtension e : new ArrayList<PacketExtension>(events)) {
            assertTrue("nobody is called before the start", !(e instanceof CTIEvent)
                    || !booked.getConfSerial().equals(((CTIEvent) e).getConfSerial()));
        }
    }

    /** Booked for the next day at an hour before the present one, it starts then, not today. */
    @Test
    public void bookedOnALaterDayAtAnEarlierHour() throws Exception {
        Peer bob = bob();
        confirmWithBob();
        host.click(R.id.conf_appointment);
        host.waitFor(ConfAppointmentActivity.class, TIMEOUT);
        Calendar at = Calendar.getInstance();
        // The target is one hour before now, wrapped: at 14:10 it is (14+23)%24 = 13, and at 00:05
        // it is 23.
        int hour = (at.get(Calendar.HOUR_OF_DAY) + 23) % 24;
        // the default day is the one of now rounded up to the half hour, then a day is added
        at.add(Calendar.MINUTE, 30);
        at.add(Calendar.DAY_OF_YEAR, 1);
        // One notch down on the date wheel moves it to the next day.
        turn(R.id.conf_date_picker, KeyEvent.KEYCODE_DPAD_DOWN, 1);
        NumberPicker hours = (NumberPicker) host.view(R.id.conf_hour_picker);
        // The notch count is how far the wheel's hour is above the target, wrapped into 0 to 23; a
        // wheel at 15 with a target of 13 gives 2.
        turn(R.id.conf_hour_picker, KeyEvent.KEYCODE_DPAD_UP, (hours.getValue() - hour + 24) % 24);
        at.set(Calendar.HOUR_OF_DAY, hour);
        // The minute is read from the wheel as the app left it, since it is not turned.
        at.set(Calendar.MINUTE, ((NumberPicker) host.view(R.id.conf_minute_picker)).getValue());
        host.click(R.id.conf_appointment);
        host.waitUntil("booked", TIMEOUT, () -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.appoint_conf_success)));
        ConferenceQueryOwn own = (ConferenceQueryOwn) bob.ask(new ConferenceQueryOwn(), "cti");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The stored start time is epoch milliseconds as a string; both sides are formatted to the
        // minute before they are compared.
        assertEquals(f.format(at.getTime()), f.format(new Date(Long.parseLong(own.getConferences().get(own.getConferences().size() - 1).getStartTime()))));
    }

    /** Turns the wheel by notches, as its arrow keys do. */
    private void turn(int id, int key, int notches) {
        View wheel = host.view(id);
        for (int i = 0; i < notches; i++) {
            wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            // The pause between notches lets each step of the wheel settle before the next key
            // event.
            host.run(500);
        }
    }

    /** The chairman mutes bob, then ends the conference; bob hears both, alice keeps it in her history. */
    @Test
    public void chairmanMutesAMemberAndFinishes() throws Exception {
        bob();
        final ConfOperationActivity conf = begin(confirmWithBob());
        final GridView grid = (GridView) conf.findViewById(R.id.conf_ctrl_gridview);
        host.waitUntil("bob joined", TIMEOUT, () -> bobSees(BOB_MOBILE) != null && bobSees(BOB_MOBILE).getStatus() == 3
                && cell(grid, "Bob Li") != null && cell(grid, "Bob Li").findViewById(R.id.speak_allow_btn).getVisibility() == View.VISIBLE);
        View bobCell = cell(grid, "Bob Li");
        // Clicking bob's cell opens his member actions, and the step shows them before one is
        // picked.
        grid.performItemClick(bobCell, grid.getPositionForView(bobCell), 0);
        host.step();
        pick(app.getString(R.string.conf_mute));
        host.waitUntil("bob muted", TIMEOUT, () -> bobSees(BOB_MOBILE).getRole() == 0);
        // While the conference runs, the keyguard lock must be disabled.
        assertTrue("lock screen off in the conference", !keyguardOn());
        host.click(R.id.conf_ctrl_menu);
        clickPopupItem(app.getString(R.string.finish_conf));
        host.waitUntil("bob told it is over", TIMEOUT, () -> over());
        host.waitFor(MainActivity.class, TIMEOUT);
        // Alice's conference history is read through ConferenceHelper using her JID.
        host.waitUntil("kept in history", TIMEOUT, () -> !ConferenceHelper.getHelperInstance(app).getConferences(app, server.jid("alice")).isEmpty());
        assertTrue("lock screen back on", keyguardOn());
    }

    private boolean keyguardOn() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(android.content.Context.KEYGUARD_SERVICE);
        // The enabled flag is read from the shadow of a keyguard lock obtained with the tag
        // "test".
        return ((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(keyguard.newKeyguardLock("test"))).isEnabled();
    }

    /**
     * Returns the first child whose texts contain the text, or null when none do.
     */
    private static View cell(android.view.ViewGroup grid, String text) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(text)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** The call log row of a finished conference (running ones are listed above, in their own rows). */
    private static View historyRow(android.view.ViewGroup log, String title) {
        // Unlike cell, this needs an exact match of the row's name text, so running rows with
        // other titles are skipped.
        for (int i = 0; i < log.getChildCount(); i++) {
            View name = log.getChildAt(i).findViewById(R.id.name);
            if (name instanceof TextView && title.equals(((TextView) name).getText().toString())) {
                return log.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Any CTIConferenceOverEvent counts, whichever conference it belongs to.
     */
    private boolean over() {
        for (PacketExtension e : new ArrayList<PacketExtension>(events)) {
            if (e instanceof CTIConferenceOverEvent) {
                return true;
            }
        }
        return false;
    }

    private void clickPopupItem(String text) {
        // Every window root is searched, popups included, and the first root in which clickable
        // finds the text is the one clicked.
        for (View root : windows()) {
            View v = clickable(root, text);
            if (v != null) {
                v.performClick();
                host.step();
                return;
            }
        }
        // Failing with the item's text makes a missing popup entry easy to spot.
        throw new AssertionError("no popup item " + text);
    }

    private List<View> windows() {
        org.robolectric.shadows.ShadowWindowManagerImpl wm = org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.content.Context.WINDOW_SERVICE));
        // The window views are copied so that clicking one cannot change the list while it is
        // being walked.
        return new ArrayList<View>(wm.getViews());
    }

    /** Bob's conference calls alice; she answers into the conference screen, and the bridge's call connects. */
    @Test
    public void conferenceCallIsAnswered() throws Exception {
        Peer bob = bob();
        main = start("alice");
        ConferenceProperty p = new ConferenceProperty();
        p.setConfTitle("Bob's call");
        List<ConfMemberInfo> members = new ArrayList<ConfMemberInfo>();
        // Alice is the only member, on SIP number 8001.
        members.add(new ConfMemberInfo("Alice Zhang", server.jid("alice"), "8001", 1));
        p.setListMemberInfo(members);
        ConferenceCreateExtension create = new ConferenceCreateExtension(p, app);
        create.setType(IQ.Type.SET);
        IQ made = bob.ask(create, "cti");
        // The server's reply to the SET carries the id of the conference it created.
        String confId = ((ConferenceCreateExtension) made).getConferenceId();
        PeerPhone bridge = new PeerPhone(app, confId);
        // The bridge phone has to have its registration answered with 200 before it can place a
        // call.
        host.waitUntil("bridge registered", TIMEOUT, () -> PeerPhone.EVENTS.contains("reg 200"));
        // The conference id rides in an X-Conference URI header as the URL-encoded pair meet=<id>.
        int cid = bridge.makeCall("sip:8001@127.0.0.1?X-Conference=meet%3D" + confId);
        ConfCallActivity ringing = host.waitFor(ConfCallActivity.class, TIMEOUT);
        assertEquals("Bob's call", ((TextView) ringing.findViewById(R.id.conf_name)).getText().toString());
        host.click(R.id.answer_call_layout);
        host.waitFor(ConfOperationActivity.class, TIMEOUT);
        // The call that connects must be the same call id that makeCall returned.
        host.waitUntil("bridge call connected", TIMEOUT, () -> PeerPhone.last("connected") == cid);
    }

    /** A finished conference's history row, even one stored without its start time, restarts it with the same members, also after the screen has turned. */
    @Test
    public void historyRestartsAFinishedConference() throws Exception {
        bob();
        final ConfOperationActivity conf = begin(confirmWithBob());
        host.click(R.id.conf_ctrl_menu);
        clickPopupItem(app.getString(R.string.finish_conf));
        host.waitFor(MainActivity.class, TIMEOUT);
        host.waitUntil("bob told it is over", TIMEOUT, () -> over());
        // Tab index 1 is the Phone tab, which holds call_history_list.
        main.getTabHost().getTabAt(1).select();
        host.run(300);
        final android.support.v7.widget.RecyclerView log = (android.support.v7.widget.RecyclerView) host.view(R.id.call_history_list);
        final String title = "Alice Zhang" + app.getString(R.string.conf_default_title_name);
        host.waitUntil("conference row", TIMEOUT, () -> {
            // Each poll scrolls to the last item, because finished conferences are listed after
            // the running ones.
            log.scrollToPosition(log.getAdapter().getItemCount() - 1);
            return historyRow(log, title) != null;
        });
        ContentValues noStart = new ContentValues();
        noStart.put(ConferencesTable.STARTTIME, ""); // a stored row without a start time opens as well
        // With no selection, this update clears the start time of every stored conference row.
        app.getContentResolver().update(ConferencesTable.CONTENT_URI, noStart, null, null);
        historyRow(log, title).performClick();
        host.waitFor(ConfOperationActivity.class, TIMEOUT);
        // Recreating the activity, as a screen turn does, must keep the restart control and the
        // members.
        host.recreate();
        ConfOperationActivity history = host.waitFor(ConfOperationActivity.class, TIMEOUT);
        assertEquals("重新开始", ((TextView) history.findViewById(R.id.conf_history_ctrl_text)).getText().toString());
        // Events are cleared so that bobSees only sees the call made by the restart.
        events.clear();
        host.click(R.id.conf_history_ctrl);
        host.click(R.id.conf_begin);
        host.waitUntil("bob called again", TIMEOUT, () -> bobSees(BOB_MOBILE) != null);
        // The restarted conference runs in a new activity instance, not in the one that was
        // finished.
        assertTrue(conf != host.top());
    }

    /** Alice's other device made a running and a booked conference (at 12:30, shown so); her rows rejoin the one and cancel the other. */
    @Test
    public void rowsRejoinARunningConferenceAndCancelABookedOne() throws Exception {
        // A second login as alice plays her other device; the false argument is passed through to
        // peer.
        Peer other = peer("alice", false);
        // Digits in the pattern are literal, so 6 May 2023 at 14:10 formats as 20230506001410.
        SimpleDateFormat at = new SimpleDateFormat("yyyyMMdd00HHmm");
        make(other, "Standup", at.format(new Date()));
        // The booked conference is set for tomorrow, with 1230 written literally into the pattern.
        make(other, "Review", new SimpleDateFormat("yyyyMMdd001230").format(new Date(System.currentTimeMillis() + 86400000L)));
        main = start("alice");
        main.getTabHost().getTabAt(1).select();
        final android.support.v7.widget.RecyclerView log = (android.support.v7.widget.RecyclerView) host.view(R.id.call_history_list);
        View[] review = new View[1];
        // The one-element array lets the lambda keep the row it found for the assertion below.
        host.waitUntil("booked row", TIMEOUT, () -> app.getString(R.string.conf_appointing).equals(status(review[0] = confRow(log, "Review"))));
        String when = ((TextView) review[0].findViewById(R.id.conference_desc)).getText().toString();
        assertTrue(when, when.endsWith(" 12:30开始"));
        host.waitUntil("running row", TIMEOUT, () -> app.getString(R.string.conf_running).equals(status(confRow(log, "Standup"))));
        openConfRow(log, "Review", R.string.cancel_appoint);
        confirm();
        host.waitFor(MainActivity.class, TIMEOUT);
        // A null status means the Review row is no longer found at all.
        host.waitUntil("booking cancelled", TIMEOUT, () -> status(confRow(log, "Review")) == null);
        final ConfOperationActivity conf = openConfRow(log, "Standup", R.string.direct_login);
        host.waitUntil("in the conference", TIMEOUT, () -> conf.findViewById(R.id.conf_control_frame).getVisibility() == View.VISIBLE);
    }

    /** A conference alice's other device makes with bob, starting at that time. */
    private void make(Peer other, String title, String startTime) {
        ConferenceProperty p = new ConferenceProperty();
        p.setConfTitle(title);
        p.setStartTime(startTime);
        p.setListMemberInfo(new ArrayList<ConfMemberInfo>(Collections.singletonList(new ConfMemberInfo("Bob Li", server.jid("bob"), BOB_MOBILE, 1))));
        ConferenceCreateExtension create = new ConferenceCreateExtension(p, app);
        create.setType(IQ.Type.SET);
        other.ask(create, "cti");
    }

    /** The Phone tab's row of that conference, scrolled into view; null if not there or while the tab rebuilds its rows. */
    private View confRow(android.support.v7.widget.RecyclerView log, String title) {
        try {
            // Each position is scrolled to and stepped so its row gets bound; only the rows
            // currently attached are searched.
            for (int i = 0; i < log.getAdapter().getItemCount(); i++) {
                log.scrollToPosition(i);
                host.step();
                for (int k = 0; k < log.getChildCount(); k++) {
                    TextView t = (TextView) log.getChildAt(k).findViewById(R.id.conference_title);
                    if (t != null && title.equals(t.getText().toString())) {
                        return log.getChildAt(k);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // the tab changes its rows off the main thread before it tells the list; asked again
        }
        return null;
    }

    private static String status(View row) {
        // A null row gives a null status, so polls on missing rows do not throw.
        return row == null ? null : ((TextView) row.findViewById(R.id.conference_status)).getText().toString();
    }

    /** Opens the conference's row and, once its members are shown (fetched after the screen opens) and its control offers the action, takes it. */
    private ConfOperationActivity openConfRow(android.support.v7.widget.RecyclerView log, String title, int action) {
        View[] row = new View[1];
        // The row is kept in the array so it can be clicked once the wait ends.
        host.waitUntil(title + " row", TIMEOUT, () -> (row[0] = confRow(log, title)) != null);
        row[0].performClick();
        // The list is scrolled back to the top right after the click.
        log.scrollToPosition(0); // the rows the tab drops on its refresh are not the ones shown
        ConfOperationActivity conf = host.waitFor(ConfOperationActivity.class, TIMEOUT);
        TextView control = (TextView) conf.findViewById(R.id.conf_history_ctrl_text);
        GridView members = (GridView) conf.findViewById(R.id.conf_history_gridview);
        // The members arrive after the screen opens, so the control is clicked only once both the
        // grid and the expected action text have shown.
        host.waitUntil("members and control shown", TIMEOUT, () -> members.getChildCount() > 0 && app.getString(action).equals(control.getText().toString()));
        host.click(R.id.conf_history_ctrl);
        return conf;
    }

    /** Back on the main screen during a conference, the notification tap returns to it. */
    @Test
    public void notificationReturnsToTheConference() throws Exception {
        bob();
        ConfOperationActivity conf = begin(confirmWithBob());
        host.click(R.id.back_to_main);
        host.waitFor(MainActivity.class, TIMEOUT);
        // The package restricts the broadcast to the app's own receivers.
        app.sendBroadcast(new Intent("com.renlelia.qixin.conference").setPackage(app.getPackageName())); // the notification's tap
        host.step();
        // The same activity instance must come back, still showing its running controls.
        assertTrue(conf == host.waitFor(ConfOperationActivity.class, TIMEOUT));
        assertEquals(View.VISIBLE, conf.findViewById(R.id.conf_control_frame).getVisibility());
    }
}
