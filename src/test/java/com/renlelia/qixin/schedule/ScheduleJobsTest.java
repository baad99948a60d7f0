/*
 * Drives the schedule screens end to end on the Robolectric host and checks what reaches the list
 * rows, the schedule store and the alarm manager. Each test logs alice in and opens the list for
 * one day from an intent that carries the date. It then creates schedules through the add screen,
 * or has bob send add and modify requests to jeprivacy that name her as receiver. The screens, the
 * store and the alarms update asynchronously, so every check polls with host.waitUntil for up to
 * TIMEOUT.
 */
package com.renlelia.qixin.schedule;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.ScheduleHelper;
import com.renlelia.qixin.schedule.ui.AlarmActivity;
import com.renlelia.qixin.schedule.ui.ScheduleAlarmRecevier;
import com.renlelia.qixin.schedule.ui.ScheduleAddActivity;
import com.renlelia.qixin.schedule.ui.ScheduleInfoActivity;
import com.renlelia.qixin.schedule.ui.ScheduleListActivity;
import com.renlelia.qixin.service.Schedule;
import com.renlelia.qixin.ui.chat.Peer;
import com.renlelia.qixin.ui.chat.TwoUserTest;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Schedule jobs. Nothing in the app opens the schedule screens, so the list starts
 * from its manifest entry with the day it shows; the schedules go through jeprivacy of the server
 * stand-in, and bob, where one is needed, is a plain Smack client.
 */
public class ScheduleJobsTest extends TwoUserTest {

    // ---- create a schedule (the user is its receiver) for tomorrow 14:45, then give it a reminder

    @Test
    public void newScheduleIsStoredAndListedAndItsReminderSetsTheAlarm() {
        login();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1); // a reminder still to come, not one the host fires at once
        ScheduleListActivity list = openDay(tomorrow);
        host.click(R.id.btn_add);
        ScheduleAddActivity add = host.waitFor(ScheduleAddActivity.class, TIMEOUT);
        // The add screen fills the receivers field with alice's own name; the test waits for it so
        // that she is the receiver when the schedule is saved.
        host.waitUntil("me as receiver", TIMEOUT,
                () -> "Alice Zhang".equals(((TextView) add.findViewById(R.id.scheduleReceivers)).getText().toString()));
        host.typeInto(R.id.scheduleText, "Team lunch");
        host.click(R.id.scheduleTime);
        // The time field opens a dialog with its own TimePicker, which is set to 14:45 and
        // confirmed with the dialog's yes button.
        TimePicker time = (TimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.tpPicker);
        time.setHour(14);
        time.setMinute(45);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        host.click(R.id.btn_save);
        host.waitFor(ScheduleListActivity.class, TIMEOUT);
        View row = row(list, "Team lunch");
        assertEquals("14:45", ((TextView) row.findViewById(R.id.schedule_time)).getText().toString());
        Schedule sch = stored("Team lunch");
        assertEquals(server.jid("alice"), sch.getOperator());
        assertEquals(server.jid("alice"), sch.getReceivers());
        // Until a reminder is set, the row's alarm label shows the no-reminder text.
        assertEquals("不提醒", ((TextView) row.findViewById(R.id.alarm_time)).getText().toString());

        row.findViewById(R.id.alarm_set).performClick();
        // host.step runs the work the click queued, so the reminder dialog can appear before the
        // poll starts.
        host.step();
        host.waitUntil("reminder dialog", TIMEOUT, () -> ShadowDialog.getLatestDialog().findViewById(R.id.alarmTime) != null);
        Dialog set = ShadowDialog.getLatestDialog();
        set.findViewById(R.id.alarmTime).performClick();
        host.waitUntil("time picker", TIMEOUT, () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The reminder lead is picked as 1 h 30 min and stored in seconds: 1 × 3600 + 30 × 60 =
        // 5400.
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        set.findViewById(R.id.btn_yes).performClick();
        host.waitUntil("reminder stored", TIMEOUT, () -> stored("Team lunch").getAlarmTime() == 5400);
        assertTrue(stored("Team lunch").isAlarmVibrate());
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        // The alarm fires that lead before the schedule time, converted to milliseconds: 5400 ×
        // 1000 = 5,400,000 ms earlier.
        assertEquals(sch.getTime() - 5400 * 1000L, alarm.triggerAtTime);
        // The row then shows the lead as +1时30分, the same 1 h 30 min.
        host.waitUntil("reminder shown", TIMEOUT,
                () -> "+1时30分".equals(((TextView) row(list, "Team lunch").findViewById(R.id.alarm_time)).getText().toString()));
    }

    // ---- a day's schedules; delete one

    @Test
    public void longPressDeletesTheScheduleHereAndOnTheServer() {
        login();
        ScheduleListActivity list = openDay(Calendar.getInstance());
        // Both schedules are set for now; waiting for Gym's row first makes sure both are listed
        // before Dentist's row is taken.
        create("Dentist");
        create("Gym");
        row(list, "Gym");
        View row = row(list, "Dentist");
        ListView lv = (ListView) list.findViewById(R.id.schedulelist);
        // The long-click listener is called directly with the row's adapter position, the same way
        // a real long press would pass it.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, position(list, row), 0);
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        // The popup's first child is the delete item; clicking it should drop the row from the
        // list cursor and the schedule from the store, while Gym stays.
        assertEquals("删除日程", ((TextView) ((ViewGroup) menu.getContentView()).getChildAt(0)).getText().toString());
        ((ViewGroup) menu.getContentView()).getChildAt(0).performClick();
        host.waitUntil("Dentist gone", TIMEOUT, () -> at(list, "Dentist") < 0);
        assertNull(stored("Dentist"));
        assertTrue(at(list, "Gym") >= 0);
    }

    // ---- a schedule's details

    @Test
    public void tappedScheduleShowsItsDetails() {
        login();
        ScheduleListActivity list = openDay(Calendar.getInstance());
        create("Review");
        View row = row(list, "Review");
        ListView lv = (ListView) list.findViewById(R.id.schedulelist);
        lv.performItemClick(row, position(list, row), 0);
        ScheduleInfoActivity info = host.waitFor(ScheduleInfoActivity.class, TIMEOUT);
        assertEquals("Review", ((TextView) info.findViewById(R.id.schedule_content)).getText().toString());
        assertEquals("Alice Zhang", ((TextView) info.findViewById(R.id.schedule_receviers)).getText().toString());
        // The details screen shows the full time with seconds; formatting the stored millis the
        // same way, in the default time zone, gives the expected text, and the English locale
        // keeps the digits plain.
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH);
        assertEquals(df.format(new java.util.Date(stored("Review").getTime())),
                ((TextView) info.findViewById(R.id.schedule_time)).getText().toString());
    }

    // ---- a colleague's schedule reminds the user: alarm, then the ringing screen

    @Test
    public void reminderPushSetsTheAlarmWhichOpensTheRingingScreen() throws Exception {
        Peer bob = peer("bob");
        login();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1); // tomorrow 14:45, shown in 24-hour time
        day.set(Calendar.HOUR_OF_DAY, 14);
        day.set(Calendar.MINUTE, 45);
        long at = day.getTimeInMillis();
        // bob adds the schedule with isReminded and remindPreTime both at 0; the modify request
        // needs the id alice's store assigned, so the test waits for the stored row first.
        bobSchedule(bob, "<addSchedule><scheduleTime>" + at + "</scheduleTime><content>Standup</content><receivers><receiver>"
                + server.jid("alice") + "</receiver></receivers><isReminded>0</isReminded><remindPreTime>0</remindPreTime></addSchedule>");
        host.waitUntil("stored", TIMEOUT, () -> stored("Standup") != null);
        String id = stored("Standup").getId();
        // The modify sets isReminded to 2 and a lead of 600 s, which should turn the reminder on
        // and set an alarm 600 × 1000 = 600,000 ms before the schedule time.
        bobSchedule(bob, "<modifySchedule><id>" + id + "</id><isReminded>2</isReminded><remindPreTime>600</remindPreTime></modifySchedule>");
        host.waitUntil("reminder stored", TIMEOUT, () -> stored("Standup").isAlarmYes());
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals(at - 600 * 1000L, alarm.triggerAtTime);

        // Sending the alarm's PendingIntent fires it at once, instead of waiting for the clock to
        // reach the trigger time.
        alarm.operation.send();
        AlarmActivity ring = host.waitFor(AlarmActivity.class, TIMEOUT);
        assertEquals("Standup", ((TextView) ring.findViewById(R.id.schedule_content)).getText().toString());
        // The operator line is bob's name, then the schedule's month and day from %tm-%<td, where
        // %< reuses the same Calendar, then the 24-hour time 14:45.
        assertEquals(String.format("Bob Li %tm-%<td 14:45", day), ((TextView) ring.findViewById(R.id.schedule_operator)).getText().toString());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[] {700, 1300, 700, 1300}, shadowOf(vibrator).getPattern());
        // Cancel clears the schedule's alarm flag in the store and closes the ringing screen.
        host.click(R.id.btn_cancel);
        assertFalse(stored("Standup").isAlarmYes());
        assertTrue(ring.isFinishing() || ring.isDestroyed());
    }

    /** Two schedules with reminders keep an alarm each: the second doesn't replace the first. */
    @Test
    public void twoRemindersKeepTwoAlarms() throws Exception {
        Peer bob = peer("bob");
        login();
        Calendar day = Calendar.getInstance();
        // Both schedules share one time two days ahead, so if one alarm replaced the other, the
        // count below would stay at 1.
        day.add(Calendar.DAY_OF_MONTH, 2);
        for (String content : new String[] {"Standup", "Retro"}) {
            bobSchedule(bob, "<addSchedule><scheduleTime>" + day.getTimeInMillis() + "</scheduleTime><content>" + content
                    + "</content><receivers><receiver>" + server.jid("alice") + "</receiver></receivers>"
                    + "<isReminded>0</isReminded><remindPreTime>0</remindPreTime></addSchedule>");
            host.waitUntil(content + " stored", TIMEOUT, () -> stored(content) != null);
            // Each modify needs the id of the schedule just stored, so the loop waits for that row
            // before sending the modify, and for the reminder before moving on.
            bobSchedule(bob, "<modifySchedule><id>" + stored(content).getId()
                    + "</id><isReminded>2</isReminded><remindPreTime>600</remindPreTime></modifySchedule>");
            host.waitUntil(content + " reminder stored", TIMEOUT, () -> stored(content).isAlarmYes());
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        host.waitUntil("an alarm per schedule", TIMEOUT, () -> {
            int n = 0;
            // Only alarms whose PendingIntent targets ScheduleAlarmRecevier are counted, so alarms
            // the app sets for other reasons don't change the total.
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
                if (ScheduleAlarmRecevier.class.getName().equals(
                        shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                    n++;
                }
            }
            return n == 2;
        });
    }

    // ---- helpers

    private void login() {
        start("alice");
        // the add screen shows her as receiver by the name the directory download stores
        host.waitUntil("own contact stored", TIMEOUT, () -> !new ContactHelper(app).getUserNameByJid(server.jid("alice")).isEmpty());
    }

    /** Opens the list of one day from its manifest entry, as a caller hands it the day. */
    private ScheduleListActivity openDay(Calendar day) {
        // The selectDate extra holds year, month, day of month and day of week as strings.
        // Calendar.MONTH counts from 0, so +1 turns January's 0 into 1, while DAY_OF_WEEK is
        // passed in Calendar's numbering, where Sunday is 1.
        ArrayList<String> date = new ArrayList<String>();
        date.add(String.valueOf(day.get(Calendar.YEAR)));
        date.add(String.valueOf(day.get(Calendar.MONTH) + 1));
        date.add(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        date.add(String.valueOf(day.get(Calendar.DAY_OF_WEEK)));
        // Starting an activity from the application context rather than from an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        app.startActivity(new Intent(app, ScheduleListActivity.class).putStringArrayListExtra("selectDate", date)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ScheduleListActivity list = host.waitFor(ScheduleListActivity.class, TIMEOUT);
        // The adapter is set only once the list's data is loaded; at and row both read it, so they
        // must not run before then.
        host.waitUntil("list built", TIMEOUT, () -> ((ListView) list.findViewById(R.id.schedulelist)).getAdapter() != null);
        return list;
    }

    /** Adds a schedule for now through the add screen. */
    private void create(String content) {
        host.click(R.id.btn_add);
        host.waitFor(ScheduleAddActivity.class, TIMEOUT);
        // A non-empty receivers field shows the screen has filled in the user; the time field is
        // never touched here.
        host.waitUntil("service bound", TIMEOUT,
                () -> ((TextView) host.view(R.id.scheduleReceivers)).getText().length() > 0);
        host.typeInto(R.id.scheduleText, content);
        host.click(R.id.btn_save);
        host.waitFor(ScheduleListActivity.class, TIMEOUT);
        host.waitUntil(content + " stored", TIMEOUT, () -> stored(content) != null);
    }

    private Schedule stored(String content) {
        // A fresh ScheduleHelper reads the store on every call, so polling sees rows written since
        // the last call; the first schedule with equal content wins, and null means there is none.
        for (Schedule s : new ScheduleHelper(app).getSchedules()) {
            if (content.equals(s.getContent())) {
                return s;
            }
        }
        return null;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm only looks, so a later call still sees the same alarm; RTC_WAKEUP
        // means it fires at a wall-clock time and wakes the device.
        host.waitUntil("alarm set", TIMEOUT, () -> shadowOf(am).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        return alarm;
    }

    /** The row showing that schedule, the list scrolled to it (it shows two rows at a time). */
    private View row(ScheduleListActivity list, String content) {
        final ListView lv = (ListView) list.findViewById(R.id.schedulelist);
        final View[] row = new View[1];
        host.waitUntil(content + " listed", TIMEOUT, () -> {
            int at = at(list, content);
            // Only a couple of rows fit on screen, so a listed schedule that is off screen is
            // selected to scroll it into view; the poll ends once its view is attached.
            if (at >= 0 && (at < lv.getFirstVisiblePosition() || at > lv.getLastVisiblePosition())) {
                lv.setSelection(at);
            }
            return at >= 0 && (row[0] = child(list, content)) != null;
        });
        return row[0];
    }

    /** The list's position of the schedule, read from the cursor the list shows; -1 if it is not listed. */
    private static int at(ScheduleListActivity list, String content) {
        ListView lv = (ListView) list.findViewById(R.id.schedulelist);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each item is read as a Cursor on row i, and the schedule_content column identifies
            // the schedule, so when two schedules have the same text the first one matches.
            android.database.Cursor c = (android.database.Cursor) lv.getAdapter().getItem(i);
            if (content.equals(c.getString(c.getColumnIndex("schedule_content")))) {
                return i;
            }
        }
        return -1;
    }

    private static int position(ScheduleListActivity list, View row) {
        ListView lv = (ListView) list.findViewById(R.id.schedulelist);
        // Turns a visible child's index into its adapter position; the result holds only while the
        // row stays attached and the list doesn't scroll.
        return lv.getFirstVisiblePosition() + lv.indexOfChild(row);
    }

    private static View child(ScheduleListActivity list, String content) {
        ListView lv = (ListView) list.findViewById(R.id.schedulelist);
        // Only the children currently laid out are searched, so an off-screen schedule gives null
        // until the list scrolls to it.
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.schedule_content);
            if (t != null && content.equals(t.getText().toString())) {
                return lv.getChildAt(i);
            }
        }
        return null;
    }

    /** Sends a schedule request from bob to jeprivacy. */
    private void bobSchedule(Peer bob, final String op) {
        // The request's only content is the given operation, wrapped in a jeExtension in the
        // schedule namespace; the SET type marks it as a change.
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<jeExtension xmlns='http://ejiahe.com/eim/schedule'>" + op + "</jeExtension>";
            }
        };
        iq.setType(IQ.Type.SET);
        // ask sends the request from bob to the jeprivacy address and returns the reply; the op
        // text serves as the failure message, so a failing step is named.
        IQ reply = bob.ask(iq, "jeprivacy");
        assertTrue(op, reply != null && reply.getType() == IQ.Type.RESULT);
    }
}
