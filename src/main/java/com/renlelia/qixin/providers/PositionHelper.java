/*
 * Stores and reads a member's positions in the position table through the content resolver. Each
 * row holds a tenant id, the member's jid, organisation, unit, job title, phone numbers, work
 * email, job number and a membership status string. Update and delete address rows by the tid and
 * jid pair. Many lookups keep only rows whose status is "joined". Query results are turned into
 * TenementInfo objects, PhoneNum lists, id lists or display strings. Most string lookups start
 * from an empty string, which is returned when the input is empty or no row matches. A single
 * shared instance holds the application context.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.TenementInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PositionHelper {
	private static final String TAG = PositionHelper.class.getSimpleName();
	/**
	 * The shared instance, set lazily by getHelperInstance.
	 */
	public static PositionHelper mPositionHelper;
	private Context mContext;

	private PositionHelper(Context cx) {
		mContext = cx;
	}

	/**
	 * Creates the single instance from the first caller's application context, using a double null
	 * check around the lock. Contexts passed in later calls are ignored.
	 */
	public static PositionHelper getHelperInstance(Context context) {
		if (mPositionHelper == null) {
			synchronized (PositionHelper.class) {
				if (mPositionHelper == null) {
					mPositionHelper = new PositionHelper(context
							.getApplicationContext());
				}
			}
		}

		return mPositionHelper;
	}

	/**
	 * Inserts a new row for jid in the tenant of title. Nothing here checks for an existing row
	 * with the same tid and jid, so calling it twice stores two rows.
	 */
	public void addPosition(TenementInfo title, String jid) {
		ContentValues values = new ContentValues();

		values.put("tid", title.getTid());
		values.put("jid", jid);
		values.put("org", title.getCompanyName());
		values.put("orgunit", title.getDepartment());
		values.put("position", title.getPosition());
		values.put("telephone", title.getTelePhone());
		values.put("extphone", title.getExtPhone());
		values.put("workemail", title.getWorkEmail());
		values.put("jobnumber", title.getJobNumber());
		values.put("status", title.getStatus());

		mContext.getContentResolver().insert(UserDataMeta.PositionTable.CONTENT_URI, values);
	}

	/**
	 * Changes status only on rows matching both tid and jid. status is a string, and the lookups
	 * below compare it with "joined".
	 */
	public void updateStatus(String tid, String jid, String status) {
		ContentValues values = new ContentValues();

		values.put("status", status);
		mContext.getContentResolver().update(UserDataMeta.PositionTable.CONTENT_URI, values,
				"tid = ? and jid = ?",
				new String[] { tid, jid });
	}

	/**
	 * Removes only this tenant's rows for the member, while delPositionsByJid removes the member's
	 * rows for every tenant.
	 */
	public void delPosition(String tid, String jid) {
		mContext.getContentResolver().delete(
				UserDataMeta.PositionTable.CONTENT_URI,
				"tid = ? and jid = ?",
				new String[] { tid, jid });
	}
	
	public void delPositionsByJid(String jid){
		mContext.getContentResolver().delete(
				UserDataMeta.PositionTable.CONTENT_URI, "jid = ?",
				new String[] { jid });
	}

	/**
	 * Collects the tenants in which jid has status "joined". The set drops repeated tids, so the
	 * list follows HashSet iteration order, not table order.
	 */
	public List<String> getTidsByJid(String jid) {
		List<String> result = new ArrayList<String>();
		Set<String> jids = new HashSet<String>();

		String selection = "jid = ? and status = ?";
		String[] selectionArgs = { jid, "joined" };
		String[] projection = { "tid" };

		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.PositionTable.CONTENT_URI, projection, selection,
				selectionArgs, null);

		while (cursor.moveToNext()) {
			String tid = cursor.getString(0);
			jids.add(tid);
		}
		cursor.close();

		result.addAll(jids);
		// addAll has already copied the elements into result, so clearing the set leaves the
		// returned list unchanged.
		jids.clear();

		return result;
	}

	/**
	 * Unlike getTidsByJid, there is no status filter: members of any status in tid are returned,
	 * with duplicates removed by the set.
	 */
	public List<String> getJidsByTids(String tid) {
		List<String> result = new ArrayList<String>();
		Set<String> jids = new HashSet<String>();

		String selection = "tid = ? ";
		String[] selectionArgs = { tid };
		String[] projection = { "jid" };

		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.PositionTable.CONTENT_URI, projection, selection,
				selectionArgs, null);

		while (cursor.moveToNext()) {
			String jid = cursor.getString(0);
			jids.add(jid);
		}
		cursor.close();

		result.addAll(jids);
		jids.clear();

		return result;
	}

	/**
	 * Loads every row for jid, whatever its status, as one TenementInfo per row. A null projection
	 * fetches all columns, so getColumnIndex can find each one by name.
	 */
	public List<TenementInfo> getPositionByJid(String jid) {
		List<TenementInfo> result = new ArrayList<TenementInfo>();

		String selection = "jid = ?";
		String[] selectionArgs = { jid };

		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.PositionTable.CONTENT_URI, null, selection, selectionArgs, null);

		while (cursor.moveToNext()) {
			String tid = cursor.getString(cursor.getColumnIndex("tid"));
			String companyName = cursor.getString(cursor.getColumnIndex("org"));
			String department = cursor.getString(cursor.getColumnIndex("orgunit"));
			String position = cursor.getString(cursor.getColumnIndex("position"));
			String telePhone = cursor.getString(cursor.getColumnIndex("telephone"));
			String extPhone = cursor.getString(cursor.getColumnIndex("extphone"));
			String workEmail = cursor.getString(cursor.getColumnIndex("workemail"));
			String jobNumber = cursor.getString(cursor.getColumnIndex("jobnumber"));
			String memberStatus = cursor.getString(cursor.getColumnIndex("status"));

			TenementInfo title = new TenementInfo(tid,companyName, department, position, telePhone, extPhone,workEmail, jobNumber, memberStatus);
			result.add(title);
		}
		cursor.close();

		return result;
	}

	public List<PhoneNum> getPhoneNumsByJid(String jid) {
		List<PhoneNum> result = new ArrayList<PhoneNum>();

		// An empty jid returns an immutable empty list, so callers cannot add to the result in
		// that case.
		if (TextUtils.isEmpty(jid)) {
			result = Collections.emptyList();
		}
		else{
			String selection = "jid = ?";
			String[] selectionArgs = { jid };

			String[] projection = { "telephone", "extphone",
					"jobnumber" };

			Cursor cursor = mContext.getContentResolver().query(
					UserDataMeta.PositionTable.CONTENT_URI, projection, selection,
					selectionArgs, null);

			while (cursor.moveToNext()) {
				String telePhone = cursor.getString(cursor
						.getColumnIndex("telephone"));
				String extPhone = cursor.getString(cursor.getColumnIndex("extphone"));
				String jobNumber = cursor.getString(cursor.getColumnIndex("jobnumber"));

				// Each of the three columns becomes its own PhoneNum, typed 8, 7 or 9 in turn. A
				// value that is empty or the literal text "null" is skipped. Example: telephone
				// "123", extphone "null" and jobnumber "" give a single entry of type 8.
				if(!TextUtils.isEmpty(telePhone) && !telePhone.equals("null")){
					PhoneNum phoneNum = new PhoneNum(telePhone, false, 8);
					result.add(phoneNum);
				}

				if(!TextUtils.isEmpty(extPhone) && !extPhone.equals("null")){
					PhoneNum phoneNum = new PhoneNum(extPhone, false, 7);
					result.add(phoneNum);
				}

				if(!TextUtils.isEmpty(jobNumber) && !jobNumber.equals("null")){
					PhoneNum phoneNum = new PhoneNum(jobNumber, false, 9);
					result.add(phoneNum);
				}
			}
			cursor.close();
		}

		return result;
	}

	/**
	 * Scans joined rows and stops at the first non-empty orgunit. If every value is empty,
	 * department keeps the last value read.
	 */
	public String getOneDepartmentByJid(String jid) {
		String department = "";

		if(!TextUtils.isEmpty(jid)){
			String selection = "jid = ? and status = ?";
			String[] selectionArgs = { jid, "joined" };
			String[] projection = { "orgunit" };

			Cursor cursor = mContext.getContentResolver().query(
					UserDataMeta.PositionTable.CONTENT_URI, projection, selection,
					selectionArgs, null);

			while (cursor.moveToNext()) {
				department = cursor.getString(0);
				if (!TextUtils.isEmpty(department)) {
					break;
				}
			}
			cursor.close();
		}
		
		return department;
	}

	/**
	 * Uses the same scan as getOneDepartmentByJid, but on the position column.
	 */
	public String getOnePositionByJid(String jid) {
		String position = "";

		if(!TextUtils.isEmpty(jid)){
			String selection = "jid = ? and status = ?";
			String[] selectionArgs = { jid, "joined" };
			String[] projection = { "position" };

			Cursor cursor = mContext.getContentResolver().query(
					UserDataMeta.PositionTable.CONTENT_URI, projection, selection,
					selectionArgs, null);

			while (cursor.moveToNext()) {
				position = cursor.getString(0);
				if (!TextUtils.isEmpty(position)) {
					break;
				}
			}
			cursor.close();
		}
		return position;
	}
	
	/**
	 * Queries through the context argument rather than the stored context. bindNum is matched
	 * against extphone among joined rows, and each row overwrites jid, so with several matches the
	 * last row read wins.
	 */
	public String getJidByBindNum(String bindNum, Context context) {
		String jid = "";

		if(!TextUtils.isEmpty(bindNum) && context != null){
			String[] projection = new String[] { "jid" };

			String selection = "extphone = ? and status = ?";
			String[] selectionArgs = new String[] { bindNum, "joined" };

			Cursor cursor = context.getContentResolver().query(
					UserDataMeta.PositionTable.CONTENT_URI, projection, selection,
					selectionArgs, null);

			while (cursor != null && cursor.moveToNext()) {
				jid = cursor.getString(0);
			}

			if (cursor != null)
				cursor.close();
		}
		return jid;
	}
	
	public List<String> getJidsByTelePhone(String telePhone) {
		List<String> jids = new ArrayList<String>();
		
		if(!TextUtils.isEmpty(telePhone)){
			String[] projection = new String[] { "jid" };

			// The parentheses make the status condition apply to both phone columns. One jid is
			// added per matching row, so a member matching in two rows is listed twice.
			String selection = "status = ? AND (extphone =? OR telephone =?)";
			String[] selectionArgs = new String[] { "joined", telePhone, telePhone };

			Cursor cursor = mContext.getContentResolver().query(
					UserDataMeta.PositionTable.CONTENT_URI, projection, selection,
					selectionArgs, null);
			
			while(cursor.moveToNext()){
				jids.add(cursor.getString(0));
			}
			
			cursor.close();
		}

		return jids;
	}
	
	/**
	 * Counts every row in the table, across all tenants and statuses.
	 */
	public int getCount(){
		int count = 0;
		
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.PositionTable.CONTENT_URI,null,null,null,null);
		
		count = cursor.getCount();
		cursor.close();
		
		return count;
	}
	
	public String getPositionByTidAndJid(String tid,String jid){
		String position="";
		if(!TextUtils.isEmpty(tid)&&!TextUtils.isEmpty(jid)){
			String selection = "tid=? AND jid=?";
			String[] selectionArgs = {tid,jid};
			Cursor cursor = mContext.getContentResolver().query(
					UserDataMeta.PositionTable.CONTENT_URI, new String[]{"position"}, selection, selectionArgs, null);
			// When several rows exist for the pair, the last one read wins.
			while(cursor.moveToNext()){
				position = cursor.getString(0);
			}
			cursor.close();
		}
		return position;
	}
	
	public String getPositionInfoByJid(String jid){
		String info="";
		if(TextUtils.isEmpty(jid)){
			return info;
		}else{
			StringBuffer infoSb = new StringBuffer();
			String selection = "jid=? AND status = ?";
			String[] selectionArgs = {jid,"joined"};
			String[] projections = {"orgunit","position"};
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.PositionTable.CONTENT_URI, projections, selection, selectionArgs, null);
			// Each joined row adds "orgunit position", with null or empty parts turned into "",
			// and entries are separated by commas. Example: rows (Sales, Manager) and (empty,
			// Lead) give "Sales Manager, Lead".
			while(cursor.moveToNext()){
				if(infoSb.toString().length()>0)infoSb.append(",");
				String orgunit = TextUtils.isEmpty(cursor.getString(0))?"":cursor.getString(0);
				String position = TextUtils.isEmpty(cursor.getString(1))?"":cursor.getString(1);
				info = orgunit +" "+ position;
				infoSb.append(info);
			}
			cursor.close();
			// all joined positions, comma separated
			info = infoSb.toString();
		}
		
		return info;
	}
	
	/**
	 * Compares keyword with telephone, extphone and jobnumber, with no status filter. Only the
	 * first row read supplies the jid, and the result is "" when keyword is empty or nothing
	 * matches.
	 */
	public String searchJidByKeyword(String keyword) {
		String jid = "";

		if (!TextUtils.isEmpty(keyword)) {
			String[] projection = new String[] { "jid" };

			String selection = "telephone = ? OR extphone = ? OR jobnumber = ?";
			String[] selectionArgs = new String[] { keyword, keyword, keyword };

			Cursor cursor = mContext.getContentResolver().query(
					UserDataMeta.PositionTable.CONTENT_URI, projection, selection,
					selectionArgs, null);

			if (cursor != null && cursor.moveToNext()) {
				jid = cursor.getString(0);
			}

			if (cursor != null) cursor.close();
		}

		return jid;
	}
}
