/*
 * Binds schedule rows from a cursor into list items showing the content, the start time as HH:mm,
 * the sender's contact name and the reminder offset. The offset is stored in alarm_time as seconds
 * and shown as "+" followed by days, hours and minutes. Tapping a row's alarm icon opens a dialog
 * with a time picker, and confirming sends the chosen offset in seconds through
 * IScheduleManager.modifySchedule. The pre* fields are shared by every row and dialog, so each
 * dialog reloads them from its own row before use.
 */
package com.renlelia.qixin.schedule.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.service.aidl.IScheduleManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.util.StringUtils;

public class ScheduleAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener {
	private static final String TAG = ScheduleAdapter.class.getSimpleName();

	private Context mContext;
	/**
	 * Remote schedule service. A RemoteException from its calls is only logged.
	 */
	private IScheduleManager mScheduleManager;

	/**
	 * These three are overwritten on each bind, so they hold the flags of the last row bound.
	 */
	private boolean isRemind;
	private boolean isRing;
	private boolean isVibrate;
	
	/**
	 * Parts of a reminder offset. They are filled by the most recent bind or dialog. If hour and
	 * minute are both -1, getAlarmTimeText replaces them with the current time.
	 */
	private int preDay = -1;
	private int preHour = -1;
	private int preMinute = -1;
	private int preSecond = -1;
	
	private ViewHolder mViewHolder = null;
	
	private class ViewHolder {
		public TextView content;
		public TextView time;
		public TextView from;
		public TextView alarmTime;
		public ImageView alarmSet;
	}

	public ScheduleAdapter(Context context, IScheduleManager scheduleManager) {
		// Starts with no cursor and no auto-requery flag, so the list stays empty until a cursor
		// is supplied through changeCursor or swapCursor.
		super(context, null, 0);
		this.mContext = context;
		this.mScheduleManager = scheduleManager;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.schedule_list_item, null);
		ViewHolder holder = new ViewHolder();

		holder.content = (TextView) view.findViewById(R.id.schedule_content);
		holder.time = (TextView) view.findViewById(R.id.schedule_time);
		holder.from = (TextView) view.findViewById(R.id.schedule_from);
		holder.alarmTime = (TextView) view.findViewById(R.id.alarm_time);
		holder.alarmSet = (ImageView) view.findViewById(R.id.alarm_set);
		// The holder is stored on the view, so bindView can reuse the child lookups on recycled
		// rows.
		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		mViewHolder = (ViewHolder) view.getTag();

		mViewHolder.content.setText(cursor.getString(cursor.getColumnIndex("schedule_content")));
		
		long time = cursor.getLong(cursor.getColumnIndex("schedule_time"));
		Date mDate = new Date(time);
		
		Calendar calendar = GregorianCalendar.getInstance(); // 创建一个Calendar对象
        calendar.setTime(mDate);  // 将日期对象mDate导入Calendar中
        int hour24 = calendar.get(Calendar.HOUR_OF_DAY);  // 获取小时数(24小时制)
        int hour = calendar.get(Calendar.HOUR);  // 获取小时(12小时制)
        int minute = calendar.get(Calendar.MINUTE);  // 获取分钟数

        // Only the 24-hour time after the space is shown, for example "14:45". The date part is
        // dropped.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");  // 创建日期时间格式化对象
		mViewHolder.time.setText(df.format(mDate).split(" ")[1]);

		String jid = cursor.getString(cursor
				.getColumnIndex("schedule_operator"));
		ContactHelper helper = new ContactHelper(mContext);
		String name = helper.getUserNameByJid(StringUtils.parseBareAddress(jid));
		mViewHolder.from.setText(name);
		
		/* prepare preAlarmTime text */
		final long preRemindTime = cursor.getInt(cursor.getColumnIndex("alarm_time"));
		preDay = (int) TimeUnit.SECONDS.toDays(preRemindTime);
		preHour = (int) (TimeUnit.SECONDS.toHours(preRemindTime) - preDay * 24);
		preMinute = (int) (TimeUnit.SECONDS.toMinutes(preRemindTime) - TimeUnit.SECONDS.toHours(preRemindTime) * 60);
		preSecond = (int) (TimeUnit.SECONDS.toSeconds(preRemindTime) - TimeUnit.SECONDS.toMinutes(preRemindTime) * 60);
		String hour2_c = preHour + "";
		String day2_c = preDay + "";
		String minute2_c = preMinute + "";
		// A zero offset shows the no-reminder text. A nonzero offset of less than a minute shows
		// only "+".
		if (preRemindTime == 0) {
			mViewHolder.alarmTime.setText("不提醒");
		} else {
			String tmp = "+";
			if (preDay != 0) {
				tmp += day2_c + "天";
			}
			if (preHour != 0) {
				tmp += hour2_c + "时";
			}
			if (preMinute != 0) {
				tmp += minute2_c + "分";
			}
			mViewHolder.alarmTime.setText(tmp);
		}

		final String scheduleId = cursor.getString(cursor
				.getColumnIndex("schedule_id"));
		// Any nonzero value counts as set, which is looser than ScheduleHelper's check for exactly
		// 1.
		if (cursor.getInt(cursor.getColumnIndex("alarm_yes")) == 0) {
			this.isRemind = false;
		} else {
			this.isRemind = true;
		}

		if (cursor.getInt(cursor.getColumnIndex("alarm_ring")) == 0) {
			this.isRing = false;
		} else {
			this.isRing = true;
		}

		if (cursor.getInt(cursor.getColumnIndex("alarm_vibrate")) == 0) {
			this.isVibrate = false;
		} else {
			this.isVibrate = true;
		}

		// The listener captures this row's scheduleId. The pre* fields it edits are shared, so
		// they are reloaded from this row's offset when the dialog opens.
		mViewHolder.alarmSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "alarmSet tapped #########");
				final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Holo_Dialog);
				dialog.setContentView(R.layout.dialog_schedule_alarm_set);
				dialog.setTitle(Html.fromHtml("<font color='#ffffff'>设置日程提醒</font>"));
				final BorderTextView alarmTimeText = (BorderTextView) dialog.findViewById(R.id.alarmTime);
				
				// Only the hour and minute appear in the text. For example, an offset of 90061
				// shows "01:01", and the day is held only in preDay until a time is picked.
				preDay = (int) TimeUnit.SECONDS.toDays(preRemindTime);
				preHour = (int) (TimeUnit.SECONDS.toHours(preRemindTime) - preDay * 24);
				preMinute = (int) (TimeUnit.SECONDS.toMinutes(preRemindTime) - TimeUnit.SECONDS.toHours(preRemindTime) * 60);
				alarmTimeText.setText(getAlarmTimeText());
				
				alarmTimeText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The picker opens at 00:00 in 24-hour mode. The chosen hour and minute
						// overwrite preHour and preMinute; the day part, which it doesn't show, is
						// cleared.
						TimePickerDialog dlg = new TimePickerDialog(mContext, android.R.style.Theme_Holo_Dialog, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int min) {
								ScheduleAdapter.this.preDay = 0;
								ScheduleAdapter.this.preHour = hourOfDay;
								ScheduleAdapter.this.preMinute = min;
								alarmTimeText.setText(getAlarmTimeText());
							}
						}, 0, 0, true);
						dlg.show();
						Log.d(TAG, "###theme2 " + dlg.getContext().getTheme());
					}
				});

				final View btnYes = dialog.findViewById(R.id.btn_yes);
				btnYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Day, hour and minute count here. For example, 1 h 30 min gives 5400
						// seconds.
						long seconds = ((preDay * 24L + preHour) * 60 + preMinute) * 60;
						// Choosing 00:00 gives 0 seconds and remindType 0.
						int remindType = 0;
						if (seconds > 0) {
							remindType = 3;
						}
						try {
							// Only the service is called here. The row shown changes only when the
							// adapter's cursor is replaced.
							mScheduleManager.modifySchedule(scheduleId, String.valueOf(seconds), remindType, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				});

				final View btnNo = dialog.findViewById(R.id.btn_no);
				btnNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
				Log.d(TAG, "###theme3 " + dialog.getContext().getTheme());
			}
		});
	}
	
	/**
	 * Formats preHour and preMinute as zero-padded HH:mm. For example, 7 and 5 give "07:05". Any
	 * day part is not shown.
	 */
	private String getAlarmTimeText() {
		Date mDate = new Date();
		if (preHour == -1 && preMinute == -1) {
			preHour = mDate.getHours();
			preMinute = mDate.getMinutes();
		}
		String hour_c = String.valueOf(preHour);
		String minute_c = String.valueOf(preMinute);
		if (this.preHour < 10) {
			hour_c = "0" + hour_c;
		}
		if (this.preMinute < 10) {
			minute_c = "0" + minute_c;
		}

		StringBuffer builder = new StringBuffer();
		builder.append(hour_c).append(":").append(minute_c);
		return builder.toString();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		buttonView.getId();
	}

}
