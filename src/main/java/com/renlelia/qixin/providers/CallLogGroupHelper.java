/*
 * Keeps one summary row per caller in the call-log group table, reached through the content
 * resolver, and folds repeated calls into a running count. addCallLogGroup looks for a group by
 * jid or number. If it finds one it bumps that group through updateCallLogGroup; if not it inserts
 * a new group. Either way the change is mirrored into the conversation log through
 * ConverseLogHelper. Other methods page groups newest first, delete by id, date or all, and
 * rewrite stored numbers that start with the preference SIP code. One shared instance holds the
 * application context.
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

public class CallLogGroupHelper {

	/**
	 * Created lazily by getHelperInstance and shared by every caller in the process.
	 */
	private static CallLogGroupHelper mCallLogGroupHelper;

	private Context mContext;

	public CallLogGroupHelper(Context context) {
		mContext = context;
	}

	public static CallLogGroupHelper getHelperInstance(Context ctx) {
		if (mCallLogGroupHelper == null) {
			synchronized (CallLogGroupHelper.class) {
				if (mCallLogGroupHelper == null) {
					// Holding the application context rather than the caller's context keeps this
					// long-lived instance from pinning an Activity.
					mCallLogGroupHelper = new CallLogGroupHelper(ctx.getApplicationContext());
				}
			}
		}
		return mCallLogGroupHelper;
	}

	public static DateFormat dateFormater = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	/**
	 * 增加一条呼叫记录
	 * 
	 * @param callLog
	 */
	public long addCallLogGroup(SipCallLog callLog) {

		boolean isUpdated = false;
		long calllogGroupID = -1;

		Cursor cursor;
		String sortOrder;
		// Matches a group whose stored jid equals the first argument or whose stored number equals
		// the second.
		String selection = "call_jid=? OR call_num=?";
		// When the call has no jid, the number fills both slots, so a group is still found by
		// number. For example, an empty jid with number "8001" gives args {"8001","8001"}.
		String[] selectionArgs = { TextUtils
				.isEmpty(callLog.getCallJid()) ? callLog.getCallNum()
				: callLog.getCallJid(), callLog.getCallNum() };
		// Newest id first, so if several groups match, the most recently created one receives the
		// call.
		sortOrder = "_id DESC";
		cursor = mContext.getContentResolver().query(UserDataMeta.CallLogGroupTable.CONTENT_URI, null,
				selection,
				selectionArgs,
				sortOrder);
		if (cursor.moveToNext()) {
			int id = cursor.getInt(cursor
					.getColumnIndex("_id"));
			int calCount = cursor.getInt(cursor
					.getColumnIndex("call_count"));
			int callType = callLog.getType();
			// The count is incremented before it is passed, so a group at 3 becomes 4. The group's
			// prefix number, type, jid and number are overwritten with this latest call's values.
			updateCallLogGroup(id, ++calCount, callLog.getCallDate(), callLog.getPrefixNum(), callType, callLog.getCallNum());
			calllogGroupID = id;
			isUpdated = true;
		}
		cursor.close();

		if (!isUpdated) {
			// Resolves a jid from local contacts by prefix number and falls back to the prefix
			// number itself when none is found. The lookup runs a second time to fetch the value.
			String jid = TextUtils.isEmpty(LocalContactHelper
					.getHelperInstance(mContext).getLocalContactJidByPhoneNum(callLog.getPrefixNum())) ? callLog
					.getPrefixNum()
					: LocalContactHelper.getHelperInstance(mContext)
							.getLocalContactJidByPhoneNum(callLog.getPrefixNum());

			ContentValues values = new ContentValues();
			values.put("call_name", callLog.getCallName());
			values.put("call_num", callLog.getCallNum());
			values.put("prefix_num", callLog.getPrefixNum());
			values.put("call_type", callLog.getType());
			values.put("call_avatarId",
					callLog.getCallAvatarId());
			values.put("call_jid",
					TextUtils.isEmpty(callLog.getCallJid()) ? jid : callLog.getCallJid());
			values.put("last_call_date",
					callLog.getCallDate());
			// A new group always starts at one call.
			values.put("call_count", "1");
			values.put("num_type", callLog.getNumType());

			Uri uri = mContext.getContentResolver().insert(
					UserDataMeta.CallLogGroupTable.CONTENT_URI,
					values);
			// Queries the URI returned by insert to read back the generated _id.
			cursor = mContext.getContentResolver().query(uri, null, null, null,
					sortOrder);
			// The id is read only when exactly one row comes back; otherwise it stays -1.
			if (cursor.getCount() == 1) {
				while (cursor.moveToNext()) {
					calllogGroupID = cursor.getInt(cursor
							.getColumnIndex("_id"));
				}
			}
			cursor.close();

			// Mutates the caller's object, stamping it with the new group id before it is handed
			// to the conversation log. If the id could not be read, that id is "-1".
			callLog.setDataType(0);
			callLog.setCallId(String.valueOf(calllogGroupID));
			ConverseLogHelper.getHelperInstance(mContext).addConverseLog(callLog);
		}

		// Returns the id of the updated or newly inserted group, or -1.
		return calllogGroupID;

	}

	/**
	 * 更新某条呼叫记录
	 */
	public void updateCallLogGroup(long id, int callCount,
			String lastCallDate, String number, int callType, String firstNumber) {
		// 注意更新时间
		ContentValues values = new ContentValues();
		values.put("call_count", callCount);
		values.put("last_call_date",
				lastCallDate);
		values.put("prefix_num", number);
		values.put("call_type", callType);
		// Recomputes the jid from the passed number (the prefix number when called from
		// addCallLogGroup), falling back to the number itself.
		values.put("call_jid", TextUtils.isEmpty(LocalContactHelper.getHelperInstance(mContext).getLocalContactJidByPhoneNum(number))? number : LocalContactHelper.getHelperInstance(mContext).getLocalContactJidByPhoneNum(number));
		values.put("call_num", firstNumber);

		String where = "_id=?";
		String[] selectionArgs = new String[] { String.valueOf(id)  };
		// The conversation log is updated with the same values whether or not this update matched
		// a row.
		mContext.getContentResolver().update(UserDataMeta.CallLogGroupTable.CONTENT_URI, values, where, selectionArgs);
		ConverseLogHelper.getHelperInstance(mContext).updateConverseLog(String.valueOf(id), callCount,
				lastCallDate, callType, firstNumber);
	}

	/**
	 * 根据呼叫记录的类型查询该呼叫记录
	 * 
	 * @param callType
	 *            呼叫记录的类型，301代表全部类型
	 * @return 符合条件的呼叫记录集合，如果没有找到符合条件的呼叫记录返回一个空的集合(size = 0)
	 */
	public List<SipCallLog> getCallLogGroupList(int callType, int number, int offset) {
		Cursor cursor = null;
		String where = null;
		String[] selectionArgs = null;
		String sortOrder =  null;

		List<SipCallLog> callLogs = new ArrayList<SipCallLog>();
		// 301 selects all call types; any other value filters on call_type.
		if(callType != 301){
			where = "call_type=?";
            selectionArgs = new String[] { String.valueOf(callType) };
			// LIMIT and OFFSET ride along in the sort-order string and reach the SQL through the
			// provider. For example, number 20 and offset 40 give "last_call_date DESC LIMIT 20
			// OFFSET 40", which yields rows 41 to 60.
			sortOrder =  "last_call_date DESC" + " LIMIT " + number + " OFFSET " + offset;
			cursor = mContext.getContentResolver().query(UserDataMeta.CallLogGroupTable.CONTENT_URI, null,
					where,
					selectionArgs,
					sortOrder);
		}
		else {
			sortOrder =  "last_call_date DESC" + " LIMIT " + number + " OFFSET " + offset;
			cursor = mContext.getContentResolver().query(UserDataMeta.CallLogGroupTable.CONTENT_URI, null, null,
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
			String callDate = cursor.getString(cursor.getColumnIndex("last_call_date"));
			int count = cursor.getInt(cursor.getColumnIndex("call_count"));
			String numType = cursor.getString(cursor.getColumnIndex("num_type"));

			SipCallLog CallLog = new SipCallLog();
			CallLog.setCallName(name);
			CallLog.setCallNum(callNumber);
			CallLog.setPrefixNum(prefixNum);
			CallLog.setType(type);
			CallLog.setCallAvatarId(avatarId);
			// A null or empty stored jid becomes "" so callers never see null.
			CallLog.setCallJid(TextUtils.isEmpty(callJid)? "" : callJid);
			CallLog.setNumType(numType);
			// If setCallDate throws, the trace is printed and the entry is still added, without
			// that date.
			try {
				CallLog.setCallDate(callDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Unlike single call records, a group carries its stored running count.
			CallLog.setCallCount(count);
			callLogs.add(CallLog);
		}
		cursor.close();
		// Empty when no group matches.
		return callLogs;
	}

	/**
	 * 删除ID为参数id的呼叫记录
	 * 
	 * @param id
	 */
	public void delCallLogGroup(int id) {
		String where = "_id=?";
		String[] selectionArgs = new String[] { String.valueOf(id) };
		mContext.getContentResolver().delete(UserDataMeta.CallLogGroupTable.CONTENT_URI, where,
				selectionArgs);

	}

	/**
	 * 删除时间为参数lastCallDate的呼叫记录
	 * 
	 * @param lastCallDate
	 */
	public void delCallLogGroup(String lastCallDate) {
		// Removes every group whose last call date equals the text exactly.
		String where = "last_call_date=?";
		String[] selectionArgs = new String[] { lastCallDate };
		mContext.getContentResolver().delete(UserDataMeta.CallLogGroupTable.CONTENT_URI, where, selectionArgs);
	}

	public void delAllCallGroupLog() {
		mContext.getContentResolver().delete(UserDataMeta.CallLogGroupTable.CONTENT_URI, null, null);
	}

	/**
	 * 更新所有呼叫记录中的包括同事号码在内的异地号码
	 */
	public void updateCallNumbers() {
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.CallLogGroupTable.CONTENT_URI, null, null, null, null);
		VcardHelper vcardHelper = new VcardHelper(mContext);
		while (cursor.moveToNext()) {
			String localNumber = cursor.getString(cursor.getColumnIndex("call_num"));
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			String jid = cursor.getString(cursor.getColumnIndex("call_jid"));

			// Only numbers that begin with the SIP code stored in preferences are candidates for
			// rewriting.
			if (!TextUtils.isEmpty(localNumber) && localNumber.startsWith(PrefUtils.getSipCodeFromPreferece(mContext))) {
				String workPager = vcardHelper.getSipAccountByJid(jid);
				// Rewrites only when the contact's work pager, found by jid, is the tail of the
				// stored number. For example, with code "9" and pager "1234", "91234" qualifies.
				if (!TextUtils.isEmpty(workPager) && localNumber.endsWith(workPager)) {
					String replaceNumber = PhoneUtils.replaceSipCodeFromWorkPager(mContext, workPager);
					// Only call_num changes; the jid and the other columns stay as they were.
					updateCallNumber(id, replaceNumber);
				}
			}
		}
		cursor.close();
	}

	/**
	 * 更新呼叫记录中的单个异地号码
	 * 
	 * @param id
	 * @param number
	 */
	public void updateCallNumber(String id, String number) {

		String where = "_id=?";
		String[] selectionArgs = new String[] { id };

		ContentValues values = new ContentValues();
		// Changes only call_num, leaving count, date and jid untouched.
		values.put("call_num", number);

		mContext.getContentResolver().update(UserDataMeta.CallLogGroupTable.CONTENT_URI, values, where, selectionArgs);
	}

}
