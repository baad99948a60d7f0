/*
 * Shows a full-screen reminder for the schedule whose id comes in the launching intent's
 * "schedule_id" extra. The schedule is loaded through ScheduleHelper, and its content, its
 * operator's contact name and its time are displayed. If the alarm is on, the activity plays the
 * default ringtone on loop and vibrates, according to the stored flags. Three paths stop these and
 * all share the mp and vibrator fields: a background thread after 53 seconds, onStop, and the
 * cancel button through finish.
 */
package com.renlelia.qixin.schedule.ui;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.ScheduleHelper;
import com.renlelia.qixin.service.Schedule;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class AlarmActivity extends Activity {
	
	/**
	 * Holds a player only when the schedule's ring flag is set.
	 */
	private MediaPlayer mp;
	/**
	 * Holds the service only when the schedule's vibrate flag is set.
	 */
	private Vibrator vibrator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.schedule_alarm);
		
		Bundle bundle = getIntent().getExtras();
		// The intent must carry extras with a schedule_id whose row exists, because the result is
		// used below without a null check.
		final String scheduleId = bundle.getString("schedule_id");
		final ScheduleHelper helper = new ScheduleHelper(this);
		Schedule sch = helper.getScheduleById(scheduleId);
		
		TextView contentText = (TextView) findViewById(R.id.schedule_content);
		TextView opText = (TextView) findViewById(R.id.schedule_operator);
		Button dialog_button_cancel = (Button) findViewById(R.id.btn_cancel);
		
		contentText.setText(sch.getContent());
		
		ContactHelper helper2 = new ContactHelper(this);
		// The resource part of the operator's jid is removed before the contact name is looked up.
		String opName = helper2.getUserNameByJid(StringUtils.parseBareAddress(sch.getOperator()));
		SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm", Locale.ENGLISH);
		Date d = new Date(sch.getTime());
		opText.setText(opName + " " + df.format(d));
		
		dialog_button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clears the alarm columns so the reminder does not fire again. Closing the screen
				// then leads to onStop, which silences the sound and vibration.
				helper.resertAlarm(scheduleId);
				finish();
			}
		});
		
		// When the alarm is off, the screen closes straight away even though its views are already
		// filled.
		if (!sch.isAlarmYes()) {
			finish();
		} else {
			if (sch.isAlarmRing()) {
				// The timer thread reads mp and vibrator only after its sleep, and by then both
				// have been set below.
				mp = new MediaPlayer();
			}
				// stop the ringing and vibration after about a minute
				new Thread() {
					public void run() {
						try {
							Thread.sleep(53 * 1000);
							if (mp != null) {
								mp.stop();
								if (vibrator != null) {
									vibrator.cancel();
								}
							} else if (vibrator != null) {
								vibrator.cancel();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					};
				}.start();
			if (sch.isAlarmRing()) {
				
				try {
					// Prepares the default ringtone synchronously. Any failure is only logged, so
					// the screen still appears without sound.
					mp.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
					mp.prepare();
					mp.setLooping(true);
					mp.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (sch.isAlarmVibrate()) {
				vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
				// 震动模式：等待700毫秒，震动1300毫秒，从第三项起循环
				long[] pattern = { 700, 1300, 700, 1300 };
				vibrator.vibrate(pattern, 2);
			}
		}
	}

	@Override
	protected void onStop() {
		
		if (mp != null) {
			mp.stop();
			if (vibrator != null) {
				vibrator.cancel();
			}
		} else if (vibrator != null) {
			vibrator.cancel();
		}
		
		super.onStop();
	}
	
}
