/*
 * Shows one stored schedule looked up by the "scheduleId" intent extra: its content, its time
 * formatted from epoch millis, and its receivers. The comma-separated receiver JIDs are mapped one
 * by one to contact names and joined again with commas for display.
 */
package com.renlelia.qixin.schedule.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.ScheduleHelper;
import com.renlelia.qixin.service.Schedule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScheduleInfoActivity extends Activity {
	TextView contentView;
	BorderTextView timeView;
	BorderTextView receviersView;
	private ScheduleHelper scheduleHelper = null;
	private String scheduleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.schedule_details);
		scheduleHelper = new ScheduleHelper(this);
		scheduleId = getIntent().getStringExtra("scheduleId");
		Schedule sch = scheduleHelper.getScheduleById(scheduleId);
		contentView = (TextView) findViewById(R.id.schedule_content);
		timeView = (BorderTextView) findViewById(R.id.schedule_time);
		receviersView = (BorderTextView) findViewById(R.id.schedule_receviers);
		contentView.setText(sch.getContent());

		// A fixed locale keeps the digits and the pattern output independent of the device locale.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		String tmpString = df.format(new Date(sch.getTime()));
		timeView.setText(tmpString);
		// "j1,j2" becomes the two contact names joined as "name1,name2", with no comma after the
		// last.
		String[] receivers = sch.getReceivers().split(",");
		ContactHelper helper = new ContactHelper(this);
		tmpString = "";
		for (int i = 0; i < receivers.length; i++) {
			if (i < receivers.length - 1) {
				tmpString += helper.getUserNameByJid(receivers[i]) + ",";
			} else {
				tmpString += helper.getUserNameByJid(receivers[i]);
			}
		}

		receviersView.setText(tmpString);
	}
}
