package com.renlelia.qixin.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemVibrator;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.R;
import com.renlelia.qixin.pktextension.AcceptOrgRequest;
import com.renlelia.qixin.pktextension.CreateTenementRequest;
import com.renlelia.qixin.pktextension.DeleteTenementRequest;
import com.renlelia.qixin.pktextension.OrgInviteMembersRequest;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.DepartmentHelper;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.ChatRoomSettingActivity;
import com.renlelia.qixin.ui.chat.Peer;
import com.renlelia.qixin.ui.chat.TwoUserTest;
import com.renlelia.qixin.ui.task.PullNotificationTask;
import com.renlelia.qixin.utils.NotificationUtils;
import com.renlelia.qixin.utils.PrefUtils;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen and session jobs, the unread notification and its tap, the app being alice or bob. */
public class MainJobsTest extends TwoUserTest {

    /** Four tabs; a message from bob lights the messages tab's badge; Back goes home, not away. */
    @Test
    public void mainScreenShowsTabsBadgesAndGoesHomeOnBack() throws Exception {
        Peer bob = peer("bob");
        final MainActivity main = loginAs("alice");
        TabLayout tabs = main.getTabHost();
        assertEquals(4, tabs.getTabCount());
        assertEquals(app.getString(R.string.fragment_message_text), tabText(tabs, 0));
        assertEquals(app.getString(R.string.tab_phone_text), tabText(tabs, 1));
        assertEquals(app.getString(R.string.fragment_contacts_text), tabText(tabs, 2));
        assertEquals(app.getString(R.string.fragment_application_text), tabText(tabs, 3));
        bob.say("alice", "are you there");
        host.waitUntil("unread badge", TIMEOUT, () -> badge(main, 0).getVisibility() == View.VISIBLE);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }

    /** Bob's message makes a session row with its text and unread count; tapping it opens the chat and clears the count. */
    @Test
    public void sessionListShowsUnreadAndOpensTheChat() throws Exception {
        Peer bob = peer("bob");
        final MainActivity main = loginAs("alice");
        final String unread = String.valueOf(SessionHelper.getHelperInstance(app).getUnReadCount(server.jid("bob")) + 2);
        bob.say("alice", "lunch today?");
        bob.say("alice", "at noon");
        final ListView sessions = (ListView) main.findViewById(R.id.session_list);
        host.waitUntil("session row", TIMEOUT, () -> row(sessions, "at noon") != null
                && unread.equals(((TextView) row(sessions, "at noon").findViewById(R.id.session_unread)).getText().toString()));
        assertTrue(texts(row(sessions, "at noon")).contains("Bob Li"));
        View r = row(sessions, "at noon");
        sessions.performItemClick(r, sessions.getPositionForView(r), 0);
        final ChatActivity chat = host.waitFor(ChatActivity.class, TIMEOUT);
        host.waitUntil("history", TIMEOUT, () -> chat.mMessageListView != null && row(chat.mMessageListView, "lunch today?") != null);
        assertEquals(0, SessionHelper.getHelperInstance(app).getUnReadCount(server.jid("bob")));
    }

    /** The drawer's header opens the own card. */
    @Test
    public void drawerHeaderOpensOwnCard() {
        MainActivity main = loginAs("alice");
        openDrawer(main);
        main.findViewById(R.id.nav_header_layout).performClick();
        host.step();
        final MyNameCardActivity card = host.waitFor(MyNameCardActivity.class, TIMEOUT);
        assertEquals(server.jid("alice"), card.getIntent().getStringExtra("jid"));
        host.waitUntil("card shown", TIMEOUT, () -> texts(card.getWindow().getDecorView()).contains("Alice Zhang"));
    }

    /** "My devices" opens the chat with the user's own jid, input ready. */
    @Test
    public void myDevicesIsChatWithOwnJid() {
        MainActivity main = loginAs("alice");
        openDrawer(main);
        drawerItem(main, R.string.my_devices);
        ChatActivity chat = host.waitFor(ChatActivity.class, TIMEOUT);
        host.waitUntil("chat ready", TIMEOUT, () -> chat.mMessageListView != null);
        assertEquals(server.jid("alice"), chat.getIntent().getData().getSchemeSpecificPart().replaceAll("^/*", ""));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_slayout_scroll).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.addfriend_text).getVisibility());
    }

    /** Feedback opens the chat with the customer service account; a text goes to its admins. */
    @Test
    public void feedbackChatsWithCustomerService() throws Exception {
        Peer admin = peer("alice");
        loginAs("bob");
        openDrawer((MainActivity) host.top());
        drawerItem((MainActivity) host.top(), R.string.advice_feedback);
        ChatActivity chat = host.waitFor(ChatActivity.class, TIMEOUT);
        host.waitUntil("chat ready", TIMEOUT, () -> chat.mMessageListView != null);
        host.typeInto(R.id.chat_message_input, "the app is great");
        host.click(R.id.chat_sendmessage_btn);
        host.waitUntil("admin gets the feedback", TIMEOUT, () -> admin.got("the app is great", null, null) != null);
        assertTrue(admin.got("the app is great", null, null).getFrom().startsWith("customerservice@jepublic."));
    }

    /** Recommending the app writes an SMS with the server's share text. */
    @Test
    public void recommendWritesAnSms() {
        MainActivity main = loginAs("alice");
        openDrawer(main);
        drawerItem(main, R.string.recommend_qixin);
        host.waitFor(RecommendActivity.class, TIMEOUT);
        host.view(R.id.recommend_sms_btn).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").contains("/pages/share"));
    }

    /** The new-feature guide opens in the web view. */
    @Test
    public void newFeatureGuideOpensWebView() {
        MainActivity main = loginAs("alice");
        openDrawer(main);
        drawerItem(main, R.string.new_feature);
        WebViewActivity web = host.waitFor(WebViewActivity.class, TIMEOUT);
        assertTrue(web.getIntent().getStringExtra("url").contains("guide"));
    }

    /** The promotion platform lists the server's items; one opens in the web view. */
    @Test
    public void promotionPlatformListsItemsAndOpensOne() {
        MainActivity main = loginAs("alice");
        openDrawer(main);
        drawerItem(main, R.string.promotion);
        final CooperationPlatformActivity platform = host.waitFor(CooperationPlatformActivity.class, TIMEOUT);
        final ListView list = (ListView) platform.findViewById(R.id.promotion_listview);
        host.waitUntil("items listed", TIMEOUT, () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.promotion_button).performClick();
        WebViewActivity web = host.waitFor(WebViewActivity.class, TIMEOUT);
        assertTrue(web.getIntent().getStringExtra("url").startsWith("http://" + stubserver.StubServer.ADDRESS + ":"));
    }

    /** When a team the user is in gains a member, the contacts tab is marked as having news. */
    @Test
    public void teamUpdateMarksContactsTab() throws Exception {
        // all present, so no event waits on the server for a later login; bob joins on another device
        // before the app logs in, so the app loads the team's org at login, not while carol joins
        Peer alice = peer("alice");
        Peer carol = peer("carol");
        Peer otherDevice = peer("bob");
        // the peers' replies are parsed by the providers the app's service registers, which may not have run yet in this JVM
        java.lang.reflect.Method providers = com.renlelia.qixin.CoreService.class.getDeclaredMethod("registerProviders");
        providers.setAccessible(true);
        providers.invoke(new com.renlelia.qixin.CoreService());
        CreateTenementRequest create = new CreateTenementRequest("Pop-up team");
        create.setType(IQ.Type.SET);
        final String tid = ((CreateTenementRequest) alice.ask(create, "jeorganization")).getTenement().getTid();
        try {
            OrgInviteMembersRequest invite = new OrgInviteMembersRequest();
            invite.setServiceName(server.getDomain());
            invite.setTid(tid);
            invite.addInviteMember(server.jid("bob"));
            invite.addInviteMember(server.jid("carol"));
            invite.setType(IQ.Type.SET);
            alice.ask(invite, "jeorganization");
            otherDevice.ask(accept(tid), "jeorganization");
            final MainActivity main = loginAs("bob");
            assertFalse(TextUtils.isEmpty(DepartmentHelper.getHelperInstance(app).getTopDepartmentIdByTid(tid)));
            assertEquals(View.GONE, badge(main, 2).getVisibility());
            carol.ask(accept(tid), "jeorganization");
            host.waitUntil("contacts badge", TIMEOUT, () -> badge(main, 2).getVisibility() == View.VISIBLE);
        } finally {
            DeleteTenementRequest delete = new DeleteTenementRequest(tid);
            delete.setType(IQ.Type.SET);
            alice.ask(delete, "jeorganization");
        }
    }

    /**
     * A team invite that reached only the user's other device while the app was away is fetched by the
     * notification pull run over the bound service, and shows as the verification session.
     */
    @Test
    public void notificationPullOverTheServiceBringsAnInviteMissedWhileAway() throws Exception {
        Peer otherDevice = peer("alice"); // present, so the server keeps the invite for no later login
        Peer dave = peer("dave", false);
        java.lang.reflect.Method providers = CoreService.class.getDeclaredMethod("registerProviders");
        providers.setAccessible(true);
        providers.invoke(new CoreService()); // dave's reply is parsed by the providers the app's service registers
        CreateTenementRequest create = new CreateTenementRequest("Away Team");
        create.setType(IQ.Type.SET);
        final String tid = ((CreateTenementRequest) dave.ask(create, "jeorganization")).getTenement().getTid();
        try {
            String since = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH).format(new Date());
            OrgInviteMembersRequest invite = new OrgInviteMembersRequest();
            invite.setServiceName(server.getDomain());
            invite.setTid(tid);
            invite.addInviteMember(server.jid("alice"));
            invite.setType(IQ.Type.SET);
            dave.ask(invite, "jeorganization");
            host.waitUntil("invite at the other device", TIMEOUT, () -> otherDevice.got(null, "jeEvent", "je:eim:org") != null);
            MainActivity main = loginAs("alice");
            new PullNotificationTask(core(), since).execute();
            final ListView sessions = (ListView) main.findViewById(R.id.session_list);
            final String body = app.getString(R.string.validate_org_invite, "Away Team");
            host.waitUntil("verification session", TIMEOUT, () -> row(sessions, body) != null);
        } finally {
            DeleteTenementRequest delete = new DeleteTenementRequest(tid);
            delete.setType(IQ.Type.SET);
            dave.ask(delete, "jeorganization");
        }
    }

    private AcceptOrgRequest accept(String tid) {
        AcceptOrgRequest accept = new AcceptOrgRequest(server.jid("alice"));
        accept.setTenementId(tid);
        accept.setType(IQ.Type.SET);
        return accept;
    }

    /**
     * With the app in the background, carol's two texts and dave's one post the unread
     * notification (2 more senders, 3 more messages) and vibrate; a text in a no-disturb room leaves it.
     */
    @Test
    public void newMessagesPostTheUnreadNotification() throws Exception {
        Peer carol = peer("carol");
        Peer dave = peer("dave");
        final MainActivity main = loginAs("bob");
        host.waitUntil("archive fetched", TIMEOUT, () -> !PrefUtils.getFirstUseFromPreferece(app));
        SessionHelper sessions = SessionHelper.getHelperInstance(app);
        String[] before = sessions.getUnReadInfo(); // what other jobs left unread for bob
        String room = StubServer.SEED_ROOM + "@jeconference." + server.getDomain();
        int roomUnread = sessions.getUnReadCount(room);
        app.startActivity(new Intent(app, ChatRoomSettingActivity.class).putExtra("participant", room)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitFor(ChatRoomSettingActivity.class, TIMEOUT).findViewById(R.id.not_disturb_switch_btn).performClick();
        host.back();
        host.waitUntil("main again", TIMEOUT, () -> host.top() == main);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        carol.say("bob", "are you free");
        carol.say("bob", "call me");
        dave.say("bob", "ping");
        String tips = String.format(app.getString(R.string.resident_notification_msg_tips),
                Integer.parseInt(before[0]) + 2, Integer.parseInt(before[1]) + 3);
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        host.waitUntil("unread notification", TIMEOUT, () -> tips.equals(String.valueOf(nm.getNotification(
                NotificationUtils.NOTIFICATION_RESIDENT_ID).extras.getCharSequence(Notification.EXTRA_TEXT))));
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        carol.say(room, "standup at ten");
        host.waitUntil("room text counted", TIMEOUT, () -> sessions.getUnReadCount(room) == roomUnread + 1);
        assertEquals(tips, String.valueOf(nm.getNotification(NotificationUtils.NOTIFICATION_RESIDENT_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /**
     * Texts peers sent while dave was logged out reach the app twice at his login, live and in the
     * recent-archive answer (same ids), on two threads; each counts once on the Messages tab and in the notification,
     * and alerts once. Each text is a long row of smileys, which the app takes a while to turn into words, so the two
     * copies of bob's text (second live, second in the archive, newest first) are in its hands at the same time.
     */
    @Test
    public void textsWaitingAtLoginCountAndAlertOnce() throws Exception {
        String[][] senders = {{"alice", "Alice Zhang"}, {"bob", "Bob Li"}, {"carol", "Carol Wang"}};
        String smileys = new String(new char[1000]).replace("\0", "[smiley_str_12]");
        for (String[] sender : senders) {
            Peer peer = peer(sender[0]);
            peer.say("dave", sender[0] + " waits" + smileys);
            host.waitUntil("server took it", TIMEOUT, () -> peer.got(null, "received", "urn:xmpp:receipts") != null);
        }
        AtomicInteger vibrations = new AtomicInteger(); // the alerts, as the phone's vibrator counts them
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.VIBRATOR_SERVICE,
                new SystemVibrator(app) {
                    @Override
                    public void vibrate(long milliseconds) {
                        vibrations.incrementAndGet();
                    }
                });
        MainActivity main = loginAs("dave");
        ListView sessions = (ListView) main.findViewById(R.id.session_list);
        host.waitUntil("archive fetched, texts shown", TIMEOUT, () -> !PrefUtils.getFirstUseFromPreferece(app)
                && vibrations.get() >= senders.length
                && Arrays.stream(senders).allMatch(sender -> row(sessions, sender[1]) != null));
        host.run(1000); // the live copies are handled by now
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        String tips = String.format(app.getString(R.string.resident_notification_msg_tips), senders.length, senders.length);
        assertEquals(tips, String.valueOf(nm.getNotification(NotificationUtils.NOTIFICATION_RESIDENT_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT)));
        for (String[] sender : senders) {
            assertEquals(sender[0], "1", ((TextView) row(sessions, sender[1]).findViewById(R.id.session_unread)).getText().toString());
        }
        assertEquals(senders.length, vibrations.get());
    }

    /**
     * Alice's and bob's texts, then carol's long text and a short one wait for dave's login. The live copies
     * come one by one, carol's last, while the archive's copies (newest first) come on another thread; whichever of
     * carol's texts is handled last, her row shows the short, newer one, and both count.
     */
    @Test
    public void rowShowsTheNewestTextWaitingAtLogin() throws Exception {
        String[][] waiting = {{"alice", "alice waits"}, {"bob", "bob waits"},
                {"carol", "long and older " + new String(new char[400]).replace("\0", "x")}};
        Peer carol = null;
        for (String[] text : waiting) { // one after the other, so the server keeps them in this order
            Peer peer = carol = peer(text[0]);
            peer.say("dave", text[1]);
            host.waitUntil("server took it", TIMEOUT, () -> peer.got(null, "received", "urn:xmpp:receipts") != null);
        }
        carol.say("dave", "short and newer");
        MainActivity main = loginAs("dave");
        ListView sessions = (ListView) main.findViewById(R.id.session_list);
        host.waitUntil("both counted", TIMEOUT, () -> row(sessions, "Carol Wang") != null
                && SessionHelper.getHelperInstance(app).getUnReadCount(server.jid("carol")) == 2);
        host.run(1000); // the row shows what was written last
        assertTrue(texts(row(sessions, "Carol Wang")).contains("short and newer"));
    }

    /** A tap on the missed-call or unread notification opens the main screen on that tab. */
    @Test
    public void notificationTapsOpenTheirTabs() {
        MainActivity main = loginAs("alice");
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        app.sendBroadcast(new Intent("com.renlelia.qixin.missPhone").setPackage(app.getPackageName()));
        host.waitUntil("phone tab", TIMEOUT, () -> pager.getCurrentItem() == 1);
        app.sendBroadcast(new Intent("com.renlelia.qixin.unReadMessage").setPackage(app.getPackageName()));
        host.waitUntil("messages tab", TIMEOUT, () -> pager.getCurrentItem() == 0);
        assertTrue(host.top() == main);
    }

    /**
     * Opened with no service running, the main screen hands over to the welcome screen at once; the server's
     * weak-password reply to the check it still sends crashes nothing (on a device the process would die).
     */
    @Test
    public void mainOpenedWithoutServiceTakesTheWeakPasswordReply() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            host.step();
            host.waitUntil("password checked", TIMEOUT, () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getName().endsWith("JSONRPCCaller$RequestThread")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(String.valueOf(crashes), crashes.isEmpty());
        assertFalse(host.top() instanceof MainActivity);
    }

    private void openDrawer(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        host.waitUntil("drawer open", TIMEOUT, () -> drawer.isDrawerOpen(Gravity.START));
    }

    private void drawerItem(MainActivity main, int title) {
        View item = clickable(main.findViewById(R.id.navi_fragment_container), app.getString(title));
        assertNotNull(item);
        item.performClick();
        host.step();
    }

    private static String tabText(TabLayout tabs, int i) {
        return ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.main_navigator_text)).getText().toString();
    }

    private static View badge(MainActivity main, int tab) {
        return main.getTabHost().getTabAt(tab).getCustomView().findViewById(R.id.main_navigator_tip);
    }
}
