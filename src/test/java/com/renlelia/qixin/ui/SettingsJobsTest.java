/*
 * Drives the app from its launch against a stub server and checks what the settings screen does:
 * notification switches, log out and exit, update offers and a failed update download, the server
 * address, diagnostics, and the own card's password change. Most tests log in, then reach
 * SettingActivity through openSettings, which opens the drawer with openDrawer and taps its second
 * row. Dialogs are found through waitForDialog, which polls Robolectric's latest dialog. The
 * inherited `host` is shut down before a new Host replaces it and launches, so a restart keeps the
 * stored preferences. Tests that change the offered version set "1.0.0" back in a finally block,
 * so a later launch is offered nothing newer.
 */
package com.renlelia.qixin.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.host.AppTest;
import com.renlelia.qixin.host.Host;
import com.renlelia.qixin.ui.account.AccountDirectLoginActivity;
import com.renlelia.qixin.ui.account.AccountInputPhoneActivity;
import com.renlelia.qixin.ui.account.AccountLoginActivity;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings jobs from the program's start. */
public class SettingsJobsTest extends AppTest {

    /**
     * Each preference is read before its switch is tapped, so the test holds whatever the starting
     * values are; each tap must invert exactly its own preference, and only the ring switch's
     * checked state is also compared with the stored value.
     */
    @Test
    public void notificationSwitchesAreKept() {
        openSettings(loginAs("alice"));
        boolean ring = PrefUtils.getRing(app);
        boolean vibrate = PrefUtils.getViberate(app);
        boolean text = PrefUtils.getShowMsgContent(app);
        boolean keys = PrefUtils.getSoftphoneKeyboardSound(app);
        // toggle steps the host after the click, so the click's handlers have run before the
        // preferences are read back.
        toggle(R.id.voice_switch_btn);
        toggle(R.id.vibrator_switch_btn);
        toggle(R.id.notify_show_msg_switch_btn);
        toggle(R.id.keyboard_sound_switch_btn);
        assertEquals(!ring, PrefUtils.getRing(app));
        assertEquals(!vibrate, PrefUtils.getViberate(app));
        assertEquals(!text, PrefUtils.getShowMsgContent(app));
        assertEquals(!keys, PrefUtils.getSoftphoneKeyboardSound(app));
        assertEquals(!ring, ((CompoundButton) host.view(R.id.voice_switch_btn)).isChecked());
    }

    @Test
    public void logOutStaysAtLoginUntilLoggedInAgainThenExitStopsTheApp() {
        openSettings(loginAs("bob"));
        host.click(R.id.btn_exit);
        // Row 2 of the exit sheet logs out, and row 0 exits; after logging out the saved password
        // is the empty string and the core service is stopped.
        clickSheetRow(2); // log out
        host.waitFor(AccountDirectLoginActivity.class, TIMEOUT);
        assertEquals("", SharePrefUtils.getPassword(app));
        assertFalse(JeApplication.isCoreServiceRunning(app));

        // the next start stays at the login page; the number is kept
        host.shutdown();
        host = new Host();
        host.launch();
        host.waitFor(AccountDirectLoginActivity.class, TIMEOUT);
        // The number field may show spaces between digit groups, so they are stripped before
        // comparing with the bare mobile number.
        assertEquals(mobile("bob"), ((TextView) host.view(R.id.input_phone_num)).getText().toString().replace(" ", ""));
        host.typeInto(R.id.input_password, server.password("bob"));
        host.click(R.id.btn_login);
        openSettings(waitForMain());

        host.click(R.id.btn_exit);
        clickSheetRow(0); // exit
        // The exit is done only when no activity is left on top and the core service has stopped,
        // both checked in the same poll.
        host.waitUntil("the app closed", TIMEOUT, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.top() == null && !JeApplication.isCoreServiceRunning(app);
            }
        });
        // After an exit, unlike a log out, the exit flag is stored as true.
        assertTrue(SharePrefUtils.getExitFlag(app));
    }

    @Test
    public void newerVersionIsOfferedAtStartAndWhenCheckedByHand() {
        try {
            // A "force" offer of a higher version makes the start's check show the update dialog,
            // and refusing it must leave no activity on top.
            server.offerVersion("9.9.9", "force");
            host.launch();
            waitForDialog();
            clickDialog(DialogAction.NEGATIVE); // a forced update refused closes the app
            // Lets the host run pending work for a while so the closing activities have finished
            // before the top is checked.
            host.run(500);
            assertNull(host.top());

            server.offerVersion("9.9.9", "default");
            host.shutdown();
            host = new Host();
            host.launch();
            // With a "default" offer the dialog's version text shows the offered version, and
            // "later" lets the flow go on to the number page.
            assertEquals("9.9.9", ((TextView) waitForDialog().findViewById(R.id.version_text)).getText().toString());
            clickDialog(DialogAction.NEGATIVE); // later
            enterNumberFromWizard(mobile("alice"));
            // Choosing "later" stores the offered version as the delayed one.
            assertEquals("9.9.9", SharePrefUtils.getDelayedVersion(app));
            host.waitFor(AccountLoginActivity.class, TIMEOUT);
            host.typeInto(R.id.input_auth_code, server.password("alice"));
            host.click(R.id.submit_btn);

            openSettings(waitForMain());
            // Offering 1.0.0, which the existing comment calls the app's own version, makes the
            // hand check end in the no_need_upgrade message.
            server.offerVersion("1.0.0", "default"); // after login, the app's own version: none newer
            host.click(R.id.chetout_version_setting);
            assertEquals(app.getString(R.string.no_need_upgrade), waitForDialog().getContentView().getText().toString());
            clickDialog(DialogAction.POSITIVE);
            server.offerVersion("9.9.9", "default"); // then a newer one
            host.click(R.id.chetout_version_setting);
            assertEquals("9.9.9", ((TextView) waitForDialog().findViewById(R.id.version_text)).getText().toString());
        } finally {
            // Restores the ordinary offer even when an assertion fails, so the next launch meets
            // no update dialog.
            server.offerVersion("1.0.0", "default");
        }
    }

    /** A newer version whose download is not a package signed as this app: no installer, the failure notification. */
    @Test
    public void updateDownloadNotSignedAsThisAppIsNotInstalled() throws Exception {
        try {
            server.offerVersion("9.9.9", "default"); // its download is a plain page of the server
            host.launch();
            waitForDialog().getActionButton(DialogAction.POSITIVE).performClick(); // update now
            // the download and its handler run on a thread of their own: waited for without the host's steps,
            // which would take an install intent started
            ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
            // Polls on the wall clock in 15 ms sleeps; the loop stops at the first of an activity
            // started, a failure notification posted, or TIMEOUT milliseconds passed.
            long end = System.currentTimeMillis() + TIMEOUT;
            while (shadowOf(app).peekNextStartedActivity() == null && failedReason(nm) == null && System.currentTimeMillis() < end) {
                Thread.sleep(15);
            }
            // peekNextStartedActivity only looks, so an install intent started at any point would
            // still be seen here.
            assertNull(shadowOf(app).peekNextStartedActivity());
            assertEquals(app.getString(R.string.download_fail), failedReason(nm));
        } finally {
            server.offerVersion("1.0.0", "default");
        }
    }

    /** The reason the update's notification shows once it tells of a failed download, else null. */
    private String failedReason(ShadowNotificationManager nm) {
        // Returns null both when notification 18 is absent and when its layout is not the
        // failed-download one, which is what keeps the polling loop above running.
        Notification n = nm.getNotification(18); // DownloadTaskHandler's
        if (n == null || n.contentView.getLayoutId() != R.layout.upgrade_download_failed) {
            return null;
        }
        // The notification's RemoteViews are inflated with apply so the failure reason can be read
        // from a real TextView.
        return ((TextView) n.contentView.apply(app, null).findViewById(R.id.show_failedReason)).getText().toString();
    }

    @Test
    public void serverSetOnANewInstallIsWhereItLogsIn() {
        // The stored inner and outer addresses and the XMPP port are removed, so the phone page
        // shows its server setting link, which the test then asserts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("out_ip").remove("in_ip").remove("xmpp_port").commit();
        host.launch();
        host.waitFor(WizardActivity.class, TIMEOUT);
        host.click(R.id.wizard_start);
        host.waitFor(AccountInputPhoneActivity.class, TIMEOUT);
        assertTrue(host.view(R.id.server_setting_text).isShown());
        host.click(R.id.server_setting_text);
        host.waitFor(ServerSettingActivity.class, TIMEOUT);
        host.typeInto(R.id.innerNetwork_EditText, StubServer.ADDRESS);
        host.typeInto(R.id.outerNetwork_EditText, StubServer.ADDRESS);
        // An empty port is refused with a toast built from two strings, port_num followed by
        // cannot_be_empty.
        host.typeInto(R.id.portNetwork_EditText, "");
        host.click(R.id.serverSetting_Button);
        assertEquals(app.getString(R.string.port_num) + app.getString(R.string.cannot_be_empty), lastToast());
        host.typeInto(R.id.portNetwork_EditText, String.valueOf(server.getXmppPort()));
        host.click(R.id.serverSetting_Button);

        host.waitFor(AccountInputPhoneActivity.class, TIMEOUT);
        host.typeInto(R.id.input_phone_num, mobile("bob"));
        host.click(R.id.next_step);
        host.waitFor(AccountLoginActivity.class, TIMEOUT);
        host.typeInto(R.id.input_auth_code, server.password("bob"));
        host.click(R.id.submit_btn);
        MainActivity main = waitForMain();
        // Logging in through the typed server leaves the outer address stored as
        // StubServer.ADDRESS.
        assertEquals(StubServer.ADDRESS, SharePrefUtils.getEimOutIp(app));

        // the settings screen's row and dialog: the inner address dropped, the app goes back to the login page
        openSettings(main);
        assertTrue(host.view(R.id.server_setting).isShown());
        host.click(R.id.server_setting);
        ((TextView) waitForDialog().findViewById(R.id.in_ip)).setText("");
        clickDialog(DialogAction.POSITIVE);
        host.waitFor(AccountDirectLoginActivity.class, TIMEOUT);
        assertEquals("", SharePrefUtils.getEimInIp(app));

        // the login page's link: the inner address set again, then the login goes through it
        assertTrue(host.view(R.id.server_setting_text).isShown());
        host.click(R.id.server_setting_text);
        host.waitFor(ServerSettingActivity.class, TIMEOUT);
        // Only the inner field is typed this time; the login that follows must go through and
        // store the address again.
        host.typeInto(R.id.innerNetwork_EditText, StubServer.ADDRESS);
        host.click(R.id.serverSetting_Button);
        host.waitFor(AccountDirectLoginActivity.class, TIMEOUT);
        host.typeInto(R.id.input_password, server.password("bob"));
        host.click(R.id.btn_login);
        waitForMain();
        assertEquals(StubServer.ADDRESS, SharePrefUtils.getEimInIp(app));
    }

    @Test
    public void diagnosticsShowTheDeviceThenUploadAndCleanTheLogs() {
        openSettings(loginAs("alice"));
        host.click(R.id.diagnostics_setting);
        host.waitFor(DiagnosticsActivity.class, TIMEOUT);
        host.click(R.id.lookup_sharedpreferences);
        // The shared preferences dump must report database version 38.
        assertTrue(((TextView) host.view(R.id.commandText)).getText().toString().contains("Database version: 38"));
        host.click(R.id.upload_logs);
        waitForToast(app.getString(R.string.diagnosis_success));
        host.click(R.id.clean_logs);
        assertEquals(app.getString(R.string.clean_logs_succ), lastToast());
        String[] left = new File(PathUtils.LOG_DIR).list();
        // list returns null when the log directory does not exist, so both null and an empty list
        // count as cleaned.
        assertTrue(left == null || left.length == 0);
        // the settings shown again fill the page: 上传数据库 is scrolled to and tapped as a finger does
        host.click(R.id.lookup_sharedpreferences);
        View upload = host.view(R.id.upload_databases);
        // Asks the enclosing views to scroll the upload row into sight; the step lets the scroll
        // take effect before visibility is measured.
        upload.requestRectangleOnScreen(new Rect(0, 0, upload.getWidth(), upload.getHeight()), true);
        host.step();
        Rect seen = new Rect();
        // At least one text line of the row must be on screen, so the tap that follows lands on a
        // visible part of it, as a finger would.
        assertTrue(upload.getGlobalVisibleRect(seen) && seen.height() >= ((TextView) upload).getLineHeight());
        tapInWindow(upload);
        String logs = "http://" + StubServer.ADDRESS + ":" + server.getHttpPort() + "/logs/";
        host.waitUntil("database uploaded", TIMEOUT, () -> {
            // The "\A" delimiter makes the Scanner read the whole listing of the server's logs
            // directory as one token.
            Scanner names = new Scanner(new URL(logs).openStream(), "UTF-8").useDelimiter("\\A");
            return names.hasNext() && names.next().contains("android-db-alice-");
        });
    }

    @Test
    public void passwordChangedFromOwnCardLeadsBackToLoginWithTheNewOne() {
        // passwordForm logs in, opens the own card's change form and fills in the old and new
        // passwords.
        passwordForm("dave", "dave-mine22");
        clickDialog(DialogAction.POSITIVE);
        host.waitUntil("the change done", TIMEOUT, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the latest dialog's message view until it shows the success text; the
                // dialog may be replaced while the change is on its way.
                TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg_text);
                return msg != null && app.getString(R.string.modify_passord_success).equals(msg.getText().toString());
            }
        });
        assertEquals("dave-mine22", server.password("dave"));
        // Confirming the success dialog leads to the direct login page.
        clickDialog(DialogAction.POSITIVE);
        host.waitFor(AccountDirectLoginActivity.class, TIMEOUT);
    }

    /** The screen recreated (turned) while the change is on its way: the late answer is dropped, the app goes on. */
    @Test
    public void passwordChangeOnItsWayWhenTheScreenIsRecreated() {
        MaterialDialog form = passwordForm("dave", "dave-turned33");
        // The positive button is clicked directly rather than through clickDialog, so the main
        // thread is not run on and the change can be caught mid-way.
        form.getActionButton(DialogAction.POSITIVE).performClick();
        // the main thread runs a message at a time until the answer dialog has sent the change (its OK greyed), no further
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + TIMEOUT;
        // Runs one main-thread task at a time until the latest dialog is a MaterialDialog with a
        // message view and a disabled positive button, and fails once TIMEOUT milliseconds have
        // passed.
        while (!(ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().findViewById(R.id.msg_text) != null
                && !((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).isEnabled())) {
            assertTrue("change sent", System.currentTimeMillis() < end);
            looper.runOneTask();
        }
        // The recreate happens while the answer is still outstanding; the server must still record
        // the new password, and the own card must stay on top after the answer arrives.
        host.recreate();
        host.waitUntil("the change made", TIMEOUT, () -> "dave-turned33".equals(server.password("dave")));
        host.run(1000); // its answer reaches the main thread
        assertTrue(host.top() instanceof MyNameCardActivity);
    }

    /** The own card's "change password" form from the drawer, filled in with the present password and the new one. */
    private MaterialDialog passwordForm(String user, String password) {
        MainActivity main = loginAs(user);
        openDrawer(main);
        main.findViewById(R.id.nav_header_layout).performClick();
        host.waitFor(MyNameCardActivity.class, TIMEOUT);
        host.click(R.id.tab_more);
        // The "more" tab opens a popup window; its submenu layout holds one row per menu entry.
        ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.submenu_pop_layout);
        // There is no break, so every row whose text equals the change password title is clicked.
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView item = (TextView) menu.getChildAt(i).findViewById(R.id.menu_text);
            if (item != null && item.getText().toString().equals(app.getString(R.string.modifying_pwd_title))) {
                menu.getChildAt(i).performClick();
            }
        }
        MaterialDialog form = waitForDialog();
        ((TextView) form.findViewById(R.id.orig_password)).setText(server.password(user));
        ((TextView) form.findViewById(R.id.new_password)).setText(password);
        ((TextView) form.findViewById(R.id.confirm_password)).setText(password);
        return form;
    }

    private void toggle(int id) {
        host.view(id).performClick();
        host.step();
    }

    /**
     * Only a showing MaterialDialog whose positive button is visible counts; any other latest
     * dialog keeps the wait going until TIMEOUT.
     */
    private MaterialDialog waitForDialog() {
        host.waitUntil("a dialog", TIMEOUT, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                        && ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).getVisibility() == View.VISIBLE;
            }
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The drawer from the toolbar's home button, then its "system settings" row. */
    private SettingActivity openSettings(MainActivity main) {
        openDrawer(main);
        // Row 1 of the drawer's menu list is the system settings row.
        clickRow((RecyclerView) main.findViewById(R.id.custom_menu_view), 1);
        return host.waitFor(SettingActivity.class, TIMEOUT);
    }

    private void openDrawer(MainActivity main) {
        // Clicks the toolbar's home item through the activity's shadow, then waits until the
        // drawer reports itself open at the start edge.
        shadowOf(main).clickMenuItem(android.R.id.home);
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        host.waitUntil("the drawer open", TIMEOUT, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drawer.isDrawerOpen(Gravity.START);
            }
        });
    }
}
