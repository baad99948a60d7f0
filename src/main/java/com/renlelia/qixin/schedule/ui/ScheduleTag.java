package com.renlelia.qixin.schedule.ui;

/**
 * Marks that a schedule (scheduleId) falls on a day; month is 1-based, as stored.
 */
public class ScheduleTag {

	private int year;
	private int month;
	private int day;
	private String scheduleId;

	public ScheduleTag(int year, int month, int day, String scheduleId) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.scheduleId = scheduleId;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public String getScheduleId() {
		return scheduleId;
	}
}
