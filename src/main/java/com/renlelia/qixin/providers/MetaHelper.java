/*
 * Stores and reads Meta records in the meta table of a content provider, where each row is keyed
 * by tid, jid and the Meta's id and carries its dn, showmode and category. Rows are written one at
 * a time by addMeta or in one bulkInsert call, and read back either singly through getMeta and
 * getShowMode or as a map keyed by id. A single shared instance comes from getHelperInstance. Each
 * reader closes its cursor in a finally block.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renlelia.qixin.service.Meta;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MetaHelper
{
    private static final String TAG = MetaHelper.class.getSimpleName();

    private Context mContext;

    private static MetaHelper mMetaHelper;

    public MetaHelper(Context c)
    {
        mContext = c;
    }

    /**
     * Lazily builds the one shared helper with the application context; the context of later
     * callers is ignored.
     */
    public static MetaHelper getHelperInstance(Context c)
    {
        if (null == mMetaHelper)
        {
            synchronized (MetaHelper.class)
            {
                if (null == mMetaHelper)
                {
                    mMetaHelper = new MetaHelper(c.getApplicationContext());
                }
            }
        }

        return mMetaHelper;
    }

    /**
     * Inserts one row without checking for an existing row with the same tid, jid and id.
     */
    public void addMeta(String tid, String jid, Meta meta)
    {
        ContentValues values = new ContentValues();
        values.put("tid", tid);
        values.put("jid", jid);
        values.put("id", meta.getId());
        values.put("dn", meta.getDn());
        values.put("showmode", meta.getShowMode());
        values.put("category", meta.getCategory());

        mContext.getContentResolver().insert(UserDataMeta.MetaTable.CONTENT_URI, values);
    }

    public void bulkInsert(String tid, String jid, Map<String, Meta> map)
    {
        // The map's keys are only used to look values up; the stored id comes from meta.getId(),
        // not from the key.
        int i = 0;
        int len = map.size();
        Iterator<String> iterator = map.keySet().iterator();
        // The array is sized to the map, so an empty map sends a zero-length array to the
        // provider.
        ContentValues[] valuesArray = new ContentValues[len];
        while (iterator.hasNext())
        {
            String key = iterator.next();
            Meta meta = map.get(key);

            ContentValues values = new ContentValues();
            values.put("tid", tid);
            values.put("jid", jid);
            values.put("id", meta.getId());
            values.put("dn", meta.getDn());
            values.put("showmode", meta.getShowMode());
            values.put("category", meta.getCategory());
            valuesArray[i] = values;
            i++;
        }

        // All rows go to the provider in a single bulkInsert call.
        mContext.getContentResolver().bulkInsert(UserDataMeta.MetaTable.CONTENT_URI,
            valuesArray);
    }

    public Meta getMeta(String tid, String jid, String id)
    {
        // Returns null when no row matches the tid, jid and id.
        Meta meta = null;
        Cursor cursor = null;
        final String[] PROJECTION = { "dn",
            "showmode", "category" };

        final String SELECTION = "tid" + " = ? and "
                                 + "jid" + " = ? and "
                                 + "id" + " = ?";

        try
        {
            cursor = mContext.getContentResolver().query(
                UserDataMeta.MetaTable.CONTENT_URI, PROJECTION, SELECTION,
                new String[] { tid, jid, id }, null);
            // Only the first matching row is read; any further duplicates are ignored.
            if (cursor != null && cursor.moveToNext())
            {
                String dn = cursor.getString(cursor.getColumnIndex("dn"));
                String showMode = cursor.getString(cursor.getColumnIndex("showmode"));
                String category = cursor.getString(cursor.getColumnIndex("category"));
                meta = new Meta(id, dn, showMode, category);
            }
        }
        finally
        {
            // The cursor is closed even when the query or a column read throws.
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return meta;
    }

    /**
     * The show mode of one field of a contact in one tenement, or "" when none is stored.
     */
    public String getShowMode(String tid, String jid, String id)
    {
        Meta meta = getMeta(tid, jid, id);
        return (meta == null || meta.getShowMode() == null) ? "" : meta.getShowMode();
    }

    public Map<String, Meta> getMetaMap(String jid)
    {
        // Collects every Meta of one jid that is not tied to a tid, keyed by id; the result is
        // empty, never null, when nothing matches.
        Map<String, Meta> result = new HashMap<String, Meta>();
        Cursor cursor = null;
        final String[] PROJECTION = { "id",
            "dn", "showmode",
            "category" };

        // The literal "tid = ''" matches only rows whose tid is the empty string; in SQL this does
        // not match rows where tid is NULL.
        final String SELECTION = "jid"
                                 + " = ? and "+"tid = ''";

        try
        {
            cursor = mContext.getContentResolver().query(
                UserDataMeta.MetaTable.CONTENT_URI, PROJECTION, SELECTION,
                new String[] { jid }, null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String dn = cursor.getString(cursor.getColumnIndex("dn"));
                    String showMode = cursor.getString(cursor.getColumnIndex("showmode"));
                    String category = cursor.getString(cursor.getColumnIndex("category"));

                    // If two rows share an id, the later row replaces the earlier one in the map.
                    result.put(id, new Meta(id, dn, showMode, category));
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return result;
    }
    
    public Map<String, Meta> getMetaMap(String tid,String jid)
    {
        // Like the jid-only overload, but limited to one tid, so it returns the entries stored for
        // that exact tid and jid.
        Map<String, Meta> result = new HashMap<String, Meta>();
        Cursor cursor = null;
        final String[] PROJECTION = { "id",
            "dn", "showmode",
            "category" };

        final String SELECTION = "tid" + " = ? and "
            + "jid" + " = ?";

        try
        {
            cursor = mContext.getContentResolver().query(
                UserDataMeta.MetaTable.CONTENT_URI, PROJECTION, SELECTION,
                new String[] { tid,jid }, null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String dn = cursor.getString(cursor.getColumnIndex("dn"));
                    String showMode = cursor.getString(cursor.getColumnIndex("showmode"));
                    String category = cursor.getString(cursor.getColumnIndex("category"));

                    result.put(id, new Meta(id, dn, showMode, category));
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return result;
    }
}
