/*
 * Reads and writes the friends table through the content resolver at
 * UserDataMeta.FriendsTable.CONTENT_URI. It turns Contact and Vcard objects into rows keyed by the
 * jid column, and turns rows back into Contact objects. getHelperInstance hands out one shared
 * instance built on the application context, though the public constructor also allows separate
 * instances. Each call goes straight to the resolver with nothing cached locally. Rows read back
 * get a short pinyin computed from the name rather than read from the table.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.utils.ChineseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FriendHelper {
	/**
	 * Lazily created shared instance, set once by getHelperInstance and never cleared here.
	 */
	private static FriendHelper mFriendHelper;

	private Context mContext;

	private static final String TAG = FriendHelper.class.getSimpleName();

	public FriendHelper(Context context) {
		mContext = context;
	}

	/**
	 * Double-checked creation: the outer null check skips locking once the instance exists, and
	 * the inner check stops two threads that both saw null from building two instances.
	 */
	public static FriendHelper getHelperInstance(Context context) {
		if (mFriendHelper == null) {
			synchronized (ContactHelper.class) {
				if (mFriendHelper == null) {
					mFriendHelper = new FriendHelper(
							context.getApplicationContext());
				}
			}
		}
		return mFriendHelper;
	}

	// 添加
	public void addFriend(Contact contact) {
		String jid = contact.getJid();
		String name = contact.getName();
		String pinyin = contact.getPinYin();
		// Inserts a new row without checking for an existing jid, and this overload writes no sex
		// value.
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		values.put("name", name);
		values.put("pinyin", pinyin);
		values.put("status", contact.getStatus());
		values.put("status_update_time", contact.getStatusUpdateTime());
		mContext.getContentResolver().insert(
				UserDataMeta.FriendsTable.CONTENT_URI, values);
	}

	/**
	 * Changes only the name and pinyin of rows whose jid matches; status, sex and update time stay
	 * as they were, and an unknown jid updates nothing.
	 */
	public void updateFriend(Contact contact) {
		ContentValues values = new ContentValues();
		values.put("name", contact.getName());
		values.put("pinyin", contact.getPinYin());
		mContext.getContentResolver().update(
				UserDataMeta.FriendsTable.CONTENT_URI, values, "jid = ?",
				new String[] { contact.getJid() });
	}

	public void addFriend(Vcard vcard) {
		ContentValues values = new ContentValues();
		values.put("jid", vcard.getJid());
		values.put("name", vcard.getNickName());
		values.put("pinyin", vcard.getPinyin());
		// A friend added from a vcard starts with status 0 and an update time of now, in epoch
		// milliseconds.
		values.put("status", 0);
		values.put("sex", vcard.getSex());
		values.put("status_update_time", (new Date()).getTime());
		mContext.getContentResolver().insert(
				UserDataMeta.FriendsTable.CONTENT_URI, values);
	}

	public void delFriend(String jid) {
		mContext.getContentResolver().delete(
				UserDataMeta.FriendsTable.CONTENT_URI,
				"jid = ?", new String[] { jid });
	}

	public void clearAll() {
		// A null selection deletes every row in the friends table.
		mContext.getContentResolver().delete(
				UserDataMeta.FriendsTable.CONTENT_URI, null, null);
	}

	public List<Contact> getFriends() {
		List<Contact> contacts = new ArrayList<Contact>();
		// Sorted by pinyin descending, so a name whose pinyin starts with Z comes before one
		// starting with A.
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.FriendsTable.CONTENT_URI, null, null, null,
				"pinyin DESC");
		// Column indexes are looked up once before the loop because every row shares them; status
		// and update time are not read, so these contacts carry neither.
		int index_jid = c.getColumnIndex("jid");
		int index_name = c.getColumnIndex("name");
		int index_pinyin = c.getColumnIndex("pinyin");
		int index_sex = c.getColumnIndex("sex");
		while (c.moveToNext()) {
			String jid = c.getString(index_jid);
			String name = c.getString(index_name);
			String pinyin = c.getString(index_pinyin);
			String sex = c.getString(index_sex);
			Contact friend = new Contact(jid);
			// The short pinyin is derived from the display name on each read rather than taken
			// from a stored column.
			friend.setShortPinYin(ChineseHelper.hanziToShortPinyin(name));
			friend.setName(name);
			friend.setPinYin(pinyin);
			friend.setSex(sex);
			contacts.add(friend);
		}
		c.close();
		return contacts;
	}

	public Contact getFriend(String bareJID) {
		Contact friend = null;
		// A null or empty jid skips the query and returns null, as does a jid with no matching
		// row.
		if (!TextUtils.isEmpty(bareJID)) {
			String selection = "jid=?";
			String[] selectionArgs = { bareJID };
			Cursor c = mContext.getContentResolver().query(
					UserDataMeta.FriendsTable.CONTENT_URI, null, selection,
					selectionArgs, null);
			// If several rows share the jid, each one overwrites friend and the last row read is
			// returned.
			while (c.moveToNext()) {
				String jid = c.getString(c.getColumnIndex("jid"));
				String name = c.getString(c.getColumnIndex("name"));
				String pinyin = c.getString(c
						.getColumnIndex("pinyin"));
				int status = c.getInt(c.getColumnIndex("status"));
				String statusTime = c.getString(c
						.getColumnIndex("status_update_time"));
				String sex = c.getString(c.getColumnIndex("sex"));
				friend = new Contact(jid);
				friend.setShortPinYin(ChineseHelper.hanziToShortPinyin(name));
				friend.setName(name);
				friend.setPinYin(pinyin);
				friend.setStatus(status);
				friend.setStatusUpdateTime(statusTime);
				friend.setSex(sex);
			}
			c.close();
		}

		return friend;
	}

	public void updateStatus(String friendJid, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		// The update time is written here as a string of epoch milliseconds, which getFriend reads
		// back with getString.
		values.put("status_update_time", String.valueOf((new Date())
				.getTime()));
		String where = "jid=?";
		String[] selectionArgs = { friendJid };
		mContext.getContentResolver().update(
				UserDataMeta.FriendsTable.CONTENT_URI, values, where,
				selectionArgs);
	}

	public int getFriendCount() {
		int count = 0;
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.FriendsTable.CONTENT_URI,
				new String[] { "_id" }, null, null, null);
		// count is set to the cursor's total row count on each pass, so it ends as that count, or
		// stays 0 when the loop never runs on an empty table.
		while (c.moveToNext()) {
			count = c.getCount();
		}
		c.close();
		return count;
	}

	public boolean isFriendExist(String friendJid) {
		boolean ret = false;
		if (!TextUtils.isEmpty(friendJid)) {
			String selection = "jid=?";
			String[] selectionArgs = { friendJid };
			Cursor cursor = mContext.getContentResolver().query(
					UserDataMeta.FriendsTable.CONTENT_URI,
					new String[] { "jid" }, selection,
					selectionArgs, null);
			// Only the jid column is fetched because just the row count matters; a null or empty
			// jid gives false without a query.
			ret = cursor.getCount() > 0;
			cursor.close();
		}

		return ret;
	}
}
