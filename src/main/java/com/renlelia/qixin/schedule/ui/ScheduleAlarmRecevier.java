/*
 * Turns an alarm broadcast into the AlarmActivity screen by reusing the received intent with its
 * "schedule_id" extra; it adds FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
 * started from a non-activity context.
 */
package com.renlelia.qixin.schedule.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScheduleAlarmRecevier extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("TAG", "####### ScheduleAlarmRecevier, schedule_id:"+intent.getExtras().getString("schedule_id"));
		intent.putExtra("schedule_id", intent.getExtras().getString("schedule_id"));
		intent.setClass(context, AlarmActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
