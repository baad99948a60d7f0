/*
 * Stores extension attributes in two tables: tenementexts holds each tenant's definitions (extid,
 * dn, category), and contactexts holds one contact's value and showmode for an extid. Single-row
 * writes and getDNs go through the content resolver. bulkInsert and the join queries use the
 * database from UserDataProvider directly. getExtAttrs, getMeta and getMetaMap join contactexts to
 * tenementexts on tid and extid, and keep only rows whose tenant definition has a non-null dn. One
 * shared instance comes from getHelperInstance.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.ExtAttr;
import com.renlelia.qixin.service.Meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class ExtAttrHelper {
    private static final String TAG = ExtAttrHelper.class.getSimpleName();
    private Context mContext;
    private static ExtAttrHelper mHelper;

    private ExtAttrHelper(Context Context) {
        this.mContext = Context;
    }

    /**
     * Uses the same double-checked lazy creation as DepartmentHelper; once the instance exists,
     * later context arguments are ignored.
     */
    public static ExtAttrHelper getHelperInstance(Context context) {
        if (mHelper == null) {
            synchronized (ExtAttrHelper.class) {
                if (mHelper == null) {
                    mHelper = new ExtAttrHelper(context.getApplicationContext());
                }
            }
        }
        return mHelper;
    }

    /**
     * Writes two rows per call: the tenant-level definition (tid, extid, dn) and the contact's
     * value and showmode. Unlike bulkInsert, it does not write category.
     */
    public void addExtAttr(String tid, String jid, ExtAttr extAttr) {

        ContentValues tExtValues = new ContentValues();
        tExtValues.put("tid", tid);
        tExtValues.put("extid", extAttr.getId());
        tExtValues.put("dn", extAttr.getDn());
        mContext.getContentResolver().insert(
                UserDataMeta.TenementExtTable.CONTENT_URI, tExtValues);

        ContentValues cExtvalues = new ContentValues();
        cExtvalues.put("tid", tid);
        cExtvalues.put("jid", jid);
        cExtvalues.put("extid",
                extAttr.getId());
        cExtvalues.put("value",
                extAttr.getValue());
        cExtvalues.put("showmode", extAttr.getShowMode());
        mContext.getContentResolver().insert(
                UserDataMeta.ContactExtTable.CONTENT_URI, cExtvalues);
    }

    public void bulkInsert(String tid, String jid, List<ExtAttr> LMetas) {
        // Compiles one statement per table inside a single transaction and reuses each statement
        // for every attribute, instead of inserting row by row through the content resolver.
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getWritableDatabase();
        String insertTenementExtsql = "INSERT INTO tenementexts(tid,extid,dn,category) VALUES(?,?,?,?)";
        SQLiteStatement tExtStatement = null;
        String insertContactExtsql = "INSERT INTO contactexts(tid,jid,extid,value,showmode) VALUES(?,?,?,?,?)";
        SQLiteStatement cExtStatement = null;

        try {
            //FIRST stop auto-commit, now mode in transaction
            db.beginTransaction();
            tExtStatement = db.compileStatement(insertTenementExtsql);
            cExtStatement = db.compileStatement(insertContactExtsql);
            for(ExtAttr e : LMetas) {
                // Each row clears and then rebinds all parameters before executing.
                tExtStatement.clearBindings();
                tExtStatement.bindString(1, tid);
                tExtStatement.bindString(2, e.getId());
                tExtStatement.bindString(3, e.getDn());
                tExtStatement.bindString(4, e.getCategory());
                tExtStatement.executeInsert();

                cExtStatement.clearBindings();
                cExtStatement.bindString(1, tid);
                cExtStatement.bindString(2, jid);
                cExtStatement.bindString(3, e.getId());
                cExtStatement.bindString(4, e.getValue());
                cExtStatement.bindString(5, e.getShowMode());
                cExtStatement.executeInsert();
            }
            // The transaction is marked successful only after every attribute is inserted. If any
            // bind or insert throws, the catch prints the error and endTransaction rolls back
            // every row of this call.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(tExtStatement != null) tExtStatement.close();
            if(cExtStatement != null) cExtStatement.close();
            // Runs on every path, after both statements are closed, and commits or rolls back
            // depending on whether setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }

    /**
     * Changes value and showmode of the single contact attribute chosen by tid, jid and extid. No
     * row is created if none matches.
     */
    public void updateExtAttr(String tid, String jid, String extid, String value, String showMode) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        values.put("showmode", showMode);
        mContext.getContentResolver().update(
                UserDataMeta.ContactExtTable.CONTENT_URI, values, extwithextid,
                new String[]{tid, jid, extid});
    }


    /**
     * 根据extId删除联系人拓展属性
     * @param tid
     * @param jid
     * @param extId
     */
    public void delExtAttr(String tid, String jid, String extId) {
        // Removes only the contactexts row; the tenant's definition in tenementexts stays.
        mContext.getContentResolver().delete(UserDataMeta.ContactExtTable.CONTENT_URI,
                extwithextid, new String[]{tid, jid, extId});
    }

    /**
     * 删除所有的联系人拓展属性
     * @param tid
     * @param jid
     */
    public void delExtAttrsFromTenement(String tid, String jid) {
        // Deletes every contactexts row of this contact within one tenant.
        mContext.getContentResolver().delete(UserDataMeta.ContactExtTable.CONTENT_URI,
                extswithjid, new String[]{tid, jid});
    }

    /**
     * Selection templates shared by the update, delete and getDNs calls. The argument arrays must
     * list values in the order tid, jid, extid.
     */
    private static String extwithextid = "tid = ? and jid = ? and extid = ?";
    private static String extswithjid = "tid = ? and jid = ?";
    private static String dnswithtid = "tid = ?";

    /**
     *根据租户id获取租户的拓展属性名
     * @param tid
     */
    public Map<String,String> getDNs(String tid){
        Map<String, String> dnMap = new HashMap<String, String>();
        // Maps extid to dn for one tenant; if an extid appears twice, the later row wins.
        Cursor c = mContext.getContentResolver().query(
                UserDataMeta.TenementExtTable.CONTENT_URI,
                new String[]{"extid", "dn"}, dnswithtid,
                new String[]{tid}, null);
        while(c.moveToNext()) {
            String extid = c.getString(c.getColumnIndex("extid"));
            String dn = c.getString(c.getColumnIndex("dn"));
            dnMap.put(extid,dn);
        }
        c.close();
        return dnMap;
    }

    public List<ExtAttr> getExtAttrs(String tid, String jid) {
        List<ExtAttr> list = new ArrayList<>();
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getReadableDatabase();
        // The left join combined with "t2.dn is not null" drops contact values whose extid has no
        // definition for that tenant.
        String sql = "select t1.tid, t1.jid, t1.extid, t1.value, t1.showmode, t2.dn, t2.category "
                + "from contactexts t1 left join tenementexts t2 on t1.tid =t2.tid and t1.extid = t2.extid "
                + "where t1.tid = ? and t1.jid = ? and t2.dn is not null";
        Cursor c = db.rawQuery(sql, new String[]{tid, jid});
        while (c.moveToNext()) {
            String value = c.getString(c.getColumnIndex("value"));
            // Attributes with a null or empty value are skipped and never reach the returned list.
            if(!TextUtils.isEmpty(value)) {
                String extid = c.getString(c.getColumnIndex("extid"));
                String showMode = c.getString(c.getColumnIndex("showmode"));
                String dn = c.getString(c.getColumnIndex("dn"));
                String category = c.getString(c.getColumnIndex("category"));
                list.add(new ExtAttr(extid, dn, value, showMode, category));
            }
        }
        c.close();
        return list;
    }

    /**
     * 根据extkey值获取对应的jid
     * @param key
     */
    public String searchJidByKeyword(String key) {
        // Returns the empty string for an empty key or when nothing matches.
        String jid = "";
        if(!TextUtils.isEmpty(key)) {
            SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getReadableDatabase();
            // Looks for a contact whose callNum-category attribute has exactly this value. With
            // several matches, only the first row is used.
            String sql="select t2.jid from tenementexts t1 left join contactexts t2 "
                    + "on t1.tid = t2.tid and t1.extid = t2.extid where t1.category = ? and t2.value = ?";
            Cursor c = db.rawQuery(sql,new String[]{"callNum",key});
            if(c != null) {
                if (c.moveToNext()) {
                    jid = c.getString(c.getColumnIndex("jid"));
                }
            }
            if(c != null) {
                c.close();
            }
        }
        return jid;
    }

    public Meta getMeta(String tid, String jid, String id) {
        // Stays null if no defined attribute matches; with several rows, the last one read wins.
        Meta meta = null;
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getReadableDatabase();
        String sql = "select t1.showmode, t2.dn, t2.category "
                + "from contactexts t1 left join tenementexts t2 on t1.tid=t2.tid and t1.extid = t2.extid "
                + "where t1.tid = ? and t1.jid = ? and t1.extid = ? and t2.dn is not null";
        Cursor c = db.rawQuery(sql, new String[]{tid, jid, id});
        // The finally block closes the cursor even if reading a column throws.
        try {
            while (c != null && c.moveToNext()) {
                String showMode = c.getString(c.getColumnIndex("showmode"));
                String dn = c.getString(c.getColumnIndex("dn"));
                String category = c.getString(c.getColumnIndex("category"));
                meta = new Meta(id, dn, showMode, category);
            }
        } finally {
            if(c != null) c.close();
        }
        return meta;
    }

    public Map<String, Meta> getMetaMap(String tid, String jid) {
        // Keyed by extid, so a duplicate extid keeps the last row read.
        Map<String, Meta> map = new HashMap<>();
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getReadableDatabase();
        String sql = "select t1.extid, t1.showmode, t2.dn, t2.category "
                +"from contactexts t1 left join tenementexts t2 on t1.tid=t2.tid and t1.extid = t2.extid "
                +"where t1.tid = ? and t1.jid = ? and t2.dn is not null";
        Cursor c = db.rawQuery(sql, new String[]{tid, jid});
        try {
            while (c != null && c.moveToNext()) {
                String extid = c.getString(c.getColumnIndex("extid"));
                String showMode = c.getString(c.getColumnIndex("showmode"));
                String dn = c.getString(c.getColumnIndex("dn"));
                String category = c.getString(c.getColumnIndex("category"));
                map.put(extid, new Meta(extid, dn, showMode, category));
            }
        } finally {
            if(c != null) c.close();
        }
        return map;
    }

}
