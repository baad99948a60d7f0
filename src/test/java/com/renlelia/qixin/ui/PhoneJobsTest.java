package com.renlelia.qixin.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.pjsip.NativeSipPhone;
import com.renlelia.qixin.providers.CallLogGroupHelper;
import com.renlelia.qixin.service.SipCallLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.Peer;
import com.renlelia.qixin.ui.chat.TwoUserTest;
import com.renlelia.qixin.utils.T9Search;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SIP phone and call log jobs, the app being alice (SIP 8001), bob's softphone a PeerPhone (8002). */
@Config(qualifiers = "w360dp-h740dp")
public class PhoneJobsTest extends TwoUserTest {
    private ICoreService core;
    private MainActivity main;

    @Before
    public void onWifi() {
        PeerPhone.onWifi(app);
    }

    /** Logs alice in, waits for her softphone to register and registers bob's. */
    private PeerPhone aliceRegisteredAndBob() throws Exception {
        main = start("alice");
        core = core();
        host.waitUntil("alice registered", TIMEOUT, () -> core.getSipPhoneManager().getRegStateCode() == 200);
        PeerPhone bob = new PeerPhone(app, "8002");
        host.waitUntil("bob registered", TIMEOUT, () -> PeerPhone.EVENTS.contains("reg 200"));
        return bob;
    }

    private void gsm(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        host.step();
    }

    private void phoneTab() {
        main.getTabHost().getTabAt(1).select();
        host.run(300);
    }

    /** Opens the dial pad from the bar a finger finds at the bottom of the tab, then types the number. */
    private void dial(String number) {
        View bar = host.view(R.id.include_button);
        assertTrue("the bar that opens the dial pad is shown", bar.isShown() && bar.getHeight() > 0);
        host.click(R.id.include_button);
        host.typeInto(R.id.num_input, number);
    }

    /** Lets a dialog lay out its list, as the next frame would. */
    private void shown() {
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, 480, decor.getMeasuredHeight());
    }

    /** The call log row the Phone tab shows for text, laid out at a height that holds every row (earlier runs' rows stay). */
    private static View logRow(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** bob's leg rings: the test answers it as bob. */
    private int bobAnswers(PeerPhone bob) {
        host.waitUntil("bob's phone rings", TIMEOUT, () -> PeerPhone.last("incoming") >= 0);
        int cid = PeerPhone.last("incoming");
        assertTrue(bob.answerCall(cid));
        return cid;
    }

    /** The keys of bob's name find him by T9; his SIP number and the call key ring his softphone. */
    @Test
    public void dialPadFindsContactAndCallsSipNumber() throws Exception {
        aliceRegisteredAndBob();
        phoneTab();
        dial(T9Search.nameToNumber("bob"));
        final ListView results = (ListView) host.view(R.id.search_result_list);
        host.waitUntil("T9 result", TIMEOUT, () -> row(results, "Bob Li") != null);
        host.typeInto(R.id.num_input, "8002");
        host.click(R.id.buttoncall_ip);
        host.waitFor(InCallActivity.class, TIMEOUT);
        host.waitUntil("bob's phone rings", TIMEOUT, () -> PeerPhone.last("incoming") >= 0);
    }

    /** A VoIP call to bob connects, mutes, sends DTMF and ends with alice's hang-up; the call is logged. */
    @Test
    public void voipCallConnectsMutesAndHangsUp() throws Exception {
        PeerPhone bob = aliceRegisteredAndBob();
        phoneTab();
        dial("8002");
        host.click(R.id.buttoncall_ip);
        final InCallActivity call = host.waitFor(InCallActivity.class, TIMEOUT);
        int bobCid = bobAnswers(bob);
        host.waitUntil("in conversation", TIMEOUT, () -> call.findViewById(R.id.call_time_text).getVisibility() == View.VISIBLE);
        int cid = core.getSipPhoneManager().getCurrentCall().getCid();
        host.click(R.id.mute_btn);
        assertTrue(NativeSipPhone.JNI_GetCallDump(cid).contains("mic level 0.00"));
        host.click(R.id.show_dialpad);
        clickable(host.view(R.id.dialPad), "5").performClick();
        assertTrue(NativeSipPhone.JNI_GetCallDump(bobCid).contains("received \"5\""));
        host.click(R.id.dialpad_btn);
        host.waitUntil("bob's leg ends", TIMEOUT, () -> PeerPhone.last("end") == bobCid);
        host.waitFor(MainActivity.class, TIMEOUT);
        List<SipCallLog> out = CallLogGroupHelper.getHelperInstance(app).getCallLogGroupList(1, 30, 0);
        assertEquals("8002", out.get(0).getCallNum());
    }

    /**
     * Bob's call rings alice, she answers and the call screen follows it until bob hangs up; his next call
     * the quick reply turns away (486) and sends bob the reply as a chat message.
     */
    @Test
    public void incomingCallIsAnsweredOrTurnedAwayWithAQuickReply() throws Exception {
        Peer bobChat = peer("bob");
        PeerPhone bob = aliceRegisteredAndBob();
        int first = bob.makeCall("8001");
        IncomingCallActivity ringing = host.waitFor(IncomingCallActivity.class, TIMEOUT);
        assertEquals("Bob Li", ((TextView) ringing.findViewById(R.id.callee_name)).getText().toString());
        host.click(R.id.answer_call_layout);
        final InCallActivity call = host.waitFor(InCallActivity.class, TIMEOUT);
        host.waitUntil("bob's call connected", TIMEOUT, () -> PeerPhone.last("connected") == first);
        host.waitUntil("in conversation", TIMEOUT, () -> call.findViewById(R.id.call_time_text).getVisibility() == View.VISIBLE);
        bob.hangupCall(first);
        host.waitFor(MainActivity.class, TIMEOUT);
        int cid = bob.makeCall("8001");
        host.waitFor(IncomingCallActivity.class, TIMEOUT);
        host.click(R.id.message_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_message_later).performClick();
        host.step();
        host.waitUntil("bob's call turned away", TIMEOUT, () -> PeerPhone.last("rejected") == cid);
        String text = app.getString(R.string.call_message_title) + app.getString(R.string.call_message_later);
        host.waitUntil("bob got the reply", TIMEOUT, () -> bobChat.got(text, null, null) != null);
    }

    /** A call bob gives up on is a missed call (badge, red row); the row is deleted by a long press. */
    @Test
    public void missedCallShowsBadgeAndIsDeleted() throws Exception {
        PeerPhone bob = aliceRegisteredAndBob();
        int cid = bob.makeCall("8001");
        host.waitFor(IncomingCallActivity.class, TIMEOUT);
        bob.hangupCall(cid);
        host.waitFor(MainActivity.class, TIMEOUT);
        View badge = main.getTabHost().getTabAt(1).getCustomView().findViewById(R.id.main_navigator_tip);
        host.waitUntil("missed badge", TIMEOUT, () -> badge.getVisibility() == View.VISIBLE);
        phoneTab();
        assertEquals(View.GONE, badge.getVisibility());
        final RecyclerView log = (RecyclerView) host.view(R.id.call_history_list);
        host.waitUntil("missed row", TIMEOUT, () -> logRow(log, "Bob Li") != null);
        assertTrue(missedFromBob());
        logRow(log, "Bob Li").performLongClick();
        shown();
        pick(app.getString(R.string.delete));
        host.waitUntil("row gone", TIMEOUT, () -> logRow(log, "Bob Li") == null);
        assertFalse(missedFromBob());
    }

    /** Whether the app's call log holds bob's number among the missed calls (type 4). */
    private boolean missedFromBob() {
        for (SipCallLog missed : CallLogGroupHelper.getHelperInstance(app).getCallLogGroupList(4, 100, 0)) {
            if ("8002".equals(missed.getCallNum())) {
                return true;
            }
        }
        return false;
    }

    /** A log row opens the call details (and, back, the log is listed again); its app-call button calls bob again, its message button opens the chat. */
    @Test
    public void callDetailsCallAgainAndMessage() throws Exception {
        PeerPhone bob = aliceRegisteredAndBob();
        int cid = bob.makeCall("8001");
        host.waitFor(IncomingCallActivity.class, TIMEOUT);
        bob.hangupCall(cid);
        host.waitFor(MainActivity.class, TIMEOUT);
        phoneTab();
        final RecyclerView log = (RecyclerView) host.view(R.id.call_history_list);
        host.waitUntil("row", TIMEOUT, () -> logRow(log, "Bob Li") != null);
        logRow(log, "Bob Li").performClick();
        host.waitFor(CallDetailsActivity.class, TIMEOUT);
        host.back();
        host.waitFor(MainActivity.class, TIMEOUT);
        assertTrue("the log is listed again on return", logRow(log, "Bob Li") != null);
        logRow(log, "Bob Li").performClick();
        host.waitFor(CallDetailsActivity.class, TIMEOUT);
        host.click(R.id.message_btn);
        host.waitFor(ChatActivity.class, TIMEOUT);
        host.back();
        host.waitFor(CallDetailsActivity.class, TIMEOUT);
        PeerPhone.EVENTS.clear();
        host.click(R.id.ip_call_btn);
        host.waitFor(InCallActivity.class, TIMEOUT);
        host.waitUntil("bob's phone rings", TIMEOUT, () -> PeerPhone.last("incoming") >= 0);
    }

    /** A number that is no SIP account goes through the call menu; the GSM call shows its cost tip once, then dials. */
    @Test
    public void gsmCallShowsTipOnceThenDials() throws Exception {
        aliceRegisteredAndBob();
        phoneTab();
        dial("13800000003");
        host.click(R.id.buttoncall_ip);
        shown();
        pick(app.getString(R.string.sub_gsm_call));
        final View[] ok = new View[1];
        host.waitUntil("the cost tip", TIMEOUT, () -> (ok[0] = ShadowDialog.getLatestDialog().findViewById(R.id.md_buttonDefaultPositive)) != null
                && ok[0].getVisibility() == View.VISIBLE);
        ok[0].performClick();
        assertEquals("tel:13800000003", shadowOf(app).getNextStartedActivity().getDataString());
        host.click(R.id.buttoncall_ip);
        shown();
        clickable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.sub_gsm_call)).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000003", call.getDataString());
    }

    /** Back to the main screen during a call, the notification tap returns to the same call screen. */
    @Test
    public void notificationReturnsToTheActiveCall() throws Exception {
        PeerPhone bob = aliceRegisteredAndBob();
        phoneTab();
        dial("8002");
        host.click(R.id.buttoncall_ip);
        final InCallActivity call = host.waitFor(InCallActivity.class, TIMEOUT);
        bobAnswers(bob);
        host.waitUntil("in conversation", TIMEOUT, () -> call.findViewById(R.id.back_to_main).getVisibility() == View.VISIBLE);
        host.click(R.id.back_to_main);
        host.waitFor(MainActivity.class, TIMEOUT);
        app.sendBroadcast(new Intent("com.renlelia.qixin.callingPhone").setPackage(app.getPackageName())); // the notification's tap
        host.step();
        assertTrue(call == host.waitFor(InCallActivity.class, TIMEOUT));
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_time_text).getVisibility());
    }

    /** After login the SIP account from the server registers; during a GSM call SIP calls are turned away. */
    @Test
    public void sipAccountRegistersAndPausesDuringGsmCall() throws Exception {
        PeerPhone bob = aliceRegisteredAndBob();
        gsm(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        int cid = bob.makeCall("8001");
        host.waitUntil("480 during the GSM call", TIMEOUT, () -> PeerPhone.last("unavailable") == cid);
        gsm(TelephonyManager.EXTRA_STATE_IDLE, null);
        bob.makeCall("8001");
        IncomingCallActivity ringing = host.waitFor(IncomingCallActivity.class, TIMEOUT);
        assertEquals("Bob Li", ((TextView) ringing.findViewById(R.id.callee_name)).getText().toString());
    }

    /** An incoming GSM call from bob's mobile shows his org card over the screen until the call ends. */
    @Test
    public void gsmCallerSeesOrgCardOverlay() throws Exception {
        main = start("alice");
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int before = wm.getViews().size();
        gsm(TelephonyManager.EXTRA_STATE_RINGING, "13800000002");
        assertEquals(before + 1, wm.getViews().size());
        View card = wm.getViews().get(before);
        assertEquals("Bob Li", ((TextView) card.findViewById(R.id.nickname)).getText().toString());
        gsm(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(before, wm.getViews().size());
    }
}
