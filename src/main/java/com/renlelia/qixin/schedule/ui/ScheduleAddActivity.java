/*
 * Lets the user write a new schedule entry with a date, a time, text and receivers, then passes it
 * to a bound core service. onCreate reads the preselected year, month and day from the launching
 * intent's "selectDate" list, sets up the receiver, time and save handlers, and binds the service.
 * The connection callback fills mScheduleManager and makes the current user the default receiver.
 * The date/time dialog updates the shared scheduleYear/Month/Day and hour/minute fields;
 * getScheduleTime formats them for display, and the save handler parses them into epoch millis.
 * Picked receivers arrive through onActivityResult or onNewIntent and are stored as comma-joined
 * JIDs.
 */
package com.renlelia.qixin.schedule.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.schedule.calender.LunarCalendar;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IScheduleManager;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;

public class ScheduleAddActivity extends SherlockFragmentActivity {

	protected static final String TAG = ScheduleAddActivity.class.getName();
	private LunarCalendar lc = null;
	private BorderTextView scheduleReceiversText;
	private BorderTextView scheduleTimeText = null;
	private EditText scheduleText = null;
	private Button scheduleSave;
	private Button scheduleQuit = null;
	/**
	 * Both at -1 means no time has been chosen yet; getScheduleTime then fills them from the
	 * current clock.
	 */
	private int hour = -1;
	private int minute = -1;

	/**
	 * Date parts are held as decimal strings with a one-based month (March is "3") and are parsed
	 * back with Integer.parseInt wherever they are used.
	 */
	private String scheduleYear = "";
	private String scheduleMonth = "";
	private String scheduleDay = "";

	/**
	 * Static, so when a launching intent has no "selectDate" extra, the list from an earlier
	 * launch stays in place.
	 */
	private static ArrayList<String> selectDate = null;

	/**
	 * Comma-separated bare JIDs passed to createSchedule; the service connection first sets it to
	 * the current user, and the picked members replace it later.
	 */
	private String scheduleReceivers = "";
	private String schText = "";

	private IScheduleManager mScheduleManager;
	private ICoreService mCoreService;
	int schTypeID = 0;

	/**
	 * Explicit component intent, so binding targets the core service by package and class name.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
	}
	private final ServiceConnection mServiceConnection = new MyServiceConnection();


	public ScheduleAddActivity() {
		lc = new LunarCalendar();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.schedule_add);
		scheduleReceiversText = (BorderTextView) this
				.findViewById(R.id.scheduleReceivers);
		scheduleReceiversText.setBackgroundColor(Color.WHITE);
		scheduleSave = (Button) this.findViewById(R.id.btn_save);
		scheduleQuit = (Button) this.findViewById(R.id.btn_back);
		scheduleTimeText = (BorderTextView) this.findViewById(R.id.scheduleTime);
		scheduleTimeText.setBackgroundColor(Color.WHITE);
		scheduleText = (EditText) this.findViewById(R.id.scheduleText);
		scheduleText.setBackgroundColor(Color.WHITE);
		// Optional prefilled text; when present it is put into the editor and the field is reset
		// to an empty string.
		schText = getIntent().getStringExtra("schedule_content");
		if(schText!=null) {
			scheduleText.setText(schText);
			schText = "";
		}

		scheduleReceiversText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScheduleAddActivity.this,PickMemberActivity.class);
				intent.putExtra("pick_member_type", 304);
				startActivity(intent);
			}
		});
		Intent intent = getIntent();

		if (intent.getStringArrayListExtra("selectDate") != null) {
			selectDate = intent.getStringArrayListExtra("selectDate");
		}

		 // Index 0, 1 and 2 hold the year, the one-based month and the day as strings.
		 scheduleYear = selectDate.get(0);
		 scheduleMonth = selectDate.get(1);
		 scheduleDay = selectDate.get(2);

		// On this first call hour and minute are still -1, so they are seeded from the current
		// clock.
		scheduleTimeText.setText(getScheduleTime());
		
		scheduleTimeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(ScheduleAddActivity.this,
						android.R.style.Theme_Holo_Dialog);
				dialog.setContentView(R.layout.dialog_date_and_time_picker);
				dialog.setTitle(Html
						.fromHtml("<font color='#ffffff'>设置日程时间</font>"));
				DatePicker dpPicker = (DatePicker) dialog
						.findViewById(R.id.dpPicker);
				TimePicker tpPicker = (TimePicker) dialog
						.findViewById(R.id.tpPicker);
				Button yesBtn = (Button) dialog.findViewById(R.id.btn_yes);

				// DatePicker months are zero-based, so the stored one-based month is lowered by
				// one here and raised again in the change listener.
				dpPicker.init(Integer.parseInt(scheduleYear),
						Integer.parseInt(scheduleMonth) - 1,
						Integer.parseInt(scheduleDay),
						new DatePicker.OnDateChangedListener() {
							@Override
							public void onDateChanged(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								scheduleYear = String.valueOf(year);
								scheduleMonth = String.valueOf(monthOfYear + 1);
								scheduleDay = String.valueOf(dayOfMonth);
								scheduleTimeText.setText(getScheduleTime());
							}
						});
				tpPicker.setIs24HourView(true);
				
				// Only the picker's hour is reset to now, and the hour/minute fields change only
				// when the time listener fires.
				tpPicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
				tpPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
							@Override
							public void onTimeChanged(TimePicker picker,
									int hourOfDay, int minuteOfHour) {
								hour = hourOfDay;
								minute = minuteOfHour;
								scheduleTimeText.setText(getScheduleTime());
							}
						});
				// The listeners have already stored every change, so confirming only closes the
				// dialog.
				yesBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				dialog.show();
				Log.d(TAG, "###theme "+dialog.getContext().getTheme());
			}
		});
		scheduleQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		scheduleSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (TextUtils.isEmpty(scheduleText.getText().toString())) {
					new AlertDialog.Builder(ScheduleAddActivity.this)
							.setTitle("输入提示").setMessage("日程信息不能为空")
							.setPositiveButton("确认", null).show();

				} else {
					// With no bound service nothing is saved and the screen stays open.
					if (mScheduleManager == null) {
						return;
					}
					try {
						String content = scheduleText.getText().toString();
						Log.d(TAG, "scheduleReceivers: "+scheduleReceivers);
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-M-d HH:mm:ss");

						// Month, day, hour and minute are not zero-padded; the pattern still
						// parses single digits between separators, so hour 9 and minute 5 give
						// "9:5:00", read as 09:05.
						String tmp = Integer.parseInt(scheduleYear)
								+ "-" + Integer.parseInt(scheduleMonth) + "-"
								+ Integer.parseInt(scheduleDay) + " "
								+ hour + ":"
								+ minute + ":" + "00" ;

						Log.d(TAG, "tmp: "+tmp);
						// If parsing fails the time stays 0 and the schedule is still created with
						// that value.
						long scheduleTime = 0;
						try {
							scheduleTime = sdf.parse(tmp).getTime();
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
						mScheduleManager.createSchedule(String
								.valueOf(scheduleTime), "0", content,
								scheduleReceivers);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// Reached after a RemoteException as well, so the screen closes whether or not
					// the remote call succeeded.
					finish();
				}

			}
		});
		// The result is kept so onDestroy unbinds only when binding succeeded.
		mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection,
				Context.BIND_ADJUST_WITH_ACTIVITY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Builds two parallel strings: the JIDs joined by commas for scheduleReceivers, and
			// the contact names from ContactHelper for the label; [j1, j2] gives "j1,j2" and
			// "name1,name2".
			ArrayList<String> list = data
					.getStringArrayListExtra("sch_receivers");
			StringBuilder buidler1 = new StringBuilder();
			StringBuilder buidler2 = new StringBuilder();
			ContactHelper helper = new ContactHelper(ScheduleAddActivity.this);
			int len = list.size();
			for (int i = 0; i < len; i++) {
				String tmp1;
				String tmp2;
				// A comma follows every entry except the last.
				if (i < len - 1) {
					tmp1 = list.get(i) + ",";
					tmp2 = helper.getUserNameByJid(list.get(i)) + ",";
				} else {
					tmp1 = list.get(i);
					tmp2 = helper.getUserNameByJid(list.get(i));
				}
				buidler1.append(tmp1);
				buidler2.append(tmp2);
			}
			scheduleReceivers = buidler1.toString();
			scheduleReceiversText.setText(buidler2.toString());
		}

	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// Same joining as onActivityResult, applied to receivers that arrive on a new intent
			// to this running activity.
			ArrayList<String> list = intent
					.getStringArrayListExtra("sch_receivers");
			StringBuilder buidler1 = new StringBuilder();
			StringBuilder buidler2 = new StringBuilder();
			ContactHelper helper = new ContactHelper(ScheduleAddActivity.this);
			int len = list.size();
			for (int i = 0; i < len; i++) {
				String tmp1;
				String tmp2;
				if (i < len - 1) {
					tmp1 = list.get(i) + ",";
					tmp2 = helper.getUserNameByJid(list.get(i)) + ",";
				} else {
					tmp1 = list.get(i);
					tmp2 = helper.getUserNameByJid(list.get(i));
				}
				buidler1.append(tmp1);
				buidler2.append(tmp2);
			}
			scheduleReceivers = buidler1.toString();
			scheduleReceiversText.setText(buidler2.toString());
		}
	}

	private boolean mBinded = false;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBinded) {
			unbindService(mServiceConnection);
			mBinded = false;
		}
	}
	/**
	 * Returns the display text year-MM-dd HH:mm, padding any month, day, hour or minute below 10
	 * with a leading zero; month "3", day "7", hour 9 and minute 5 give "-03-07 09:05" after the
	 * year.
	 */
	public String getScheduleTime() {
		String year_c = scheduleYear;
		String month_c = scheduleMonth;
		String day_c = scheduleDay;
		

		if (Integer.parseInt(scheduleMonth) < 10) {
			month_c = "0" + scheduleMonth;
		}
		if (Integer.parseInt(scheduleDay) < 10) {
			day_c = "0" + scheduleDay;
		}
		
		 Date date=new Date();
		 // The clock is used only while both fields are still unset, so a time picked earlier is
		 // kept.
		 if (hour == -1 && minute == -1) {
		    hour = date.getHours();
			minute = date.getMinutes();
		}
			
		String hour_c = String.valueOf(hour);
		String minute_c = String.valueOf(minute);
		
		if (hour < 10) {
			hour_c = "0" + hour_c;
		}

		if (minute < 10) {
			minute_c = "0" + minute_c;
		}
		

		getLunarDay(Integer.parseInt(year_c),
				Integer.parseInt(month_c), Integer.parseInt(day_c));
	
		lc.getLunarMonth();


		StringBuffer scheduleDateStr = new StringBuffer();
		scheduleDateStr.append(year_c).append("-").append(month_c).append("-")
				.append(day_c).append(" ").append(hour_c).append(":").append(minute_c);

		return scheduleDateStr.toString();
	}
	
	/**
	 * Asks LunarCalendar for the lunar text of the date; when its second character is 月, the text
	 * is replaced by 初一.
	 */
	public String getLunarDay(int year, int month, int day) {
		String lunarDay = lc.getLunarDate(year, month, day, true);

		if (lunarDay.substring(1, 2).equals("月")) {
			lunarDay = "初一";
		}
		return lunarDay;
	}

	/**
	 * Runs once the core service is bound. It fetches the schedule manager that the save handler
	 * needs. It also sets the default receiver to the logged-in user's bare JID, with the resource
	 * stripped, and shows that user's contact name.
	 */
	private final class MyServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				mScheduleManager = mCoreService.getScheduleManager();
				String myJid = mCoreService.getXmppConnection().getXmppUser();
				ContactHelper helper = new ContactHelper(ScheduleAddActivity.this);
				String myName = helper.getUserNameByJid(StringUtils
						.parseBareAddress(myJid));
				scheduleReceiversText.setText(myName);
				scheduleReceivers = StringUtils.parseBareAddress(myJid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	}
}
