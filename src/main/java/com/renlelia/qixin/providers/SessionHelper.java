package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.service.Session;
import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.utils.PrefUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A single shared helper over the sessions table behind UserDataMeta.SessionsTable.CONTENT_URI.
 * Every lookup and write matches rows by participant. Getters that return a single value keep the
 * last matching row when several exist.
 */
public class SessionHelper {

    private static final String TAG = SessionHelper.class.getSimpleName();

    private Context mContext;

    private static SessionHelper mSessionHelper;

    public static final int RECENT_CONTACT_WITH_GROUP = 0;
    public static final int RECENT_CONTACT_WITHOUT_GROUP = 1;
    
    // 时间戳
    DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

    /**
     * Constructing directly gives a separate instance that keeps the context exactly as passed,
     * not the application context.
     */
    public SessionHelper(Context context) {
        this.mContext = context;
    }

    public static SessionHelper getHelperInstance(Context context) {
        if (mSessionHelper == null) {
            synchronized (SessionHelper.class) {
                if (mSessionHelper == null) {
                    // The application context is kept so the shared instance never holds an
                    // Activity. The first caller's context wins, and later arguments are ignored.
                    mSessionHelper = new SessionHelper(context.getApplicationContext());
                }
            }
        }
        return mSessionHelper;
    }

    /**
     * 新增、更新Session
     */
    public void addSession(Session session) {
        ContentValues values = new ContentValues();
        String participant = session.getParticipant();
        values.put("participant", participant);
        values.put("session_id", session.getSessionId());
        values.put("mimetype", session.getMimeType());
        values.put("lastmessage", session.getLastMessage());
        values.put("lastmessage_owner", session.getLastMessageOwner());
        values.put("send_state", session.getSendState());
        values.put("sender_id", session.getSenderId());
        // Timestamps are stored as text in this pattern, and every "timestamp DESC" sort in this
        // class compares those strings. That only matches time order because each field is
        // zero-padded and the fields run from year down to second. Locale.ENGLISH keeps the digits
        // ASCII whatever the device locale, so the readers below can parse them back with the same
        // df.
        String timeStamp = df.format(session.getTimeStamp());
        values.put("timestamp", timeStamp);
        values.put("unread", session.getUnRead());
        values.put("participant_name", session.getParticipantName());
        values.put("member_count", session.getMemberCount());
        values.put("remind_me_flag", session.getRemindMeFlag());
        values.put("_priority", session.getPriority());
        values.put("show_session_flag", session.getShowSessionFlag());
        values.put("top_timestamp_flag", session.getTopStamp());
        String selection = "participant=?";
        String[] selectionArgs = { participant };
        // isSessionExist returns false for a null or empty participant, so such a session is
        // always inserted, never updated.
        if (isSessionExist(participant)) {
            int rowsUpdated = mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI,
                    values, selection, selectionArgs);
            if (rowsUpdated > 0) {
                Log.i(TAG, "addSession update success! participant = " + participant + ", result(rowsUpdated) = " + rowsUpdated);
            } else {
                Log.e(TAG, "addSession update fail! participant = " + participant);
            }
        } else {
            mContext.getContentResolver().insert(UserDataMeta.SessionsTable.CONTENT_URI, values);
        }
    }

    /**
     * 已存在则更新，否则新增
     */
    public void insertOrUpdateOnQueryFirst(Session session) {
        ContentValues values = new ContentValues();
        values.put("participant", session.getParticipant());
        values.put("mimetype", session.getMimeType());
        values.put("lastmessage", session.getLastMessage());
        String timeStamp = df.format(session.getTimeStamp());
        values.put("timestamp", timeStamp);
        values.put("unread", session.getUnRead());
        values.put("lastmessage_owner", session.getLastMessageOwner());
        values.put("send_state", session.getSendState());
        values.put("sender_id", session.getSenderId());
        values.put("remind_me_flag", session.getRemindMeFlag());
        values.put("_priority", session.getPriority());
        values.put("show_session_flag", session.getShowSessionFlag());
        values.put("top_timestamp_flag", session.getTopStamp());
        // isExist runs its query even for a null or empty participant. This path never writes
        // participant_name, member_count or session_id, so an update leaves them as they were and
        // an insert leaves them at their column defaults.
        if (this.isExist(session.getParticipant())) {
            String where = "participant=?";
            String selectionArgs[] = { session.getParticipant() };
            mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, where, selectionArgs);
        } else {
            mContext.getContentResolver().insert(UserDataMeta.SessionsTable.CONTENT_URI, values);
        }
    }

    /**
     * true:已存在 false:不存在
     */
    public boolean isExist(String participant) {
        boolean ret;
        String selection = "participant=?";
        String[] selectionArgs = { participant };
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, null,
                selection, selectionArgs, null);
        ret = cursor.moveToNext();
        cursor.close();
        return ret;
    }

    /**
     * 获取所有的未读
     */
    public int getTotalUnRead() {
        int unRead = 0;
        // The sort order has no effect on the sum. Every row is added, including rows with zero
        // unread.
        String sortOrder = "_id DESC";
        String[] projection = { "unread" };
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, projection,
                null, null, sortOrder);
        while (cursor.moveToNext()) {
            unRead = unRead + cursor.getInt(0);
        }
        cursor.close();
        return unRead;
    }

    /**
     * 获取未读信息：未读会话数、未读总数、最新未读会话的名称和最后消息
     */
    public String[] getUnReadInfo() {
        String unReadInfo[] = null;
        String projection[] = new String[] { "unread",
                "participant_name", "lastmessage" };
        String selection = "unread > 0";
        String sortOrder = "timestamp DESC";
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, projection,
                selection, null, sortOrder);
        if (cursor != null) {
            int unreader = cursor.getCount();
            int unread = 0;
            String lastMessageFrom = "";
            String lastMessage = "";
            // On an empty cursor, moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and the result is {"0", "0", "", ""}. The result is null only when the query
            // returns no cursor.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                unread += cursor.getInt(0);
                // Under the timestamp sort, position 0 is the newest unread session, so only its
                // name and last message are reported. For example, rows with unread 3 and 2 give
                // {"2", "5", first row's name, first row's message}.
                if (cursor.getPosition() == 0) {
                    lastMessageFrom = cursor.getString(1);
                    lastMessage = cursor.getString(2);
                }
                cursor.moveToNext();
            }
            unReadInfo = new String[] { String.valueOf(unreader), String.valueOf(unread), lastMessageFrom,
                    lastMessage };
            cursor.close();
        }
        return unReadInfo;
    }

    /**
     * 获取一个参与者的未读，参与者为空时获取全部未读
     */
    public int getUnReadCount(String participant) {
        Cursor cursor = null;
        int unread = 0;
        String projection[] = new String[] { "unread" };
        String sortOrder = "timestamp DESC";
        String selection;
        // An empty or null participant sums unread across all sessions rather than returning zero.
        if (!TextUtils.isEmpty(participant)) {
            selection = "unread > 0 AND participant=?";
            cursor = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, projection,
                    selection, new String[] { participant }, sortOrder);
        } else {
            selection = "unread > 0";
            cursor = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, projection,
                    selection, null, sortOrder);
        }
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                unread += cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return unread;
    }

    /**
     * 有未读消息的会话数
     */
    public int getTotalParticipant() {
        int num = 0;
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, null,
                null, null, null);
        while (cursor.moveToNext()) {
            String msgbody = cursor.getString(cursor.getColumnIndex("lastmessage"));
            int unRead = cursor.getInt(cursor.getColumnIndex("unread"));
            // Only a null lastmessage is excluded. A session cleared by clearLastMessage holds ""
            // and still counts if it has unread messages.
            if (msgbody != null && unRead > 0) {
                num++;
            }
        }
        cursor.close();
        return num;
    }

    /**
     * 获取会话
     */
    public Session getSession(String participant) {
        Session session = null;
        String selection = "participant=?";
        String[] selectionArgs = { participant };
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, null,
                selection, selectionArgs, null);
        // A session is built only when exactly one row matches, so zero rows and duplicate rows
        // both return null. getSingleSession instead keeps the last of any matching rows.
        if (cursor.getCount() == 1) {
            cursor.moveToNext();
            String participantName = cursor.getString(cursor
                    .getColumnIndex("participant_name"));
            String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
            String msgbody = cursor.getString(cursor.getColumnIndex("lastmessage"));
            int mimetype = cursor.getInt(cursor.getColumnIndex("mimetype"));
            String tmp = cursor.getString(cursor.getColumnIndex("timestamp"));
            int unRead = cursor.getInt(cursor.getColumnIndex("unread"));
            int count = cursor.getInt(cursor.getColumnIndex("member_count"));
            String lastMsgOwner = cursor.getString(cursor
                    .getColumnIndex("lastmessage_owner"));
            int sendState = cursor.getInt(cursor.getColumnIndex("send_state"));
            String senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
            int remindMeFlag = cursor.getInt(cursor.getColumnIndex("remind_me_flag"));
            int priority = cursor.getInt(cursor.getColumnIndex("_priority"));
            int showSessionFlag = cursor.getInt(cursor
                    .getColumnIndex("show_session_flag"));
            session = new Session(participant);
            session.setParticipantName(participantName);
            session.setSessionId(sessionId);
            session.setMimeType(mimetype);
            session.setLastMessage(msgbody);
            session.setUnRead(unRead);
            session.setMemberCount(count);
            session.setLastMessageOwner(lastMsgOwner);
            session.setSenderId(senderId);
            session.setSendState(sendState);
            session.setRemindMeFlag(remindMeFlag);
            session.setPriority(priority);
            session.setShowSessionFlag(showSessionFlag);
            try {
                // If parsing fails, the session keeps whatever timestamp its constructor gave it
                // and is still returned.
                session.setTimeStamp(df.parse(tmp));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return session;
    }

    /**
     * 清除未读
     */
    public void deleteUnRead(String participant) {
        // An empty participant is ignored instead of being sent as a query argument.
        if (!TextUtils.isEmpty(participant)) {
            ContentValues values = new ContentValues();
            values.put("unread", 0);
            String where = "participant=?";
            String selectionArgs[] = { participant };
            mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, where, selectionArgs);
        }
    }

    /**
     * 将参与者的提醒我标识清0
     */
    public void deleteRemind(String participant) {
        ContentValues values = new ContentValues();
        values.put("remind_me_flag", 0);
        String where = "participant=?";
        String selectionArgs[] = { participant };
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * 清空会话最后的消息
     */
    public void clearLastMessage(String participant) {
        ContentValues values = new ContentValues();
        // The field is cleared to an empty string, not NULL. getRecentContactCount therefore drops
        // this row, while getTotalParticipant still counts it.
        values.put("lastmessage", "");
        String where = "participant=?";
        String selectionArgs[] = { participant };
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * 删除Session
     */
    public void delSession(String participant) {
        String where = "participant=?";
        String selectionArgs[] = { participant };
        mContext.getContentResolver().delete(UserDataMeta.SessionsTable.CONTENT_URI, where, selectionArgs);
    }

    /**
     * 删除参与者为null的
     */
    public void delNullSession() {
        String where = "participant IS NULL";
        String selectionArgs[] = null;
        mContext.getContentResolver().delete(UserDataMeta.SessionsTable.CONTENT_URI, where, selectionArgs);
    }

    /**
     * 更新参与者最后的消息
     */
    public void updateLastMsg(String participant, String lastMsg) {
        ContentValues values = new ContentValues();
        values.put("lastmessage", lastMsg);
        String where = "participant=?";
        String selectionArgs[] = { participant };
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * 更新参与者最后的系统消息
     */
    public void updateLastMsg(SystemMessage systemMessage) {
        ContentValues values = new ContentValues();
        String timeStamp = df.format(systemMessage.getTimeStamp());
        values.put("lastmessage", systemMessage.getBody());
        values.put("mimetype", 6);
        // The boolean is stored as 1 or 0. The row is matched by the message's sender, so a sender
        // with no session row leaves the table unchanged.
        values.put("remind_me_flag", (systemMessage.isRemindMe() ? 1 : 0));
        values.put("timestamp", timeStamp);
        String where = "participant=?";
        String selectionArgs[] = { systemMessage.getSender() };
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, where, selectionArgs);
    }
    
    /**
     * 更新参与者最后的消息
     */
    public void updateLastMsg(String participant, String senderName, String senderId, String lastMsg, int sendState) {
        ContentValues values = new ContentValues();
        values.put("lastmessage", lastMsg);
        values.put("lastmessage_owner", senderName);
        values.put("sender_id", senderId);
        values.put("send_state", sendState);
        String where = "participant=?";
        String selectionArgs[] = { participant };
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * 更新Session
     */
    public void updateLastMsg(Session session) {
        ContentValues values = new ContentValues();
        String timeStamp = df.format(session.getTimeStamp());
        values.put("lastmessage", session.getLastMessage());
        values.put("session_id", session.getSessionId());
        values.put("sender_id", session.getSenderId());
        values.put("mimetype", session.getMimeType());
        values.put("timestamp", timeStamp);
        values.put("unread", session.getUnRead());
        values.put("lastmessage_owner", session.getLastMessageOwner());
        String where = "participant=?";
        String selectionArgs[] = { session.getParticipant() };
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * 更新参与者最后的系统消息
     */
    public void updateLastSystemMsg(String participant, String lastMsg) {
        ContentValues values = new ContentValues();
        values.put("lastmessage", lastMsg);
        // The owner is blanked so no sender name from an earlier message stays next to the system
        // text.
        values.put("lastmessage_owner", "");
        String where = "participant=?";
        String selectionArgs[] = { participant };
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * 根据参与者的JID更改发送状态
     */
    public void updateSendState(String participant, int sendState) {
        ContentValues values = new ContentValues();
        values.put("send_state", sendState);
        // 只更新发送状态不为2的记录
        String where = "participant=? and send_state!=2";
        String selectionArgs[] = { participant };
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * 更新参与者姓名
     */
    public void updateParticipantName(String participant, String name) {
        // Both values must be non-empty, so this can neither clear a name nor touch a row keyed by
        // an empty participant.
        if (!TextUtils.isEmpty(participant) && !TextUtils.isEmpty(name)) {
            ContentValues values = new ContentValues();
            values.put("participant_name", name);
            String where = "participant=?";
            String selectionArgs[] = { participant };
            mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, where, selectionArgs);
        }
    }

    /**
     * 更新成员数量
     */
    public void updateMemberCount(String participant, int count) {
        ContentValues values = new ContentValues();
        values.put("member_count", count);
        String where = "participant=?";
        String selectionArgs[] = { participant };
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * 更新提醒我flag
     */
    public void updateRemindFlag(String participant) {
        if (!TextUtils.isEmpty(participant)) {
            // The flag is read from the same rows it is then written back to. If several rows
            // match, the last one's value is written to all of them.
            int flag = getRemindFlagByJID(participant);
            ContentValues values = new ContentValues();
            values.put("remind_me_flag", flag);
            String where = "participant=?";
            String selectionArgs[] = { participant };
            mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, where, selectionArgs);
        }
    }

    /**
     * 根据参与者的JID获取提醒我Flag
     */
    public int getRemindFlagByJID(String participant) {
        int flag = 0;
        String where = "participant=?";
        String selectionArgs[] = { participant };
        Cursor c = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, null,
                where, selectionArgs, null);
        // With no matching row the flag stays 0; with several rows the last one read wins.
        while (c.moveToNext()) {
            flag = c.getInt(c.getColumnIndex("remind_me_flag"));
        }
        c.close();
        return flag;
    }

    /**
     * 根据参与者的JID获取参与者名称
     */
    public String getSessionNameByJID(String participant) {
        String participantName = null;
        // Only null is checked here, so an empty participant is still queried. null is returned
        // when no row matches.
        if (participant != null) {
            String[] projection = new String[] { "participant_name" };
            String where = "participant=?";
            String selectionArgs[] = { participant };
            Cursor c = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI,
                    projection, where, selectionArgs, null);
            while (c.moveToNext()) {
                participantName = c.getString(0);
            }
            c.close();
        }
        return participantName;
    }

    /**
     * 根据参与者的JID获取最后一条消息
     */
    public String getLastMessageByJID(String participant) {
        String lastMessage = "";
        if (!TextUtils.isEmpty(participant)) {
            String[] projection = new String[] { "lastmessage" };
            String where = "participant=?";
            String selectionArgs[] = { participant };
            Cursor c = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI,
                    projection, where, selectionArgs, null);
            // With no row the result stays "", but a stored NULL comes back as null.
            while (c.moveToNext()) {
                lastMessage = c.getString(0);
            }
            c.close();
        }
        return lastMessage;
    }

    /**
     * 分页获取会话链表
     */
    public List<Session> getSessionLists(int limit, int offset) {
        List<Session> sessions = new ArrayList<Session>();
        // ContentResolver.query has no limit argument, so paging is carried in the sort string.
        // limit and offset are ints, so only digits are spliced in. For example, limit 20 with
        // offset 40 gives "timestamp DESC LIMIT 20 OFFSET 40", which is the 41st to 60th newest
        // sessions.
        String sortOrder = "timestamp DESC LIMIT " + limit + " OFFSET " + offset;
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, null,
                null, null, sortOrder);
        while (cursor.moveToNext()) {
            String participantName = cursor.getString(cursor
                    .getColumnIndex("participant_name"));
            String participant = cursor.getString(cursor.getColumnIndex("participant"));
            String msgbody = cursor.getString(cursor.getColumnIndex("lastmessage"));
            int mimetype = cursor.getInt(cursor.getColumnIndex("mimetype"));
            String tmp = cursor.getString(cursor.getColumnIndex("timestamp"));
            int unRead = cursor.getInt(cursor.getColumnIndex("unread"));
            int remindMeFlag = cursor.getInt(cursor.getColumnIndex("remind_me_flag"));
            Session session = new Session(participant);
            session.setParticipantName(participantName);
            session.setMimeType(mimetype);
            session.setLastMessage(msgbody);
            session.setUnRead(unRead);
            session.setRemindMeFlag(remindMeFlag);
            try {
                session.setTimeStamp(df.parse(tmp));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            sessions.add(session);
        }
        cursor.close();
        return sessions;
    }

    /**
     * 获取会话JID链表
     */
    public List<String> getSessionJidLists(boolean isChatroom) {
        List<String> jids = new ArrayList<String>();
        Cursor cursor = mContext.getContentResolver()
                .query(UserDataMeta.SessionsTable.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            String participant = cursor.getString(cursor.getColumnIndex("participant"));
            if (participant == null) {
                continue;
            }
            // Chat rooms are told apart only by "@jeconference" in the participant string, so each
            // row with a participant lands in exactly one of the two lists.
            if (isChatroom) {
                if (participant.contains("@jeconference")) {
                    jids.add(participant);
                }
            } else {
                if (!participant.contains("@jeconference")) {
                    jids.add(participant);
                }
            }
        }
        cursor.close();
        return jids;
    }

    /**
     * 获取session
     */
    public Session getSingleSession(String participant) {
        Session session = null;
        String where = "participant=?";
        String selectionArgs[] = { participant };
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, null,
                where, selectionArgs, null);
        // Unlike getSession, duplicate rows do not yield null; the last one overwrites the earlier
        // ones. Session id, member count, owner and send state are not read here.
        while (cursor.moveToNext()) {
            String participantName = cursor.getString(cursor
                    .getColumnIndex("participant_name"));
            String msgbody = cursor.getString(cursor.getColumnIndex("lastmessage"));
            String senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
            int mimetype = cursor.getInt(cursor.getColumnIndex("mimetype"));
            String tmp = cursor.getString(cursor.getColumnIndex("timestamp"));
            int unRead = cursor.getInt(cursor.getColumnIndex("unread"));
            int remindMeFlag = cursor.getInt(cursor.getColumnIndex("remind_me_flag"));
            int priority = cursor.getInt(cursor.getColumnIndex("_priority"));
            int showSessionFlag = cursor.getInt(cursor.getColumnIndex("show_session_flag"));
            session = new Session(participant);
            session.setParticipantName(participantName);
            session.setSenderId(senderId);
            session.setMimeType(mimetype);
            session.setLastMessage(msgbody);
            session.setUnRead(unRead);
            session.setRemindMeFlag(remindMeFlag);
            session.setPriority(priority);
            session.setShowSessionFlag(showSessionFlag);
            try {
                session.setTimeStamp(df.parse(tmp));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return session;
    }

    /**
     * 获取session_id
     */
    public String getSessionId(String participant) {
        // Returns "" for an empty participant or when no row matches; with several rows the last
        // one wins.
        String sessionId = "";
        if (!TextUtils.isEmpty(participant)) {
            String[] projection = new String[] { "session_id" };
            String where = "participant=?";
            String selectionArgs[] = { participant };
            Cursor c = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI,
                    projection, where, selectionArgs, null);
            while (c.moveToNext()) {
                sessionId = c.getString(0);
            }
            c.close();
        }
        return sessionId;
    }

    /**
     * 获取sender_id
     */
    public String getSenderId(String participant) {
        // Returns "" for an empty participant or when no row matches; with several rows the last
        // one wins.
        String senderId = "";
        if (!TextUtils.isEmpty(participant)) {
            String[] projection = new String[] { "sender_id" };
            String where = "participant=?";
            String selectionArgs[] = { participant };
            Cursor c = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI,
                    projection, where, selectionArgs, null);
            while (c.moveToNext()) {
                senderId = c.getString(0);
            }
            c.close();
        }
        return senderId;
    }

    /**
     * 获取会话最后消息者的名字
     */
    public String getLastMessageOwner(String participant) {
        // Returns "" for an empty participant or when no row matches; with several rows the last
        // one wins.
        String name = "";
        if (!TextUtils.isEmpty(participant)) {
            String[] projection = new String[] { "lastmessage_owner" };
            String where = "participant=?";
            String selectionArgs[] = { participant };
            Cursor c = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI,
                    projection, where, selectionArgs, null);
            while (c.moveToNext()) {
                name = c.getString(0);
            }
            c.close();
        }
        return name;
    }

    /**
     * 查看是否是存在的session
     */
    public boolean isSessionExist(String participant) {
        boolean ret = false;
        // An empty participant counts as absent without running a query, and addSession relies on
        // this to choose insert.
        if (TextUtils.isEmpty(participant)) {
            return ret;
        }
        String selection = "participant=?";
        String[] selectionArgs = { participant };
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, null,
                selection, selectionArgs, null);
        ret = cursor.moveToNext();
        cursor.close();
        return ret;
    }

    /**
     * 会话优先值是否大于0
     */
    public boolean isPriority(String participant) {
        boolean isPriority = false;
        // Returns false for an empty participant, and also when the stored priority is zero or
        // below.
        if (!TextUtils.isEmpty(participant)) {
            String selection = "participant=? and _priority > 0";
            String[] selectionArgs = { participant };
            Cursor c = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, null,
                    selection, selectionArgs, null);
            isPriority = c.moveToNext();
            c.close();
        }
        return isPriority;
    }

    /**
     * 获取Session优先值
     */
    public int getSessionPriority(String participant) {
        int priority = 0;
        if (!TextUtils.isEmpty(participant)) {
            String[] projection = new String[] { "_priority" };
            String where = "participant=?";
            String[] selectionArgs = { participant };
            Cursor c = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, projection,
                    where, selectionArgs, null);
            while (c.moveToNext()) {
                priority = c.getInt(0);
            }
            c.close();
        }
        return priority;
    }

    /**
     * 获取所有Session的优先值总和
     */
    public int getTotalPriority() {
        int total = 0;
        String sortOrder = "_id DESC";
        String[] projection = { "_priority" };
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI, projection,
                null, null, sortOrder);
        while (cursor.moveToNext()) {
            String priority = cursor.getString(0);
            // A NULL or empty priority adds nothing to the total.
            if (TextUtils.isEmpty(priority)) {
                total += 0;
            } else {
                total += cursor.getInt(0);
            }
        }
        cursor.close();
        return total;
    }

    /**
     * 获取最近联系人Session的数量
     */
    public int getRecentContactCount(int type) {
        int count = 0;
        String selection;
        String[] selectionArgs;
        // Both branches exclude participants containing "conference" as well as the two fixed ids,
        // which must match stored values exactly as spelled. RECENT_CONTACT_WITHOUT_GROUP also
        // excludes "jepublic", and any other type takes the second branch. A NULL lastmessage
        // fails "!= ?" in SQL too, so such rows are not counted either.
        if (type == RECENT_CONTACT_WITHOUT_GROUP) {
            selection = "participant not like ? and "
                    + "participant not like ? and "
                    + "participant != ? and "
                    + "participant != ? and "
                    + "lastmessage != ?";
            selectionArgs = new String[] { "%conference%",
                    "%jepublic%",
                    "system_message", "verfication_message", "" };
        } else {
            selection = "participant not like ? and "
                    + "participant != ? and "
                    + "participant != ? and "
                    + "lastmessage != ?";
            selectionArgs = new String[] { "%conference%",
                    "system_message", "verfication_message", "" };
        }
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.SessionsTable.CONTENT_URI,
                new String[] { "_id" }, selection, selectionArgs, null);
        if (null != cursor) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * 更新顶置标识符
     */
    public void updateTopTimestamp(String participant, String stamp) {
        ContentValues values = new ContentValues();
        values.put("top_timestamp_flag", stamp);
        String selection = "participant=?";
        String[] selectionArgs = { participant };
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * 设置Session优先值
     */
    public void updateSessionPriority(Context context, String participant, int priority) {
        ContentValues values = new ContentValues();
        values.put("_priority", priority);
        // Only a positive priority stamps the pin time. Zero or a negative value writes the
        // priority alone and leaves top_timestamp_flag as it was; cancelSessionPriority clears
        // both.
        if (priority > 0) {
            // 写顶置的时间
            Date date = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
            String stamp = String.valueOf(date.getTime());
            values.put("top_timestamp_flag", stamp);
        }
        String selection = "participant=?";
        String[] selectionArgs = { participant };
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * 取消Session优先值
     */
    public void cancelSessionPriority(String participant) {
        ContentValues values = new ContentValues();
        values.put("_priority", 0);
        values.put("top_timestamp_flag", "");
        String selection = "participant=?";
        String[] selectionArgs = { participant };
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * 设置session是否显示在最近会话List的标示位
     */
    public void updateShowSessionFlag(String participant, int flag) {
        ContentValues values = new ContentValues();
        values.put("show_session_flag", flag);
        String selection = "participant=?";
        String[] selectionArgs = { participant };
        mContext.getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, selection,
                selectionArgs);
    }

    /**
     * Passing a null observer notifies every observer of the sessions URI. None of the write
     * methods in this class call this themselves.
     */
    public void notifyChanged() {
        if (mContext != null) {
            mContext.getContentResolver().notifyChange(UserDataMeta.SessionsTable.CONTENT_URI, null);
        }
    }
}
