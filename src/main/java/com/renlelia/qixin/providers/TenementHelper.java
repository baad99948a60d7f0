/*
 * Stores and reads tenement rows through the content resolver at
 * UserDataMeta.TenementsTable.CONTENT_URI, and runs a few joins as raw SQL on the database from
 * UserDataProvider. One shared instance is created lazily from the application context. Writes
 * turn a Tenement into ContentValues, storing booleans as 1 or 0 and the admin list as one
 * comma-joined string, which getAdminIdByTid later splits back into a list. addORupdateTenement
 * checks whether the tid exists and then inserts or updates. The per-tid getters walk every
 * matching row and keep the last value, so they return an empty string or zero when no row
 * matches.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.Tenement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TenementHelper {

    /**
     * Lazily created shared instance, assigned at most once while holding the class lock.
     */
    private static TenementHelper mHelper;
    private Context mContext;

    private TenementHelper(Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is used; later calls ignore their argument and return the same
     * instance. Keeping the application context rather than the caller's context avoids holding on
     * to a short-lived component.
     */
    public static TenementHelper getHelperInstance(Context context) {
        if (mHelper == null) {
            synchronized (TenementHelper.class) {
                if (mHelper == null) {
                    mHelper = new TenementHelper(context.getApplicationContext());
                }
            }
        }
        return mHelper;
    }

    /**
     * Writes the full row, including tid and the has_newer flag. updateTenement writes neither of
     * these.
     */
    public void addTenement(Tenement teamentObj) {
        ContentValues values = new ContentValues();
        values.put("tid", teamentObj.getTid());
        values.put("name", teamentObj.getName());
        values.put("shortname", teamentObj.getShortName());
        values.put("sipcode", teamentObj.getSipCode());
        values.put("voice_gateway_enabled", teamentObj.isVoiceGatewayEnable() ? 1 : 0);
        values.put("has_newer", teamentObj.hasNewer() ? 1 : 0);
        values.put("createdate", teamentObj.getCreationDate());
        values.put("usercount", teamentObj.getUserCount());
        values.put("icon", teamentObj.getIcon());
        values.put("superadmin", teamentObj.getSuperAdmin());
        // Joins the admin ids and then drops the trailing comma. For example, ["a","b"] becomes
        // "a,b," and then "a,b". An empty list leaves the buffer empty, so admin is stored as "".
        StringBuffer sb = new StringBuffer();
        for(String s : teamentObj.getAdminList()){
            sb.append(s).append(',');
        }
        if(sb.length() > 1)
            sb.deleteCharAt(sb.lastIndexOf(","));
        values.put("admin", sb.toString());
        mContext.getContentResolver().insert(UserDataMeta.TenementsTable.CONTENT_URI, values);
    }

    /**
     * Matches the row on tid and leaves has_newer untouched, so refreshing tenement details does
     * not clear a flag set through setTenementHasNewer.
     */
    public void updateTenement(Tenement tenementObj){
        ContentValues values = new ContentValues();
        values.put("name", tenementObj.getName());
        values.put("shortname", tenementObj.getShortName());
        values.put("sipcode", tenementObj.getSipCode());
        values.put("voice_gateway_enabled", tenementObj.isVoiceGatewayEnable() ? 1 : 0);
        values.put("createdate", tenementObj.getCreationDate());
        values.put("usercount", tenementObj.getUserCount());
        values.put("icon", tenementObj.getIcon());
        values.put("superadmin", tenementObj.getSuperAdmin());
        StringBuffer sb = new StringBuffer();
        for(String s : tenementObj.getAdminList()){
            sb.append(s).append(',');
        }
        if(sb.length() > 1)
            sb.deleteCharAt(sb.lastIndexOf(","));
        values.put("admin", sb.toString());
        mContext.getContentResolver().update(UserDataMeta.TenementsTable.CONTENT_URI, values, "tid = ?",
                new String[]{tenementObj.getTid()});
    }

    /**
     * An empty tid counts as not existing, so it always goes down the insert path.
     */
    public void addORupdateTenement(Tenement tenementObj){
        if (isTenementIdExist(tenementObj.getTid())) {
            updateTenement(tenementObj);
        } else {
            addTenement(tenementObj);
        }
    }


    public void setTenementHasNewer(String tenementId, boolean hasNewer) {
        ContentValues values = new ContentValues();
        values.put("has_newer", hasNewer ? 1 : 0);
        mContext.getContentResolver().update(UserDataMeta.TenementsTable.CONTENT_URI, values, "tid = ?", new String[] { tenementId });
    }

    /**
     * A null selection applies the update to every tenement row.
     */
    public void setAllTenementHasNoNewer() {
        ContentValues values = new ContentValues();
        values.put("has_newer", 0);
        mContext.getContentResolver().update(UserDataMeta.TenementsTable.CONTENT_URI, values, null, null);
    }

    /**
     * Returns "" when no row matches the tid. If several rows match, the name from the last one
     * wins.
     */
    public String getTenementNameByTid (String tid) {
        String tenementName = "";
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.TenementsTable.CONTENT_URI, null, "tid = ?", new String[]{ tid }, null);
        while (cursor.moveToNext()) {
            tenementName = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        return tenementName;
    }
    
    public String getCreationDateByTid (String tid) {
    	String creationDate = "";
    	Cursor cursor = mContext.getContentResolver().query(UserDataMeta.TenementsTable.CONTENT_URI, null, "tid = ?", new String[]{ tid }, null);
    	while (cursor.moveToNext()) {
    		creationDate = cursor.getString(cursor.getColumnIndex("createdate"));
		}
    	cursor.close();
    	return creationDate;
    }

    public String getIconByTid(String tid) {
        String icon = "";
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.TenementsTable.CONTENT_URI, null, "tid = ?", new String[]{ tid }, null);
        while (cursor.moveToNext()) {
            icon = cursor.getString(cursor.getColumnIndex("icon"));
        }
        cursor.close();
        return icon;
    }

    public int getUserCountByTid(String tid) {
        int userCount = 0;
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.TenementsTable.CONTENT_URI, null, "tid = ?", new String[]{ tid }, null);
        while (cursor.moveToNext()) {
            userCount = cursor.getInt(cursor.getColumnIndex("usercount"));
        }
        cursor.close();
        return userCount;
    }

    /**
     * Only the admin column is requested, so the value is read at index 0. A stored "a,b" gives
     * ["a","b"]. A null or empty value gives an empty list.
     */
    public List<String> getAdminIdByTid(String tid) {
        List<String> adminList = new ArrayList<String>();
        String adminIdStr = "";
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.TenementsTable.CONTENT_URI, new String[]{"admin"}, "tid = ?", new String[]{ tid }, null);
        while (cursor.moveToNext()) {
            adminIdStr = cursor.getString(0);
        }
        cursor.close();

        if (!TextUtils.isEmpty(adminIdStr)) {
            String[] admins = adminIdStr.split(",");
            for (int i=0; i<admins.length;i++){
                adminList.add(admins[i]);
            }
        }
        return adminList;
    }


    /**
     * A missing row or a NULL column both come back as "", so callers never receive null.
     */
    public String getSupperAdminByTid (String tid) {
        String supperAdmin = "";
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.TenementsTable.CONTENT_URI, new String[]{"superadmin"}, "tid = ?", new String[]{ tid }, null);
        while (cursor.moveToNext()) {
            supperAdmin = cursor.getString(0);
        }
        cursor.close();

        if (supperAdmin == null) {
            supperAdmin = "";
        }
        return supperAdmin;
    }

    /**
     * The selection icon != '' leaves out empty icons, and NULL icons as well, because a
     * comparison with NULL is never true in SQL. The map is keyed by tid, so a repeated tid keeps
     * the icon from its last row.
     */
    public HashMap<String, String> getTenementIcons() {
        HashMap<String, String> tenementIcons = new HashMap<String, String>();
        String[] columns = {"tid", "icon"};
        String selection = "icon != ''";
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.TenementsTable.CONTENT_URI,
                columns, selection, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String tenementId = cursor.getString(cursor.getColumnIndex("tid"));
                String icon = cursor.getString(cursor.getColumnIndex("icon"));
                tenementIcons.put(tenementId, icon);
            }
            cursor.close();
        }
        return tenementIcons;
    }
    
    public void deleteTenement(String tid) {
    	mContext.getContentResolver().delete(UserDataMeta.TenementsTable.CONTENT_URI, "tid = ?", new String[] {tid});
    }
    
    /**
     * Returns true when any positions row for this jid joins to a tenement whose voice gateway
     * flag is non-zero. The WHERE test on a t2 column discards unmatched left-join rows. An empty
     * jid returns false without running a query.
     */
    public boolean hasVoiceGateWay(String jid) {
    	boolean ret = false;
    	if(TextUtils.isEmpty(jid)) {
    		return ret;
    	}
    	String sql = "SELECT voice_gateway_enabled FROM positions t1 LEFT JOIN tenements t2 ON t1.tid = t2.tid WHERE t2.voice_gateway_enabled != 0 AND t1.jid = ?;";
		Cursor cursor = UserDataProvider.getHelperInstance(mContext).getReadableDatabase().rawQuery(sql, new String[] { jid }); 
		if(cursor.moveToFirst()) {
			ret = true;
		}
		cursor.close();
    	return ret;
    }

    /**
     * The has_newer = 1 filter is applied in SQL, so any returned row means the flag is set. An
     * empty tid returns false.
     */
    public boolean hasNewerOrg(String tid) {
        boolean bool = false;
        if (!TextUtils.isEmpty(tid)) {
            String sel = "tid=? AND has_newer = 1";
            String[] selArgs = new String[] { tid };
            Cursor cursor = mContext.getContentResolver().query(UserDataMeta.TenementsTable.CONTENT_URI, new String[] {"has_newer"},
                    sel, selArgs, null);
            bool = cursor.getCount() > 0 ? true : false;
            cursor.close();
        }
        return bool;
    }

    /**
     * Only tenements that own a top-level department (parentID = '') are checked. The result is
     * true if any one of them has has_newer = 1.
     */
    public boolean hasAnyNewerOrg() {
        String sql = "SELECT t2.tid FROM (SELECT tid FROM department "
                + "WHERE parentID = '') t1 LEFT JOIN tenements"
                + " t2 ON t1.tid = t2.tid " + "WHERE t2.has_newer = 1";
        Cursor cursor = UserDataProvider.getHelperInstance(mContext).getReadableDatabase().rawQuery(sql, null);
        boolean bool = cursor.getCount() > 0 ? true : false;
        cursor.close();
        return bool;
    }

    /**
     * Tells observers registered on the tenements URI to reload.
     */
    public void notifyChanged() {
        mContext.getContentResolver().notifyChange(UserDataMeta.TenementsTable.CONTENT_URI, null);
    }

    /**
     * Only the tid column is requested, because existence is all that matters. moveToNext is true
     * when at least one row matches.
     */
    public boolean isTenementIdExist(String tenementId) {
        boolean ret = false;
        if (TextUtils.isEmpty(tenementId)) {
            return ret;
        }
        String sel = "tid=?";
        String[] selArgs = new String[] { tenementId };
        Cursor cursor = mContext.getContentResolver().query(
                UserDataMeta.TenementsTable.CONTENT_URI,
                new String[] { "tid" }, sel, selArgs, null);
        ret = cursor.moveToNext();
        cursor.close();
        return ret;
    }

    /**
     * Counts every tenement row. A null cursor gives 0.
     */
    public int getTenementCount() {
        int count = 0;
        Cursor cursor = mContext.getContentResolver().query(
                UserDataMeta.TenementsTable.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Keeps only tenements that have a top-level department row (IS NOT NULL drops the rest) and
     * orders them by that department's sortnum. A tid with two top-level department rows would
     * appear twice.
     */
    public List<String> getTenementIds() {
        List<String> tenements = new ArrayList<String>();
        Cursor cursor = UserDataProvider.getHelperInstance(mContext).getReadableDatabase()
                .rawQuery("SELECT t1.tid FROM tenements t1 LEFT JOIN " +
                                "(SELECT t2.tid, t2.sortnum FROM department t2 WHERE t2.parentID = '') t3" +
                                " ON t1.tid = t3.tid" +
                                " WHERE t3.tid IS NOT NULL" +
                                " ORDER BY t3.sortnum",
                        null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String tid = cursor.getString(0);
                tenements.add(tid);
            }
            cursor.close();
        }
        return tenements;
    }

}
