/*
 * Holds the data of a schedule event extension: its id, time, reminder lead time and flag,
 * content, receivers, operator and an action type. It also defines codes for create, modify,
 * delete and query-all actions.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class ScheduleEvent implements PacketExtension{

	public static final String ELEMENT = "jeEvent";
	public static final String NAMESPACE = "http://ejiahe.com/eim/schedule";

	/**
	 * Create, modify and delete use 100 to 102, and querying all uses 110.
	 */
	public static final int SCHEDULE_CREATE_EVENT = 100;
	public static final int SCHEDULE_MODIFY_EVENT = 101;
	public static final int SCHEDULE_DELETE_EVENT = 102;
	public static final int SCHEDULE_QUERY_ALL_EVENT = 110;
	
	private String id;
	private long time;
	private long remindPreTime;
	private int isRemind;
	private String content;
	private String receivers;
	private String operator;
	private int actionType;
	
	/**
	 * Gives the element name without needing an instance; it is the same value getElementName
	 * returns.
	 */
	public static String getElement()
	{
		return ELEMENT;
	}
	
	public String getElementName() 
	{
		return ELEMENT;
	}

	public String getNamespace() 
	{
		return NAMESPACE;
	}

	public String toXML() 
	{
		StringBuilder buf = new StringBuilder();
		
		return buf.toString();
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	public long getRemindPreTime() {
		return remindPreTime;
	}
	
	public void setRemindPreTime(long remindPreTime) {
		this.remindPreTime = remindPreTime;
	}
	
	/**
	 * Returns the stored int flag as it is, not a boolean.
	 */
	public int isRemind() {
		return isRemind;
	}
	
	public void setRemind(int isRemind) {
		this.isRemind = isRemind;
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
	
	public String getOperator() {
		return operator;
	}
	
	public void setOperator(String operator) {
		this.operator = operator;
	}
	
	public int getActionType() {
		return actionType;
	}
	
	public void setActionType(int actionType) {
		this.actionType = actionType;
	}



}
