package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Unread counters, one row per participant (a contact, room or public account by bare JID, or a
 * fixed key such as "verfication_message").
 */
public class UnreadHelper {

    private static UnreadHelper mUnreadHelper;
    private Context mContext;

    public UnreadHelper(Context context) {
        mContext = context;
    }

    public static UnreadHelper getHelperInstance(Context context) {
        if (mUnreadHelper == null) {
            synchronized (UnreadHelper.class) {
                if (mUnreadHelper == null) {
                    mUnreadHelper = new UnreadHelper(context.getApplicationContext());
                }
            }
        }
        return mUnreadHelper;
    }

    private static String bare(String participant) {
        return participant == null ? null : StringUtils.parseBareAddress(participant);
    }

    public int getUnRead(String participant) {
        int unread = 0;
        Cursor c = mContext.getContentResolver().query(UserDataMeta.UnreadTable.CONTENT_URI,
                new String[]{"unread"}, "participant=?", new String[]{bare(participant)}, null);
        if (c != null) {
            if (c.moveToNext()) {
                unread = c.getInt(0);
            }
            c.close();
        }
        return unread;
    }

    /**
     * Adds count to the participant's counter; a count of 0 leaves it as it is.
     */
    public synchronized void updateUnRead(String participant, int count) {
        if (count == 0) {
            return;
        }
        setUnRead(participant, getUnRead(participant) + count);
    }

    /**
     * Sets the participant's counter to count, 0 to mark everything read.
     */
    public synchronized void deleteUnRead(String participant, int count) {
        setUnRead(participant, count);
    }

    /** Removes the participant's counter. */
    public void delete(String participant) {
        mContext.getContentResolver().delete(UserDataMeta.UnreadTable.CONTENT_URI,
                "participant=?", new String[]{bare(participant)});
    }

    private void setUnRead(String participant, int count) {
        ContentValues values = new ContentValues();
        values.put("participant", bare(participant));
        values.put("unread", count);
        // UNIQUE(participant) ON CONFLICT REPLACE: the row is replaced, not added.
        mContext.getContentResolver().insert(UserDataMeta.UnreadTable.CONTENT_URI, values);
    }
}
