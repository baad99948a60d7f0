/*
 * Common base for the app-level tests, run by Robolectric with a paused looper and two shadows
 * swapped in. Before each test it starts the shared server if this JVM has none yet, wipes the app
 * database, points the app's stored server settings at the server, and creates a fresh Host to
 * drive the app. After each test it shuts that host down and wipes the database again. The
 * protected helpers walk the UI as a user would: the sign-in screens, toasts, list rows, the
 * toolbar's plus menu, tabs and dialogs. Most of them end with a host step, so the caller's next
 * wait starts after the action.
 */
package com.renlelia.qixin.host;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.WizardActivity;
import com.renlelia.qixin.ui.account.AccountInputPhoneActivity;
import com.renlelia.qixin.ui.account.AccountLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

/**
 * Base of the job tests: the server stand-in runs in-process on this machine (one for the whole run, on a
 * loopback address of its own, since the client's JSON-RPC ports are fixed, 9090 and 9091), the app's own
 * server settings point at it, and the host runs the app as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {DeviceActivityManager.class, DeviceContext.class})
public abstract class AppTest {
    // This is the limit passed to each host wait in these helpers.
    protected static final long TIMEOUT = 20000;
    // The field is static so one server serves every test in the JVM; it is null only before the
    // first setup.
    protected static StubServer server;
    protected Application app;
    protected Host host;

    @Before
    public void startHost() throws Exception {
        // Only the first test starts the server; later tests reuse it and its address.
        if (server == null) {
            java.util.Random random = new java.util.Random();
            // nextInt(250) gives 0 to 249, so each of the last two octets is 1 to 250, for example
            // 127.0.1.250. The property is set before the server starts.
            System.setProperty("stubserver.address", "127.0." + (1 + random.nextInt(250)) + "." + (1 + random.nextInt(250)));
            // The two RPC ports are passed in fixed. The HTTP and XMPP ports are read back through
            // the server's getters rather than assumed.
            server = StubServer.start(StubServer.DEFAULT_DOMAIN, 0, 0, 9090, 9091);
            // The host is told to trust the HTTPS RPC endpoint once, right after the server
            // starts.
            Host.trustServer(StubServer.ADDRESS, server.getRpcHttpsPort());
        }
        app = RuntimeEnvironment.getApplication();
        // each test is a new install, but the app's database helper is static and would outlive it in this JVM
        UserDataProvider.deleteDatabase(app, "none");
        // Run with -Dqixin.log=true to turn this on; Boolean.getBoolean is false when the property
        // is absent.
        if (Boolean.getBoolean("qixin.log")) {
            JeLog.setLogWriteType(3); // the app's log to stderr too
        }
        // commit rather than apply, so the addresses and XMPP port are written before the host
        // launches the app.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("out_ip", StubServer.ADDRESS).putString("in_ip", StubServer.ADDRESS)
                .putString("xmpp_port", String.valueOf(server.getXmppPort())).commit();
        // Each test gets a new host, which stopHost shuts down.
        host = new Host();
    }

    @After
    public void stopHost() {
        host.shutdown();
        // The database is wiped here as well, so a failing test leaves nothing behind for the next
        // one.
        UserDataProvider.deleteDatabase(app, "none");
    }

    /**
     * Logs a seeded user in from the program's start on a new install, as a person does: the wizard's start
     * button, the mobile number, the password; returns the main screen once it is bound to the service.
     */
    protected MainActivity loginAs(String username) {
        enterNumber(mobile(username));
        host.waitFor(AccountLoginActivity.class, TIMEOUT);
        // The password goes into the field with the auth-code id, which the login screen uses for
        // the password.
        host.typeInto(R.id.input_auth_code, server.password(username));
        host.click(R.id.submit_btn);
        return waitForMain();
    }

    /** From the start of a new install: the wizard's start button, then the number typed and sent. */
    protected void enterNumber(String number) {
        // The launch is needed only here; enterNumberFromWizard suits callers that are already on
        // the wizard.
        host.launch();
        enterNumberFromWizard(number);
    }

    /** From the wizard: its start button, then the number typed and sent. */
    protected void enterNumberFromWizard(String number) {
        host.waitFor(WizardActivity.class, TIMEOUT);
        host.click(R.id.wizard_start);
        host.waitFor(AccountInputPhoneActivity.class, TIMEOUT);
        host.typeInto(R.id.input_phone_num, number);
        host.click(R.id.next_step);
    }

    /** The text of the last toast shown, the app's own toast class (a text view of its own) included. */
    protected static String lastToast() {
        // A toast whose view is itself a TextView is read from that view. Any other toast falls
        // back to the text ShadowToast recorded.
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() instanceof TextView) {
            return ((TextView) toast.getView()).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a toast with this text. */
    protected void waitForToast(final String text) {
        host.waitUntil("toast " + text, TIMEOUT, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Calling equals on the expected text means a missing toast just keeps the poll
                // waiting.
                return text.equals(lastToast());
            }
        });
    }

    /** Clicks a row of the bottom sheet the app shows last (JeRecyclerBottomSheetDialog). */
    protected void clickSheetRow(int position) {
        // Expects the latest dialog to hold a RecyclerView with this id.
        clickRow((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view), position);
    }

    /** Clicks a row of a list, laying it out first if it has not been yet. */
    protected void clickRow(RecyclerView list, int position) {
        // The list is measured exactly 480 wide and at most 800 tall, then laid out at its
        // measured height. With 100-pixel rows, only positions 0 to 7 get holders, so the position
        // passed must be among those laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.step();
    }

    /**
     * Taps the main toolbar's "+" and, once its menu is laid out (as tall as its one row of entries, as its
     * layout manager measures it), the entry with this text.
     */
    protected void plusEntry(MainActivity main, int text) {
        // Every item whose title matches str_buttonadd gets its action view clicked, because that
        // is the view that takes the tap.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.str_buttonadd).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                menu.getItem(i).getActionView().performClick();
            }
        }
        final String label = app.getString(text);
        final View[] entry = new View[1];
        host.waitUntil("\"+\" entry " + label, TIMEOUT, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every window root is searched, since the popup appears in a window of its own. A
                // grid still at height 0 has not been laid out yet and is skipped.
                for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                    RecyclerView grid = (RecyclerView) root.findViewById(R.id.recyclerView);
                    for (int i = 0; grid != null && grid.getHeight() > 0 && i < grid.getChildCount(); i++) {
                        View item = grid.getChildAt(i);
                        if (label.equals(((TextView) item.findViewById(R.id.popup_item_text)).getText().toString())) {
                            entry[0] = item;
                        }
                    }
                }
                return entry[0] != null;
            }
        });
        // Fails unless the grid is exactly as tall as the row: a 48-pixel row in a 96-pixel grid
        // fails here.
        assertEquals("menu height", entry[0].getHeight(), ((View) entry[0].getParent()).getHeight());
        entry[0].performClick();
        host.step();
    }

    /**
     * Taps as a finger does, once the window is still: a touch sent to the top window at the middle of the view,
     * taken by whatever is drawn there.
     */
    protected void tapInWindow(View v) {
        // This is the topmost activity's decor view, which is checked for animations before the
        // tap.
        final View window = host.top().getWindow().getDecorView();
        host.waitUntil("the window's animations to end", TIMEOUT, () -> still(window));
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre is taken in window coordinates. A view at (10, 100) that is 200 by 50 is
        // tapped at (110, 125).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        // Down and up share one timestamp and go to the activity, which routes them to the view
        // drawn at that point.
        long now = SystemClock.uptimeMillis();
        host.top().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        host.top().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        host.step();
    }

    // Returns true only when neither the view nor any of its descendants has an animation set.
    // Children are checked before the view's own animation.
    private static boolean still(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (!still(((ViewGroup) v).getChildAt(i))) {
                return false;
            }
        }
        return v.getAnimation() == null;
    }

    /** Taps the main screen's tabs in this order, each once the page before it has settled. */
    protected void showTabs(MainActivity main, int... tabs) {
        // The listener writes the last scroll state here. It starts at 0, which equals
        // SCROLL_STATE_IDLE, so a tab that causes no scroll passes its wait at once.
        final int[] state = new int[1];
        ViewPager.OnPageChangeListener settled = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int scrollState) {
                state[0] = scrollState;
            }
        };
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The listener is removed at the end so it does not outlive this call.
        pager.addOnPageChangeListener(settled);
        for (int tab : tabs) {
            main.getTabHost().getTabAt(tab).select();
            host.waitUntil("tab " + tab + " settled", TIMEOUT, () -> state[0] == ViewPager.SCROLL_STATE_IDLE);
        }
        pager.removeOnPageChangeListener(settled);
    }

    /** Clicks a button of the material dialog the app shows last. */
    protected void clickDialog(DialogAction which) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(which).performClick();
        host.step();
    }

    /** Waits for the main screen and for it to have set up its pages on the bound service. */
    protected MainActivity waitForMain() {
        final MainActivity main = host.waitFor(MainActivity.class, TIMEOUT);
        host.waitUntil("main screen bound", TIMEOUT, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-null adapter on the pager is taken as the sign that the pages are set up.
                return ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter() != null;
            }
        });
        return main;
    }

    /** The mobile number of a seeded user. */
    protected static String mobile(String username) {
        // Each SEED_USERS row holds the username at index 0 and the mobile number at index 3.
        for (String[] u : StubServer.SEED_USERS) {
            if (u[0].equals(username)) {
                return u[3];
            }
        }
        // An unknown name fails at once instead of returning null.
        throw new IllegalArgumentException("no seeded user " + username);
    }
}
