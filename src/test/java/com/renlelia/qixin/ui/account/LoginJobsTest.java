/*
 * Walks the account flows from the app's first screen against a stub server: number and password
 * login, automatic login on the next start, registration, password reset, single sign-on, a
 * password change the server forces, and being pushed out by a second login. Tests type into
 * screens through the inherited `host` and check results on the server through `server`, such as
 * stored passwords, codes sent, and the list of JSON-RPC calls. Other accounts are played by peers
 * from TwoUserTest, which send or receive chat messages. schemesSince reads only the calls made
 * after a count taken before the flow, so calls from earlier tests are ignored.
 */
package com.renlelia.qixin.ui.account;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.qixin.CoreService;

import com.renlelia.qixin.R;
import com.renlelia.qixin.host.Host;
import com.renlelia.qixin.ui.LoginActivity;
import com.renlelia.qixin.ui.ModifyPasswordActivity;
import com.renlelia.qixin.ui.RecommendFriendActivity;
import com.renlelia.qixin.ui.SMSVerifyCodeActivity;
import com.renlelia.qixin.ui.SettingActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.Peer;
import com.renlelia.qixin.ui.chat.TwoUserTest;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs from the program's start. */
public class LoginJobsTest extends TwoUserTest {

    @Test
    public void newInstallLogsInByNumberAndPasswordThenNextStartLogsInByItself() {
        loginAs("bob");
        // The saved XMPP user may carry a resource; parseBareAddress strips it before comparing
        // with the server's JID for bob.
        assertEquals(server.jid("bob"), StringUtils.parseBareAddress(SharePrefUtils.getXMPPUser(app)));

        // the next start: the saved account logs in by itself, no login screen between
        host.shutdown();
        // A new host with the stored account must reach the main screen with no login screen
        // between.
        host = new Host();
        host.launch();
        waitForMain();
    }

    @Test
    public void badNumbersAndAWrongPasswordAreRefusedThenTheRightPasswordLogsIn() {
        // An empty number gives input_num_empty, and "12345" gives input_num_error, both leaving
        // the number page on top.
        enterNumber("");
        assertEquals(app.getString(R.string.input_num_empty), lastToast());
        host.typeInto(R.id.input_phone_num, "12345");
        host.click(R.id.next_step);
        assertEquals(app.getString(R.string.input_num_error), lastToast());
        assertTrue(host.top() instanceof AccountInputPhoneActivity);

        host.typeInto(R.id.input_phone_num, mobile("bob"));
        host.click(R.id.next_step);
        host.waitFor(AccountLoginActivity.class, TIMEOUT);
        host.typeInto(R.id.input_auth_code, "not-his-password");
        host.click(R.id.submit_btn);
        // A wrong password sends the flow back to the number page with the incorrect toast, and
        // the failure count becomes 1.
        host.waitFor(AccountInputPhoneActivity.class, TIMEOUT);
        waitForToast(app.getString(R.string.phone_or_password_incorrect));
        assertEquals(1, SharePrefUtils.getLoginFailTimes(app));

        // the right password next logs in at once
        logInFromPhonePage("bob");
    }

    @Test
    public void rightPasswordLogsInAndChatsWhenTheServiceStartedAtBootFailedWithTheWrongOneSaved() throws Exception {
        enterNumber(mobile("bob"));
        host.waitFor(AccountLoginActivity.class, TIMEOUT);
        host.typeInto(R.id.input_auth_code, "not-his-password");
        host.click(R.id.submit_btn);
        host.waitFor(AccountInputPhoneActivity.class, TIMEOUT);

        // the device boots: the app's receiver starts the service; the app's start fails with the saved password
        host.shutdown();
        host = new Host();
        // The boot broadcast is sent before the launch, so the app's receiver starts the service
        // before the app's own start tries the saved wrong password and shows login_error.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.launch();
        host.waitFor(AccountInputPhoneActivity.class, TIMEOUT);
        waitForToast(app.getString(R.string.login_error));

        // the right password logs in through the service still running, which hears: carol's text shows on
        // the messages tab and in the chat, and bob's answer reaches her
        logInFromPhonePage("bob");
        Peer carol = peer("carol");
        carol.say("bob", "still there?");
        final ListView sessions = (ListView) host.top().findViewById(R.id.session_list);
        host.waitUntil("session row", TIMEOUT, () -> row(sessions, "still there?") != null);
        View r = row(sessions, "still there?");
        sessions.performItemClick(r, sessions.getPositionForView(r), 0);
        final ChatActivity chat = host.waitFor(ChatActivity.class, TIMEOUT);
        // mMessageListView is checked for null first, since the chat may not have built its list
        // yet when the poll runs.
        host.waitUntil("in the chat", TIMEOUT, () -> chat.mMessageListView != null && row(chat.mMessageListView, "still there?") != null);
        host.typeInto(R.id.chat_message_input, "yes, back again");
        host.click(R.id.chat_sendmessage_btn);
        // Bob's answer must reach carol's peer, which proves the service still running is the one
        // that logged in.
        host.waitUntil("carol gets the answer", TIMEOUT, () -> carol.got("yes, back again", null, null) != null);
    }

    @Test
    public void afterLogoutAnotherAccountSeesOnlyItsOwnMessages() throws Exception {
        loginAs("dave");
        peer("alice").say("dave", "for dave only");
        host.waitUntil("dave's session", TIMEOUT, () -> row((ListView) host.view(R.id.session_list), "for dave only") != null);

        // settings, its exit sheet, log out; then carol on the login page, in the same run
        shadowOf(host.top()).clickMenuItem(android.R.id.home);
        host.waitUntil("the drawer", TIMEOUT, () -> ((DrawerLayout) host.view(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        // Drawer row 1 opens the settings, whose exit sheet row 2 logs out.
        clickRow((RecyclerView) host.view(R.id.custom_menu_view), 1);
        host.waitFor(SettingActivity.class, TIMEOUT);
        host.click(R.id.btn_exit);
        clickSheetRow(2);
        host.waitFor(AccountDirectLoginActivity.class, TIMEOUT);
        host.typeInto(R.id.input_phone_num, mobile("carol"));
        host.typeInto(R.id.input_password, server.password("carol"));
        host.click(R.id.btn_login);
        waitForMain();

        peer("bob").say("carol", "for carol");
        host.waitUntil("carol's session", TIMEOUT, () -> row((ListView) host.view(R.id.session_list), "for carol") != null);
        // Carol's session list must have no row from dave's session, though both logins happen in
        // the same run.
        assertNull(row((ListView) host.view(R.id.session_list), "for dave only"));
    }

    /** From the phone page: the user's number, then the right password, up to the main screen. */
    private void logInFromPhonePage(String username) {
        host.typeInto(R.id.input_phone_num, mobile(username));
        host.click(R.id.next_step);
        host.waitFor(AccountLoginActivity.class, TIMEOUT);
        host.typeInto(R.id.input_auth_code, server.password(username));
        host.click(R.id.submit_btn);
        waitForMain();
    }

    @Test
    public void unknownNumberRegistersWithCodeNameAndPasswordThenLogsIn() {
        final String phone = "13900000077";
        enterNumber(phone);
        // An unknown number leads to a bottom sheet that asks how the code is sent instead of to
        // the password page.
        host.waitUntil("the code sheet", TIMEOUT, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof JeRecyclerBottomSheetDialog && d.isShowing();
            }
        });
        clickSheetRow(0); // by text message
        enterCodeSentTo(phone);
        host.waitFor(AccountPersonInfoActivity.class, TIMEOUT);
        host.typeInto(R.id.input_nickname, "Erin Wu");
        host.click(R.id.next_step);
        host.waitFor(AccountSetPasswordActivity.class, TIMEOUT);
        host.typeInto(R.id.input_auth_code, "erin1234");
        host.click(R.id.submit_btn);
        host.waitFor(RecommendFriendActivity.class, TIMEOUT);
        // The server stores the new account under "u" followed by the number, here "u13900000077",
        // with the password set during registration.
        assertEquals("erin1234", server.password("u" + phone));
    }

    /** Leaving the registration code screen before any text message came stops watching the phone's messages. */
    @Test
    public void leavingTheCodeScreenBeforeTheTextStopsWatchingMessages() {
        enterNumber("13900000078");
        host.waitUntil("the code sheet", TIMEOUT, () -> ShadowDialog.getLatestDialog() instanceof JeRecyclerBottomSheetDialog
                && ShadowDialog.getLatestDialog().isShowing());
        clickSheetRow(0); // by text message
        final AccountInputAuthCodeActivity screen = host.waitFor(AccountInputAuthCodeActivity.class, TIMEOUT);
        final ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        final Uri sms = Uri.parse("content://sms/");
        host.waitUntil("the messages watched", TIMEOUT, () -> resolver.getContentObservers(sms).size() == 1);
        host.click(R.id.cancel_text);
        host.waitUntil("the code screen closed", TIMEOUT, screen::isDestroyed);
        assertEquals(0, resolver.getContentObservers(sms).size());
    }

    @Test
    public void forgottenPasswordIsResetByCodeThenLogsIn() {
        final String phone = mobile("dave");
        enterNumber(phone);
        host.waitFor(AccountLoginActivity.class, TIMEOUT);
        host.click(R.id.reset_password_text);
        // The reset link opens the same kind of sheet, whose row 0 sends the code by text message.
        clickSheetRow(0); // by text message
        enterCodeSentTo(phone);
        host.waitFor(AccountSetPasswordActivity.class, TIMEOUT);
        host.typeInto(R.id.input_auth_code, "dave-reset1");
        host.click(R.id.submit_btn);
        waitForMain();
        assertEquals("dave-reset1", server.password("dave"));
    }

    @Test
    public void singleSignOnTicketTheServerRefusesLeadsBackToLogin() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context
        // and not from an activity; the "sso" extra carries a ticket the server refuses, ending on
        // the number page with login_error.
        Intent sso = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("sso", "ticket-from-another-app").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(sso);
        host.waitFor(AccountInputPhoneActivity.class, TIMEOUT);
        waitForToast(app.getString(R.string.login_error));
    }

    @Test
    public void passwordTheServerForcesIsChangedBeforeTheMainScreen() {
        // The server is told to demand a new password for carol, so her login stops at
        // ModifyPasswordActivity before the main screen.
        server.forcePasswordChange("carol");
        enterNumber(mobile("carol"));
        host.waitFor(AccountLoginActivity.class, TIMEOUT);
        host.typeInto(R.id.input_auth_code, server.password("carol"));
        host.click(R.id.submit_btn);
        host.waitFor(ModifyPasswordActivity.class, TIMEOUT);
        host.typeInto(R.id.input_auth_code, "12345678"); // digits only: the server refuses it and tells its rule
        host.click(R.id.submit_btn);
        // The toast shows the rule text the server sends back, not a string from the app.
        waitForToast("At least 8 characters, both letters and digits, not the old password");
        host.typeInto(R.id.input_auth_code, "carol-new1");
        host.click(R.id.submit_btn);
        // The wait needs both the dialog showing and the server holding the new password, since
        // the dialog alone does not prove the change was stored.
        host.waitUntil("the changed dialog", TIMEOUT, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof MaterialDialog
                        && ShadowDialog.getLatestDialog().isShowing() && "carol-new1".equals(server.password("carol"));
            }
        });
        clickDialog(DialogAction.POSITIVE);
        waitForMain();
    }

    /** The main screen has the server check the strength of the stored password: over https, not plain http. */
    @Test
    public void mainScreenHasTheStoredPasswordCheckedOverHttps() {
        // The call count is taken before the login, so only calls made from here on are checked.
        int before = server.rpcCalls().size();
        loginAs("alice");
        host.waitUntil("the password checked", TIMEOUT, () -> !schemesSince(before, "utils.client.checkPassword").isEmpty());
        // Every checkPassword call since then must have gone over https, so the set is exactly
        // {"https"}.
        assertEquals(Collections.singleton("https"), schemesSince(before, "utils.client.checkPassword"));
    }

    /** The older reset screen, from the old login screen's manifest entry: the code and the new password go over https. */
    @Test
    public void passwordResetOnTheOlderCodeScreenSendsCodeAndPasswordOverHttps() {
        final String phone = mobile("dave");
        int before = server.rpcCalls().size();
        app.startActivity(new Intent(app, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitFor(LoginActivity.class, TIMEOUT);
        host.click(R.id.reset_password_text);
        host.waitFor(SMSVerifyCodeActivity.class, TIMEOUT);
        host.typeInto(R.id.input_phone_num, phone);
        host.click(R.id.get_authcode);
        // The code step counts as done only once its layout is shown and the server has recorded a
        // code for the number.
        host.waitUntil("a code sent", TIMEOUT, () -> host.view(R.id.layout_reg_step2).isShown() && server.authCode(phone) != null);
        host.typeInto(R.id.input_auth_code, server.authCode(phone));
        host.click(R.id.verify_authcode);
        host.waitUntil("the new password form", TIMEOUT, () -> host.view(R.id.layout_reset_password).isShown());
        host.typeInto(R.id.reset_input_passwd, "dave-reset2");
        host.typeInto(R.id.reset_confirm_password, "dave-reset2");
        host.click(R.id.reset_and_login);
        host.waitUntil("the password reset", TIMEOUT, () -> "dave-reset2".equals(server.password("dave")));
        // Both the code check and the password change must have used only https since the count
        // was taken.
        assertEquals(Collections.singleton("https"), schemesSince(before, "utils.client.authCode", "utils.client.modifyPwd"));
    }

    /** The schemes (http, https) of the server's JSON-RPC calls of these methods since the given count of calls. */
    private static Set<String> schemesSince(int before, String... methods) {
        // A TreeSet collapses repeats, so each scheme appears once however many calls used it.
        Set<String> schemes = new TreeSet<>();
        List<String> calls = server.rpcCalls();
        // Each entry is split at spaces into a scheme and a method; for calls "https
        // utils.client.checkPassword" and "http utils.client.authCode" with only checkPassword
        // asked for, the result is {"https"}.
        for (String call : calls.subList(before, calls.size())) {
            String[] schemeAndMethod = call.split(" ");
            if (Arrays.asList(methods).contains(schemeAndMethod[1])) {
                schemes.add(schemeAndMethod[0]);
            }
        }
        return schemes;
    }

    @Test
    public void anotherLoginOfTheSameAccountSendsThisOneBackToLoginWithTheReason() throws Exception {
        loginAs("carol");
        // A second XMPP connection logs in as carol with the same resource the app uses, which
        // makes the server push the app's session out.
        XMPPConnection other = new XMPPConnection(new ConnectionConfiguration(StubServer.ADDRESS, server.getXmppPort(),
                server.getDomain()));
        other.connect();
        other.login("carol", server.password("carol"), CoreService.RESOURCE);
        try {
            host.waitFor(AccountDirectLoginActivity.class, TIMEOUT);
            // The login page's latest dialog must carry the login_conflict title as the reason.
            assertEquals(app.getString(R.string.login_conflict),
                    ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        } finally {
            // The second connection is closed even when the wait or the assertion fails.
            other.disconnect();
        }
    }

    /** The code screen: the code the server sent by text message, typed in and submitted. */
    private void enterCodeSentTo(final String phone) {
        host.waitFor(AccountInputAuthCodeActivity.class, TIMEOUT);
        // The server records a code for the number once it is sent; the code is read from the
        // server and typed only after that.
        host.waitUntil("a code sent", TIMEOUT, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.authCode(phone) != null;
            }
        });
        host.typeInto(R.id.input_auth_code, server.authCode(phone));
        host.click(R.id.submit_btn);
    }
}
