/*
 * Builds an outgoing request to add a schedule entry with a time, content and a list of receivers.
 * getChildElementXML writes the payload only when the type is not RESULT and returns an empty
 * string for a result.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ScheduleCreate extends IQ {
	public static final String ELEMENT = "jeExtension";
	public static final String NAMESPACE = "http://ejiahe.com/eim/schedule";
	
	private String time;
	private String content;
	private String receivers;
	
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getReceivers() {
		return receivers;
	}
	public void setReceivers(String receivers) {
		this.receivers = receivers;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		if (!getType().equals(Type.RESULT)) {
			buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
			buf.append("<").append("addSchedule").append(">");
			// The time is written as given, while the content and each receiver are passed through
			// escapeForXML.
			buf.append("<").append("scheduleTime").append(">").append(time).append("</").append("scheduleTime").append(">");
			buf.append("<").append("content").append(">").append(StringUtils.escapeForXML(content)).append("</").append("content").append(">");
			buf.append("<").append("receivers").append(">");
			// receivers are comma separated
			String tmp[] = receivers.split(",");
			// For example, a,b gives two receiver elements; split drops empty pieces at the end,
			// so a, gives only one.
			for (int i = 0; i < tmp.length; i++) {
				buf.append("<").append("receiver").append(">").append(StringUtils.escapeForXML(tmp[i])).append("</").append("receiver").append(">");
			}
			buf.append("</").append("receivers").append(">");
			// The reminder flag and reminder lead time are always sent as 0.
			buf.append("<").append("isReminded").append(">").append(0).append("</").append("isReminded").append(">");
			buf.append("<").append("remindPreTime").append(">").append(0).append("</").append("remindPreTime").append(">");
			buf.append("</").append("addSchedule").append(">");
			buf.append("</").append(ELEMENT).append(">");
			return buf.toString();
		}
		return buf.toString();
	}

}
