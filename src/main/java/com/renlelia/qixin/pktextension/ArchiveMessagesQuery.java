/*
 * Builds the outgoing request for archived chat messages, and also holds the results when the
 * reply is parsed. Callers set the time range, peer, paging and filter fields, and
 * getChildElementXML writes them as a queryArchive element. On the reply side,
 * ArchiveMessagesQueryProvider fills archiveMsgs through getArchiveMsgs and stores the server's
 * count through setTotalCount.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;

public class ArchiveMessagesQuery extends IQ {

	private String startTime;
	private String endTime;
	private String with;
	private int totalCount;
	private ArrayList<Message> archiveMsgs = new ArrayList<Message>();
	private String isASC;
	/**
	 * Defaults to 0, so a startIndex element is sent unless a negative value is set; any negative
	 * value removes the element from the request.
	 */
	private int startIndex = 0;
	/**
	 * Starts as an empty string in the constructor, so no maxNumber element is sent until a
	 * non-empty value is set.
	 */
	private String maxNumber;
	private boolean isUnProcessed = false;
	/**
	 * Sent as inOrOutBound and defaults to both; setDirection replaces it without checking the
	 * value.
	 */
	private String direction = "both";
	
	public static final String NAMESPACE = "http://ejiahe.com/eim/jemessage";
	public static final String ELEMENT = "jeExtension";
	
	public ArchiveMessagesQuery() {
		this.isASC = "false";
		this.maxNumber = "";
	}
	
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	
	public void setEndime(String endTime) {
		this.endTime = endTime;
	}
	
	public void setWith(String with) {
		this.with = with;
	}
	
	public void setMaxNumber(String maxNumber) {
		this.maxNumber = maxNumber;
	}
	
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	
	public ArrayList<Message> getArchiveMsgs() {
		return archiveMsgs;
	}
	
	public int getTotalCount() {
		return this.totalCount;
	}
	
	public void setTotalCount(int totalCount)
	{
		this.totalCount = totalCount;
	}
	
	public boolean isUnProcessed() {
		return isUnProcessed;
	}

	public void setUnProcessed(boolean isUnProcessed) {
		this.isUnProcessed = isUnProcessed;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
        if (this.getType().equals(Type.RESULT)) {
            // results carry no child element
        } else {
            buf.append("<jeExtension xmlns='http://ejiahe.com/eim/jemessage'>");
            buf.append("<queryArchive>");
            // Both time bounds are always written. String concatenation writes an unset bound as
            // the text null.
            buf.append("<startTime>" + startTime + "</startTime>");
            buf.append("<endTime>" + endTime + "</endTime>");
            // TextUtils.isEmpty treats null and an empty string the same, so either one leaves out
            // the with element.
            if(!TextUtils.isEmpty(with))
            {
                buf.append("<with>" + with + "</with>");
            }
            if(startIndex >= 0)
            {
            	buf.append("<startIndex>" + startIndex + "</startIndex>");
            }
            
            // The constructor sets isASC to the string false, and nothing in this class changes it
            // afterwards.
            buf.append("<isASC>" + isASC + "</isASC>");
            if(!TextUtils.isEmpty(maxNumber))
            {
            	buf.append("<maxNumber>" + maxNumber + "</maxNumber>");
            }
            
            buf.append("<inOrOutBound>" + direction + "</inOrOutBound>");
            // String.valueOf writes the flag as the literal true or false.
            buf.append("<onlyUnProcessed>" + String.valueOf(this.isUnProcessed) + "</onlyUnProcessed>");
            buf.append("</queryArchive>");
            buf.append("</jeExtension>");
        }
        return buf.toString();
	}

}
