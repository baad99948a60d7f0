/*
 * Stores one row per individual call in the call-log table, each tied to a group through group_id.
 * addCallLog inserts a call and reads back its generated _id. The update methods change a single
 * column of one row by _id: type, group id, number or duration. getCallLog and getCallLogList map
 * rows back into SipCallLog objects with a count of one. The delete methods remove rows by date or
 * remove all. updateCallNumbers applies the same SIP-code number rewrite as the group helper. One
 * shared instance holds the application context.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.renlelia.qixin.service.SipCallLog;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 呼叫记录操作类，对呼叫记录数据进行增删改查操作
 *
 */
public class CallLogHelper {

	/**
	 * Created lazily by getHelperInstance and shared by every caller in the process.
	 */
	private static CallLogHelper mCallLogHelper;

	private Context mContext;

	public CallLogHelper(Context context) {
		mContext = context;
	}

	public static CallLogHelper getHelperInstance(Context ctx) {
		if (mCallLogHelper == null) {
			synchronized (CallLogHelper.class) {
				if (mCallLogHelper == null) {
					// Holding the application context keeps this long-lived instance from pinning
					// an Activity.
					mCallLogHelper = new CallLogHelper(ctx.getApplicationContext());
				}
			}
		}
		return mCallLogHelper;
	}

	public static DateFormat dateFormater = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	/**
	 * 增加一条呼叫记录
	 *
	 * @param callLog
	 */
	public long addCallLog(SipCallLog callLog, long groupID) {
		long calllogID = -1;

		// 插入通讯录呼叫记录
		String jid = TextUtils.isEmpty(LocalContactHelper
				.getHelperInstance(mContext).getLocalContactJidByPhoneNum(callLog.getCallNum())) ? callLog
				.getCallNum()
				: LocalContactHelper.getHelperInstance(mContext)
						.getLocalContactJidByPhoneNum(callLog.getCallNum());

		ContentValues values = new ContentValues();
		// The group id is stored as given, including -1; nothing checks that the group row exists.
		values.put("group_id", groupID);
		values.put("call_name", callLog.getCallName());
		values.put("call_num", callLog.getCallNum());
		values.put("call_type", callLog.getType());
		values.put("call_avatarId",
				callLog.getCallAvatarId());
		values.put("call_jid",
				TextUtils.isEmpty(callLog.getCallJid()) ? jid : callLog.getCallJid());
		values.put("call_date",
				callLog.getCallDate());
		values.put("num_type", callLog.getNumType());
		values.put("prefix_num", callLog.getPrefixNum());

		Uri uri = mContext.getContentResolver().insert(
				UserDataMeta.CallLogTable.CONTENT_URI,
				values);
		// Queries the URI returned by insert to read back the generated _id.
		Cursor cursor = mContext.getContentResolver().query(uri, null, null, null,
				null);
		// The id is read only when exactly one row comes back; otherwise the method returns -1.
		if (cursor.getCount() == 1) {
			while (cursor.moveToNext()) {
				calllogID = cursor.getInt(cursor
						.getColumnIndex("_id"));
			}

		}
		cursor.close();

		return calllogID;

	}

	/**
	 * 更新某条呼叫记录的类型 ，其他字段不变
	 */
	public void updateCallLog(long id, int type) {
		ContentValues values = new ContentValues();
		values.put("call_type", type);

		String whereString = "_id=?";
		String[] selectionArgs = new String[] { String.valueOf(id) };

		mContext.getContentResolver().update(UserDataMeta.CallLogTable.CONTENT_URI, values, whereString,
				selectionArgs);
	}

	/**
	 * Reached only with a long second argument, such as a group id returned by addCallLogGroup. An
	 * int literal would resolve to the type overload instead.
	 */
	public void updateCallLog(long id,long groupID){
		ContentValues values = new ContentValues();
		values.put("group_id", groupID);

		String whereString = "_id=?";
		String[] selectionArgs = new String[] { String.valueOf(id) };

		mContext.getContentResolver().update(UserDataMeta.CallLogTable.CONTENT_URI, values, whereString,
				selectionArgs);
	}

	/**
	 * Returns the row's group_id, or -1 when no call has this id.
	 */
	public long getGroupId(long id){
		long group_id = -1;
		String where = "_id=?";
        String[] selectionArgs = new String[] { String.valueOf(id) };
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.CallLogTable.CONTENT_URI, null,where,
				selectionArgs,
				null);
		if(cursor.moveToNext()){
			group_id = cursor.getLong(cursor.getColumnIndex("group_id"));
		}
		cursor.close();
		return group_id;
	}

	/**
	 * 根据呼叫记录的ID查询呼叫记录
	 *
	 * @param id
	 *            呼叫记录的ID属性对应的值
	 * @return 符合条件的呼叫记录列，如果没有找到符合该条件的呼叫记录则返回null
	 */
	public SipCallLog getCallLog(long id) {
		Cursor cursor = null;
		SipCallLog CallLog = null;

		String where = "_id=?";
		String[] selectionArgs = new String[] { String.valueOf(id) };
		String sortOrder =  "_id DESC";

		cursor = mContext.getContentResolver().query(UserDataMeta.CallLogTable.CONTENT_URI, null,
				where,
				selectionArgs,
				sortOrder);
		if (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex("call_name"));
			String callNumber = cursor.getString(cursor.getColumnIndex("call_num"));
			String prefixNum = cursor.getString(cursor.getColumnIndex("prefix_num"));
			int type = cursor.getInt(cursor.getColumnIndex("call_type"));
			String avatarId = cursor.getString(cursor.getColumnIndex("call_avatarId"));
			String callJid = cursor.getString(cursor.getColumnIndex("call_jid"));
			String callDate = cursor.getString(cursor.getColumnIndex("call_date"));
			String numType = cursor.getString(cursor.getColumnIndex("num_type"));

			CallLog = new SipCallLog();
			CallLog.setCallName(name);
			CallLog.setCallNum(callNumber);
			CallLog.setPrefixNum(prefixNum);
			CallLog.setType(type);
			CallLog.setCallAvatarId(avatarId);
			CallLog.setCallJid(TextUtils.isEmpty(callJid)? "" : callJid);
			CallLog.setNumType(numType);
			try {
				CallLog.setCallDate(callDate);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Each row is a single call, so the count is fixed at one.
			CallLog.setCallCount(1);

		}
		cursor.close();

		return CallLog;
	}

	/**
	 * 根据呼叫记录的类型查询该呼叫记录
	 *
	 * @param callType
	 *            呼叫记录的类型，301代表全部类型
	 * @return 符合条件的呼叫记录集合，如果没有找到符合条件的呼叫记录返回一个空的集合(size = 0)
	 */
	public List<SipCallLog> getCallLogList(int callType) {
		Cursor cursor;
		String where = null;
		String[] selectionArgs = null;
		String sortOrder =  null;

		List<SipCallLog> callLogs = new ArrayList<SipCallLog>();
		if(callType != 301){
            where = "call_type=?";
		    selectionArgs = new String[] { String.valueOf(callType) };
			sortOrder =  "_id DESC";
			cursor = mContext.getContentResolver().query(UserDataMeta.CallLogTable.CONTENT_URI, null,
					where,
					selectionArgs,
					sortOrder);
		}
		else {
			sortOrder =  "_id DESC";
			cursor = mContext.getContentResolver().query(UserDataMeta.CallLogTable.CONTENT_URI, null, null,
					null,
					sortOrder);
		}
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex("call_name"));
			String callNumber = cursor.getString(cursor.getColumnIndex("call_num"));
			String prefixNum = cursor.getString(cursor.getColumnIndex("prefix_num"));
			int type = cursor.getInt(cursor.getColumnIndex("call_type"));
			String avatarId = cursor.getString(cursor.getColumnIndex("call_avatarId"));
			String callJid = cursor.getString(cursor.getColumnIndex("call_jid"));
			String callDate = cursor.getString(cursor.getColumnIndex("call_date"));
			String numType = cursor.getString(cursor.getColumnIndex("num_type"));

			SipCallLog CallLog = new SipCallLog();
			CallLog.setCallName(name);
			CallLog.setCallNum(callNumber);
			CallLog.setPrefixNum(prefixNum);
			CallLog.setType(type);
			CallLog.setCallAvatarId(avatarId);
			CallLog.setCallJid(TextUtils.isEmpty(callJid)? "" : callJid);
			CallLog.setNumType(numType);
			try {
				// If setCallDate throws, the trace is printed and the record is still returned,
				// without that date.
				CallLog.setCallDate(callDate);
			} catch (Exception e) {
				e.printStackTrace();
			}

			CallLog.setCallCount(1);

			callLogs.add(CallLog);
		}
		cursor.close();
		return callLogs;
	}

	/**
	 * 删除时间为参数callDate的呼叫记录
	 *
	 * @param callDate
	 */
	public void delCallLog(String callDate) {
		// Removes every call whose date equals the text exactly, so calls sharing a timestamp are
		// removed together.
		String where = "call_date=?";
		String[] selectionArgs = new String[] { callDate };
		mContext.getContentResolver().delete(UserDataMeta.CallLogTable.CONTENT_URI, where, selectionArgs);
	}

	public void delAllCallLog() {
		// Removes every call row. Group rows are left untouched.
		mContext.getContentResolver().delete(UserDataMeta.CallLogTable.CONTENT_URI, null, null);
	}

	/**
	 * 更新所有呼叫记录中的同事号码
	 */
	public void updateCallNumbers() {
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.CallLogTable.CONTENT_URI,
				null, null, null, null);
		VcardHelper vcardHelper = new VcardHelper(mContext);
		while (cursor.moveToNext()) {
			String localNumber = cursor.getString(cursor.getColumnIndex("call_num"));
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			String jid = cursor.getString(cursor.getColumnIndex("call_jid"));
			// Only numbers that begin with the SIP code stored in preferences are candidates.
			if (!TextUtils.isEmpty(localNumber) && localNumber.startsWith(PrefUtils.getSipCodeFromPreferece(mContext))) {
				String workPager = vcardHelper.getSipAccountByJid(jid);
				// Rewrites only when the contact's work pager, found by the row's jid, ends the
				// stored number. The replacement is the number PhoneUtils derives from that pager.
				if (!TextUtils.isEmpty(workPager) && localNumber.endsWith(workPager)) {
					String replaceNumber = PhoneUtils.replaceSipCodeFromWorkPager(mContext, workPager);
					updateCallNumber(id, replaceNumber);
				}
			}
		}
		cursor.close();
	}

	/**
	 * 更新同事号码
	 *
	 * @param id
	 * @param number
	 */
	public void updateCallNumber(String id, String number) {

		String where = "_id=?";
		String[] selectionArgs = new String[] { id };

		ContentValues values = new ContentValues();
		// Changes only call_num on the one row matching id.
		values.put("call_num", number);

		mContext.getContentResolver().update(UserDataMeta.CallLogTable.CONTENT_URI, values, where, selectionArgs);
	}

	/**
	 * 更新通话时长
	 *
	 * @param id
	 * @param duration
	 */
	public void updateCallDuration(String id, String duration) {
		// A null or empty id does nothing. Failures from the provider are printed and swallowed,
		// so callers get no signal. The duration is stored as the given text.
		if (!TextUtils.isEmpty(id)) {
			try {
				String where = "_id=?";
				String[] selectionArgs = new String[] { id };

				ContentValues values = new ContentValues();
				values.put("call_duration", duration);

				mContext.getContentResolver().update(UserDataMeta.CallLogTable.CONTENT_URI, values, where, selectionArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
