/*
 * Reads and writes the contacts table of the user database. Simple lookups and writes go through
 * the content resolver on ContactsTable.CONTENT_URI, and joins go through raw SQL on
 * UserDataProvider's readable database. Contacts are tied to departments by contactvsgroup rows,
 * which carry the membership sort order; department rows supply their own sortnum and a tid. Jid
 * lookups fall back to null, an empty string, an empty list or 0 when nothing matches.
 * updateContactTable removes contacts that have no membership row, so it only gives the right
 * result after the membership rows are current.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.utils.ChineseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ContactHelper {
	private final static String TAG = ContactHelper.class.getSimpleName();
	private Context mContext;
	/**
	 * Shared instance, created lazily by getHelperInstance; the public constructor still allows
	 * separate instances.
	 */
	private static ContactHelper mContactHelper;
	
	public ContactHelper(Context context){
		mContext = context;
	}
	
	/**
	 * Double-checked creation under the class lock; only the context passed on the very first call
	 * is kept, and later arguments are ignored.
	 */
	public static ContactHelper getHelperInstance(Context context){
		if (mContactHelper == null) {
			synchronized (ContactHelper.class) {
				if (mContactHelper == null) {
					mContactHelper = new ContactHelper(context);
				}
			}
		}
		return mContactHelper;
	}
	
	/**
	 * Writes jid, name, pinyin, status and status time; sex is read elsewhere but not written
	 * here.
	 */
	public void addContact(Contact contact) {
		ContentValues values = new ContentValues();
		values.put("jid", contact.getJid());
		values.put("name", contact.getName());
		values.put("pinyin", contact.getPinYin());
		values.put("status", contact.getStatus());
		values.put("status_update_time", contact.getStatusUpdateTime());
		
		mContext.getContentResolver().insert(UserDataMeta.ContactsTable.CONTENT_URI, values);
	}
	
	/**
	 * Changes only name and pinyin, on every row whose jid matches; status fields are left as they
	 * are.
	 */
	public void updateContact(Contact contact){
		ContentValues values = new ContentValues();
		values.put("name", contact.getName());
		values.put("pinyin", contact.getPinYin());
		
		String where = "jid = ?";
		String[] selectionArgs = { contact.getJid() };
		mContext.getContentResolver().update(UserDataMeta.ContactsTable.CONTENT_URI, values, where , selectionArgs);
	}
	
	/**
	 * Lists every contact once, ordered by department sortnum and then by membership sortnum. The
	 * short pinyin is recomputed from the name on each read and is not taken from a column.
	 */
	public List<Contact> getContacts(){
		List<Contact> jids = new ArrayList<Contact>();
		
		// The left joins keep contacts with no membership, whose sort keys are NULL and so sort
		// first in SQLite. group by t1.jid folds a contact in several departments into one row,
		// and that row's sort keys come from one of its memberships.
		String sql = "select t1.jid, t1.name, t1.pinyin, t1.status, t1.status_update_time, t1.sex"
					+ " from contacts t1"
					+ " left join contactvsgroup t2 on t1.jid = t2.jid"
					+ " left join department t3 on t2.gid = t3.id"
					+ " group by t1.jid"
					+ " order by t3.sortnum , t2.sortnum;";
		Log.d(TAG, "getContacts sql " + sql);
		Cursor cursor = UserDataProvider.getHelperInstance(mContext).getReadableDatabase().rawQuery(sql, null);

		int columnIndexJid = cursor.getColumnIndex("jid");
		int columnIndexName = cursor.getColumnIndex("name");
		int columnIndexPinyin = cursor.getColumnIndex("pinyin");
		int columnIndexSex = cursor.getColumnIndex("sex");
		
		while (cursor.moveToNext()) {
			String jid = cursor.getString(columnIndexJid);
			String name = cursor.getString(columnIndexName);
			String pinyin = cursor.getString(columnIndexPinyin);
			String sex = cursor.getString(columnIndexSex);
			
			Contact contact = new Contact(jid);
			contact.setShortPinYin(ChineseHelper.hanziToShortPinyin(name));
			contact.setName(name);
			contact.setPinYin(pinyin);
			contact.setSex(sex);
			jids.add(contact);
		}
		cursor.close();
		return jids;
	}
	
	/**
	 * Plain jid list, in the order the provider returns it; duplicates are not removed.
	 */
	public List<String> getContactJids(){
		List<String> jids = new ArrayList<String>();
		
		String[] projection = { "jid" };
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, projection, null, null, null);
		while(cursor.moveToNext()){
			jids.add(cursor.getString(0));
		}
		cursor.close();
		
		return jids;
	}

	/**
	 * Builds a quoted, comma-separated jid list from contacts plus friends, for example contacts
	 * a, b and friend c give "'a','b','c'". A friend is skipped when its quoted jid already appears
	 * in the list.
	 */
	public String getAllContactJid(){
		StringBuffer stringBuffer = new StringBuffer("");
		String[] projection = { "jid" };
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, projection, null, null, null);
		while(cursor.moveToNext()) {
			stringBuffer.append("'").append(cursor.getString(0)).append("'").append(",");
		}
		cursor.close();

		String[] friendProjection = { "jid" };
		Cursor friendCursor = mContext.getContentResolver().query(UserDataMeta.FriendsTable.CONTENT_URI, friendProjection, null, null, null);
		while(friendCursor.moveToNext()) {
			// The quotes around the jid in this check stop a partial match: friend "b" does not
			// match an existing "'ab'".
			if (!stringBuffer.toString().contains("'" + friendCursor.getString(0) + "'")) {
				stringBuffer.append("'").append(friendCursor.getString(0)).append("'").append(",");
			}
		}
		friendCursor.close();

		// The length check guards against an empty result; with no contacts and no friends,
		// lastIndexOf returns -1 and deleteCharAt would throw.
		if (stringBuffer != null && stringBuffer.length() > 0) {
			stringBuffer.deleteCharAt(stringBuffer.lastIndexOf(","));
		}
		return stringBuffer.toString();
	}

	/**
	 * Returns null for an empty jid or when no row matches. If several rows share the jid, the
	 * loop overwrites each time and the last row wins.
	 */
	public Contact getContact(String jid){
		Contact contact = null;
		if(!TextUtils.isEmpty(jid)){
			String selection = "jid=?";
			String[] selectionArgs = { jid };
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, null, selection, selectionArgs, null);
			while (cursor.moveToNext()) {
				String tempJid = cursor.getString(cursor.getColumnIndex("jid"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String pinYn = cursor.getString(cursor.getColumnIndex("pinyin"));
				int status = cursor.getInt(cursor.getColumnIndex("status"));
				String statusUpdateTime = cursor.getString(cursor.getColumnIndex("status_update_time"));
				String sex = cursor.getString(cursor.getColumnIndex("sex"));
				
				contact = new Contact(tempJid);
				contact.setShortPinYin(ChineseHelper.hanziToShortPinyin(name));
				contact.setName(name);
				contact.setPinYin(pinYn);
				contact.setStatus(status);
				contact.setStatusUpdateTime(statusUpdateTime);
				contact.setSex(sex);
			}
			cursor.close();
		}
		return contact;
	}
	
	/**
	 * Light lookup that fills only jid and status time; name, pinyin, status and sex stay at the
	 * Contact defaults.
	 */
	public Contact getSimpleContact(String jid){
		Contact contact = null;
		if(!TextUtils.isEmpty(jid)){
			String selection = "jid=?";
			String[] selectionArgs = { jid };
			String[] projection = new String[]{"jid", "status_update_time"};
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, projection, selection, selectionArgs, null);
			while (cursor.moveToNext()) {
				String tempJid = cursor.getString(cursor.getColumnIndex("jid"));
				String statusUpdateTime = cursor.getString(cursor.getColumnIndex("status_update_time"));
				contact = new Contact(tempJid);
				contact.setStatusUpdateTime(statusUpdateTime);				
			}
			cursor.close();
		}
		return contact;
	}

	/**
	 * Stamps the current epoch milliseconds, stored as a decimal string, without changing status.
	 */
	public void updateStatusTime(String jid){
		ContentValues values = new ContentValues();
		values.put("status_update_time", String.valueOf((new Date().getTime())));
		String where = "jid=?";
		String[] selectionArgs = { jid };
		mContext.getContentResolver().update(UserDataMeta.ContactsTable.CONTENT_URI, values, where, selectionArgs);		
	}
	
	/**
	 * Sets the status and refreshes the status time in a single update, so the two values always
	 * change together.
	 */
	public void updateStatus(String id, final int status){
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("status_update_time", String.valueOf((new Date().getTime())));
		
		String where = "jid=?";
		String[] selectionArgs = { id };
		mContext.getContentResolver().update(UserDataMeta.ContactsTable.CONTENT_URI, values, where, selectionArgs);
	}
	
	public void updateName(String jid, String name){
		ContentValues values = new ContentValues();
		values.put("name", name);
		String where = "jid=?";
		String[] selectionArgs = { jid };
		mContext.getContentResolver().update(UserDataMeta.ContactsTable.CONTENT_URI, values, where, selectionArgs);
	}
	
	/**
	 * Loads the full contact just to read its status; 0 is returned both for a missing contact and
	 * for a stored status of 0.
	 */
	public int getStatus(String id){
		Contact contact = getContact(id);
		return contact != null ? contact.getStatus() : 0;
	}

	/**
	 * Returns "" for an empty jid or no match; the try/finally closes the cursor even if reading
	 * fails.
	 */
	public String getUserNameByJid(String userJid){
		String userName = "";
		if (!TextUtils.isEmpty(userJid)) {
			String[] projection = { "name" };
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, projection, "jid=?", new String[]{userJid}, null);
			if (cursor != null){
				try {
					while (cursor.moveToNext()) {
						userName = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return userName;
	}

	public void delContact(String jid){
		String where = "jid=?";
		String[] selectionArgs = { jid };
		mContext.getContentResolver().delete(UserDataMeta.ContactsTable.CONTENT_URI, where, selectionArgs);
	}

	/**
	 * isHiddenMine为true时排除自己
	 **/
	public List<Contact> getContactsByGids(boolean isHiddenMine, String myJid, List<String> gids){
		List<Contact> ls_contact = new ArrayList<Contact>();
		if (gids == null || gids.isEmpty()) {
			return ls_contact;
		}
		StringBuffer buffer = new StringBuffer();
		List<String> args = new ArrayList<String>();
		for (String id : gids) {
			buffer.append("?,");
			args.add(String.valueOf(id));
		}
		buffer.deleteCharAt(buffer.lastIndexOf(","));

		String sql;
		if (!isHiddenMine) {
			sql = "select t1._id, t1.jid, t1.status, t1.sex, t1.name"
					+" from contacts t1"
					+" left join contactvsgroup t2 on t1.jid = t2.jid"
					+" left join department t3 on t2.gid = t3.id"
					+" where t3.id in ("+buffer.toString()+")"
					+" group by t1.jid"
					+" order by t3.sortnum , t2.sortnum;";
		} else {
			sql = "select t1._id, t1.jid, t1.status, t1.sex, t1.name"
					+" from contacts t1"
					+" left join contactvsgroup t2 on t1.jid = t2.jid"
					+" left join department t3 on t2.gid = t3.id"
					+" where t1.jid != ?"
					+" and t3.id in ("+buffer.toString()+")"
					+" group by t1.jid"
					+" order by t3.sortnum , t2.sortnum;";
			// myJid goes to index 0 because its "t1.jid != ?" placeholder comes before the
			// in-list, giving args ["me","3","7"] for the example above.
			args.add(0, String.valueOf(myJid));
		}

		Log.d(TAG, "getContactsByGids sql " + sql);
		Cursor cursor = UserDataProvider.getHelperInstance(mContext).getReadableDatabase().rawQuery(sql, args.toArray(new String[args.size()]));
		int columnIndexJid = cursor.getColumnIndex("jid");
		int columnIndexName = cursor.getColumnIndex("name");
		int columnIndexStatus = cursor.getColumnIndex("status");
		int columnIndexSex = cursor.getColumnIndex("sex");
		// Only jid, name, status and sex are filled here; pinyin and short pinyin are not read by
		// this query.
		while (cursor.moveToNext()) {
			String id = cursor.getString(columnIndexJid);
			String name = cursor.getString(columnIndexName);
			int status = cursor.getInt(columnIndexStatus);
			String sex = cursor.getString(columnIndexSex);
			Contact lContact = new Contact(id);
			lContact.setName(name);
			lContact.setStatus(status);
			lContact.setSex(sex);
			ls_contact.add(lContact);
		}
		if(cursor != null){
			cursor.close();
		}
		return ls_contact;
	}

	public String getUserPinyinByJid(String userJid) {
		String userPinyin = "";
		if (!TextUtils.isEmpty(userJid)) {
			String selection = "jid=?";
			String[] selectionArgs = { userJid };

			String[] projection = { "pinyin" };
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, projection, selection, selectionArgs, null);
			while (cursor.moveToNext()) {
				userPinyin = cursor.getString(0);
			}
			cursor.close();
		}
		return userPinyin;
	}

	/**
	 * Unlike the other lookups, this one does not check for an empty jid first; it reads the first
	 * matching row and defaults to 0.
	 */
	public int getUserStatusByJid(String userJid) {
		int userStatus = 0;
		String[] projection = { "status" };
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, projection, "jid=?", new String[]{userJid}, null);
		if (cursor.moveToNext()) {
			userStatus = cursor.getInt(0);
		}
		cursor.close();
		return userStatus;
	}
	
	/**
	 * Exists means at least one row matches the jid; an empty jid is reported as not existing
	 * without a query.
	 */
	public boolean isContactExist(String jid){
		boolean isExist = false;
		if(TextUtils.isEmpty(jid)){
			isExist = false;
		}else {
			String selection = "jid=?";
			String[] selectionArgs = { jid };
			String projection[] = { "jid" };
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, projection, selection, selectionArgs, null);
			if (cursor.getCount() > 0) {
				isExist = true;
			}
			cursor.close();
		}
		return isExist;
	}
	
	/**
	 * Two users are companions when their tid lists share at least one value; the loop stops at
	 * the first shared tid. An empty jid gives false.
	 */
	public boolean isCompanion(String myself, String jid){
		boolean isCompanion = false;
		if(!TextUtils.isEmpty(jid)){
			List<String> mylist = getTenementIDs(myself);
			List<String> list = getTenementIDs(jid);
			for(String tid : list){
				if(mylist.contains(tid)){
					isCompanion = true;
					break;
				}
			}
		}		
		return isCompanion;
	}
	
	/**
	 * Collects the tid of each department the jid belongs to, one entry per membership, so
	 * duplicates are possible. A gid with no department row yields a null entry.
	 */
	private List<String> getTenementIDs(String jid) {
		List<String> list = new ArrayList<String>();
		if(!TextUtils.isEmpty(jid)){
			String tSQL = "SELECT tid FROM (SELECT gid FROM contactvsgroup WHERE jid = ?) t1 LEFT JOIN department ON t1.gid = id";
			SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getReadableDatabase();
			Cursor cursor = db.rawQuery(tSQL, new String[]{jid});
			if(cursor != null){
				while (cursor.moveToNext()) {
					list.add(cursor.getString(0));
				}
				cursor.close();
			}
		}
		return list;
	}
	/**
	 * Deletes every contact with no contactvsgroup row, for example after deleteInvalidMap has
	 * removed links to deleted departments.
	 */
	public void updateContactTable() {
		String where = "jid NOT IN (SELECT jid FROM contactvsgroup) ";
		mContext.getContentResolver().delete(UserDataMeta.ContactsTable.CONTENT_URI, where, null);
	}
	
	/**
	 * 根据租户tid查找成员数量
	 **/
	public int getContactCountByTid(String tid) {
		// Counts membership rows, not distinct jids: a jid in two departments of the same tid
		// counts 2.
		String sql = "select jid from contactvsgroup t1 left join department t2 on t1.gid = t2.id where t2.tid = ?";
		SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{tid});
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
}
