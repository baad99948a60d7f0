/*
 * Manages the contactvsgroup rows that link a contact jid to a department gid, each with a
 * sortnum, through the content resolver on ContactVsGroupsTable.CONTENT_URI. Deletes can target
 * one link, every link of a department, every link of a jid within one tid's departments, or links
 * whose department no longer exists. Reads return the jids of a gid, one gid of a jid, or the
 * number of links a jid has.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public class ContactVsGroupHelper {
	
	private ContactVsGroupHelper(Context context){
		mContext = context;
	}
	private Context mContext;
	private static ContactVsGroupHelper mHelper;
	
	/**
	 * Lazy double-checked singleton; it keeps the application context so that the stored object
	 * outlives any single activity.
	 */
	public static ContactVsGroupHelper getHelperInstance(Context context){
		if(mHelper == null){
			synchronized (ContactVsGroupHelper.class) {
				if(mHelper == null){
					mHelper = new ContactVsGroupHelper(context.getApplicationContext());
				}
			}
		}
		return mHelper;
	}
	
	public void Insert(String gid, String jid, int sortnum){
		ContentValues values = new ContentValues();
		values.put("gid", gid);
		values.put("jid", jid);
		values.put("sortnum", sortnum);
		mContext.getContentResolver().insert(UserDataMeta.ContactVsGroupsTable.CONTENT_URI, values);
	}
	
	/**
	 * Removes one membership link; the contact row itself is left alone.
	 */
	public void delete(String gid, String jid){
		mContext.getContentResolver().delete(UserDataMeta.ContactVsGroupsTable.CONTENT_URI, 
				"gid = ? and jid = ?", new String[]{gid, jid});
	}
	
	public void deleteByGid(String gid){
		mContext.getContentResolver().delete(UserDataMeta.ContactVsGroupsTable.CONTENT_URI, 
				"gid = ?", new String[]{gid});
	}
	
    /**
     * 根据tid删除被移出部门成员
     **/
	public void deleteByTidAndJid(String tid, String jid){
		// Removes the jid from every department whose tid matches, while leaving its memberships
		// under other tids.
		String where = "gid IN (SELECT id FROM department WHERE tid = ?) AND jid = ?";
		mContext.getContentResolver().delete(UserDataMeta.ContactVsGroupsTable.CONTENT_URI, 
				where, new String[]{tid, jid});
	}
	
	/**
	 * Removes links that point to a gid with no department row. ContactHelper.updateContactTable
	 * can then prune the contacts that end up without any link.
	 */
	public void deleteInvalidMap(){
		String where = "gid NOT IN (SELECT id FROM department)";
		mContext.getContentResolver().delete(UserDataMeta.ContactVsGroupsTable.CONTENT_URI, where, null);
	}
	
	/**
	 * The arguments are given in the order jid, gid, matching the placeholder order of the clause.
	 */
	public void update(String gid, String jid, int sortnum){
		ContentValues values = new ContentValues();
		values.put("sortnum", sortnum);
		mContext.getContentResolver().update(UserDataMeta.ContactVsGroupsTable.CONTENT_URI, 
				values, "jid = ? and gid = ?", new String[]{jid, gid});
	}
	
	/**
	 * A set, so a jid stored twice under the same gid appears once.
	 */
	public Set<String> getJidsByGid(String gid){
		Set<String> result = new HashSet<String>();
		String[] projection = { "jid" };
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactVsGroupsTable.CONTENT_URI, 
				projection, "gid = ?", new String[]{gid}, null);
		while(cursor.moveToNext()){
			String jid = cursor.getString(0);
			result.add(jid);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Returns only the first gid the provider yields, even when the jid belongs to several; null
	 * when there is none.
	 */
	public String getGidByJid(String jid){
		String gid = null;
		String[] projection = { "gid" };
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactVsGroupsTable.CONTENT_URI, 
				projection, "jid = ?", new String[]{jid}, null);
		if(cursor.moveToNext()){
			gid = cursor.getString(0);
		}
		cursor.close();
		return gid;
	}
	
	/**
	 * Returns the number of departments the jid is linked to. The count(gid) query always returns
	 * one row, so 0 means no links.
	 */
	public int getCountByJid(String jid){
		int count = 0;
		SQLiteDatabase database = UserDataProvider.getHelperInstance(mContext).getReadableDatabase();
		String sql = "SELECT count(gid) AS count FROM contactvsgroup WHERE jid=?;";
		Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(jid)});
		if(cursor.moveToFirst()){
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}
}
