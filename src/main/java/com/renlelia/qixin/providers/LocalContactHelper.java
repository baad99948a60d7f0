/*
 * Reads the device's contacts provider and mirrors its phone entries into the app's own local
 * contact table, then answers lookups and updates against that table. saveContactsToDB is the bulk
 * sync: it reads every phone row, clears the table, then inserts one row per entry through
 * saveLocalContactToDB. The getters read back the same column names that saveLocalContactToDB
 * writes, so a column renamed in one place must be renamed in all of them. Several readers keep
 * only rows whose number passes PhoneUtils.isMobileNumber, while others return every row
 * unfiltered. All access shares one instance, normally obtained through getHelperInstance.
 */
package com.renlelia.qixin.providers;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.LocalContact;
import com.renlelia.qixin.service.LocalVcard;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.utils.ChineseHelper;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class LocalContactHelper {
	private final String TAG = LocalContactHelper.class.getSimpleName();
	private Context mContext;
	private Resources mRes;
	private static LocalContactHelper mLocalContactHelper;
	/**
	 * Used as the monitor that onQueryComplete notifies, so a thread waiting on this object is
	 * woken once an asynchronous contact query has been processed.
	 */
	private Object mObject;// for ContentQuery

	public LocalContactHelper(Context context) {
		mContext = context;
		mRes = mContext.getResources();
		mObject = new Object();
	}

	/**
	 * Lazily creates the shared instance with double-checked locking. It stores the application
	 * context rather than the caller's, so the singleton does not hold on to an Activity. The
	 * context argument only matters on the first call; later calls return the existing instance
	 * unchanged.
	 */
	public static LocalContactHelper getHelperInstance(Context context) {
		if (mLocalContactHelper == null) {
			synchronized (LocalContactHelper.class) {
				if (mLocalContactHelper == null) {
					mLocalContactHelper = new LocalContactHelper(
							context.getApplicationContext());
				}
			}
		}
		return mLocalContactHelper;
	}

	/**
	 * 获取本地通讯录
	 */
	@SuppressLint("InlinedApi")
	public List<LocalContact> getContacts() {
		// The start time is only used for the elapsed-time debug log after the cursor loop.
		long time1 = System.currentTimeMillis();

		List<LocalContact> listContact = new ArrayList<LocalContact>();
		Cursor cursor = null;
		ContentResolver resolve = mContext.getContentResolver();

		String name = "";
		String phoneNum = "";
		String contactId = "";

		// A null projection returns every column of the phone data table; only the number, display
		// name and contact id are read from each row.
		cursor = resolve.query(Phone.CONTENT_URI, null, null,
				null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				phoneNum = cursor
						.getString(cursor
								.getColumnIndex(Phone.NUMBER));
				if (!TextUtils.isEmpty(phoneNum)) {
					name = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					contactId = cursor
							.getString(cursor
									.getColumnIndex(Phone.CONTACT_ID));
					
					// Spaces and hyphens are stripped before the mobile check and before
					// base-number extraction, so a formatted number such as "555-1234" is tested
					// as "5551234". Non-mobile numbers are dropped entirely.
					if (PhoneUtils.isMobileNumber(phoneNum.replace(" ", "")
							.replace("-", ""))) {
						listContact.add(createLocalContact(
								contactId,
								name,
								PhoneUtils
										.getMobilePhoneBaseNumber(phoneNum
												.replace(" ", "").replace(
														"-", ""))));
					}
				}
			}
			cursor.close();
		}
		// for test local contacts time
		JeLog.d(TAG,
				"load local Contacts step is spand time : "
						+ (System.currentTimeMillis() - time1));

		// 去除重复的联系人
		for (int i = 0; i < listContact.size(); i++) {
			// Removes later duplicates of element i and keeps the first occurrence, using
			// LocalContact.equals. j walks down from the end, so a removal at j never shifts an
			// index that has not been checked yet; the cost is quadratic in the number of entries.
			for (int j = listContact.size() - 1; j > i; j--) {
				if (listContact.get(i).equals(listContact.get(j))) {
					listContact.remove(j);
				}
			}
		}
		return listContact;
	}
	
	
	/**
	 * 从手机同步通讯录内容到local contact数据表中
	 */
	public void saveContactsToDB() {
		long time1 = System.currentTimeMillis();

		List<LocalContact> listContact = new ArrayList<LocalContact>();
		Cursor cursor = null;
		ContentResolver resolve = mContext.getContentResolver();

		String name = "";
		String phoneNum = "";
		String contactId = "";

		cursor = resolve.query(Phone.CONTENT_URI, null, null,
				null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				phoneNum = cursor
						.getString(cursor
								.getColumnIndex(Phone.NUMBER));
				if (!TextUtils.isEmpty(phoneNum)) {
					name = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					contactId = cursor
							.getString(cursor
									.getColumnIndex(Phone.CONTACT_ID));
					
				
					// Unlike getContacts, this keeps every non-empty number without a mobile
					// check. The number is normalised by Utils.parsePhoneNum, and filtering is
					// left to the readers that call isMobileNumber.
					listContact.add(createLocalContact(contactId, name,
																Utils.parsePhoneNum(phoneNum)));
					}
					
			
			}
			cursor.close();
		}
		JeLog.d(TAG,
				"load local Contacts step is spand time : "
						+ (System.currentTimeMillis() - time1));
		
		
		// The table is cleared only after the provider has been fully read, and then refilled row
		// by row. If the query returns a null cursor, the list stays empty and the table is left
		// empty. Duplicates are not removed here, so one contact with two numbers yields two rows.
		cleanAllLocalContact();
		for (LocalContact localContact : listContact) {
			saveLocalContactToDB(localContact);
		}
	}


	/**
	 * 创建通讯录对象
	 */
	public LocalContact createLocalContact(String contactId, String name) {
		// Builds a contact that carries only id, name and pinyin; no phone number or jid is set.
		// String concatenation turns a null contactId into the text "null". Each pinyin helper is
		// called twice, once for the null test and once for the value, and a null result is stored
		// as "".
		LocalContact lc = new LocalContact("" + contactId, name);
		String pinYin =
		(ChineseHelper.hanziToPinyin(name) == null) ? "" : ChineseHelper
				.hanziToPinyin(name);
		String shortpinyin =
		(ChineseHelper.hanziToShortPinyin(name) == null) ? ""
				: ChineseHelper.hanziToShortPinyin(name);
		lc.setPinYin(pinYin);
		lc.setShortPinYin(shortpinyin);
		return lc;
	}

	/**
	 * 创建通讯录对象
	 */
	public LocalContact createLocalContact(String contactId, String name,
			String phoneNum) {
		// The jid is built by plain concatenation of the contact id and the number, with no
		// separator. For example, contactId "7" and phoneNum "5551234" give "75551234". Null
		// pinyin results are stored as "" so later sorting on short_pinyin never sees null from
		// this path.
		LocalContact lc = new LocalContact("" + contactId, name);
		String pinYin = 
				(ChineseHelper.hanziToPinyin(name) == null) ? "" : ChineseHelper
				.hanziToPinyin(name);
		
		String shortpinyin = (ChineseHelper.hanziToShortPinyin(name) == null) ? ""
				: ChineseHelper.hanziToShortPinyin(name);
		
		lc.setConcactId(contactId);
		lc.setJID(contactId + phoneNum);
		lc.setName(name);
		lc.setPinYin(pinYin);
		lc.setShortPinYin(shortpinyin);
		lc.setPhoneNum(phoneNum);
		return lc;
	}

	/**
	 * 根据联系人所属组获取组名称
	 */
	public String getSystemGroupNameById(String id) {
		ContentResolver resolver = mContext.getContentResolver();
		// Selects the group by its _id and reads TITLE from column index 1 of the two-column
		// projection. The method returns "" when no group has that id.
		Cursor cursor = resolver.query(Groups.CONTENT_URI, new String[] {
				Groups._ID, Groups.TITLE }, Groups._ID + "=?",
				new String[] { id }, null);
		String name = "";
		if (cursor.moveToNext()) {
			name = cursor.getString(1);
		}
		cursor.close();
		return name;
	}

	/**
	 * 获取系统通讯录所有版本号拼接成的字符串
	 */
	public String getSystemContactVersion() {
		// Appends the VERSION of every raw contact in provider order, with no separator. For
		// example, versions "3" and "12" give "312". It returns "" when there are no rows or the
		// cursor is null. The string changes whenever any raw contact's version, or the set of raw
		// contacts, changes.
		StringBuffer sb = new StringBuffer("");
		Cursor cursor = mContext.getContentResolver()
				.query(ContactsContract.RawContacts.CONTENT_URI,
						new String[] { RawContacts._ID, RawContacts.VERSION },
						null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			String version = cursor.getString(1);
			sb.append(version);
		}
		if (cursor != null) {
			cursor.close();
		}
		return sb.toString();
	}

	/**
	 * 获取系统未删除的通讯录数量
	 */
	public int getLocalCount() {
		// A return of -1 means the query gave no cursor, while 0 means the query ran but found no
		// undeleted raw contacts. Only rows with DELETED = 0 are counted.
		int count = -1;
		Cursor cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID }, RawContacts.DELETED + "=?",
				new String[] { "0" }, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * 保存本地通讯录到本地数据库
	 */
	public void saveLocalContactToDB(LocalContact localContact) {
		// These column names must match the ones read by every getter below. isCheck is written
		// from a boolean, and the readers take it back as an int and treat only 1 as checked.
		ContentValues cv = new ContentValues();
		cv.put("contact_id",
				localContact.getConcactId());
		cv.put("jid", localContact.getJid());
		cv.put("group_name", localContact.getGroup());
		cv.put("name", localContact.getName());
		cv.put("pinyin", localContact.getPinYin());
		cv.put("short_pinyin",
				localContact.getShortPinYin());
		cv.put("phonenum",
				localContact.getPhoneNum());
		cv.put("isCheck", localContact.isCheck());
		cv.put("selection_option",
				localContact.getSelectPhoneOption());
		cv.put("relationship",
				localContact.getRelationShip());

		mContext.getContentResolver().insert(
				UserDataMeta.LocalContactTable.CONTENT_URI, cv);
	}

	/**
	 * 获取本地Contacts的内容,排除不合法移动号码
	 */
	public List<LocalContact> getLocalContactFromDB() {
		List<LocalContact> localContactList = new ArrayList<LocalContact>();
		// Rows are sorted by the stored short pinyin, so the list comes back in initial-letter
		// order.
		String orderBy = "short_pinyin" + " ASC";
		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, null, null,
				orderBy);
		while (cursor != null && cursor.moveToNext()) {
			String phonenum = cursor.getString(cursor
					.getColumnIndex("phonenum"));
			// 移动通信所需电话号码，只保留手机号码
			if (PhoneUtils.isMobileNumber(phonenum)) {
				String baseNumber = PhoneUtils.getMobilePhoneBaseNumber(phonenum);
				String contactId = 
						cursor.getString(cursor
								.getColumnIndex("contact_id"));
				String jid = cursor.getString(cursor
						.getColumnIndex("jid"));
				String group = cursor.getString(cursor
						.getColumnIndex("group_name"));
				String name = cursor.getString(cursor
						.getColumnIndex("name"));
				String pinyin = cursor.getString(cursor
						.getColumnIndex("pinyin"));
				String shortpinyin = cursor.getString(cursor
						.getColumnIndex("short_pinyin"));
				int isCheck = cursor.getInt(cursor
						.getColumnIndex("isCheck"));
				int selectPhoneOption = cursor.getInt(cursor
						.getColumnIndex("selection_option"));
				int mRelationShip=cursor.getInt(cursor
						.getColumnIndex("relationship"));

				// The constructor gets only the contact id; every other field comes from the row
				// through the setters that follow.
				LocalContact localContact = new LocalContact(contactId);
				localContact.setJID(jid);
				localContact.setConcactId(contactId);
				localContact.setGroup(group);
				localContact.setName(name);
				localContact.setPinYin(pinyin);
				localContact.setShortPinYin(shortpinyin);
				localContact.setPhoneNum(baseNumber);
				localContact.setCheck(isCheck == 1);
				localContact.setSelectPhoneOption(selectPhoneOption);
				localContact.setRelationShip(mRelationShip);

				localContactList.add(localContact);
			} 
		}
		
		if(cursor!=null){
			cursor.close();
		}
		
		return localContactList;
	}
	
	/**
	 * 获取本地Contacts的内容
	 */
	public List<LocalContact> getAllLocalContactFromDB() {
		List<LocalContact> localContactList = new ArrayList<LocalContact>();
		String orderBy = "short_pinyin" + " ASC";
		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, null, null,
				orderBy);
		// Same row mapping as getLocalContactFromDB, but with no mobile filter, and the stored
		// phonenum is returned unchanged.
		while (cursor != null && cursor.moveToNext()) {
			String phonenum = cursor.getString(cursor
					.getColumnIndex("phonenum"));
			String contactId = 
					cursor.getString(cursor
							.getColumnIndex("contact_id"));
			String jid = cursor.getString(cursor
					.getColumnIndex("jid"));
			String group = cursor.getString(cursor
					.getColumnIndex("group_name"));
			String name = cursor.getString(cursor
					.getColumnIndex("name"));
			String pinyin = cursor.getString(cursor
					.getColumnIndex("pinyin"));
			String shortpinyin = cursor.getString(cursor
					.getColumnIndex("short_pinyin"));
			int isCheck = cursor.getInt(cursor
					.getColumnIndex("isCheck"));
			int selectPhoneOption = cursor.getInt(cursor
					.getColumnIndex("selection_option"));
			int mRelationShip=cursor.getInt(cursor
					.getColumnIndex("relationship"));

			LocalContact localContact = new LocalContact(contactId);
			localContact.setJID(jid);
			localContact.setConcactId(contactId);
			localContact.setGroup(group);
			localContact.setName(name);
			localContact.setPinYin(pinyin);
			localContact.setShortPinYin(shortpinyin);
			localContact.setPhoneNum(phonenum);
			localContact.setCheck(isCheck == 1);
			localContact.setSelectPhoneOption(selectPhoneOption);
			localContact.setRelationShip(mRelationShip);

			localContactList.add(localContact);
			
		}
		
		if(cursor!=null){
			cursor.close();
		}
		
		return localContactList;
	}


	/**
	 * 获取Local contact联系人数量
	 * 
	 * @param isOnlyMobileNumber 是否只统计合法的移动手机号
	 */
	public int getLocalContactCount(boolean isOnlyMobileNumber) {
	
		Cursor cursor = null;
		int count = 0;
		// Only phonenum is projected, so getString(0) reads it. Counting is done by iterating the
		// rows because the mobile check runs in Java, not in SQL.
		String[] projection = { "phonenum" };
		cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, projection, null,
				null, null);
		while (cursor != null && cursor.moveToNext()) {
			if (isOnlyMobileNumber) {
				String phonenum = cursor.getString(0);
				if (PhoneUtils.isMobileNumber(phonenum)) {
					count++;
				}
			}else{
				count++;
			}
				
		}

		if (cursor != null) {
			cursor.close();
		}

		return count;
	}
	
	
	
	
	/**
	 * 获取号码不等于指定号码的本地通讯录vcard,只保留合法的移动号码
	 * 
	 * @param mobileNum 需排除的号码
	 */
	public List<Vcard> getLocalContactVcard(String mobileNum) {
		List<Vcard> mVcardList = new ArrayList<Vcard>();
		String orderBy = "short_pinyin" + " ASC";
		// The exclusion compares the stored string exactly, before any base-number extraction.
		// Under SQL comparison rules, rows whose phonenum is NULL are also dropped by "!=".
		String selection = "phonenum"+"!=?";
		String[] selectionArgs={mobileNum};
		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null,selection, selectionArgs,
				orderBy);
		while (cursor != null && cursor.moveToNext()) {
			String phonenum = cursor.getString(cursor
					.getColumnIndex("phonenum"));
			// 移动通信所需电话号码，只保留手机号码
			if (PhoneUtils.isMobileNumber(phonenum)) {
				String baseNumber = PhoneUtils.getMobilePhoneBaseNumber(phonenum);
				String jid = cursor.getString(cursor
						.getColumnIndex("jid"));
				String name = cursor.getString(cursor
						.getColumnIndex("name"));
				String pinyin = cursor.getString(cursor
						.getColumnIndex("pinyin"));
				String shotPinYin = cursor.getString(cursor
						.getColumnIndex("short_pinyin"));
				// The vcard's registered flag is taken from the isCheck column.
				int registered = cursor.getInt(cursor
						.getColumnIndex("isCheck"));
				
				Vcard vcard = new Vcard();
				vcard.setJid(jid);
				vcard.setNickName(name);
				vcard.setPinyin(pinyin);
				vcard.setShortPinyin(shotPinYin);
				vcard.setWorkCell(new PhoneNum(baseNumber, 1));
				vcard.setRegistered(registered);
				
				mVcardList.add(vcard);
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return mVcardList;

	}
	/**
	 * 获取表的phone number集合
	 */
	public List<String> getLocalContactPhoneNum() {
		List<String> numList = new ArrayList<String>();
		// Ordered by descending _id, and every stored number is returned, including non-mobile and
		// repeated ones.
		String orderBy = "_id" + " DESC";
		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, null, null,
				orderBy);
		while (cursor != null && cursor.moveToNext()) {
			String phonenum = cursor.getString(cursor
					.getColumnIndex("phonenum"));
			numList.add(phonenum);
		}

		if (cursor != null) {
			cursor.close();
		}

		return numList;
	}

	/**
	 * 查找jid对应的联系人关系
	 * 
	 * @param jid
	 *            jid或contact id
	 * @return 关系值,无记录时为0
	 */
	public int getRelationshipByJid(String jid) {
		int relationship = 0;
		Cursor cursor = null;
		// The argument is matched against either the jid or the contact_id column. When several
		// rows match, the value from the last row the cursor returns wins, and 0 is returned when
		// none match.
		String selection = "jid" + "=? or "
				+ "contact_id" + " =?";
		String[] sel = { jid, jid };
		cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, selection,
				sel, null);
		while (cursor != null && cursor.moveToNext()) {
			relationship = cursor.getInt(cursor
					.getColumnIndex("relationship"));
		}

		if (cursor != null) {
			cursor.close();
		}

		return relationship;
	}

	/**
	 * 通过jid获取手机号码
	 */
	public String getLocalContactPhoneNumByJid(String jid) {
		String phonenum = "";
		Cursor cursor = null;
		// Like getRelationshipByJid, this matches jid or contact_id and returns the last matching
		// row's number, or "" when there is no match.
		String selection = "jid" + "=? or "
				+ "contact_id" + "=?";
		String[] sel = { jid, jid };
		cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, selection,
				sel, null);
		while (cursor != null && cursor.moveToNext()) {
			phonenum = cursor.getString(cursor
					.getColumnIndex("phonenum"));
		}

		if (cursor != null) {
			cursor.close();
		}

		return phonenum;

	}

	/**
	 * 通过手机号码获取jid
	 */
	public String getLocalContactJidByPhoneNum(String phonenum) {
		String jid = "";
		Cursor cursor = null;
		// This is an exact string match on the stored number. When several rows share the number,
		// the last row's jid is returned, whereas searchJidByPhoneNum returns the first.
		String selection = "phonenum"
				+ "=?";
		String[] sel = { phonenum };
		cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, selection,
				sel, null);
		while (cursor != null && cursor.moveToNext()) {
			jid = cursor.getString(cursor.getColumnIndex("jid"));

		}

		if (cursor != null) {
			cursor.close();
		}

		return jid;

	}

	/**
	 * 通过jid获取name
	 */
	public String getLocalContactNameByJid(String jid) {
		String name = "";
		Cursor cursor = null;
		// It returns the name of the last row matching jid or contact_id, or "" when there is no
		// match.
		String selection = "jid" + "=? or "
				+ "contact_id" + "=?";
		String[] sel = { jid, jid };
		cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, selection,
				sel, null);
		while (cursor != null && cursor.moveToNext()) {
			name = cursor.getString(cursor.getColumnIndex("name"));
		}

		if (cursor != null) {
			cursor.close();
		}

		return name;
	}

	/**
	 * 根据手机号获取联系人姓名
	 */
	public String getLocalContactNameByPhoneNum(String phonenum) {
		String name = "";
		Cursor cursor = null;
		String selection = "phonenum"
				+ "=?";
		// An exact match on the stored number; the last matching row's name wins.
		String[] sel = { phonenum };
		cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, selection,
				sel, null);
		while (cursor != null && cursor.moveToNext()) {
			name = cursor.getString(cursor.getColumnIndex("name"));
		}

		if (cursor != null) {
			cursor.close();
		}

		return name;
	}
	
	/**
	 * 
	 * @param name   联系人名称
	 * @return  该联系人的号码集合
	 */
	public List<String> getLocalContactPhonesByName(String name) {
		List<String> numArray = new ArrayList<String>();
		Cursor cursor = null;
		String selection = "name"
				+ "=?";
		// Every row whose name equals the argument contributes its number, so a contact stored
		// once per number yields all of its numbers. Two different contacts with the same display
		// name are merged here.
		String[] sel = { name };
		cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, selection,
				sel, null);
		while (cursor != null && cursor.moveToNext()) {
			numArray.add(cursor.getString(cursor
					.getColumnIndex("phonenum")));
		}
		if (cursor != null) {
			cursor.close();
		}
		return numArray;
	}


	/**
	 * 数据库中已经注册其他琪信的用户
	 */
	public List<LocalContact> getLocalQixinUser(String curUserId) {
		// Smack's parseName keeps the part before '@', so a full address such as "alice@host/res"
		// becomes "alice". That bare name is compared with each row's jid to skip the current
		// user.
		String str = StringUtils.parseName(curUserId);
		List<LocalContact> localContactList = new ArrayList<LocalContact>();
		Cursor cursor = null;
		String selection = "relationship" + "=?";
		// Only rows with relationship 1 are returned, while JudgeQiXinUserByContactId also accepts
		// 2.
		String selectionArgs[] = { "1" };
		String orderBy = "short_pinyin" + " ASC";
		cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, selection,
				selectionArgs, orderBy);
		while (cursor != null && cursor.moveToNext()) {

			String jid = cursor.getString(cursor.getColumnIndex("jid"));
			
			// 排除自身
			if (jid.equals(str)) {  
				continue;
			}
			
			String contactId = cursor.getString(cursor
					.getColumnIndex("contact_id"));
			String group = cursor.getString(cursor.getColumnIndex("group_name"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
			String shortpinyin = cursor.getString(cursor
					.getColumnIndex("short_pinyin"));
			String phoneNum = cursor.getString(cursor
					.getColumnIndex("phonenum"));
			int isCheck = cursor.getInt(cursor.getColumnIndex("isCheck"));
			int selectPhoneOption = cursor.getInt(cursor
					.getColumnIndex("selection_option"));
			int mRelationShip=cursor.getInt(cursor
					.getColumnIndex("relationship"));

			LocalContact localContact = new LocalContact(contactId);
			localContact.setJID(jid);
			localContact.setConcactId(contactId);
			localContact.setGroup(group);
			localContact.setName(name);
			localContact.setPinYin(pinyin);
			localContact.setShortPinYin(shortpinyin);
			localContact.setPhoneNum(phoneNum);
			localContact.setCheck(isCheck == 1);
			localContact.setSelectPhoneOption(selectPhoneOption);
			localContact.setRelationShip(mRelationShip);

			localContactList.add(localContact);
		}

		if (cursor != null) {
			cursor.close();
		}

		return localContactList;
	}
	
	
		
	
	/**
	 * 
	 * @return 所有的人员信息转换为vcard对象
	 */
	public List<Vcard> getAllContactsVcard() {
		List<Vcard> mVcardList = new ArrayList<Vcard>();
		String orderBy = "short_pinyin" + " ASC";
		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, null, null,
				orderBy);
		while (cursor != null && cursor.moveToNext()) {

				String contactId = cursor.getString(cursor
						.getColumnIndex("contact_id"));
				String jid = cursor.getString(cursor
						.getColumnIndex("jid"));
				String name = cursor.getString(cursor
						.getColumnIndex("name"));
				String pinyin = cursor.getString(cursor
						.getColumnIndex("pinyin"));
				String shortPinYin = cursor.getString(cursor
						.getColumnIndex("short_pinyin"));
				String phoneNum = cursor.getString(cursor
						.getColumnIndex("phonenum"));
				
				
				// Each row becomes a LocalVcard keyed by its contact id. The stored number is used
				// unfiltered, both as the work cell and as the only entry added to the phone list.
				Vcard vcard = new LocalVcard(String.valueOf(contactId));
				vcard.setJid(jid);
				vcard.setNickName(name);
				vcard.setPinyin(pinyin);
				vcard.setShortPinyin(shortPinYin);
				vcard.setWorkCell(new PhoneNum(phoneNum ,
						1));
				vcard.addPhoneList(new PhoneNum(phoneNum ,
						1));

				mVcardList.add(vcard);
				

		}

		if (cursor != null) {
			cursor.close();
		}

		return mVcardList;
	}
	
	
	
	/**
	 * 判断该联系人ID是否为琪信用户
	 */
	public boolean JudgeQiXinUserByContactId(String contactId) {
		boolean isQixinUser = false;
		// Matches contact_id or jid. One matching row with relationship 1 or 2 is enough to return
		// true, and no matching row gives false.
		String selection = "contact_id" + "=?"
				+ " or " + "jid" + " =?";
		String[] selectionArgs = new String[] { contactId, contactId };
		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, selection,
				selectionArgs, null);

		while (cursor.moveToNext()) {
			int mRelationShip=cursor.getInt(cursor
					.getColumnIndex("relationship"));
			// 关系值为2或1时视为琪信用户
			if(mRelationShip==2 ||mRelationShip==1 ){
				isQixinUser= true;
			}
		}
		cursor.close();

		return isQixinUser;
	}

	/**
	 * 更新关系
	 * 
	 * @param Send
	 *            手机号码
	 * @param relationship
	 */
	public void updateRelationShipWithPhoneNum(String Send, int relationship) {
		ContentValues cv = new ContentValues();
		// Every row whose stored number equals Send exactly is updated, so a number saved under
		// several contacts changes all of them.
		String selection ="phonenum"
				+ "=?";
		String[] selectionArgs = new String[] { Send };
		cv.put("relationship", relationship);
		mContext.getContentResolver().update(
				UserDataMeta.LocalContactTable.CONTENT_URI, cv, selection,selectionArgs);
	}

	/**
	 * 更新注册状态
	 * 
	 * @param Send
	 *            手机号码
	 * @param isRegistered
	 */
	public void updateRegistered(String Send, int isRegistered) {
		ContentValues cv = new ContentValues();
		// Writes the given value into isCheck for all rows with this exact number. Readers treat
		// only 1 as registered.
		String selection = "phonenum"
				+ "=?";
		String[] selectionArgs = new String[] { Send };
		cv.put("isCheck", isRegistered);
		mContext.getContentResolver().update(
				UserDataMeta.LocalContactTable.CONTENT_URI, cv, selection,selectionArgs);
	}

	
	/**判断该联系人是否已注册
	 * @param contactId 按jid匹配
	 */
	public boolean JudgeIsRegisteredByContactId(String contactId) {
		boolean isRegistered = false;
		// Despite the parameter name, only the jid column is compared. Any matching row with
		// isCheck equal to 1 makes the result true.
		String selection = "jid" + "=?";
		String[] selectionArgs = new String[] { contactId };
		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, selection,
				selectionArgs, null);
		while (cursor != null && cursor.moveToNext()) {

			int mRegistered = cursor.getInt(cursor
					.getColumnIndex("isCheck"));

			if (mRegistered == 1) {
				isRegistered = true;
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return isRegistered;
	}
	
	
	/**
	 * 更新jid
	 * 
	 * @param send
	 *            手机号码
	 * @param jid
	 */
	public void updateJidWithPhoneNum(String send, String jid) {
		ContentValues cv = new ContentValues();
		// Rewrites the jid of every row holding this exact number, which replaces the
		// contact-id-plus-number value set by createLocalContact.
		String selection = "phonenum"
				+ "=?";
		String[] selectionArgs = new String[] { send };
		cv.put("jid", jid);
		mContext.getContentResolver().update(
				UserDataMeta.LocalContactTable.CONTENT_URI, cv, selection,selectionArgs);
	}
	
	/**
	 * 清除所有本地通讯录数据
	 * 
	 */
	public void cleanAllLocalContact(){
		// Null selection deletes every row. saveContactsToDB relies on this before reinserting.
		mContext.getContentResolver().delete(
				UserDataMeta.LocalContactTable.CONTENT_URI, null, null);
	}
	
	
	/**
	 * 查询该联系人是否在该表已经存在
	 * 
	 * @param projectionType
	 *            列名
	 * @param argument
	 *            列值
	 */
	public boolean isLocalContactExit(String projectionType, String argument) {
		boolean ret = false;
		Cursor cursor = null;
		// A null value returns false without querying.
		if (argument == null) {
			ret = false;
		} else {
			// projectionType is placed into the SQL as a column name, while the value is bound as
			// a parameter.
			String selection = projectionType + " = ?";
			String[] selectionArgs = { argument };

			cursor = mContext.getContentResolver().query(
					UserDataMeta.LocalContactTable.CONTENT_URI, null,
					selection, selectionArgs, null);

			if (cursor != null && cursor.moveToNext()) {
				ret = true;
			} else {
				ret = false;
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * 
	 * @param argument 手机号码
	 * @return  该联系人的jid
	 */
	public String searchJidByPhoneNum(String argument) {
		String argJid = "";

		Cursor cursor = null;
		String selection = "phonenum" + "=?";
		String[] selectionArgs = { argument };

		cursor = mContext.getContentResolver().query(
				UserDataMeta.LocalContactTable.CONTENT_URI,
				new String[] { "jid" }, selection, selectionArgs, null);

		// Only the first matching row is read; "" is returned when the number is absent or the
		// cursor is null.
		if (cursor != null && cursor.moveToNext()) {
			argJid = cursor.getString(0);
		}

		if (cursor != null) {
			cursor.close();
		}
		return argJid;
	}

	

	/**
	 * 加载手机通讯录异步查询类
	 */
	private class MyAsyncQueryHandler extends AsyncQueryHandler {

		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			Log.d(TAG, "onQueryComplete!");
			List<LocalContact> mPhoneContactList = new ArrayList<LocalContact>();
			// The handler expects the contact id in column 0 and the display name in column 1 of
			// the query it was started with. Rows with an empty name are skipped.
			if (cursor != null && cursor.getCount() > 0) {
				Log.d(TAG, "cursor count " + cursor.getCount());
				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					String name = cursor.getString(1);

					if (TextUtils.isEmpty(name)) {
						Log.d(TAG, "contact name is null");
						continue;
					}

					long id = cursor.getLong(0);

					mPhoneContactList
							.add(createLocalContact("" + id, name));
				}

				Log.d(TAG, "mContactList size is " + mPhoneContactList.size());

			}
			if (cursor != null) {
				cursor.close();
			}
			// Notification happens after the cursor is closed and even when the cursor was null or
			// empty, so a thread waiting on mObject is released in every case.
			synchronized (mObject) {
				mObject.notifyAll();
			}

		}

	}
	
}
