/*
 * Holds the fixed list of reminder-repeat choice labels.
 */
package com.renlelia.qixin.schedule.constants;

public class CalendarConstant {
	// 默认日程提醒列表
		public static final String[] remind = { "提醒一次", "隔10分钟", "隔30分钟",
				"隔一小时", "每天重复", "每周重复", "每月重复", "每年重复" };
}
