/*
 * Stores, reads, updates and deletes Schedule rows through the content resolver at the schedule
 * table's content URI, with schedule_id as the lookup key. On insert, the schedule's millisecond
 * time is also split into year, month and day columns in the device's default time zone, so that
 * the date queries can match on those columns. Reads turn each cursor row back into a Schedule,
 * and the alarm flags, stored as "1" or "0", become booleans. The date-based reads fetch the whole
 * table and filter in Java. The helper keeps only the Context, and each read opens and closes its
 * own cursor.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renlelia.qixin.schedule.ui.ScheduleTag;
import com.renlelia.qixin.service.Schedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScheduleHelper {
	private static final String TAG = "ScheduleHelper";
	/**
	 * Supplies the content resolver for every call, so it must stay valid for as long as the
	 * helper is used.
	 */
	private Context mContext;

	public ScheduleHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * Inserts one row. The same field mapping is repeated in bulkInsert, so a column change must
	 * be made in both places.
	 */
	public void addSchedule(Schedule sch) {
		String format = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
		// Formats the time in the default time zone and splits on "-", which gives three parts.
		// Integer.valueOf removes leading zeros, so a month of "03" is stored as 3. Months and
		// days are therefore 1-based, which is what getSchedulesByDate and getMonthScheduleTags
		// compare against.
		String tmpString = sdf.format(new Date(sch.getTime()));
		int year = Integer.valueOf(tmpString.split("-")[0]);
		int month = Integer.valueOf(tmpString.split("-")[1]);
		int day = Integer.valueOf(tmpString.split("-")[2]);
		
		ContentValues values = new ContentValues();
		values.put("schedule_id", sch.getId());
		values.put("schedule_operator", sch.getOperator());
		values.put("schedule_content", sch.getContent());
		values.put("schedule_receivers", sch.getReceivers());
		values.put("schedule_time", sch.getTime());
		values.put("schedule_year", year);
		values.put("schedule_month", month);
		values.put("schedule_day", day);
		// Booleans are written as the strings "1" and "0". The readers load them with getInt and
		// treat only 1 as true.
		values.put("alarm_yes", sch.isAlarmYes() ? "1" : "0");
		values.put("alarm_ring", sch.isAlarmRing() ? "1" : "0");
		values.put("alarm_vibrate",
				sch.isAlarmVibrate() ? "1" : "0");
		// ScheduleAdapter reads this column as a reminder offset in seconds, and resertAlarm sets
		// it to 0.
		values.put("alarm_time", sch.getAlarmTime());
		
		mContext.getContentResolver().insert(
				UserDataMeta.ScheduleTable.CONTENT_URI, values);
	}
	
	/**
	 * Builds one ContentValues per schedule, in list order, and passes the whole array to the
	 * resolver in a single call. The array is sized from the list first, and the counter i fills
	 * it in step with the loop. An empty list sends an empty array.
	 */
	public void bulkInsert(List<Schedule> schs) {
		
		int len = schs.size();
		ContentValues[] valuesArray = new ContentValues[len];
		
		int i = 0;
		for (Schedule sch : schs) {
			String format = "yyyy-MM-dd";
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
			String tmpString = sdf.format(new Date(sch.getTime()));
			int year = Integer.valueOf(tmpString.split("-")[0]);
			int month = Integer.valueOf(tmpString.split("-")[1]);
			int day = Integer.valueOf(tmpString.split("-")[2]);
			
			ContentValues values = new ContentValues();
			values.put("schedule_id", sch.getId());
			values.put("schedule_operator", sch.getOperator());
			values.put("schedule_content", sch.getContent());
			values.put("schedule_receivers", sch.getReceivers());
			values.put("schedule_time", sch.getTime());
			values.put("schedule_year", year);
			values.put("schedule_month", month);
			values.put("schedule_day", day);
			values.put("alarm_yes", sch.isAlarmYes() ? "1" : "0");
			values.put("alarm_ring", sch.isAlarmRing() ? "1" : "0");
			values.put("alarm_vibrate",
					sch.isAlarmVibrate() ? "1" : "0");
			values.put("alarm_time", sch.getAlarmTime());
			
			valuesArray[i] = values;
			
			i ++;
		}
		
		mContext.getContentResolver().bulkInsert(
				UserDataMeta.ScheduleTable.CONTENT_URI, valuesArray);
	}

	/**
	 * Returns every row in ascending _id order. The year, month and day columns are not read back,
	 * because getTime already holds the full timestamp.
	 */
	public ArrayList<Schedule> getSchedules() {
		ArrayList<Schedule> list = new ArrayList<Schedule>();

		String sortOrder = "_id ASC";
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.ScheduleTable.CONTENT_URI, null, null, null,
				sortOrder);
		// The cursor starts before the first row, so moveToNext visits each row once. An empty
		// table gives an empty list.
		while (c.moveToNext()) {
			String id = c.getString(c.getColumnIndex("schedule_id"));
			Schedule sch = new Schedule(id);
			sch.setId(c.getString(c.getColumnIndex("schedule_id")));
			sch.setOperator(c.getString(c
					.getColumnIndex("schedule_operator")));
			sch.setContent(c.getString(c
					.getColumnIndex("schedule_content")));
			sch.setReceivers(c.getString(c
					.getColumnIndex("schedule_receivers")));
			sch.setTime(c.getLong(c.getColumnIndex("schedule_time")));
			sch.setAlarmYes(c.getInt(c.getColumnIndex("alarm_yes")) == 1);
			sch.setAlarmRing(c.getInt(c.getColumnIndex("alarm_ring")) == 1);
			sch.setAlarmVibrate(c.getInt(c
					.getColumnIndex("alarm_vibrate")) == 1);
			sch.setAlarmTime(c.getLong(c.getColumnIndex("alarm_time")));
			list.add(sch);
		}
		// Closing here releases the cursor once all rows have been copied into Schedule objects.
		c.close();

		return list;
	}

	/**
	 * Expects a 1-based month and day, matching what the insert methods store. All rows are
	 * queried and compared in memory, so the cost grows with the size of the table.
	 */
	public ArrayList<Schedule> getSchedulesByDate(int year, int month, int day) {
		ArrayList<Schedule> list = new ArrayList<Schedule>();

		String sortOrder = "_id ASC";
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.ScheduleTable.CONTENT_URI, null, null, null,
				sortOrder);
		while (c.moveToNext()) {
			int year2 = c.getInt(c.getColumnIndex("schedule_year"));
			int month2 = c.getInt(c.getColumnIndex("schedule_month"));
			int day2 = c.getInt(c.getColumnIndex("schedule_day"));

			// Year, month and day must all match. A schedule that crosses midnight belongs only to
			// its start day.
			if (year2 == year && month2 == month && day2 == day) {
				String id = c.getString(c.getColumnIndex("schedule_id"));
				Schedule sch = new Schedule(id);
				sch.setId(c.getString(c
						.getColumnIndex("schedule_id")));
				sch.setOperator(c.getString(c
						.getColumnIndex("schedule_operator")));
				sch.setContent(c.getString(c
						.getColumnIndex("schedule_content")));
				sch.setReceivers(c.getString(c
						.getColumnIndex("schedule_receivers")));
				sch.setTime(c.getLong(c
						.getColumnIndex("schedule_time")));
				sch.setAlarmYes(c.getInt(c
						.getColumnIndex("alarm_yes")) == 1);
				sch.setAlarmRing(c.getInt(c
						.getColumnIndex("alarm_ring")) == 1);
				sch.setAlarmVibrate(c.getInt(c
						.getColumnIndex("alarm_vibrate")) == 1);
				sch.setAlarmTime(c.getLong(c
						.getColumnIndex("alarm_time")));
				list.add(sch);
			}
		}
		c.close();

		return list;
	}
	
	/**
	 * Produces one tag per schedule in the given month. A day with two schedules yields two tags
	 * for the same day, and nothing merges them.
	 */
	public ArrayList<ScheduleTag> getMonthScheduleTags(int year, int month) {
		ArrayList<ScheduleTag> list = new ArrayList<ScheduleTag>();

		String sortOrder = "_id ASC";
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.ScheduleTable.CONTENT_URI, null, null, null,
				sortOrder);
		while (c.moveToNext()) {
			int year2 = c.getInt(c.getColumnIndex("schedule_year"));
			int month2 = c.getInt(c.getColumnIndex("schedule_month"));
			int day2 = c.getInt(c.getColumnIndex("schedule_day"));

			if (year2 == year && month2 == month) {
				String id = c.getString(c.getColumnIndex("schedule_id"));
				// Combines the requested year and month with the row's own day and schedule_id.
				ScheduleTag tag = new ScheduleTag(year, month, day2, id);
				list.add(tag);
			}
		}
		c.close();

		return list;
	}

	/**
	 * Filters in the query itself, using a bound selection argument. Returns null when no row
	 * matches. When several rows share the id, the one with the lowest _id wins.
	 */
	public Schedule getScheduleById(String schedule_id) {
		Schedule sch = null;
		
		String selection = "schedule_id=?";
		String[] selectionArgs = new String[] { schedule_id };
		String sortOrder = "_id ASC";
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.ScheduleTable.CONTENT_URI, null, selection, selectionArgs,
				sortOrder);
		// Uses if rather than while, so only the first matching row is read.
		if (c.moveToNext()) {
			String id = c.getString(c.getColumnIndex("schedule_id"));
			sch = new Schedule(id);
			sch.setId(c.getString(c
					.getColumnIndex("schedule_id")));
			sch.setOperator(c.getString(c
					.getColumnIndex("schedule_operator")));
			sch.setContent(c.getString(c
					.getColumnIndex("schedule_content")));
			sch.setReceivers(c.getString(c
					.getColumnIndex("schedule_receivers")));
			sch.setTime(c.getLong(c
					.getColumnIndex("schedule_time")));
			sch.setAlarmYes(c.getInt(c
					.getColumnIndex("alarm_yes")) == 1);
			sch.setAlarmRing(c.getInt(c
					.getColumnIndex("alarm_ring")) == 1);
			sch.setAlarmVibrate(c.getInt(c
					.getColumnIndex("alarm_vibrate")) == 1);
			sch.setAlarmTime(c.getLong(c
					.getColumnIndex("alarm_time")));
		}
		c.close();

		return sch;
	}
	
	/**
	 * The four alarm columns change, and the content when the schedule carries one; time and the
	 * date columns keep their values. Every row sharing the schedule_id is updated.
	 */
	public void updateSchedule(Schedule sch) {
		ContentValues values = new ContentValues();
		// A null content leaves the stored content unchanged rather than clearing it.
		if (sch.getContent() != null) {
			values.put("schedule_content", sch.getContent());
		}
		values.put("alarm_yes", sch.isAlarmYes() ? "1" : "0");
		values.put("alarm_ring", sch.isAlarmRing() ? "1" : "0");
		values.put("alarm_vibrate",
				sch.isAlarmVibrate() ? "1" : "0");
		values.put("alarm_time", sch.getAlarmTime());

		mContext.getContentResolver().update(
				UserDataMeta.ScheduleTable.CONTENT_URI, values,
				"schedule_id=?",
				new String[] { sch.getId() + "" });
	}
	
	/**
	 * Turns the alarm off for every row with this id: all three flags become "0" and alarm_time
	 * becomes 0, which the list then shows as no reminder. AlarmActivity calls this when its
	 * cancel button is pressed.
	 */
	public void resertAlarm(String scheduleId) {
		ContentValues values = new ContentValues();
		values.put("alarm_yes", "0");
		values.put("alarm_ring", "0");
		values.put("alarm_vibrate", "0");
		values.put("alarm_time", 0);

		mContext.getContentResolver().update(
				UserDataMeta.ScheduleTable.CONTENT_URI, values,
				"schedule_id=?",
				new String[] { scheduleId + "" });
	}

	/**
	 * Removes every row with the given schedule_id. An id that matches nothing has no effect, and
	 * nothing is reported.
	 */
	public void deleteSchedule(String schedule_id) {
		mContext.getContentResolver().delete(
				UserDataMeta.ScheduleTable.CONTENT_URI,
				"schedule_id=?",
				new String[] { schedule_id });
	}
}
