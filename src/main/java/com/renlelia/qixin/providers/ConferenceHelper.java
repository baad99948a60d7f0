/*
 * Reads and writes conference records and their member rows through the app's content provider,
 * using a conferences table and a member (property) table whose property_id joins a conference
 * serial and a phone number with an underscore. Callers get the one shared instance from
 * getHelperInstance and pass a Context to each method only so it can reach the ContentResolver.
 * Conference rows are matched by local serial (confserial), server serial (server_confserial),
 * conf_id or chairman depending on the method, so callers must pass the identifier that method
 * expects. addConference also writes a call-log entry through ConverseLogHelper, and the
 * upsert-style methods query first and fall back to the add methods when nothing matches.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.providers.UserDataMeta.ConferencePropertyTable;
import com.renlelia.qixin.providers.UserDataMeta.ConferencesTable;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.Participator;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.SipCallLog;
import com.renlelia.qixin.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConferenceHelper {

	/**
	 * Shared instance created lazily by getHelperInstance; it holds no data of its own, so all
	 * state lives in the provider tables.
	 */
	private static ConferenceHelper mConferenceHelper;
	/**
	 * Log tag, used only by the Conference overload of updateConfStatus.
	 */
	private String TAG = ConferenceHelper.class.getSimpleName();

	/**
	 * Double-checked locking so concurrent first calls create a single instance; the context
	 * argument plays no part in building it.
	 */
	public static ConferenceHelper getHelperInstance(Context context) {
		if (mConferenceHelper == null) {
			synchronized (ConferenceHelper.class) {
				if (mConferenceHelper == null) {
					mConferenceHelper = new ConferenceHelper();
				}
			}
		}
		return mConferenceHelper;
	}
	/**
	 * The conference row stores the chairman argument, while the call-log entry built below takes
	 * its jid from conference.getChairMan(), so the two can differ when the caller passes another
	 * account. Local serial goes to confserial and the server serial to server_confserial.
	 */
	public void addConference(Context context,String chairman,ConferenceProperty conference) {
		ContentValues values = new ContentValues();
		values.put("confserial", conference.getLocalConfSerial());
		values.put("conftitle", conference.getConfTitle());
		values.put("starttime", conference.getStartNowTime());
		values.put("endtime", conference.getEndTime());
		values.put("chairman", chairman);
		values.put("server_confserial", conference.getConfSerial());
		values.put("conf_avatar", conference.getAvatarId());
		values.put("conf_duration", conference.getHowLong());
		values.put("conf_id", conference.getConfId());
		values.put("conf_status", conference.getStatus());
		// The insert result is not read, so the call-log entry below is written whether or not the
		// row was stored.
		context.getContentResolver().insert(ConferencesTable.CONTENT_URI, values);
		
		SipCallLog callLog = new SipCallLog();
		callLog.setCallId(conference.getConfId());
		callLog.setCallName(conference.getConfTitle());
		callLog.setCallJid(conference.getChairMan());
		callLog.setCallState(conference.getStatus());
		callLog.setSerialNum(callLog.getSerialNum());
		callLog.setCallDuration(String.valueOf(conference.getHowLong()));
		// A conference has no single dialled number, so the call number is left as an empty
		// string.
		callLog.setCallNum("");
		callLog.setCallAvatarId(conference.getAvatarId());
		callLog.setStartTime(conference.getStartNowTime());
		callLog.setCallDate(conference.getStartNowTime());
		callLog.setEndTime(conference.getEndTime());
		// Data type 1 is set on every entry written from this method.
		callLog.setDataType(1);
		ConverseLogHelper.getHelperInstance(context).addConverseLog(callLog);
	}
	
	/**
	 * The array is sized from the list, and the loop fills one slot per conference, so an empty
	 * list sends a zero-length array to bulkInsert. Unlike addConference, start time and duration
	 * come from getStartTime and getDuration.
	 */
	public void bulkInsertConferences(Context context, List<Conference> confList) {
		int len = confList.size();
		ContentValues[] valuesArray = new ContentValues[len];
		int i = 0;
		for (Conference conf : confList) {
			ContentValues values = new ContentValues();
			values.put("confserial", conf.getLocalConfSerial());
			values.put("server_confserial",
					conf.getConfSerial());
			values.put("conf_status", conf.getStatus());
			values.put("conftitle", conf.getConfTitle());
			values.put("starttime", conf.getStartTime());
			values.put("conf_duration", conf.getDuration());
			values.put("endtime", conf.getEndTime());
			values.put("chairman", conf.getChairMan());
			// Bulk rows get an empty avatar; updateAvatarId can set it later by local serial.
			values.put("conf_avatar", "");
			values.put("conf_id", conf.getConfId());
			valuesArray[i++] = values;
		}
		context.getContentResolver().bulkInsert(ConferencesTable.CONTENT_URI,
				valuesArray);
	}

	/**
	 * property_id is serial plus underscore plus the phone text, e.g. serial "7" and phones "1001"
	 * give "7_1001"; the update and delete methods below depend on this shape.
	 */
	public void addConferenceProperty(Context context,String confSerial,String jid,String phones,int isChairMan) {
		ContentValues values = new ContentValues();
		values.put("confserial", confSerial);
		values.put("jid", jid);
		values.put("is_chair_man", isChairMan);
		values.put("phone_nums", phones);
		values.put("property_id", confSerial+"_"+phones);
		context.getContentResolver().insert(ConferencePropertyTable.CONTENT_URI, values);
	}
	
	/**
	 * Same as the overload above but also stores a display name, which getConfMemberName and
	 * getConfMemberInfo read back.
	 */
	public void addConferenceProperty(Context context,String confSerial,String jid,String phones,String name,int isChairMan) {
		ContentValues values = new ContentValues();
		values.put("confserial", confSerial);
		values.put("jid", jid);
		values.put("is_chair_man", isChairMan);
		values.put("phone_nums", phones);
		values.put("name", name);
		values.put("property_id", confSerial+"_"+phones);
		context.getContentResolver().insert(ConferencePropertyTable.CONTENT_URI, values);
	}
	
	/**
	 * A role of -1 is stored as 0, any other role as is, e.g. role 1 stays 1. info.getPhone() is
	 * dereferenced, so it must be non-null.
	 */
	public void addConferenceProperty(Context context,String confSerial, ConfMemberInfo info) {
		ContentValues values = new ContentValues();
		values.put("confserial", confSerial);
		values.put("jid", info.getJid());
		values.put("is_chair_man",
					info.getRole() == -1 ? 0 : info.getRole());
		values.put("phone_nums", info.getPhone().getPhoneNum());
		values.put("name",
				info.getName());
		values.put("property_id", confSerial + "_"
				+ info.getPhone().getPhoneNum());
		context.getContentResolver().insert(ConferencePropertyTable.CONTENT_URI, values);
	}
	
	/**
	 * Builds the same row as the single-member overload for each entry, then inserts them all in
	 * one bulkInsert call; an empty list yields a zero-length array.
	 */
	public void bulkInsertConferencePropertys(Context context,String confSerial,List<ConfMemberInfo> memberInfos) {
		int len = memberInfos.size();
		ContentValues[] valuesArray = new ContentValues[len];
		int i = 0;
		for (ConfMemberInfo info : memberInfos) {
			ContentValues values = new ContentValues();
			values.put("confserial", confSerial);
			values.put("jid", info.getJid());
			values.put("is_chair_man",
					info.getRole() == -1 ? 0 : info.getRole());
			values.put("phone_nums", info.getPhone().getPhoneNum());
			values.put("name",
					info.getName());
			values.put("property_id", confSerial + "_"
					+ info.getPhone().getPhoneNum());
			valuesArray[i++] = values;
		}
		context.getContentResolver().bulkInsert(ConferencePropertyTable.CONTENT_URI,
				valuesArray);
	}
	
	/**
	 * Queries for any member row of the conference; if one exists, the update uses the same
	 * confserial-only selection, so it rewrites jid, role and phone on every member row of that
	 * conference. Here the role is stored raw, without the -1 to 0 mapping, and name and
	 * property_id are not touched. With no rows, it inserts through addConferenceProperty instead.
	 */
	public void updateConferenceProperty(Context context,String confSerial, ConfMemberInfo info) {
		String where = "confserial=?";
		String[] selectionArgs = new String[] { confSerial };
		Cursor c = context.getContentResolver().query(ConferencePropertyTable.CONTENT_URI, null,
				where, selectionArgs, null);
		if (c.moveToNext()) {
			ContentValues values = new ContentValues();
			values.put("confserial", confSerial);
			values.put("jid", info.getJid());
			values.put("is_chair_man",
					info.getRole());
			values.put("phone_nums", info.getPhone().getPhoneNum());
			context.getContentResolver().update(ConferencePropertyTable.CONTENT_URI, values,where, selectionArgs);
		} else {
			addConferenceProperty(context, confSerial, info);
		}
		c.close();
	}
	
	/**
	 * Matches by server serial, not the local confserial column.
	 */
	public void updateConference(Context context,String confSerial,String endTime) {
		String where = "server_confserial=?";
		String[] selectionArgs = new String[] { confSerial };
		ContentValues values = new ContentValues();
		values.put("endtime", endTime);
		context.getContentResolver().update(ConferencesTable.CONTENT_URI, values,where, selectionArgs);
	}
	
	/**
	 * account only decides whether the query runs: null yields an empty list, any other value
	 * returns every conference, since it is not part of the selection.
	 */
	public List<Conference> getConferences(Context context, String account) {
		List<Conference> list = new ArrayList<Conference>();
		if (account != null) {
			// Lower status values come first, and within one status the latest start time comes
			// first.
			String sortOrder = "conf_status ASC,starttime DESC";
			Cursor c = context.getContentResolver().query(ConferencesTable.CONTENT_URI, null,null,null,
					sortOrder);
			while (c.moveToNext()) {
				String conftitle = c.getString(c
						.getColumnIndex("conftitle"));
				String starttime = c.getString(c
						.getColumnIndex("starttime"));
				String chairman = c.getString(c
						.getColumnIndex("chairman"));
				String endTime = c.getString(c
						.getColumnIndex("endtime"));
				String avatarId = c.getString(c
						.getColumnIndex("conf_avatar"));
				String localConfSerial = c.getString(c
						.getColumnIndex("confserial"));
				String confSerial = c.getString(c
						.getColumnIndex("server_confserial"));
				int status = c.getInt(c
						.getColumnIndex("conf_status"));
				String confId = c.getString(c
						.getColumnIndex("conf_id"));

				Conference conference = new Conference();

				conference.setEndTime(endTime);
				conference.setAvatarId(avatarId);
				conference.setConfTitle(conftitle);
				conference.setStartTime(starttime);
				conference.setChairMan(chairman);
				conference.setLocalConfSerial(localConfSerial);
				conference.setConfSerial(confSerial);
				conference.setStatus(status);
				conference.setConfId(confId);

				list.add(conference);
			}
			
			c.close();
		}
		return list;
	}
	
	/**
	 * Always returns a non-null Conference; when confId is null or no row matches, it is left
	 * unpopulated. If several rows share the conf_id, each pass overwrites the fields, so the last
	 * row read wins.
	 */
	public Conference getConference(Context context, String confId) {
		Conference conference = new Conference();
		if (confId != null) {

			String selection = "conf_id=?";
			String[] selectionArgs = new String[] { confId };
			Cursor c = context.getContentResolver().query(ConferencesTable.CONTENT_URI,null,
					selection, selectionArgs, null);

			while (c.moveToNext()) {

				String conftitle = c.getString(c
						.getColumnIndex("conftitle"));
				String starttime = c.getString(c
						.getColumnIndex("starttime"));
				String chairman = c.getString(c
						.getColumnIndex("chairman"));
				String endTime = c.getString(c
						.getColumnIndex("endtime"));
				String avatarId = c.getString(c
						.getColumnIndex("conf_avatar"));
				String localConfSerial = c.getString(c
						.getColumnIndex("confserial"));
				String confSerial = c.getString(c
						.getColumnIndex("server_confserial"));
				int status = c.getInt(c
						.getColumnIndex("conf_status"));

				conference.setEndTime(endTime);
				conference.setAvatarId(avatarId);
				conference.setConfTitle(conftitle);
				conference.setStartTime(starttime);
				conference.setChairMan(chairman);
				conference.setLocalConfSerial(localConfSerial);
				conference.setConfSerial(confSerial);
				conference.setStatus(status);
				// conf_id is copied from the argument rather than read from the cursor, because
				// the selection already fixed it.
				conference.setConfId(confId);
				
			}
			
			c.close();
		}
		return conference;
	}
	
	/**
	 * Looks up by chairman account and the confserial column compared with getConfSerial(); on a
	 * match it rewrites serial, title, start time and chairman. Otherwise it inserts via
	 * addConference, which also adds a call-log entry.
	 */
	public void update(Context context,String account, ConferenceProperty conference) {
		String where = "chairman=? AND "
				+ "confserial=?";
		String[] selectionArgs = new String[] { account,
				"" + conference.getConfSerial() };
		Cursor c = context.getContentResolver().query(ConferencesTable.CONTENT_URI, null,
				where, selectionArgs, null);
		if (c.moveToNext()) {
			ContentValues values = new ContentValues();
			values.put("confserial", conference.getConfSerial());
			values.put("conftitle", conference.getConfTitle());
			values.put("starttime", conference.getStartNowTime());
			values.put("chairman", conference.getChairMan());
			context.getContentResolver().update(ConferencesTable.CONTENT_URI, values,
					where, selectionArgs);
		} else {
			addConference(context,account, conference);
		}
		c.close();
	}
	
	/**
	 * Same lookup and fallback as update, but a match changes only title and chairman, leaving
	 * serial and start time intact.
	 */
	public void updateConference(Context context,String account, ConferenceProperty conference) {
		String where = "chairman=? AND "
				+ "confserial=?";
		String[] selectionArgs = new String[] { account,
				"" + conference.getConfSerial() };
		Cursor c = context.getContentResolver().query(ConferencesTable.CONTENT_URI, null,
				where, selectionArgs, null);
		if (c.moveToNext()) {
			ContentValues values = new ContentValues();
			values.put("conftitle", conference.getConfTitle());
			values.put("chairman", conference.getChairMan());

			context.getContentResolver().update(ConferencesTable.CONTENT_URI, values,
					where, selectionArgs);
		} else {
			addConference(context,account, conference);
		}
		c.close();
	}

	/**
	 * Deletes only conference rows owned by that chairman; member rows in the property table are
	 * not removed here.
	 */
	public void removeConference(Context context,String account,int confSerial) {
		String where = "chairman=? AND "
				+ "confserial=?";
		String[] selectionArgs = new String[] { account, "" + confSerial };
		context.getContentResolver().delete(ConferencesTable.CONTENT_URI, where,
				selectionArgs);
	}
	
	/**
	 * Deletes by local serial alone, regardless of chairman; member rows are left in place.
	 */
	public void removeConference(Context context,long confSerial) {
		String where = "confserial=?";
		String[] selectionArgs = new String[] { "" + confSerial };
		context.getContentResolver().delete(ConferencesTable.CONTENT_URI, where,
				selectionArgs);
	}

	/**
	 * Removes one member by serial and stored phone text; the number must match exactly as stored
	 * in phone_nums.
	 */
	public void removeConferenceProperty(Context context,String confSerial, String number) {
		String where = "confserial=? AND "
				+ "phone_nums=?";
		String[] selectionArgs = new String[] { confSerial, number };
		context.getContentResolver().delete(ConferencePropertyTable.CONTENT_URI, where, selectionArgs);
	}

	/**
	 * Groups each member's phone numbers under its jid, e.g. rows (a,1001), (a,1002), (b,1003)
	 * give {a:[1001,1002], b:[1003]}. Each number first passes through
	 * PhoneUtils.replaceSipCodeFromWorkPager, so the lists hold converted values, not raw column
	 * text.
	 */
	public Map<String, List<String>> getConferenceMembersAndPhone(Context context,String confSerial) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		String where = "confserial=?";
		String[] selectionArgs = new String[] { confSerial };
		Cursor c = context.getContentResolver().query(ConferencePropertyTable.CONTENT_URI, null, where, selectionArgs, null);
		while (c.moveToNext()) {
			String phone = c.getString(c
					.getColumnIndex("phone_nums"));
			String jid = c.getString(c
					.getColumnIndex("jid"));
			phone = PhoneUtils.replaceSipCodeFromWorkPager(context, phone);
			if (map.get(jid) == null) {
				List<String> list = new ArrayList<String>();
				list.add(phone);
				map.put(jid, list);
			}
			else {
				map.get(jid).add(phone);
			}
		}
		c.close();
		return map;
	}
	
	/**
	 * Returns null for an empty serial but an empty list when no rows match, so callers must
	 * handle both. Role is not read back; only jid, phone and name are filled.
	 */
	public List<ConfMemberInfo> getConfMemberInfo(Context context,String confSerial) {
		if (TextUtils.isEmpty(confSerial))
			return null;
		List<ConfMemberInfo> infos = new ArrayList<ConfMemberInfo>();
		String where = "confserial=?";
		String[] selectionArgs = new String[] { confSerial };
		Cursor c = context.getContentResolver().query(ConferencePropertyTable.CONTENT_URI, null, where, selectionArgs, null);
		while (c.moveToNext()) {
			ConfMemberInfo info = new ConfMemberInfo();
			String jid = c.getString(c.getColumnIndex("jid"));
			String phoneNum = c.getString(c.getColumnIndex("phone_nums"));
			String name = c.getString(c.getColumnIndex("name"));
			phoneNum = PhoneUtils.replaceSipCodeFromWorkPager(context, phoneNum);
			info.setJid(jid);
			
			PhoneNum phone = new PhoneNum();
			phone.setPhoneNum(phoneNum);
			info.setPhone(phone);
			info.setName(name);
			// The sip field is empty for mobile numbers and otherwise repeats the converted
			// number.
			info.setSip(PhoneUtils.isMobileNumber(phoneNum) ? "" : phoneNum);
			
			infos.add(info);
		}
		c.close();
		return infos;
	}
	
	/**
	 * The long serial is turned into text to match the confserial column.
	 */
	public List<String> getMembersJid(Context context,long confSerial) {
		String where = "confserial=?";
		String[] selectionArgs = new String[] { confSerial+"" };
		List<String> jidList = new ArrayList<String>();
		Cursor c =context.getContentResolver().query(ConferencePropertyTable.CONTENT_URI, null, where, selectionArgs, null);
		while (c.moveToNext()) {
			String jid = c.getString(c
					.getColumnIndex("jid"));
			jidList.add(jid);
		}
		c.close();
		return jidList;
	}
	
	/**
	 * Rewrites phone and property_id together so property_id keeps the serial_phone shape for this
	 * member.
	 */
	public void updateConferenceNumber(Context context,String jid,String confSerial,String phone) {
		String where = "jid=? AND "
				+ "confserial=?";
		String[] selectionArgs = new String[] { jid, confSerial };
		ContentValues values = new ContentValues();
		values.put("phone_nums", phone);
		values.put("property_id", confSerial + "_"
				+ phone);
		context.getContentResolver().update(ConferencePropertyTable.CONTENT_URI, values,
				where, selectionArgs);
	}
	/**
	 * Finds rows by the old property_id built from getCallNumber, and for each row found runs an
	 * update with that same selection, moving matching rows to the new number and id. E.g. serial
	 * "7", old 1001, new 1002: "7_1001" becomes phone 1002, property_id "7_1002". The jid argument
	 * is not used.
	 */
	public void updateConferenceNumber(Context context,String jid,String confSerial,Participator participator) {
		String where = "property_id=?";
		String[] selectionArgs = new String[] { confSerial + "_"+
				participator.getCallNumber() };
		Cursor c = context.getContentResolver().query(ConferencePropertyTable.CONTENT_URI, null,
				where, selectionArgs, null);
		while (c.moveToNext()) {
			ContentValues values = new ContentValues();
			values.put("phone_nums", participator.getNewCallNumber());
			values.put("property_id", confSerial+"_"+participator.getNewCallNumber());
			context.getContentResolver().update(ConferencePropertyTable.CONTENT_URI, values,
					where, selectionArgs);
		}
		c.close();
		
	}
	
	/**
	 * Matches the local confserial column, unlike the status updates below, which match the server
	 * serial.
	 */
	public void updateAvatarId(Context context,String confSerial,String avatarid) {
		String where = "confserial=?";
		String[] selectionArgs = new String[] { confSerial };
		ContentValues values = new ContentValues();
		values.put("conf_avatar", avatarid);
		context.getContentResolver().update(ConferencesTable.CONTENT_URI, values,
				where, selectionArgs);
	}
	
	/**
	 * Sets status and end time together for the conference with that server serial.
	 */
	public void updateConfStatus(Context context,String confSerSerial,int status,String endTime) {
		String where = "server_confserial=?";
		String[] selectionArgs = new String[] { confSerSerial };
		ContentValues values = new ContentValues();
		values.put("conf_status", status);
		values.put("endtime", endTime);
		context.getContentResolver().update(ConferencesTable.CONTENT_URI, values,where, selectionArgs);
	}
	
	/**
	 * Also stores duration; the server serial is turned into text so it can be bound as a
	 * selection argument.
	 */
	public void updateConfStatus(Context context,Conference conf) {
		Log.d(TAG, "updateConfStatus statuse "+conf.getStatus()+" ConfSerial "+conf.getConfSerial());
		String where = "server_confserial=?";
		String[] selectionArgs = new String[] { conf.getConfSerial()+"" };
		ContentValues values = new ContentValues();
		values.put("conf_status",conf.getStatus());
		values.put("endtime", conf.getEndTime());
		values.put("conf_duration", conf.getDuration());
		context.getContentResolver().update(ConferencesTable.CONTENT_URI, values,	where, selectionArgs);
	} 
	
	/**
	 * Appending LIMIT 1 to the sort order asks for at most the row with the latest starttime, and
	 * its starttime column is returned. An empty table gives an empty string.
	 */
	public String getLastConfEndtime(Context context){
		String where = null;
		String[] selectionArgs = null;
		String sortOrder = "starttime DESC LIMIT 1 ";
		Cursor cursor = context.getContentResolver().query(ConferencesTable.CONTENT_URI,null,where,selectionArgs,sortOrder);
		String timeStamp="";
		while (cursor.moveToNext()) {
			timeStamp = cursor.getString(cursor
					.getColumnIndex("starttime"));
		}
		cursor.close();
		return timeStamp;
	}

	/**
	 * Returns 0 for an empty id or when no row matches; with several matches the last row read
	 * wins. The projection has one column, so index 0 is conf_duration.
	 */
	public long getConfDurationSecondsByConfId(Context context,String confId){
		long confDuration = 0;
		if(!TextUtils.isEmpty(confId)){
			String[] project = {"conf_duration"};
			Cursor cursor = context.getContentResolver().query(
					ConferencesTable.CONTENT_URI,
					project,
					"conf_id=?",
					new String[]{confId}, 
					null);

			while (cursor.moveToNext()) {
				confDuration = cursor.getLong(0);
			}
			cursor.close();
		}
		return confDuration;
	}
	
	/**
	 * Maps a server serial to its local serial, or an empty string when the input is empty or no
	 * row matches.
	 */
	public String getLocalConfSerial(Context context,String confSerial){
		String localConfSerial = "";
		if(!TextUtils.isEmpty(confSerial)){
			String[] project = {"confserial"};
			Cursor cursor = context.getContentResolver().query(
					ConferencesTable.CONTENT_URI,
					project,
					"server_confserial=?",
					new String[]{confSerial}, 
					null);

			while (cursor.moveToNext()) {
				localConfSerial = cursor.getString(0);
			}
			cursor.close();
		}
		return localConfSerial;
	}

	/**
	 * Scans every conference and sets status 0 to 3, one update per row keyed by its local serial,
	 * while the scanning cursor is still open.
	 */
	public void updateConferencesStatus(Context context){
		String where = null;
		String[] selectionArgs = null;
		Cursor cursor = context.getContentResolver().query(
				ConferencesTable.CONTENT_URI, 
				null, where,
				selectionArgs, 
				null);
		while (cursor.moveToNext()) {
			int status = cursor.getInt(cursor.getColumnIndex("conf_status"));
			String confSerial = cursor.getString(cursor.getColumnIndex("confserial"));
			if(status == 0){
				String confWhere = "confserial=?";
				String[] confSelectionArgs = new String[] { confSerial };
				ContentValues values = new ContentValues();
				values.put("conf_status", 3);
				context.getContentResolver().update(
						ConferencesTable.CONTENT_URI, values,		confWhere, confSelectionArgs);
			}
		}
		cursor.close();
	}

	/**
	 * True when at least one conference row has this local serial; an empty or null serial returns
	 * false without querying.
	 */
	public boolean isLocalConfSerialExit(Context context, String confserial) {
		boolean ret = false;
		if (TextUtils.isEmpty(confserial)) {
			return ret;
		}
		String where = "confserial=?";
		String[] selectionArgs = new String[] { confserial };
		Cursor cursor = context.getContentResolver().query(ConferencesTable.CONTENT_URI, null,
				where, selectionArgs, null);
		ret = cursor.moveToNext();
		cursor.close();
		return ret;
	}

		/**
		 * Returns the stored name for the member with this serial and exact phone text, or an
		 * empty string when the serial is empty or nothing matches; with duplicates, the last row
		 * read wins.
		 */
		public String getConfMemberName(Context context, String confSerial,String num){
		String name = "";
		if(!TextUtils.isEmpty(confSerial)){
			String confWhere = "confserial=? and "+
					"phone_nums =?";
			String[] confSelectionArgs = new String[] { confSerial, num };

			String[] project = {"name"};
			Cursor cursor = context.getContentResolver().query(
					ConferencePropertyTable.CONTENT_URI, 
					project, 
					confWhere,
					confSelectionArgs, null);
			while (cursor.moveToNext()) {
				name = cursor.getString(0);
			}
			cursor.close();

		}
		return name;
	}
}
