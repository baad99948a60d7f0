/*
 * Keeps a queue of department changes in the org update list table and answers questions about
 * that queue, all through the content resolver. A single shared instance holds the application
 * context. addUpdateDepartment inserts rows with a status chosen by the caller. The query methods
 * pick gids or whole rows by tenant and status (1 or 3 for the renewable checks, 2 for
 * needLocalUpdate), and updateStatus later resets status to 0. In every method that takes a tid,
 * an empty tid drops the tenant filter. getSortedDepartIds follows pid links recursively to return
 * ids in tree order.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.Department;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 表示需要同步的部门或组织的增删改工作。
 *
 */
public class OrgUpdateListHelper {
	/**
	 * The single shared instance, created lazily by getHelperInstance and not replaced after that.
	 */
	private static OrgUpdateListHelper mOrgUpdateListHelper;
	private Context mContext;

	private OrgUpdateListHelper(Context context) {
		mContext = context;
	}

	/**
	 * The outer null test skips locking once the instance exists, and the inner test stops two
	 * threads that both passed the outer test from each creating one. Only the first caller's
	 * context is used, through its application context; contexts passed in later calls are
	 * ignored.
	 */
	public static OrgUpdateListHelper getHelperInstance(Context context) {
		if (mOrgUpdateListHelper == null) {
			synchronized (OrgUpdateListHelper.class) {
				if (mOrgUpdateListHelper == null) {
					mOrgUpdateListHelper = new OrgUpdateListHelper(context
							.getApplicationContext());
				}
			}
		}

		return mOrgUpdateListHelper;
	}

	/**
	 * Inserts one queue row for the department. status is stored as given, and it is the value the
	 * status-filtered queries below match on.
	 */
	public void addUpdateDepartment(Department depart, int status) {
		//gid,tid,pid,name,status,sortnum,version
		ContentValues values = new ContentValues();
		values.put("gid", depart.getID());
		values.put("tid", depart.getTid());
		values.put("pid", depart.getParentID());
		values.put("name", depart.getName());
		values.put("status", status);
		values.put("sortnum", depart.getSortnum());
		values.put("version", depart.getVersion());

		mContext.getContentResolver().insert(UserDataMeta.OrgUpdateListTable.CONTENT_URI,
				values);
	}

	public List<String> getRenewableDepartmentIds(String tid) {
		List<String> departmentIds = new ArrayList<String>();

		String selection;
		String[] selectionArgs;
		// An empty or null tid removes the tenant condition, so rows of every tenant are
		// considered.
		if (TextUtils.isEmpty(tid)) {
			selection = "status IN (?,?)";
			selectionArgs = new String[] { String.valueOf(1),
					String.valueOf(3) };
		}
		else{
			selection = "tid = ? AND status IN (?,?)";
			selectionArgs = new String[] {tid, String.valueOf(1),
					String.valueOf(3) };
		}
		
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.OrgUpdateListTable.CONTENT_URI,
				new String[] { "gid" },
				selection, selectionArgs, null);

		// One gid is added per matching row, in the provider's default order, so duplicate rows
		// give duplicate ids.
		while (c.moveToNext()) {
			String gid = c.getString(0);
			departmentIds.add(gid);
		}

		c.close();

		return departmentIds;
	}

	public List<String> getAllDepartmentIds(String tid) {
		List<String> departmentIds = new ArrayList<String>();
		
		String selection;
		String[] selectionArgs;

		// A null selection makes the query return every row in the table.
		if (TextUtils.isEmpty(tid)) {
			selection = null;
			selectionArgs = null;
		}
		else{
			selection = "tid = ? ";
			selectionArgs = new String[] { tid };
		}
		
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.OrgUpdateListTable.CONTENT_URI, new String[] { "gid" },
				selection, selectionArgs, null);

		while (c.moveToNext()) {
			String gid = c.getString(0);
			departmentIds.add(gid);
		}

		c.close();

		return departmentIds;
	}

	/**
	 * Uses the same filter as getRenewableDepartmentIds but only reports whether at least one row
	 * matches.
	 */
	public boolean isRenewable(String tid) {
		String selection;
		String[] selectionArgs;
		
		if (TextUtils.isEmpty(tid)) {
			selection = "status IN (?,?)";
			selectionArgs = new String[] { String.valueOf(1),
					String.valueOf(3) };
		}
		else{
			selection = "tid = ? AND status IN (?,?)";
			selectionArgs = new String[] { tid, String.valueOf(1),
					String.valueOf(3) };
		}
		
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.OrgUpdateListTable.CONTENT_URI,
				new String[] { "gid" }, selection,
				selectionArgs, null);

		boolean result = (c.getCount() > 0);
		c.close();

		return result;
	}

	/**
	 * True when a row with status 2 exists for tid, or for any tenant when tid is empty.
	 */
	public boolean needLocalUpdate(String tid) {
		String selection;
		String[] selectionArgs;
		if (TextUtils.isEmpty(tid)) {
			selection = "status = ?";
			selectionArgs = new String[] { String.valueOf(2)};
		}
		else{
			selection = "tid = ? AND status = ?";
			selectionArgs = new String[] { tid, String.valueOf(2) };
		}
		
		Cursor c = mContext.getContentResolver().query(
				UserDataMeta.OrgUpdateListTable.CONTENT_URI,
				new String[] { "gid" }, selection,
				selectionArgs, null);

		boolean result = (c.getCount() > 0);
		c.close();

		return result;
	}

	/**
	 * Returns a depth-first, parent-before-children order. Rows whose pid equals rootPid are taken
	 * in sortnum order, and each is followed by its whole subtree. Example: top-level A (sortnum
	 * 1) and B (sortnum 2), with C under A, gives A, C, B.
	 */
	public List<String> getSortedDepartIds() {
		List<String> allDepartIds = new ArrayList<String>();
		List<String> departIds = new ArrayList<String>();

		String rootPid = "";

		departIds = getDepartmentIdsByPid(rootPid);
		for (String departId : departIds) {
			List<String> subIds = getAllDepartmentIdsByPid(departId);
			allDepartIds.addAll(subIds);
		}

		return allDepartIds;
	}

	/**
	 * Puts gid first, then each child's full subtree in sortnum order. A gid with no children
	 * gives a one-element list. Each department visited costs one query.
	 */
	public List<String> getAllDepartmentIdsByPid(String gid) {
		List<String> allDepartIds = new ArrayList<String>();
		List<String> subDepartIds = new ArrayList<String>();

		allDepartIds.add(gid);
		subDepartIds = getDepartmentIdsByPid(gid);
		for (String subId : subDepartIds) {
			List<String> subAllIds = getAllDepartmentIdsByPid(subId);
			allDepartIds.addAll(subAllIds);
		}

		return allDepartIds;
	}

	public List<String> getDepartmentIdsByPid(String parentId) {
		List<String> departIds = new ArrayList<String>();

		String selection = "pid = ?";
		String[] selectionArgs = new String[] { parentId };
		// Ascending sortnum sets the sibling order used by getSortedDepartIds.
		String sortOrder = "sortnum ASC";
		String[] projection = new String[] { "gid" };

		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.OrgUpdateListTable.CONTENT_URI, projection, selection,
				selectionArgs, sortOrder);

		while (cursor.moveToNext()) {
			departIds.add(cursor.getString(0));
		}

		cursor.close();

		return departIds;
	}

	/**
	 * Rebuilds Department objects from the selected columns, keyed by gid. If several rows share a
	 * gid, the row read last replaces the earlier ones in the map.
	 */
	public HashMap<String, Department> getDepartmentsByStatus(int status) {
		String selection = "status = ?";
		String[] selectionArgs = new String[] { String.valueOf(status) };
		HashMap<String, Department> departMap = new HashMap<String, Department>();

		String[] projection = new String[] { "gid", "tid",
				"pid", "name", "sortnum",
				"version" };

		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.OrgUpdateListTable.CONTENT_URI, projection, selection,
				selectionArgs, null);

		while (cursor.moveToNext()) {
			// Columns are looked up by name, so their order in the projection does not matter.
			String gid = cursor.getString(cursor.getColumnIndex("gid"));

			Department depart = new Department(gid);

			depart.setTid(cursor.getString(cursor.getColumnIndex("tid")));
			depart.setParentID(cursor.getString(cursor.getColumnIndex("pid")));
			depart.setName(cursor.getString(cursor.getColumnIndex("name")));
			depart.setSortnum(cursor.getInt(cursor.getColumnIndex("sortnum")));
			depart.setVersion(cursor.getString(cursor.getColumnIndex("version")));

			departMap.put(gid, depart);
		}

		cursor.close();

		return departMap;
	}

	/**
	 * Sets status to 0 on every row of tid, or on every row in the table when tid is empty. After
	 * this, isRenewable and needLocalUpdate return false for those rows until new rows are added.
	 */
	public void updateStatus(String tid) {
		ContentValues values = new ContentValues();
		values.put("status", 0);

		if (TextUtils.isEmpty(tid)) {
			mContext.getContentResolver().update(
					UserDataMeta.OrgUpdateListTable.CONTENT_URI, values, null, null);
		}
		else{
			mContext.getContentResolver().update(
					UserDataMeta.OrgUpdateListTable.CONTENT_URI, values, "tid = ?",
					new String[] { tid });
		}
	}
}
