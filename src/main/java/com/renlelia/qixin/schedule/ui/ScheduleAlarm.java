/*
 * Sets and cancels wake-up alarms for each schedule id; each alarm broadcasts to
 * ScheduleAlarmRecevier with a "schedule_id" extra. openAlarm and closeAlarm build matching
 * intents with the same request code derived from the id, so closeAlarm finds the PendingIntent
 * that openAlarm registered.
 */
package com.renlelia.qixin.schedule.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduleAlarm {
	private Context c = null;
	private AlarmManager mAlarmManager;
	private final int SHARE_ALARM_ID = 1122;

	public ScheduleAlarm(Context c) {
		this.c = c;
		mAlarmManager = (AlarmManager) c
				.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * The alarm fires preTime seconds before basetime, which is in milliseconds; preTime 600 sets
	 * it 600000 ms, ten minutes, early.
	 */
	public void openAlarm(String scheduleId,long basetime,long preTime) {
		Intent intent = new Intent();
		intent.putExtra("schedule_id", scheduleId);
		intent.setClass(c, ScheduleAlarmRecevier.class);
		// The request code is derived from the schedule id, so each schedule gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT swaps in the new extras, so a call replaces only that schedule's alarm.
		PendingIntent pi = PendingIntent.getBroadcast(c, String.valueOf(scheduleId).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, basetime - preTime * 1000, pi);
		long tmp = basetime - preTime * 1000 ;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-D hh:mm:ss");
		Log.d("", "######1 openAlarm, alarm time:"+sdf.format(new Date(tmp)));
	}

	public void closeAlarm(String scheduleId) {
		Intent intent = new Intent();
		intent.putExtra("schedule_id", scheduleId);
		intent.setClass(c, ScheduleAlarmRecevier.class);
		PendingIntent pi = PendingIntent.getBroadcast(c, String.valueOf(scheduleId).hashCode(), intent,
				PendingIntent.FLAG_NO_CREATE);
		if(pi != null)
			mAlarmManager.cancel(pi);
		Log.d("", "######1 closeAlarm");
	}
}
