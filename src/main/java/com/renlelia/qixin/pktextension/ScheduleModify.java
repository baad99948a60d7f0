/*
 * Builds a modifySchedule request for one schedule. The id and reminder setting are always sent.
 * Content and alarm time are sent only when set, so leaving one null omits it from the request.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Changes a schedule's content and reminder (modifySchedule in the schedule namespace), with the
 * fields ScheduleEventProvider reads back.
 */
public class ScheduleModify extends IQ {

	public static final String ELEMENT = "jeExtension";
	public static final String NAMESPACE = "http://ejiahe.com/eim/schedule";

	private String id;
	private String alarmTime;
	/**
	 * An int, so it is always written: 0 when never set.
	 */
	private int remindType;
	private String content;

	public void setId(String id) {
		this.id = id;
	}

	/** How long before the schedule time the reminder rings (remindPreTime). */
	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	/** The reminder setting (isReminded). */
	public void setRemindType(int remindType) {
		this.remindType = remindType;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
		buf.append("<modifySchedule>");
		buf.append("<id>").append(StringUtils.escapeForXML(id)).append("</id>");
		// A null content is left out entirely, rather than sent as an empty element.
		if (content != null) {
			buf.append("<content>").append(StringUtils.escapeForXML(content)).append("</content>");
		}
		// Written unescaped, which is fine since it is a number.
		buf.append("<isReminded>").append(remindType).append("</isReminded>");
		if (alarmTime != null) {
			// Sent as remindPreTime, after isReminded. For example, id "s1", remindType 1 and
			// alarmTime "10" with no content gives
			// <modifySchedule><id>s1</id><isReminded>1</isReminded><remindPreTime>10</remindPreTime></modifySchedule>.
			buf.append("<remindPreTime>").append(StringUtils.escapeForXML(alarmTime)).append("</remindPreTime>");
		}
		buf.append("</modifySchedule>");
		buf.append("</").append(ELEMENT).append(">");
		return buf.toString();
	}
}
