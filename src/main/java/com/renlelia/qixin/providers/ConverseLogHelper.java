/*
 * Stores and edits call log rows in ConverseLogTable through the content resolver, building each
 * row from a SipCallLog. When a row is added, the stored user is resolved from the log's jid, then
 * from a local contact matched by phone number, then from the raw number. Updates key on call_id
 * and change only the columns they are given, while deletes pick rows by start time or call_id
 * together with a data_type value.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.renlelia.qixin.service.SipCallLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ConverseLogHelper {
	private Context mContext;
	private static ConverseLogHelper mHelper;
	
	public ConverseLogHelper(Context context){
		mContext = context;
	}
	
	/**
	 * Lazy double-checked singleton holding the application context; the constructor is public, so
	 * other instances can still be created directly.
	 */
	public static ConverseLogHelper getHelperInstance(Context context){
		if(mHelper==null){
			synchronized (ConverseLogHelper.class) {
				if(mHelper==null){
					mHelper = new ConverseLogHelper(context.getApplicationContext());
				}
			}
		}
		return mHelper;
	}
	
	public void addConverseLog(SipCallLog sipCallLog) {
		ContentValues values = new ContentValues();
		values.put("call_id", sipCallLog.getCallId());
		values.put("call_name", sipCallLog.getCallName());
		values.put("call_type", sipCallLog.getType());
		values.put("call_avatarId", sipCallLog.getCallAvatarId());
		
		// The local contact lookup runs twice with the same number, once for the emptiness test
		// and once for the value; when it finds nothing, the raw call number is used.
		String callUser = TextUtils.isEmpty(LocalContactHelper.getHelperInstance(mContext).getLocalContactJidByPhoneNum(sipCallLog.getCallNum())) ? sipCallLog.getCallNum() : LocalContactHelper.getHelperInstance(mContext).getLocalContactJidByPhoneNum(sipCallLog.getCallNum());
		// A non-empty jid carried by the log takes priority over both the contact lookup and the
		// number.
		values.put("call_user", !TextUtils.isEmpty(sipCallLog.getCallJid()) ? sipCallLog.getCallJid() : callUser);
		values.put("call_duration", sipCallLog.getCallDuration());
		values.put("call_count", sipCallLog.getCallCount());
		values.put("data_type", sipCallLog.getDataType());
		values.put("call_num", sipCallLog.getCallNum());
		values.put("serial_num", sipCallLog.getSerialNum());
		values.put("starttime", sipCallLog.getCallDate());
		values.put("endtime", sipCallLog.getEndTime());
		mContext.getContentResolver().insert(UserDataMeta.ConverseLogTable.CONTENT_URI, values);
	}
	
	/**
	 * Updates every row that shares the call_id, replacing the count, start time, type and number
	 * together.
	 */
	public void updateConverseLog(String callId, int callCount, String startTime, int callType, String callNum){
		ContentValues values = new ContentValues();
		values.put("call_count", callCount);
		values.put("starttime", startTime);
		values.put("call_type", callType);
		values.put("call_num", callNum);
		String selection = "call_id=?";
		String[] selectionArgs = {callId};
		mContext.getContentResolver().update(UserDataMeta.ConverseLogTable.CONTENT_URI, values, selection, selectionArgs);
	}
	
	public void updateConverseLog(String callId, int callType){
		ContentValues values = new ContentValues();
		values.put("call_type", callType);
		String selection = "call_id=?";
		String[] selectionArgs = {callId};
		mContext.getContentResolver().update(UserDataMeta.ConverseLogTable.CONTENT_URI, values, selection, selectionArgs);
	}
	
	public void updateConverseLogNumber(String callID, String phoneNumber){
		ContentValues values = new ContentValues();
		values.put("call_num", phoneNumber);
		String selection = "call_id=?";
		String[] selectionArgs = {callID};
		mContext.getContentResolver().update(UserDataMeta.ConverseLogTable.CONTENT_URI, values, selection, selectionArgs);
	}
	
	/**
	 * Locale.ENGLISH keeps the formatted digits and separators independent of the device locale.
	 */
	public static DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	
	/**
	 * Matches on the exact starttime string and data_type "0", so a row with the same time but
	 * data_type "1" is kept.
	 */
	public void delCallLog(String startTime){
		String where = "starttime=? and data_type=?";
		String[] selectionArgs = {startTime, String.valueOf(0)};
		mContext.getContentResolver().delete(UserDataMeta.ConverseLogTable.CONTENT_URI, where , selectionArgs);
	}
	/**
	 * Removes only rows that have this call_id and data_type "1".
	 */
	public void delConfLog(String callId){
		String where = "call_id=? and data_type=?";
		String[] selectionArgs = {callId, String.valueOf(1)};
		mContext.getContentResolver().delete(UserDataMeta.ConverseLogTable.CONTENT_URI, where , selectionArgs);
	}
	
	/**
	 * The null selection deletes every row in the table.
	 */
	public void delConverseLog(){
		mContext.getContentResolver().delete(UserDataMeta.ConverseLogTable.CONTENT_URI, null, null);
	}
}
