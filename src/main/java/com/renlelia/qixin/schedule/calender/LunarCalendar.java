package com.renlelia.qixin.schedule.calender;

import android.icu.util.ChineseCalendar;

import java.util.GregorianCalendar;

/**
 * Chinese lunar date of a Gregorian day, computed by ICU's ChineseCalendar. getLunarDate gives the
 * day's text ("初五", "廿三"); with isday set, the first day of a lunar month gives the month's
 * name instead ("正月", "闰四月"). getLunarMonth gives the month of the last date asked.
 */
public class LunarCalendar {

	private static final String[] MONTH_NAMES = {
			"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"
	};
	private static final String[] DAY_UNITS = {
			"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"
	};

	private String mLunarMonth = "";
	private int mLunarDay;
	private boolean mLeapMonth;

	public LunarCalendar() {
	}

	/** month is 1-based. */
	public String getLunarDate(int year, int month, int day, boolean isday) {
		GregorianCalendar gregorian = new GregorianCalendar(year, month - 1, day, 12, 0);
		ChineseCalendar chinese = new ChineseCalendar(gregorian.getTime());
		int lunarMonth = chinese.get(ChineseCalendar.MONTH); // 0-based
		mLeapMonth = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
		mLunarDay = chinese.get(ChineseCalendar.DAY_OF_MONTH);
		mLunarMonth = (mLeapMonth ? "闰" : "") + MONTH_NAMES[lunarMonth] + "月";
		if (isday && mLunarDay == 1) {
			return mLunarMonth;
		}
		return dayName(mLunarDay);
	}

	public String getLunarMonth() {
		return mLunarMonth;
	}

	public boolean isLeapMonth() {
		return mLeapMonth;
	}

	private static String dayName(int day) {
		if (day == 10) {
			return "初十";
		}
		if (day == 20) {
			return "二十";
		}
		if (day == 30) {
			return "三十";
		}
		String[] tens = {"初", "十", "廿", "卅"};
		return tens[day / 10] + DAY_UNITS[(day % 10) - 1];
	}
}
