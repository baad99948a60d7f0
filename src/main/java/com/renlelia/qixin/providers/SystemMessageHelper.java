/*
 * Stores and looks up system messages in the table at UserDataMeta.SystemMessagesTable.CONTENT_URI
 * through the ContentResolver. addMessage writes timestamps as text in the millisecond pattern.
 * When a message is read back by id, the timestamp is parsed with either the seconds pattern or
 * the millisecond pattern. Rows are keyed two ways: addMessage, lookup by id, deletion and the id
 * existence check use sysmsg_id, while insertOrUpdateOnQueryFirst and isExist key on group_id so
 * that a group's rows are overwritten in place. getHelperInstance hands out one shared instance.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * @see SystemMessage
 *
 */
public class SystemMessageHelper {

	private static SystemMessageHelper mSystemMessageHelper;
	private Context mContext;
	private static final String TAG = "SystemMessageHelper";

    /**
     * Write format for the timestamp column. A colon, not a dot, comes before the three
     * millisecond digits. Both formatters are instance fields, so every user of the shared helper
     * uses the same objects.
     */
    DateFormat mMilliSecondFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH);
    /**
     * Used only when reading, for timestamp text that DateUtils.isSecondTime2 accepts.
     */
    DateFormat mSecondFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);


    public SystemMessageHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * Creates the shared instance on the first call, checking again inside the class lock. Only
	 * the first caller's application context is kept.
	 */
	public static SystemMessageHelper getHelperInstance(Context context) {
		if (mSystemMessageHelper == null) {
			synchronized (SystemMessageHelper.class) {
				if (mSystemMessageHelper == null) {
					mSystemMessageHelper = new SystemMessageHelper(context.getApplicationContext());
				}
			}
		}
		return mSystemMessageHelper;
	}
	
	/**
	 * 添加系统消息到消息表中
	 *
	 * @param systemMsg 系统消息
     */
	public void addMessage(SystemMessage systemMsg) {
		// Writes every column, including sysmsg_id, sender and receiver, as a new row.
		ContentValues values = new ContentValues();

        values.put("sysmsg_id", systemMsg.getSysMsgId());
        values.put("group_id", systemMsg.getGroupJid());
        values.put("operator_jid", systemMsg.getOperatorJid());
        values.put("sender", systemMsg.getSender());
        values.put("receiver", systemMsg.getReceiver());
        values.put("body", systemMsg.getBody());
        // The message's Date becomes text in the millisecond pattern. getSystemMessageById parses
        // this text back.
        String timeStamp = mMilliSecondFormat.format(systemMsg.getTimeStamp());
        values.put("timestamp", timeStamp);

		mContext.getContentResolver().insert(UserDataMeta.SystemMessagesTable.CONTENT_URI, values);
	}

    /**
     * 按群组查询，存在则更新该群组的系统消息，否则插入
     */
    public void insertOrUpdateOnQueryFirst(String account, SystemMessage systemMsg) {
        // Writes only group_id, operator_jid, body and timestamp. sysmsg_id, sender and receiver
        // are never set here, so an update keeps their old values and an insert leaves them out.
        ContentValues values = new ContentValues();

        values.put("group_id", systemMsg.getGroupJid());
        values.put("operator_jid", systemMsg.getOperatorJid());
        values.put("body", systemMsg.getBody());
        String timeStamp = mMilliSecondFormat.format(systemMsg.getTimeStamp());
        values.put("timestamp", timeStamp);

        // Existence is decided by group_id alone, and the update then rewrites every row that has
        // that group_id.
        if (isExist(systemMsg)) {
            String where = "group_id=?";
            String[] selectionArgs = new String[]{systemMsg.getGroupJid()};
            mContext.getContentResolver().update(UserDataMeta.SystemMessagesTable.CONTENT_URI, values, where,
                    selectionArgs);
        } else {
            mContext.getContentResolver().insert(UserDataMeta.SystemMessagesTable.CONTENT_URI, values);
        }
    }


    /**
     * Returns true when at least one row has the message's group_id. Only the first cursor step is
     * checked.
     */
    public boolean isExist(SystemMessage systemMsg) {
        String where = "group_id=?";
        String[] selectionArgs = new String[] { systemMsg.getGroupJid() };
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.SystemMessagesTable.CONTENT_URI, null, where, selectionArgs, null);

        boolean flag = false;// 默认为不存在
        if (cursor.moveToNext()) {
            flag = true;
        }
        cursor.close();
        return flag;
    }
	
	/**
	 * 根据系统消息Id获去相对应的SystemMessage
	 *
	 * @param messageid 消息Id
     */
	public SystemMessage getSystemMessageById(String messageid) {
		// Returns null when no row has this id. With several matching rows, each builds a new
		// message and the last one is returned.
		SystemMessage systemMsg = null;

		String where = "sysmsg_id=?";
		String[] selectionArgs = new String[] { messageid };

		Cursor cursor = mContext.getContentResolver().query(
                UserDataMeta.SystemMessagesTable.CONTENT_URI, null, where,
                selectionArgs, null);

		while (cursor.moveToNext()) {
            String operatorJid = cursor.getString(cursor.getColumnIndex("operator_jid"));
			String groupJid = cursor.getString(cursor.getColumnIndex("group_id"));
            String body = cursor.getString(cursor.getColumnIndex("body"));
            String tmp = cursor.getString(cursor.getColumnIndex("timestamp"));

            String sender = cursor.getString(cursor.getColumnIndex("sender"));
            String receiver = cursor.getString(cursor.getColumnIndex("receiver"));

            systemMsg = new SystemMessage(messageid);
            systemMsg.setSysMsgId(messageid);
            systemMsg.setOperatorJid(operatorJid);
            systemMsg.setGroupJid(groupJid);
            systemMsg.setBody(body);

            systemMsg.setSender(sender);
            systemMsg.setReceiver(receiver);

            // The numeric time comes from DateUtils using the same timestamp text. This is
            // separate from the Date parsed below.
            systemMsg.setTime(DateUtils.dateTime2Millisecond3(cursor.getString(cursor.getColumnIndex("timestamp"))));

            // DateUtils decides whether the text is a seconds-only time, and otherwise the
            // millisecond pattern used by addMessage applies. On a ParseException the stack trace
            // is printed, the timestamp stays unset, and the rest of the message is still
            // returned.
            try {
                if (tmp != null && DateUtils.isSecondTime2(tmp)) {
                    systemMsg.setTimeStamp(mSecondFormat.parse(tmp));
                } else {
                    systemMsg.setTimeStamp(mMilliSecondFormat.parse(tmp));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
		cursor.close();

		return systemMsg;
	}
	
	/**
	 * 根据系统消息Id删除消息
	 *
	 * @param messageId 系统消息Id
	 */
	public void delSystemMessageId(String messageId){
		// Removes every row carrying this sysmsg_id.
		String where  = "sysmsg_id=?";
		String [] selectionArgs = new String[] {messageId}; 
		mContext.getContentResolver().delete(UserDataMeta.SystemMessagesTable.CONTENT_URI, where, selectionArgs);
	}
	
	/**
	 * 根据系统消息Id判断消息是否存在
	 * 
	 * @param messageId 系统消息Id
	 */
	public boolean isSystemMessageIdExist(String messageId){
		// Returns false for a null or empty id without querying. Otherwise any matching row makes
		// it true.
		boolean ret = false;
		if(TextUtils.isEmpty(messageId)){
			return ret;
		}
		
		String where  = "sysmsg_id=?";
		String [] selectionArgs = new String[] {messageId}; 
		Cursor cursor= mContext.getContentResolver().query(UserDataMeta.SystemMessagesTable.CONTENT_URI, null, where, selectionArgs, null);
		
		if(cursor.moveToNext()){
			ret = true;
		}
		cursor.close();
		return ret;
	}

	/**
	 * 通过系统消息Id获取消息内容
	 *
	 * @param id 系统消息Id
     */
	public String getSystemMessageBody(String id) {
		// Returns an empty string for an empty id or no match. The single projected column is read
		// at index 0, and the last matching row wins.
		String body = "";
		if(!TextUtils.isEmpty(id)) {
			String where = "sysmsg_id=?";
			String[] projections = new String[] { "body" };
			Cursor c = mContext.getContentResolver().query(
					UserDataMeta.SystemMessagesTable.CONTENT_URI, projections,
					where, new String[]{id}, null);
			while(c.moveToNext()){
				body = c.getString(0);
			}
			c.close();
		}
		return body;
	}
}
