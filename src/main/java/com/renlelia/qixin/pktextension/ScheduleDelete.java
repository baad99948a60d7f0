/*
 * Builds the IQ child that deletes one schedule by id in the schedule namespace.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Deletes a schedule (deleteSchedule in the schedule namespace).
 */
public class ScheduleDelete extends IQ {

	public static final String ELEMENT = "jeExtension";
	public static final String NAMESPACE = "http://ejiahe.com/eim/schedule";

	private String id;

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
		// The id is written with no null check, so setId must be called before sending. The id is
		// escaped because it is inserted as element text.
		buf.append("<deleteSchedule><id>").append(StringUtils.escapeForXML(id)).append("</id></deleteSchedule>");
		buf.append("</").append(ELEMENT).append(">");
		return buf.toString();
	}
}
