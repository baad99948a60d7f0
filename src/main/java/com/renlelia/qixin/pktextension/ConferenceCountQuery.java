/*
 * IQ that asks the cti service for the number of conferences between a start time and an end time.
 * The reply's count is stored through setCount.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

public class ConferenceCountQuery extends IQ {

	private String startTime;
	private String endTime;
	private int count;

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// A RESULT-type instance produces an empty child element, so only request types emit the
		// queryConfCount body.
		if (getType().equals(IQ.Type.RESULT)) {
			return buf.toString();
		}
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/cti\">");
		buf.append("<queryConfCount>");
		// Both times are appended exactly as set, without escaping; an unset time appears as
		// "null".
		buf.append("<startTime>").append(startTime).append("</startTime>");
		buf.append("<endTime>").append(endTime).append("</endTime>");
		buf.append("</queryConfCount>");
		buf.append("</jeExtension>");

		return buf.toString();
	}
}
