/*
 * Lets the user pick a day, hour and minute for a conference, then either starts it at once or
 * books it ahead through a conference manager taken from a bound core service. onCreate reads the
 * title, chairman and member list from the launching intent and binds the service. initViews sets
 * three NumberPickers to the next half hour, and the listeners keep the pickers and the shared
 * mDate from going into the past. On click, isDisplayTimeBeforeCurrentTime joins mDate's day with
 * the picker values into displayTime. A time already past runs BeginConfAsyncTask, and any other
 * time runs AppointConfAsyncTask. The tasks report back through WeakHandler messages, which
 * handleMessage turns into dialogs.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.dialog.DoingDialog;
import com.renlelia.qixin.ui.dialog.DoneDialog;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.WeakHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConfAppointmentActivity extends JeActivity implements WeakHandler.IHandler
{
	public static final String TAG = ConfAppointmentActivity.class
		.getSimpleName();
	/**
	 * Message codes posted by AppointConfAsyncTask and matched in handleMessage.
	 */
	public static final int APPOINTCONFSUCCESS = 1;
	public static final int APPOINTCONFFAIL = 2;
	/**
	 * Static, so it is shared by every instance of this activity; it is assigned in
	 * onServiceConnected.
	 */
	private static ICoreService mCoreService;
	private final ServiceConnection mServConn = new MyServiceConnection();
	/**
	 * Explicit component intent used by bindService in onCreate to reach the core service.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	static
	{
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
			"com.renlelia.qixin.CoreService"));
	}
	/**
	 * Records whether bindService succeeded, so onDestroy unbinds only a connection that exists
	 * and only once.
	 */
	private boolean mBinded = false;
	private NumberPicker mConfDatePicker;
	private NumberPicker mConfHourPicker;
	private NumberPicker mConfMinutePicker;
	private LinearLayout mAppointConfNow;
	private String mConfSN = "";
	private String mConfId = "";
	private EditText mConfTitle;
	/**
	 * The picked day; only its date part is used when building displayTimeStr, because
	 * substring(0, 11) keeps "yyyy-MM-dd " and drops the time.
	 */
	private Calendar mDate = Calendar.getInstance();
	/**
	 * Labels for the seven date picker slots; slot 3 always stands for mDate itself.
	 */
	private String[] mDateDisplayValues = new String[7];
	/**
	 * Pads picker numbers to two digits, so 5 shows as "05" and 12 stays "12".
	 */
	private NumberPicker.Formatter mFormatter = new NumberPicker.Formatter()
	{
		@Override
		public String format(int value)
		{
			String Str = String.valueOf(value);
			if (value < 10)
			{
				Str = "0" + Str;
			}
			return Str;
		}
	};
	private List<ConfMemberInfo> mConfMembersList = new ArrayList<ConfMemberInfo>();
	private IConferenceManager mConferenceManager;
	private ConferenceProperty mProperty;
	private String mChairManID;
	private String confTitle;
	private WeakHandler mHandler = new WeakHandler(this);;
	/**
	 * Full timestamp pattern used both to build displayTimeStr and systemTimeStr and to parse them
	 * back in StringToDate.
	 */
	private static SimpleDateFormat dateFormater = new SimpleDateFormat(
		"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	private static SimpleDateFormat dateFormater2 = new SimpleDateFormat(
		"yyyy-MM-dd", Locale.ENGLISH);
	/**
	 * Epoch milliseconds recomputed by each isDisplayTimeBeforeCurrentTime call; displayTime is
	 * the start time AppointConfAsyncTask sends.
	 */
	private long systemTime;
	private long displayTime;
	private String systemTimeStr;
	private String displayTimeStr;
	/**
	 * First filled from mDate in initViews, then overwritten by the hour and minute listeners with
	 * the current clock time, which they use as the fallback picker values.
	 */
	private int mHour;
	private int mMinute;

	private final class MyServiceConnection implements ServiceConnection
	{
		/**
		 * If the service reports it has not started, the user is sent to WelcomeActivity and
		 * initOnService is skipped, so mConferenceManager stays unset; a RemoteException from
		 * isStarted falls through to initOnService.
		 */
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mCoreService = ICoreService.Stub.asInterface(service);
			try
			{
				if (!mCoreService.isStarted())
				{
					ActivityUtils.skip2Activity(ConfAppointmentActivity.this,
						WelcomeActivity.class);
					return;
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			initOnService();
		}

		public void onServiceDisconnected(ComponentName name)
		{
		}
	}

	/**
	 * When the core service is not running, this returns before setContentView, so no views are
	 * built and nothing is bound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!JeApplication.isCoreServiceRunning(this))
		{
			ActivityUtils.skip2Activity(ConfAppointmentActivity.this,
				WelcomeActivity.class);
			return;
		}
		else
		{
			setContentView(R.layout.activity_conf_appointment);
			Intent intent = this.getIntent();
			confTitle = intent.getStringExtra("confTitle");
			mChairManID = intent.getStringExtra("chairManID");
			// The launcher must put a serializable list of ConfMemberInfo under this key; the
			// tasks read its size and pass it on as the member list.
			mConfMembersList = (List<ConfMemberInfo>)intent
				.getSerializableExtra("confMembersList");

		}
		// BIND_ADJUST_WITH_ACTIVITY ties the service's priority to this activity's visibility. The
		// connection callback runs later on the main thread, so mConferenceManager is set only
		// after onCreate returns.
		mBinded = bindService(CORE_SERVICE_INTENT, mServConn,
			BIND_ADJUST_WITH_ACTIVITY);
		initViews();
		initActionBar();
		setListeners();
	}

	/**
	 * Both tasks need the manager set here; on a RemoteException it stays null.
	 */
	@Override
	protected void initOnService()
	{
		try
		{
			mConferenceManager = mCoreService.getConferenceManager();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void initViews()
	{
		mHour = mDate.get(Calendar.HOUR_OF_DAY);
		mMinute = mDate.get(Calendar.MINUTE);
		mConfTitle = (EditText)getViewById(R.id.conf_title_edit);
		mAppointConfNow = (LinearLayout)getViewById(R.id.conf_appointment);
		mConfTitle.setText(confTitle);

		mConfDatePicker = (NumberPicker)findViewById(R.id.conf_date_picker);
		// Seven slots, 0 to 6, centred on slot 3; updateDateControl fills their labels.
		mConfDatePicker.setMinValue(0);
		mConfDatePicker.setMaxValue(6);
		updateDateControl();

		mConfHourPicker = (NumberPicker)findViewById(R.id.conf_hour_picker);
		mConfHourPicker.setMaxValue(23);
		mConfHourPicker.setMinValue(0);
		mConfHourPicker.setFormatter(mFormatter);
		mConfHourPicker.setValue(mHour);

		mConfMinutePicker = (NumberPicker)findViewById(R.id.conf_minute_picker);
		mConfMinutePicker.setMaxValue(59);
		mConfMinutePicker.setMinValue(0);
		mConfMinutePicker.setFormatter(mFormatter);
		mConfMinutePicker.setValue(mMinute);
		// Rounds the default up to the next half hour. For example, 14:10 becomes 14:30, and 14:45
		// becomes 15:00, and 23:45 becomes the next day's 00:00.
		if (mConfMinutePicker.getValue() < 30)
		{
			mConfMinutePicker.setValue(30);
		}
		else
		{
			mConfMinutePicker.setValue(0);
			if (mConfHourPicker.getValue() == 23)
			{
				mDate.add(Calendar.DAY_OF_MONTH, 1);
				updateDateControl();
			}
			mConfHourPicker.setValue(mConfHourPicker.getValue() + 1);
		}
		// The picker values are appended without zero padding, so hour 9 and minute 0 add "9:0:00"
		// after the date part of mDate.
		displayTimeStr = dateFormater.format(mDate.getTimeInMillis()).substring(
			0, 11)
			+ mConfHourPicker.getValue()
			+ ":"
			+ mConfMinutePicker.getValue()
			+ ":" + "00";
		displayTime = StringToDate(displayTimeStr);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mBinded)
		{
			unbindService(mServConn);
			mBinded = false;
		}
		// Only the appointment task is kept in a field, so it is the one cancelled here.
		if (mAppointConfAsyncTask != null && !mAppointConfAsyncTask.isCancelled())
		{
			mAppointConfAsyncTask.cancel(true);
		}
	}

	/**
	 * Relabels the date picker around mDate: the calendar starts four days back and moves one day
	 * before each label, so slot 0 is mDate minus 3 days, slot 3 is mDate, and slot 6 is mDate
	 * plus 3.
	 */
	private void updateDateControl()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mDate.getTimeInMillis());
		cal.add(Calendar.DAY_OF_YEAR, -4);
		mConfDatePicker.setDisplayedValues(null);
		for (int i = 0; i < 7; ++i)
		{
			cal.add(Calendar.DAY_OF_YEAR, 1);
			// The slot matching the device's current date gets the "today" string; every other
			// slot gets a month, day and weekday label.
			if (dateFormater2.format(System.currentTimeMillis())
				.equals(DateFormat.format("yyyy-MM-dd", cal).toString()))
			{
				mDateDisplayValues[i] = this.getResources().getString(
					R.string.today);
			}
			else
			{
				String newDate = DateFormat.format("MM月dd日 EEEE", cal).toString();
				newDate = newDate.replace(this.getResources().getString(
					R.string.str_week), this.getResources()
					.getString(R.string.str_week2));
				mDateDisplayValues[i] = newDate;
			}
		}
		mConfDatePicker.setDisplayedValues(mDateDisplayValues);
		// Re-centring on slot 3 after every change means the next onValueChange delta equals the
		// number of days moved from mDate.
		mConfDatePicker.setValue(3);
		mConfDatePicker.invalidate();
	}

	/**
	 * 判断预约的会议时间是否在当前时间之前
	 */
	private boolean isDisplayTimeBeforeCurrentTime()
	{
		// Also refreshes displayTime, which AppointConfAsyncTask reads, so onClick must call this
		// before starting that task.
		displayTimeStr = dateFormater.format(mDate.getTimeInMillis()).substring(
			0, 11)
			+ mConfHourPicker.getValue()
			+ ":"
			+ mConfMinutePicker.getValue()
			+ ":" + "00";
		displayTime = StringToDate(displayTimeStr);
		// substring(0, 17) keeps "yyyy-MM-dd HH:mm:" and "00" replaces the seconds. The current
		// time is cut to the whole minute, so a pick in the current minute does not count as past.
		systemTimeStr = dateFormater.format(System.currentTimeMillis())
			.substring(0, 17)
			+ "00";
		systemTime = StringToDate(systemTimeStr);
		return displayTime < systemTime;
	}

	/**
	 * 最长预约30天内的会议
	 */
	private boolean isDisplayTimeLargerCurrentTime()
	{
		// 1000L * 60 * 60 * 24 * 30 is 2,592,000,000 ms; the long literal keeps the product from
		// overflowing int. mDate's own time of day takes part in the comparison.
		return mDate.getTimeInMillis() - System.currentTimeMillis() > (1000L * 60 * 60 * 24 * 30);
	}

	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string with the shared dateFormater and returns epoch
	 * milliseconds.
	 */
	public long StringToDate(String time)
	{
		Date date = null;
		try
		{
			date = dateFormater.parse(time);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return date.getTime();
	}

	@Override
	protected void initActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		View headView = LayoutInflater.from(this).inflate(
			R.layout.actionbar_layout2, null);
		actionBar.setCustomView(headView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		enforceCustomViewMatchActionbar(headView);
		// The back button's clicks go to onClick, which finishes the activity.
		headView.findViewById(R.id.tab_back).setOnClickListener(this);

		((TextView)headView.findViewById(R.id.titleText)).setText(this
			.getResources().getString(R.string.conf_appointment));
	}

	@Override
	protected void setListeners()
	{
		mAppointConfNow.setOnClickListener(this);
		mConfDatePicker.setOnValueChangedListener(mOnDateChangedListener);
		mConfHourPicker.setOnValueChangedListener(mOnHourChangedListener);
		mConfMinutePicker.setOnValueChangedListener(mOnMinuteChangedListener);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.tab_back:
				finish();
				break;
			case R.id.conf_appointment:
				// A picked time before the current minute starts the conference now; any other
				// time books it for displayTime.
				if (isDisplayTimeBeforeCurrentTime())
				{
					new BeginConfAsyncTask().execute();
				}
				else
				{
					mAppointConfAsyncTask = new AppointConfAsyncTask();
					mAppointConfAsyncTask.execute();
				}
				break;
		}
	}

	private NumberPicker.OnValueChangeListener mOnDateChangedListener = new NumberPicker.OnValueChangeListener()
	{
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal)
		{
			// Because updateDateControl always resets the picker to slot 3, the delta is days from
			// mDate; moving from 3 to 5 adds two days.
			mDate.add(Calendar.DAY_OF_MONTH, newVal - oldVal);
			if (isDisplayTimeBeforeCurrentTime())
			{
				// A day in the past snaps to now, and a day more than 30 days ahead snaps to now
				// plus 30 days; either way the labels are rebuilt around the result.
				mDate.setTimeInMillis(System.currentTimeMillis());
			}
			else if (isDisplayTimeLargerCurrentTime())
			{
				mDate.setTimeInMillis((long)(System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 30)));
			}
			updateDateControl();
		}
	};
	private NumberPicker.OnValueChangeListener mOnHourChangedListener = new NumberPicker.OnValueChangeListener()
	{
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal)
		{
			// mDate keeps the picked day, so the past-time check below uses that day with the
			// picked hour and minute. It falls back to the current hour and minute.
			Calendar now = Calendar.getInstance();
			mHour = now.get(Calendar.HOUR_OF_DAY);
			mMinute = now.get(Calendar.MINUTE);
			// A past hour puts both pickers back to the current hour and minute.
			if (isDisplayTimeBeforeCurrentTime())
			{
				mConfHourPicker.setValue(mHour);
				mConfMinutePicker.setValue(mMinute);
			}
		}
	};
	private NumberPicker.OnValueChangeListener mOnMinuteChangedListener = new NumberPicker.OnValueChangeListener()
	{
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal)
		{
			// Same check and fallback as the hour listener. The wrap handling below runs before the
			// past-time check, so a carried hour is included in the check.
			Calendar now = Calendar.getInstance();
			mHour = now.get(Calendar.HOUR_OF_DAY);
			mMinute = now.get(Calendar.MINUTE);
			// 分钟滚过59或0时，小时随之加一或减一
			if (picker.getValue() == 0 && newVal - oldVal == -59)
			{
				mConfHourPicker.setValue(mConfHourPicker.getValue() + 1);
			}
			else if (picker.getValue() == 59 && newVal - oldVal == 59)
			{
				mConfHourPicker.setValue(mConfHourPicker.getValue() - 1);
			}
			if (isDisplayTimeBeforeCurrentTime())
			{
				mConfHourPicker.setValue(mHour);
				mConfMinutePicker.setValue(mMinute);
			}
		}
	};

	/**
	 * Starts a conference at once, with type 0, call type 0, the title from the intent rather than
	 * the edited text, and the current clock as start time.
	 */
	class BeginConfAsyncTask extends AsyncTask<Integer, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Integer... params)
		{
			boolean result = false;
			try
			{
				if (!TextUtils.isEmpty(mConferenceManager.getQueryConfSN()))
				{
					JeLog.d(TAG, "finish conference before begin conference...");
				}
				// The zeros in the pattern are literal, so the output is the date, two zeros, then
				// hour and minute.
				SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMdd00HHmm");
				String startTime = formatter.format(new Date());
				mProperty = new ConferenceProperty();
				mProperty.setConfTitle(confTitle);
				mProperty.setConfType(0);
				mProperty.setCallType(0);
				mProperty.setMemberCount(mConfMembersList.size());
				mProperty.setListMemberInfo(mConfMembersList);
				mProperty.setChairMan(mChairManID);
				JeLog.d(TAG, "BeginConf StartTime " + startTime);
				mProperty.setStartTime(startTime);
				mProperty.setStartNowTime(String.valueOf(new Date().getTime()));
				mConferenceManager.makeConference(mProperty);

				// A non-empty serial from the manager counts as success; its serial and id are
				// copied into mProperty, and an empty serial posts message 203.
				if (!TextUtils.isEmpty(mConferenceManager.getConfSN()))
				{
					JeLog.d(TAG, "[Conference Log] makeConference success ");
					mConfSN = mConferenceManager.getConfSN();
					mConfId = mConferenceManager.getConfId();
					mProperty.setConfSerial(String.valueOf(mConfSN));
					// The local serial joins the start timestamp in milliseconds with the
					// conference serial.
					mProperty.setLocalConfSerial(mProperty.getStartNowTime()
						+ String.valueOf(mConfSN));
					mProperty.setConfId(mConferenceManager.getConfId());
				}
				else
				{
					JeLog.d(TAG, "[Conference Log] makeConference fail");
					Message msg = mHandler.obtainMessage();
					msg.what = 203;
					mHandler.sendMessage(msg);
					result = false;
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Runs on the UI thread and dismisses the progress dialog in both branches; a false result
		 * builds a DoneDialog with the start-conference title and the not-enough-resources tip.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if (result)
			{
				mDoingDialog.dismissAllowingStateLoss();
			}
			else
			{
				mDoingDialog.dismissAllowingStateLoss();
				mDoneDialog = new DoneDialog();
				mDoneDialog.setTitle(getResources().getString(
					R.string.begin_conf));
				mDoneDialog.setTip(getResources().getString(
					R.string.conf_resource_not_enough));
			}
		}

		/**
		 * Shows the progress dialog on the UI thread before doInBackground runs; onPostExecute
		 * dismisses it.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mDoingDialog = new DoingDialog();
			mDoingDialog.setTitle(getResources().getString(R.string.begin_conf));
			mDoingDialog.setTip(getResources()
				.getString(R.string.sending_request));
			mDoingDialog.show(getSupportFragmentManager(), "DoingDialog");
		}
	}

	/**
	 * Books a conference with type 5, call type 1, the edited title and displayTime as start, and
	 * reports the outcome through APPOINTCONFSUCCESS or APPOINTCONFFAIL messages.
	 */
	class AppointConfAsyncTask extends AsyncTask<Integer, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Integer... params)
		{
			boolean result = false;
			try
			{
				if (!TextUtils.isEmpty(mConferenceManager.getQueryConfSN()))
				{
					JeLog.d(TAG, "finish conference before begin conference...");
				}
				SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMdd00HHmm");
				mProperty = new ConferenceProperty();
				mProperty.setConfTitle(mConfTitle.getText().toString());
				mProperty.setConfType(5);
				mProperty.setCallType(1);
				mProperty.setMemberCount(mConfMembersList.size());
				mProperty.setListMemberInfo(mConfMembersList);
				mProperty.setChairMan(mChairManID);
				JeLog.d(TAG, "AppointConf StartTime "
					+ formatter.format(displayTime));
				// displayTime is the value isDisplayTimeBeforeCurrentTime stored during the click
				// that started this task.
				mProperty.setStartTime(formatter.format(displayTime));
				mConferenceManager.makeConference(mProperty);

				if (!TextUtils.isEmpty(mConferenceManager.getConfSN()))
				{
					Message msg = mHandler.obtainMessage();
					msg.what = APPOINTCONFSUCCESS;
					mHandler.sendMessage(msg);
				}
				else
				{
					Message msg = mHandler.obtainMessage();
					msg.what = APPOINTCONFFAIL;
					mHandler.sendMessage(msg);
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// The Boolean result is ignored here; the dialogs come from the handler messages
			// instead.
			mDoingDialog.dismissAllowingStateLoss();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mDoingDialog = new DoingDialog();
			mDoingDialog.setTitle(getResources().getString(
				R.string.conf_appointment));
			mDoingDialog.setTip(getResources()
				.getString(R.string.sending_request));
			mDoingDialog.show(getSupportFragmentManager(), "DoingDialog");
		}
	}

	/**
	 * Kept so onDestroy can cancel a pending booking; the two dialog fields are shared by both
	 * tasks.
	 */
	private AppointConfAsyncTask mAppointConfAsyncTask;
	private DoneDialog mDoneDialog;
	private DoingDialog mDoingDialog;

	@Override
	public void handleMessage(Message msg)
	{
		// 203 is sent when an immediate start fails.
		if (msg.what == APPOINTCONFSUCCESS)
		{
			View.OnClickListener appointConfSuccessListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			};
			// Closing the success dialog finishes the activity; the failure dialogs pass no
			// listener.
			DialogUtils.showCommonDialog(this, this.getResources().getString(
				R.string.appoint_conf_success), appointConfSuccessListener);
		}
		else if (msg.what == APPOINTCONFFAIL)
		{
			DialogUtils.showCommonDialog(this, this.getResources().getString(
				R.string.appoint_conf_fail), null);

		}
		else if (msg.what == 203)
		{
			DialogUtils.showCommonDialog(this, this.getResources().getString(
				R.string.conf_resource_not_enough), null);
		}
	}

}
