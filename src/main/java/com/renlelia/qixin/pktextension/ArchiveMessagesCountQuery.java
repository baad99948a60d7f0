/*
 * Builds the message-archive IQ that asks how many archived messages match a time range, an
 * optional peer, a direction and an unprocessed-only flag, and it holds the count read back. The
 * setters fill the query fields. getChildElementXML serializes them for a request, while a RESULT
 * packet serializes to an empty string. The total count is only stored and returned here.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ArchiveMessagesCountQuery extends IQ {
	
	public static final String ELEMENT = "jeExtension";
	public static final String NAMESPACE = "http://ejiahe.com/eim/jemessage";
	private String startTime;
	private String endTime;
	private String with;
	private int totalCount;
	private boolean isUnProcessed = false;
	private String direction = "both";
	
	
	public void setStartTime(String v) {
		this.startTime =v;
	}
	public void setEndime(String v) {
		this.endTime = v;
	}
	public void setWith(String v) {
		this.with = v;
	}
	public int getTotalCount() {
		return this.totalCount;
	}
	public void setTotalCount(int count) {
		this.totalCount = count;
	}
	
	public boolean isUnProcessed() {
		return isUnProcessed;
	}
	public void setUnProcessed(boolean isUnProcessed) {
		this.isUnProcessed = isUnProcessed;
	}
	
	//类型(in/out/both)
	public void setDirection(String d) {
		this.direction = d;
	}

	/**
	 * 
	 * <jeExtension xmlns='http://ejiahe.com/eim/jemessage'>
      	<queryArchiveCount>
      		<startTime></startTime>
      		<endTime></endTime>
      		<with></with>
      		<inOrOutBound>both</inOrOutBound>
      		<onlyUnProcessed>false</onlyUnProcessed>
     	 </queryArchiveCount>
     </jeExtension>
	 */
	@Override
	public String getChildElementXML()
	{
		 StringBuilder buf = new StringBuilder();
		 // A RESULT packet returns an empty child element, so only request types carry the query
		 // fields.
		 if (getType().equals(IQ.Type.RESULT))
			 return buf.toString();
		 else {
			 buf.append("<jeExtension xmlns='").append(NAMESPACE).append("'>");
	     	 buf.append("<queryArchiveCount>");
	     	 buf.append("<startTime>" + StringUtils.escapeForXML(this.startTime) +"</startTime>");
	     	 buf.append("<endTime>" + StringUtils.escapeForXML(this.endTime) +"</endTime>");
	     	 // The with element is left out of the query when the peer is null or empty.
	     	 if (!TextUtils.isEmpty(with)) {
	     		 buf.append("<with>" + StringUtils.escapeForXML(this.with) +"</with>");
	     	 }
	     	 buf.append("<inOrOutBound>" + StringUtils.escapeForXML(this.direction) + "</inOrOutBound>");
	     	 // Written as the literal true or false; it stays false unless setUnProcessed changes
	     	 // it.
	     	 buf.append("<onlyUnProcessed>" + String.valueOf(this.isUnProcessed) + "</onlyUnProcessed>");
	     	 buf.append("</queryArchiveCount></jeExtension>");
	     	 return buf.toString();
		 }
	}
	

}
