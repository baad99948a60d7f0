package com.renlelia.qixin.ui;

import android.content.Intent;
import android.os.RemoteCallbackList;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.qixin.R;
import com.renlelia.qixin.pktextension.CreateTenementRequest;
import com.renlelia.qixin.pktextension.ReceivedAcceptApplyEvent;
import com.renlelia.qixin.pktextension.RefuseInviteEvent;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.ui.account.AccountVerifyPasswordActivity;
import com.renlelia.qixin.ui.chat.Peer;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.utils.StatusType;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Contacts, organisation and friends jobs. The organisation is the server stand-in's seed
 * (Demo Corp: alice super admin, bob, carol), reached through the app's own download and import.
 * Peers change the server's side where a job needs the other party, and undo it afterwards.
 */
public class ContactJobsTest extends ContactTest {

    /** The contacts tab lists the team and the group entry; no friends or phone contacts yet. */
    @Test
    public void contactsHomeListsTheTeam() {
        MainActivity main = start("alice");
        final ListView teams = contactsTab(main, R.id.tenement_list);
        host.waitUntil("team row", TIMEOUT, () -> row(teams, "Demo Corp") != null);
        assertEquals(1, teams.getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.groups).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.qixin_friends).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.personal_contact).getVisibility());
    }

    /** The team row opens its directory: every member is listed and a search finds one. */
    @Test
    public void teamDirectoryListsMembersAndSearches() {
        final OrgContactActivity org = openTeam(start("alice"));
        final ListView members = (ListView) org.findViewById(R.id.official_contact_list);
        host.waitUntil("members", TIMEOUT, () -> members.getCount() == 3);
        assertNotNull(row(members, "Bob Li"));
        assertNotNull(row(members, "Engineer"));
        host.view(R.id.search_edit).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.typeInto(R.id.search_edit, "Carol");
        final ListView found = (ListView) org.findViewById(R.id.search_listview);
        host.waitUntil("search result", TIMEOUT, () -> row(found, "Carol Wang") != null);
        assertTrue(row(found, "Bob Li") == null);
    }

    /**
     * After dave joins the team on the server, the menu's update brings him into the directory, also
     * when it runs while the app is still telling its screens of the team's change.
     */
    @Test
    public void updateOrgBringsTheNewMember() throws Exception {
        final OrgContactActivity org = openTeam(start("alice"));
        final ListView members = (ListView) org.findViewById(R.id.official_contact_list);
        host.waitUntil("members", TIMEOUT, () -> members.getCount() == 3);
        Peer carol = peer("carol");
        Peer dave = peer("dave");
        CountDownLatch telling = new CountDownLatch(1);
        core().getNewOrgManager().addNewOrgListener(new NewOrgListener() {
            @Override
            public void onUpdateTenement(String tid) {
                telling.countDown();
                // the screens are told of the change until another telling (the update's) waits its turn, at most 5 s
                for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                        && Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
                                .noneMatch(t -> String.valueOf(t.getLockName()).startsWith(RemoteCallbackList.class.getName())); ) {
                    Thread.yield();
                }
            }
        });
        try {
            assertOk(carol.ask(iq(ORG, "<invite><tenement id='T1'/><user jid='" + server.jid("dave") + "'/></invite>"), "jeorganization"));
            assertOk(dave.ask(iq(ORG, "<acceptInvite><tenement id='T1'/></acceptInvite>"), "jeorganization"));
            host.waitUntil("change being told", TIMEOUT, () -> telling.getCount() == 0);
            host.click(R.id.tab_right_btn);
            clickText(app.getString(R.string.orgupdate_setting));
            host.waitUntil("dave listed", TIMEOUT, () -> row(members, "Dave Chen") != null);
            assertEquals(4, members.getCount());
        } finally {
            dave.ask(iq(ORG, "<exitTenement><tenement id='T1'/></exitTenement>"), "jeorganization");
        }
    }

    /** The super admin's menu invites a number from the picker; its owner, in no team, gets the invitation. */
    @Test
    public void addMemberInvitesTheNumber() throws Exception {
        Peer dave = peer("dave");
        openTeam(start("alice"));
        try {
            host.click(R.id.tab_right_btn);
            clickText(app.getString(R.string.sub_add_member));
            host.waitFor(PickMemberActivity.class, TIMEOUT);
            host.typeInto(R.id.pick_members_search_edit, mobile("dave"));
            host.click(R.id.pick_members_search_add_btn);
            host.click(R.id.pick_member_ok_btn);
            host.waitUntil("invitation at dave", TIMEOUT, () -> dave.got(null, "jeEvent", ORG) != null);
        } finally {
            dave.ask(iq(ORG, "<refuseInvite><tenement id='T1'/></refuseInvite>"), "jeorganization");
        }
    }

    /**
     * Dave, in no team, creates one from the "+" entry, then dissolves it from its menu
     * after the password check; a wrong password is refused first.
     */
    @Test
    public void createTeamThenDissolveItAfterThePasswordCheck() {
        MainActivity main = start("dave");
        plusEntry(main, R.string.create_team);
        host.waitFor(CreateTenementActivity.class, TIMEOUT);
        host.typeInto(R.id.team_name_edit, "Dave Works");
        host.click(R.id.btn_create);
        host.waitUntil("team stored", TIMEOUT, () -> TenementHelper.getHelperInstance(app).getTenementIds().size() == 1);
        String tid = TenementHelper.getHelperInstance(app).getTenementIds().get(0);
        assertEquals("Dave Works", TenementHelper.getHelperInstance(app).getTenementNameByTid(tid));
        clickText(app.getString(R.string.str_buttonback));
        host.waitFor(MainActivity.class, TIMEOUT);
        OrgContactActivity org = openTeam(main);
        host.click(R.id.tab_right_btn);
        clickText(app.getString(R.string.sub_destroy_team));
        host.waitFor(AccountVerifyPasswordActivity.class, TIMEOUT);
        host.typeInto(R.id.input_auth_code, "wrong-password");
        host.click(R.id.submit_btn);
        assertTrue(host.top() instanceof AccountVerifyPasswordActivity);
        host.typeInto(R.id.input_auth_code, server.password("dave"));
        host.click(R.id.submit_btn);
        confirm();
        host.waitUntil("team gone", TIMEOUT, () -> TenementHelper.getHelperInstance(app).getTenementIds().isEmpty());
        host.waitUntil("directory closed", TIMEOUT, () -> org.isDestroyed());
    }

    /**
     * Bob's friend request and dave's team invite show as the verification session with their
     * unread count; its list accepts bob, now a friend, and refuses the invite; each sender is told.
     */
    @Test
    public void verificationListAcceptsRequestAndRefusesInvite() throws Exception {
        Peer bob = peer("bob", false), dave = peer("dave", false);
        MainActivity main = start("alice");
        String tid = ((CreateTenementRequest) dave.ask(iq(ORG, "<createTenement><name>Dave Works</name></createTenement>"),
                "jeorganization")).getTenement().getTid();
        try {
            assertOk(bob.ask(iq(FRIEND, "<apply><user jid='" + server.jid("alice") + "'/></apply>"), "jeorganization"));
            assertOk(dave.ask(iq(ORG, "<invite><tenement id='" + tid + "'/><user jid='" + server.jid("alice") + "'/></invite>"),
                    "jeorganization"));
            final ListView sessions = (ListView) main.findViewById(R.id.session_list);
            final String title = app.getString(R.string.validate_message_title);
            host.waitUntil("verification session", TIMEOUT, () -> row(sessions, title) != null
                    && "2".equals(((TextView) row(sessions, title).findViewById(R.id.session_unread)).getText().toString()));
            View r = row(sessions, title);
            sessions.performItemClick(r, sessions.getPositionForView(r), 0);
            final ListView list = (ListView) host.waitFor(ValidateMessageActivity.class, TIMEOUT).findViewById(R.id.validate_list);
            host.waitUntil("both listed", TIMEOUT, () -> list.getCount() == 2);
            host.waitUntil("rows shown", TIMEOUT, () -> row(list, "Bob Li") != null && row(list, "Dave Works") != null);
            row(list, "Bob Li").findViewById(R.id.validate_accept).performClick();
            host.waitUntil("accepted", TIMEOUT, () -> status(row(list, "Bob Li")).equals(app.getString(R.string.accept_apply)));
            assertFalse(row(list, "Bob Li").findViewById(R.id.validate_accept).isShown());
            assertTrue(FriendHelper.getHelperInstance(app).isFriendExist(server.jid("bob")));
            row(list, "Dave Works").findViewById(R.id.validate_refuse).performClick();
            host.waitUntil("refused", TIMEOUT, () -> status(row(list, "Dave Works")).equals(app.getString(R.string.refuse_apply)));
            // coming online, each gets what the server kept for him
            bob.con.sendPacket(new Presence(Presence.Type.available));
            dave.con.sendPacket(new Presence(Presence.Type.available));
            host.waitUntil("bob told", TIMEOUT, () -> bob.gotEvent("jeEvent", FRIEND, ReceivedAcceptApplyEvent.class));
            host.waitUntil("dave told", TIMEOUT, () -> dave.gotEvent("jeEvent", ORG, RefuseInviteEvent.class));
        } finally {
            bob.ask(iq(FRIEND, "<delFriends><user jid='" + server.jid("alice") + "'/></delFriends>"), "jeorganization");
            dave.ask(iq(ORG, "<deleteTenement><tenement id='" + tid + "'/></deleteTenement>"), "jeorganization");
        }
    }

    private static String status(View validateRow) {
        return validateRow == null ? "" : ((TextView) validateRow.findViewById(R.id.validate_status)).getText().toString();
    }

    /**
     * The contacts page's own button (after 电话 and 消息 showed theirs) and the "+" entry open the
     * add-friend screen; a business friend is asked for by mobile number; the owner of the number gets the request.
     */
    @Test
    public void addFriendByNumberSendsTheRequest() throws Exception {
        Peer bob = peer("bob");
        MainActivity main = start("alice");
        try {
            contactsTab(main, R.id.tenement_list);
            tapInWindow(main.findViewById(R.id.fab_main_friend));
            host.waitFor(InviteFriendActivity.class, TIMEOUT);
            host.back();
            plusEntry(main, R.string.sub_business_friend);
            host.waitFor(InviteFriendActivity.class, TIMEOUT);
            host.typeInto(R.id.add_number_text, "13800000002");
            host.click(R.id.add_btn);
            host.waitUntil("request at bob", TIMEOUT, () -> bob.got(null, "jeEvent", FRIEND) != null);
            host.waitUntil("told", TIMEOUT, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains("13800000002"));
        } finally {
            bob.ask(iq(FRIEND, "<refuseApply><user jid='" + server.jid("alice") + "'/></refuseApply>"), "jeorganization");
        }
    }

    /** A friend made on another device shows in the contacts tab's friend list and opens his card. */
    @Test
    public void friendListOpensTheCard() throws Exception {
        MainActivity main = start("alice");
        Peer bob = peer("bob", false);
        try {
            assertOk(peer("alice", false).ask(iq(FRIEND, "<apply><user jid='" + server.jid("bob") + "'/></apply>"), "jeorganization"));
            assertOk(bob.ask(iq(FRIEND, "<acceptApply><user jid='" + server.jid("alice") + "'/></acceptApply>"), "jeorganization"));
            final ListView friends = contactsTab(main, R.id.friend_list);
            host.waitUntil("friend row", TIMEOUT, () -> row(friends, "Bob Li") != null);
            assertEquals(View.VISIBLE, main.findViewById(R.id.qixin_friends).getVisibility());
            View r = row(friends, "Bob Li");
            friends.performItemClick(r, friends.getPositionForView(r), 0);
            final OfficeVcardActivity card = host.waitFor(OfficeVcardActivity.class, TIMEOUT);
            host.waitUntil("card", TIMEOUT, () -> card.findViewById(R.id.name_text) != null
                    && ((TextView) card.findViewById(R.id.name_text)).getText().toString().contains("Bob Li"));
        } finally {
            bob.ask(iq(FRIEND, "<delFriends><user jid='" + server.jid("alice") + "'/></delFriends>"), "jeorganization");
        }
    }

    /**
     * The phone's contacts are copied into the app's store at start; the contacts tab then
     * offers them, and the list marks the one whose number belongs to an app user.
     */
    @Test
    public void phoneContactsAreSyncedAndAppUsersFound() {
        PhoneBook.install().add("Bobby Phone", "138 0000 0002").add("Uncle Wu", "13912345678");
        MainActivity main = start("alice");
        host.waitUntil("synced", TIMEOUT, () -> LocalContactHelper.getHelperInstance(app).getLocalContactCount(false) == 2);
        contactsTab(main, R.id.tenement_list);
        host.waitUntil("entry", TIMEOUT, () -> main.findViewById(R.id.personal_contact).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.personal_contact).performClick();
        final PersonalContactActivity personal = host.waitFor(PersonalContactActivity.class, TIMEOUT);
        host.waitUntil("bob found", TIMEOUT, () -> server.jid("bob").equals(
                LocalContactHelper.getHelperInstance(app).getLocalContactJidByPhoneNum("13800000002")));
        final ListView list = (ListView) personal.findViewById(R.id.sectionList);
        host.waitUntil("listed", TIMEOUT, () -> row(list, "Uncle Wu") != null && row(list, "Bobby Phone") != null);
        assertTrue(LocalContactHelper.getHelperInstance(app).getLocalContactJidByPhoneNum("13912345678") == null
                || !LocalContactHelper.getHelperInstance(app).getLocalContactJidByPhoneNum("13912345678").contains("@"));
    }

    /** After registering, the phone's contacts are suggested; the ticked one is asked to be a friend. */
    @Test
    public void suggestedContactsAreAskedToBeFriends() throws Exception {
        PhoneBook.install().add("Bobby Phone", "13800000002");
        Peer bob = peer("bob");
        MainActivity main = start("alice");
        try {
            main.startActivity(new Intent(main, RecommendFriendActivity.class));
            RecommendFriendActivity recommend = host.waitFor(RecommendFriendActivity.class, TIMEOUT);
            final ListView list = (ListView) recommend.findViewById(R.id.friend_list);
            host.waitUntil("suggested", TIMEOUT, () -> row(list, "Bobby Phone") != null);
            View tick = row(list, "Bobby Phone").findViewById(R.id.friend_checkBox);
            tick.setPressed(true);
            tick.performClick();
            host.click(R.id.addAll_layout);
            host.waitFor(MainActivity.class, TIMEOUT);
            host.waitUntil("request at bob", TIMEOUT, () -> bob.got(null, "jeEvent", FRIEND) != null);
        } finally {
            bob.ask(iq(FRIEND, "<refuseApply><user jid='" + server.jid("alice") + "'/></refuseApply>"), "jeorganization");
        }
    }

    /** The chat subscribes to bob's status: his coming online shows in its title and is stored. */
    @Test
    public void chatFollowsThePeersStatus() throws Exception {
        start("alice");
        final TextView status = (TextView) chatWith("bob").findViewById(R.id.participant_status);
        final String offline = app.getString(R.string.status_offline);
        host.waitUntil("offline", TIMEOUT, () -> offline.equals(status.getText().toString()));
        peer("bob");
        host.waitUntil("online shown", TIMEOUT, () -> !offline.equals(status.getText().toString()));
        host.waitUntil("stored", TIMEOUT,
                () -> StatusType.STATUS_AVAILABLE == ContactHelper.getHelperInstance(app).getStatus(server.jid("bob")));
    }
}
