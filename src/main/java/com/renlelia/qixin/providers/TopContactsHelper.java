/*
 * Maintains the pinned contact list at UserDataMeta.TopContactsTable.CONTENT_URI. Each row holds a
 * jid, a type code derived from the jid's domain, and a pinyin name fetched from the public
 * account, chat room or contact helper. The shared instance is built from the application context,
 * and each instance makes its own three lookup helpers. Codes are 3 for jids containing
 * customerservice@jepublic, 2 for other @jepublic, 1 for @jeconference and 0 otherwise.
 * addTopContact and bulkInsert apply the same rules. deleteAll keeps public-account rows, and
 * updateTopContactPinyins refills any names left empty.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.utils.ChineseHelper;

import java.util.ArrayList;
import java.util.List;

public class TopContactsHelper {

    private Context mContext;
    private ContactHelper mContactHelper;
    private ChatRoomHelper mChatRoomHelper;
    private PublicAccountHelper mAccountHelper;
    private static TopContactsHelper mTopContactsHelper;
    private static final String TAG = TopContactsHelper.class.getSimpleName();

    /**
     * Public, so code that calls it directly gets a separate instance with its own helpers instead
     * of the shared one.
     */
    public TopContactsHelper(Context context) {
        mContext = context;
        mContactHelper = new ContactHelper(mContext);
        mChatRoomHelper = new ChatRoomHelper(mContext);
        mAccountHelper = new PublicAccountHelper(mContext);
    }

    public static TopContactsHelper getHelperInstance(Context context) {
        if (mTopContactsHelper == null) {
            synchronized (TopContactsHelper.class) {
                if (mTopContactsHelper == null) {
                    mTopContactsHelper = new TopContactsHelper(context.getApplicationContext());
                }
            }
        }
        return mTopContactsHelper;
    }

    public void addTopContact(String jid) {
        ContentValues values = new ContentValues();
        String name;
        int type;
        if (jid.contains("customerservice@jepublic")) {
            type = 3;
        } else if (jid.contains("@jepublic")) {
            type = 2;
        } else if (jid.contains("@jeconference")) {
            type = 1;
        } else {
            type = 0;
        }
        if (jid.contains("@jepublic")) {
            name = mAccountHelper.getPublicAccountPinyinByJid(jid);
        } else if (jid.contains("@jeconference")) {
            name = mChatRoomHelper.getChatPinyinByJid(jid);
        } else {
            name = mContactHelper.getUserPinyinByJid(jid);
        }
        values.put("jid", jid);
        values.put("type", type);
        values.put("name", name);
        mContext.getContentResolver().insert(UserDataMeta.TopContactsTable.CONTENT_URI, values);
    }

    /**
     * Builds one ContentValues per jid, with the same type and name rules as addTopContact, and
     * sends them all in one resolver call. The array has exactly the list's size, so an empty list
     * sends an empty array.
     */
    public void bulkInsert(List<String> jids) {
        int len = jids.size();
        ContentValues[] valuesArray = new ContentValues[len];

        int i = 0;
        for (String jid : jids) {
            ContentValues values = new ContentValues();
            String name;
            int type;
            if (jid.contains("customerservice@jepublic")) {
                type = 3;
            } else if (jid.contains("@jepublic")) {
                type = 2;
            } else if (jid.contains("@jeconference")) {
                type = 1;
            } else {
                type = 0;
            }
            if (jid.contains("@jepublic")) {
                name = mAccountHelper.getPublicAccountPinyinByJid(jid);
            } else if (jid.contains("@jeconference")) {
                name = mChatRoomHelper.getChatPinyinByJid(jid);
            } else {
                name = mContactHelper.getUserPinyinByJid(jid);
            }
            values.put("jid", jid);
            values.put("type", type);
            values.put("name", name);
            valuesArray[i] = values;
            i++;
        }
        mContext.getContentResolver().bulkInsert(UserDataMeta.TopContactsTable.CONTENT_URI, valuesArray);
    }
    
    /**
     * Inserts one row for each type code 0 to 3, the same four codes that addTopContact assigns.
     * Each call inserts all four again.
     */
    public void addTopContactType() {
    	for (int i=0; i<4; i++) {
    		ContentValues values = new ContentValues();
            values.put("type", i);
            mContext.getContentResolver().insert(UserDataMeta.TopContactTypeTable.CONTENT_URI, values);
    	}
    }

    public void deleteAll(){
        String sel = "jid NOT LIKE ?";
        String[] selArgs = new String[] { "%@jepublic%" };
        mContext.getContentResolver().delete(UserDataMeta.TopContactsTable.CONTENT_URI, sel, selArgs);
    }

    /**
     * Returns jids sorted by _id ascending.
     */
    public List<String> getTopContacts(){
        List<String> jidList = new ArrayList<String>();
        Cursor c = mContext.getContentResolver().query(UserDataMeta.TopContactsTable.CONTENT_URI, null,
                null, null, "_id ASC");
        while (c.moveToNext()) {
            String bareJid = c.getString(c.getColumnIndex("jid"));
            jidList.add(bareJid);
        }
        c.close();
        return jidList;
    }

    /**
     * Acts as a lookup: it returns the jid itself when the thread is pinned, and null otherwise.
     */
    public String getTopContact(String threadId) {
        String jid = null;
        String sel = "jid=?";
        String[] selArgs = new String[] { threadId };
        Cursor c = mContext.getContentResolver().query(
                UserDataMeta.TopContactsTable.CONTENT_URI, null, sel, selArgs, null);
        while (c.moveToNext()) {
            jid = c.getString(c.getColumnIndex("jid"));
        }
        c.close();
        return jid;
    }
    
    /**
     * Returns 0 when the jid is not pinned, which is the same value as the code for a plain
     * contact.
     */
    public int getTopContactType (String threadId) {
        int type = 0;
        String sel = "jid=?";
        String[] selArgs = new String[] { threadId };
        Cursor c = mContext.getContentResolver().query(
        		UserDataMeta.TopContactsTable.CONTENT_URI, null, sel, selArgs, null);
        while (c.moveToNext()) {
        	type = c.getInt(c.getColumnIndex("type"));
        }
        c.close();
        return type;
    }

    public void removeTopContact(String threadId) {
        String sel = "jid=?";
        String[] selArgs = new String[] { threadId };
        mContext.getContentResolver().delete(UserDataMeta.TopContactsTable.CONTENT_URI, sel, selArgs);
    }

    /**
     * Stores the date string exactly as given, on the row matching this jid.
     */
    public void updateModifyDate(String threadId, String date) {
        ContentValues values = new ContentValues();
        values.put("modify_date", date);
        String sel = "jid=?";
        String[] selArgs = new String[] { threadId };
        mContext.getContentResolver().update(UserDataMeta.TopContactsTable.CONTENT_URI, values, sel, selArgs);
    }

    public List<String> getTopContactJidLists() {
        List<String> jids = new ArrayList<String>();
        Cursor cursor = mContext.getContentResolver().query(
                UserDataMeta.TopContactsTable.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            String participant = cursor.getString(cursor.getColumnIndex("jid"));
            if (participant.contains("@jeconference")) {
                jids.add(participant);
            }
        }
        cursor.close();
        return jids;
    }

    /**
     * Only rows whose name is null or empty are looked up again, one resolver update per row.
     */
    public void updateTopContactPinyins() {
        Cursor cursor = mContext.getContentResolver().query(
        		UserDataMeta.TopContactsTable.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String participant = cursor.getString(cursor.getColumnIndex("jid"));
            if (TextUtils.isEmpty(name)) {
            	updateTopContactPinyin(participant);
            }
        }
        cursor.close();
    }

    public void updateTopContactPinyin(String jid) {
        String name;
        if (jid.contains("@jeconference")) {
            name = mChatRoomHelper.getChatPinyinByJid(jid);
        } else {
            name = mContactHelper.getUserPinyinByJid(jid);
        }
        String sel = "jid=?";
        String[] selArgs = new String[] { jid };
        ContentValues values = new ContentValues();
        values.put("name", name);
        mContext.getContentResolver().update(UserDataMeta.TopContactsTable.CONTENT_URI, values, sel, selArgs);
    }

    /**
     * Converts the given room name with ChineseHelper.hanziToPinyin instead of looking it up, so
     * it works before the chat room record holds the new name.
     */
    public void updateTopContactPinyin(String jid, String roomName) {
        String sel = "jid=?";
        String[] selArgs = new String[] { jid };
        ContentValues values = new ContentValues();
        values.put("name", ChineseHelper.hanziToPinyin(roomName));
        mContext.getContentResolver().update(UserDataMeta.TopContactsTable.CONTENT_URI, values, sel, selArgs);
    }

    public boolean isTopContactExist(String jid) {
        boolean ret = false;
        if (TextUtils.isEmpty(jid)) {
            return ret;
        }
        String sel = "jid=?";
        String[] selArgs = new String[] { jid };
        Cursor cursor = mContext.getContentResolver().query(
                UserDataMeta.TopContactsTable.CONTENT_URI,
                null, sel, selArgs, null);
        ret = cursor.moveToNext();
        cursor.close();
        return ret;
    }
    
    /**
     * True when at least one pinned row has this type code.
     */
    public boolean isTopContactType(int type) {
    	String selection = "type=?";
    	String[] selectionArgs = new String[] {String.valueOf(type)};
    	Cursor cursor = mContext.getContentResolver().query(UserDataMeta.TopContactsTable.CONTENT_URI,
    			null, selection, selectionArgs, null);
    	boolean ret = cursor.moveToNext();
    	cursor.close();
    	return ret;
    }
    
    /**
     * The loop stores getCount on each pass, so the result is the number of matching rows, or 0
     * when there are none.
     */
    public int getTopContactCountByType(int type) {
    	String selection = "type=?";
    	String[] selectionArgs = new String[] {String.valueOf(type)};
    	Cursor cursor = mContext.getContentResolver().query(UserDataMeta.TopContactsTable.CONTENT_URI, 
    			null, selection, selectionArgs, null);
    	int count = 0;
    	while (cursor.moveToNext()) {
    		count = cursor.getCount();
    	}
    	cursor.close();
    	return count;
    }

}
