/*
 * Reads and writes rows of the public-account table through the ContentResolver at
 * UserDataMeta.PublicAccountTable.CONTENT_URI, turning each PublicAccount into column values and
 * back. Writers store booleans as 1 or 0, add pinyin and short pinyin taken from the name, and
 * join the admin jids into one string with a comma after each jid. Readers turn 1 back into true
 * and any other value into false. Most single-field lookups query by jid, keep the value from the
 * last matching row, and return an empty string, 0 or false when the jid is empty or no row
 * matches. getHelperInstance builds one shared instance lazily from the application context, but
 * the public constructor can still make separate instances.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.utils.ChineseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 公众号信息表操作辅助类
 *
 */
public class PublicAccountHelper{

	private static final String TAG = PublicAccountHelper.class.getSimpleName();
	
	/**
	 * The lazily created shared instance returned by getHelperInstance.
	 */
	private static PublicAccountHelper mPublicAccountHelper;
	
	/**
	 * Context whose ContentResolver carries every query, insert, update and delete below.
	 */
	private Context mContext;
	
	public PublicAccountHelper(Context context){
		mContext = context;
	}
	 
	/**
	 * Creates the shared instance on the first call and returns it. The null check is repeated
	 * inside the class lock so that two threads racing on the first call still end with one
	 * instance. Only the first caller's context is used, and its application context is the one
	 * kept.
	 */
	public static PublicAccountHelper getHelperInstance(Context context){
		if(mPublicAccountHelper == null){
			synchronized(PublicAccountHelper.class){
				if(mPublicAccountHelper == null){
					mPublicAccountHelper = new PublicAccountHelper(context.getApplicationContext());
				} 
			}
		}
		return mPublicAccountHelper;
	}
	
	/**
	 * 添加公众号信息
	 * @param publicAccount 公众号实体对象   存储到公众号信息表中
	 */
	public void addPublicAccount(PublicAccount publicAccount){
		
		// These column names must match those the readers below look up. Flags are stored as 1 or
		// 0 because the readers test for == 1.
		ContentValues values =new ContentValues();
		values.put("jid", publicAccount.getJid());
		values.put("name", publicAccount.getName());
		values.put("icon_small_url", publicAccount.getIconUrl());
		values.put("description", publicAccount.getDescription());
		values.put("creation_date", publicAccount.getCreationDate());
		values.put("modification_date", publicAccount.getModificationDate());
		values.put("type", publicAccount.getType());
		values.put("isInteractive", Integer.valueOf(publicAccount.isInteractive() ? 1 : 0));
		values.put("isPresenceEnabled", Integer.valueOf(publicAccount.isPresenceEnabled() ? 1 : 0));
		values.put("isCompeleted", Integer.valueOf(publicAccount.isCompeleted() ? 1 : 0));
		values.put("status",publicAccount.getStatus());
		values.put("status_update_time", publicAccount.getStatusUpdateTime());
		// Both pinyin columns are computed from the name at insert time. No update method here
		// rewrites name or pinyin, so they change only when the row is inserted again.
		values.put("pinyin", ChineseHelper.hanziToPinyin(publicAccount.getName()));
		values.put("short_pinyin", ChineseHelper.hanziToShortPinyin(publicAccount.getName()));
		values.put("tenement_id", publicAccount.getTenementId());

        // A comma follows each admin jid, so [a, b] becomes "a,b," and an empty list gives an
        // empty string.
        StringBuilder adminBuilder = new StringBuilder("");
        List<String> admins = publicAccount.getAdmins();
        for(String jid : admins) {
            adminBuilder.append(jid).append(",");
        }
		values.put("admins", adminBuilder.toString());

		mContext.getContentResolver().insert(UserDataMeta.PublicAccountTable.CONTENT_URI, values);
	}

	/**
	 * 批量添加公众号
	 * @param publicAccountLists 公众号列表
	 */
	public void bulkInsert(List<PublicAccount> publicAccountLists) {
		// Builds one ContentValues per account, in list order, with the same columns as
		// addPublicAccount. The whole array goes to the provider in a single bulkInsert call, and
		// an empty list sends an empty array.
		ContentValues[] values =new ContentValues[publicAccountLists.size()];
		int index = 0;
		for (PublicAccount publicAccount : publicAccountLists){
			ContentValues value = new ContentValues();

			value.put("jid", publicAccount.getJid());
			value.put("name", publicAccount.getName());
			value.put("icon_small_url", publicAccount.getIconUrl());
			value.put("description", publicAccount.getDescription());
			value.put("creation_date", publicAccount.getCreationDate());
			value.put("modification_date", publicAccount.getModificationDate());
			value.put("type", publicAccount.getType());
			value.put("isInteractive", Integer.valueOf(publicAccount.isInteractive() ? 1 : 0));
			value.put("isPresenceEnabled", Integer.valueOf(publicAccount.isPresenceEnabled() ? 1 : 0));
			value.put("isCompeleted", Integer.valueOf(publicAccount.isCompeleted() ? 1 : 0));
			value.put("status",publicAccount.getStatus());
			value.put("status_update_time", publicAccount.getStatusUpdateTime());
			value.put("pinyin", ChineseHelper.hanziToPinyin(publicAccount.getName()));
			value.put("short_pinyin", ChineseHelper.hanziToShortPinyin(publicAccount.getName()));
			value.put("tenement_id", publicAccount.getTenementId());

			// The object goes into the array before admins is added. The array holds the same
			// reference, so the later put still reaches the provider.
			values[index++] = value;

            StringBuilder adminBuilder = new StringBuilder("");
            List<String> admins = publicAccount.getAdmins();
            for(String jid : admins) {
                adminBuilder.append(jid).append(",");
            }
            value.put("admins", adminBuilder.toString());
		}

		mContext.getContentResolver().bulkInsert(UserDataMeta.PublicAccountTable.CONTENT_URI, values);
	}
	
	/**
	 * 根据jid删除公众号信息
	 * @param jid 公众号jid
	 */
	public void removePublicAccount(String jid){
		// Deletes every row whose jid matches, not only the first one.
		String where = "jid=?";
		String[] selectionArgs = new String[] { jid };
		mContext.getContentResolver().delete(UserDataMeta.PublicAccountTable.CONTENT_URI,where,selectionArgs);
	}
	/**
	 * 获取公众号列表信息
	 */
	public ArrayList<PublicAccount> getPublicAccounts(){
		// Returns all rows sorted by _id ascending, and an empty table gives an empty list.
		String sortOrder =  "_id ASC";
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.PublicAccountTable.CONTENT_URI,
				null, null, null, sortOrder);
		PublicAccount publicAccount = null;
		ArrayList<PublicAccount> publicAccountLists = new ArrayList<PublicAccount>();
		while (c.moveToNext()) {
			String jid = c.getString(c.getColumnIndex("jid"));
			// Unlike getPublicAccount, this loop does not read admins or tenement_id, so entries
			// in this list carry no admin or tenant data from the table.
			publicAccount = new PublicAccount(jid);
			publicAccount.setName(c.getString(c.getColumnIndex("name")));
			publicAccount.setDescription(c.getString(c.getColumnIndex("description")));
			publicAccount.setIconUrl(c.getString(c.getColumnIndex("icon_small_url")));
			publicAccount.setCreationDate(c.getString(c.getColumnIndex("creation_date")));
			publicAccount.setModificationDate(c.getString(c.getColumnIndex("modification_date")));
			publicAccount.setType(c.getString(c.getColumnIndex("type")));
			publicAccount.setInteractive(c.getInt(c.getColumnIndex("isInteractive")) == 1);
			publicAccount.setPresenceEnabled(c.getInt(c.getColumnIndex("isPresenceEnabled")) == 1);
			publicAccount.setCompeleted(c.getInt((c.getColumnIndex("isCompeleted")))==1);
			publicAccount.setPinyin(c.getString(c.getColumnIndex("pinyin")));
			publicAccount.setShortPinyin(c.getString(c.getColumnIndex("short_pinyin")));
			publicAccount.setStatus(c.getInt(c.getColumnIndex("status")));
			publicAccount.setStatusUpdateTime((c.getString(c.getColumnIndex("status_update_time"))));
			publicAccountLists.add(publicAccount);
		}
		c.close();
		return publicAccountLists;
	}

	/**
	 * 获取所有公共帐号的JID的列表
     */
	public List<String> getPublicAccountJids(){
		// Queries every column but keeps only jid, in the same _id order as getPublicAccounts.
		String sortOrder =  "_id ASC";
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.PublicAccountTable.CONTENT_URI,
				null, null, null, sortOrder);
		List<String> ret = new ArrayList<String>();
		while (c.moveToNext()) {
			String jid = c.getString(c.getColumnIndex("jid"));
			ret.add(jid);
		}
		c.close();
		return ret;
	}

	/**
	 * 根据jid获取公众号信息
	 * @param jid 公众号Jid
	 */
	public PublicAccount getPublicAccount(String jid) {  
			// Returns null when no row has this jid. If several rows share the jid, each one
			// builds a new object and the last one read is returned.
			PublicAccount publicAccount = null;
			String where = "jid=?";
			String[] selectionArgs = new String[] { jid };
			Cursor c = mContext.getContentResolver().query(
					UserDataMeta.PublicAccountTable.CONTENT_URI,
					null, where , selectionArgs, null);
			while (c.moveToNext()) {
				publicAccount = new PublicAccount(jid);
				publicAccount.setName(c.getString(c.getColumnIndex("name")));
				publicAccount.setDescription(c.getString(c.getColumnIndex("description")));
				publicAccount.setIconUrl(c.getString(c.getColumnIndex("icon_small_url")));
				publicAccount.setCreationDate(c.getString(c.getColumnIndex("creation_date")));
				publicAccount.setModificationDate(c.getString(c.getColumnIndex("modification_date")));
				publicAccount.setType(c.getString(c.getColumnIndex("type")));
				publicAccount.setInteractive(c.getInt(c.getColumnIndex("isInteractive")) == 1);
				publicAccount.setPresenceEnabled(c.getInt(c.getColumnIndex("isPresenceEnabled")) == 1);
				publicAccount.setCompeleted(c.getInt((c.getColumnIndex("isCompeleted"))) == 1);
				publicAccount.setPinyin(c.getString(c.getColumnIndex("pinyin")));
				publicAccount.setShortPinyin(c.getString(c.getColumnIndex("short_pinyin")));
				publicAccount.setStatus(c.getInt(c.getColumnIndex("status")));
				publicAccount.setStatusUpdateTime((c.getString(c.getColumnIndex("status_update_time"))));
				// The admins column holds the comma-terminated string written by addPublicAccount,
				// and setAdminJids is given it unchanged.
				publicAccount.setAdminJids(c.getString(c.getColumnIndex("admins")));
				publicAccount.setTenementId(c.getString(c.getColumnIndex("tenement_id")));
			}
		c.close();
		return publicAccount;
	}
	
	/**
	 * 更新 公众号的状态
	 * @param jid  公众号Jid
	 * @param status  状态标志
	 */
	public void updateStatus(String jid,int status){ 
		
		 // Sets status and stamps status_update_time with the current time, written as
		 // milliseconds since the epoch in text form. It is stored as text because the readers
		 // fetch it with getString.
		 ContentValues values = new ContentValues();
		 values.put("status", status);
		 values.put("status_update_time", String.valueOf(new Date().getTime()));
		 String where = "jid=?";
		 String[] selectionArgs = new String[] { jid };
		 mContext.getContentResolver().update(UserDataMeta.PublicAccountTable.CONTENT_URI, values, where,
				selectionArgs);
		 }
	
	/**
	 * Replaces icon_small_url with a path and sets the completion flag. Pass 1 to mark the
	 * download done, since getPublicAccount, getPublicAccounts and isAvatarExists treat only 1 as
	 * complete.
	 */
	public void updateIconPath(String jid,String path,int compelted){
		ContentValues values = new ContentValues();
		values.put("icon_small_url", path);
		values.put("isCompeleted", compelted);
		String where = "jid=?";
		String[] selectionArgs = new String[] {jid};
		mContext.getContentResolver().update(UserDataMeta.PublicAccountTable.CONTENT_URI, values, where,
				selectionArgs);
	}
	
	/**
	 * 根据jid获取该公众号名字的拼音
	 * @param jid 公众号Jid
	 */
	public String getPublicAccountPinyinByJid(String jid){
		// Returns an empty string for a null or empty jid or when no row matches. With several
		// matching rows, the last row's pinyin wins.
		String pinyin = "";
		if(!TextUtils.isEmpty(jid)){
		String where = "jid=?";
		String[] selectArgs = new String[] { jid };
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.PublicAccountTable.CONTENT_URI, null, where,
				selectArgs, null);
		while (c.moveToNext()) {
			pinyin = c.getString(c.getColumnIndex("pinyin"));
		}
		c.close();
		}
		return pinyin;
	}
	/**
	 * 根据jid获取该公众号的名字
	 * @param jid    公众号jid
	 */
	public String getPublicNameByJid(String jid){
		 String publicName = "";
		if(!TextUtils.isEmpty(jid)){
		String where = "jid=?";
		String[] selectionArgs = new String[] { jid };
		// Only the name column is projected, which is why the loop reads column index 0.
		String[] projections = new String[] { "name" };
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.PublicAccountTable.CONTENT_URI, projections,
				where, selectionArgs, null);
		while (c.moveToNext()) {
			publicName = c.getString(0);
		}
		c.close();
		}
		return publicName;
	}
	/**
	 * 根据jid获取公众号的详细信息
	 * @param jid 公众号jid
	 */
	public String getPublicDescByJid(String jid){
		// Despite its documentation, this returns only the description column, or an empty string
		// when the jid is empty or has no row.
		String desc = "";
		if(!TextUtils.isEmpty(jid)){
		String where = "jid=?";
		String[] selectionArgs = new String[] { jid };
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.PublicAccountTable.CONTENT_URI, null,
				where, selectionArgs, null);
		while (c.moveToNext()) {
			desc = c.getString(c.getColumnIndex("description"));
		}
		c.close();
		}
		return desc;
	}
	/**
	 * 根据jid获取公众号的头像url
	 * @param jid 公众号jid
	 */
	public String getAvatarUrlByJid(String jid){
		// After updateIconPath has run, this column may hold the path written there rather than
		// the url first stored.
		String url = "";
		if(!TextUtils.isEmpty(jid)){
		String where = "jid=?";
		String[] selectionArgs = new String[] { jid };
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.PublicAccountTable.CONTENT_URI,null,
				where, selectionArgs, null);
		while (c.moveToNext()) {
			url = c.getString(c.getColumnIndex("icon_small_url"));
		}
		c.close();
		}
		return url;
	}
	
	/**
	 *根据jid判断该公众号的头像是否下载完成
	 * @param jid 公众号jid
	 */
	public int getAvatarDownloadCompeleted(String jid){
		// Returns the raw isCompeleted value, 0 when the jid is empty or has no row. Callers
		// comparing it should use 1 as the done value.
		int compelted = 0;
		if(!TextUtils.isEmpty(jid)){
		String where = "jid=?";
		String[] selectionArgs = new String[] { jid };
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.PublicAccountTable.CONTENT_URI,null,
				where, selectionArgs, null);
		while (c.moveToNext()) {
			compelted = c.getInt(c.getColumnIndex("isCompeleted"));
		}
		c.close();
		}
		return compelted;
	}
	
	/**
	 * 根据jid和url判断该公众号的头像是否已下载完成
	 * @param jid 公众号Jid
	 * @param url  公众号头像地址
	 */
	public boolean isAvatarExists(String jid,String url){
		// The query already keeps only completed rows, so the result is true only when one of
		// those rows has an icon_small_url equal to url after both are trimmed. For example, a
		// stored " a.png" matches "a.png ". An empty or null url returns false without querying.
		// The jid itself is not checked for emptiness.
		boolean isExists = false;
		if(!TextUtils.isEmpty(url)){
			String where = "jid=? AND isCompeleted=?";
			String[] selectionArgs = new String[] { jid ,"1"};
			Cursor cursor = mContext.getContentResolver().query(
					UserDataMeta.PublicAccountTable.CONTENT_URI, null, where,
					selectionArgs, null);
			while(cursor.moveToNext()){
				String iconUrl = cursor.getString(cursor.getColumnIndex("icon_small_url"));
				if (iconUrl != null && url.trim().equals(iconUrl.trim())) {
					isExists = true;
					break;
				}
			}
			cursor.close();
		}
		return isExists;
	}
	/**
	 * 根据JID判断该公众号是否存在
	 * @param jid 公众号jid
	 */
	public boolean isPublicAccountExit(String jid){
		// Only a null jid is rejected early. An empty string still runs the query, and one
		// matching row is enough to return true.
		boolean ret = false;
		if(jid==null){
			return ret;
		}
		String where = "jid=?";
		String[] selectionArgs = new String[] { jid };
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.PublicAccountTable.CONTENT_URI,
				null, where, selectionArgs, null);
		if(cursor!=null && cursor.moveToNext()){
			ret = true;
		}
		if(cursor!=null){
			cursor.close();
		}
		return ret;
	}
    /**
     * 根据租户id判断是否存在对应的公众号
     * @param tid 租户id
     */
	public boolean isPublicAccountExitByTid(String tid){
		boolean ret = false;
		if(tid==null){
			return ret;
		}
		// tid must be one item of tenement_id, a comma-separated list; % or _ in tid act as
		// wildcards.
		String where = "',' || tenement_id || ',' like ?";
		// Wrapping both ends in commas restricts matches to whole items. For example, tenement_id
		// "t1,t2" becomes ",t1,t2,", which matches "%,t2,%", while a tid of "t" gives "%,t,%" and
		// does not match.
		String[] selectionArgs = new String[] { "%,"+tid+",%" };
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.PublicAccountTable.CONTENT_URI,
				null, where, selectionArgs, null);
		if(cursor.moveToNext()){
			ret = true;
		}
		cursor.close();
		return ret;
	}
	/**
	 * 是否有交互功能
	 * @param jid 公众号Jid
	 */
	public boolean isInteractive(String jid){
		// Returns false for an empty jid or when no row matches. Otherwise it returns the last
		// matching row's flag, where only 1 counts as interactive.
		boolean ret = false;
		if(TextUtils.isEmpty(jid)){
			return ret;
		}
		String where = "jid=?";
		String[] selectionArgs = new String[] {jid};
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.PublicAccountTable.CONTENT_URI, null, where, selectionArgs, null);
		while (cursor.moveToNext()) {
			ret = cursor.getInt(cursor.getColumnIndex("isInteractive")) == 1;
		}
		cursor.close();
		return ret;
	}
}
