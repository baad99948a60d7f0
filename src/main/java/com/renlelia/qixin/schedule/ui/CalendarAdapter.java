package com.renlelia.qixin.schedule.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.providers.ScheduleHelper;
import com.renlelia.qixin.schedule.calender.LunarCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * One month of the schedule calendar as 6 weeks of 7 cells, Sunday first. The cells before the
 * month's first day and after its last day show the neighbouring months in grey. Each cell's
 * date string is "day.lunar day"; days with a schedule are drawn bold in the accent colour and
 * today is marked.
 */
public class CalendarAdapter extends BaseAdapter {

	private static final int CELL_COUNT = 42;
	private static final int COLOR_OTHER_MONTH = Color.LTGRAY;
	private static final int COLOR_DAY = Color.DKGRAY;
	private static final int COLOR_SCHEDULE = 0xFF2196F3;
	private static final int COLOR_TODAY_BG = 0xFFFFE0B2;

	private final Activity mActivity;
	private final int mYear;
	private final int mMonth;
	private final String[] mDates = new String[CELL_COUNT];
	private final int mStartPosition;
	private final int mEndPosition;
	private int mTodayPosition = -1;
	private final Set<Integer> mScheduleDays = new HashSet<Integer>();

	/** month is 1-based. */
	public CalendarAdapter(Activity activity, int year, int month) {
		mActivity = activity;
		mYear = year;
		mMonth = month;

		Calendar first = Calendar.getInstance();
		first.clear();
		first.set(year, month - 1, 1);
		int daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		mStartPosition = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		mEndPosition = mStartPosition + daysInMonth - 1;

		LunarCalendar lunar = new LunarCalendar();
		Calendar day = (Calendar) first.clone();
		day.add(Calendar.DAY_OF_MONTH, -mStartPosition);
		for (int i = 0; i < CELL_COUNT; i++) {
			int y = day.get(Calendar.YEAR);
			int m = day.get(Calendar.MONTH) + 1;
			int d = day.get(Calendar.DAY_OF_MONTH);
			mDates[i] = d + "." + lunar.getLunarDate(y, m, d, true);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}

		Calendar today = Calendar.getInstance();
		if (today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) + 1 == month) {
			mTodayPosition = mStartPosition + today.get(Calendar.DAY_OF_MONTH) - 1;
		}

		ArrayList<ScheduleTag> tags = new ScheduleHelper(activity).getMonthScheduleTags(year, month);
		for (ScheduleTag tag : tags) {
			mScheduleDays.add(tag.getDay());
		}
	}

	@Override
	public int getCount() {
		return CELL_COUNT;
	}

	@Override
	public Object getItem(int position) {
		return mDates[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = new TextView(mActivity);
			cell.setGravity(Gravity.CENTER);
			cell.setPadding(0, 8, 0, 8);
			cell.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		String[] parts = mDates[position].split("\\.");
		String text = parts[0] + "\n" + (parts.length > 1 ? parts[1] : "");
		SpannableString span = new SpannableString(text);
		span.setSpan(new RelativeSizeSpan(0.7f), parts[0].length() + 1, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		cell.setText(span);

		boolean inMonth = position >= mStartPosition && position <= mEndPosition;
		boolean hasSchedule = inMonth && mScheduleDays.contains(position - mStartPosition + 1);
		cell.setTextColor(!inMonth ? COLOR_OTHER_MONTH : hasSchedule ? COLOR_SCHEDULE : COLOR_DAY);
		cell.setTypeface(hasSchedule ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		cell.setBackgroundColor(position == mTodayPosition ? COLOR_TODAY_BG : Color.WHITE);
		return cell;
	}

	public String getDateByClickItem(int position) {
		return mDates[position];
	}

	public int getStartPositon() {
		return mStartPosition;
	}

	public int getEndPosition() {
		return mEndPosition;
	}

	public String getShowYear() {
		return String.valueOf(mYear);
	}

	public String getShowMonth() {
		return String.valueOf(mMonth);
	}
}
