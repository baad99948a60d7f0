/*
 * Stores chat messages in the messages table of a content provider and reads them back as
 * TextMessage objects, with each row identified by its packetid and grouped by the bare-address
 * participant. addMessage and insertOrUpdateOnQueryFirst turn a TextMessage into ContentValues,
 * formatting its timestamp as text with mMilliSecondFormat. getMessageList and getTextMessageById
 * parse that text back with the second or millisecond format. The remaining methods query, delete
 * or update rows by packetid or participant. One shared instance comes from getHelperInstance, and
 * both date formats are used only while holding mMilliSecondFormat's lock.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

/**
 * @description <p>
 *              用该类保存消息内容
 *              </p>
 */
public class MessageHelper
{
    private static final String TAG = MessageHelper.class.getSimpleName();
    /**
     * Holds the application context when built through getHelperInstance, so the shared instance
     * keeps no Activity alive; the public constructor keeps whatever context it is given.
     */
    private Context mContext;
    private static MessageHelper mMessageHelper;

    /**
     * Both formats zero-pad every field from year down, so stored strings sort chronologically as
     * text, which the "timestamp DESC" ordering relies on. Locale.ENGLISH keeps the digits ASCII
     * whatever the device locale.
     * The storing and the reading threads share them, so each use holds mMilliSecondFormat's lock.
     */
    DateFormat mMilliSecondFormat = new SimpleDateFormat(
        "yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);
    DateFormat mSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
        Locale.ENGLISH);

    public MessageHelper(Context c)
    {
        mContext = c;
    }

    /**
     * Lazily creates the single shared helper; only the first caller's context is used, and later
     * calls ignore c.
     */
    public static MessageHelper getHelperInstance(Context c)
    {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // threads that both passed the outer one from each building an instance.
        if (null == mMessageHelper)
        {
            synchronized (MessageHelper.class)
            {
                if (null == mMessageHelper)
                {
                    mMessageHelper = new MessageHelper(
                        c.getApplicationContext());
                }
            }
        }

        return mMessageHelper;
    }

    /**
     * Always inserts a new row, without checking whether the packetid is already stored;
     * insertOrUpdateOnQueryFirst is the path that checks first.
     */
    public void addMessage(TextMessage txtmsg)
    {
        ContentValues values = new ContentValues();

        values.put("packetid", txtmsg.getBid());
        // Smack's parseBareAddress drops the resource part, so "user@host/res" is stored as
        // "user@host"; queries by participant must use the same bare form to match.
        values.put("participant",
            StringUtils.parseBareAddress(txtmsg.getParticipant()));
        values.put("senderId", txtmsg.getSenderId());
        values.put("senderName", txtmsg.getSenderName());
        values.put("body", txtmsg.getBody());

        String time;
        // The lock on mMilliSecondFormat serialises use of the shared SimpleDateFormat, which
        // keeps parse state between calls.
        synchronized (mMilliSecondFormat)
        {
            time = mMilliSecondFormat.format(txtmsg.getTimeStamp());
        }

        values.put("timestamp", time);

        // Booleans are stored as 1 or 0, and the readers turn them back with "== 1", so any other
        // stored value reads as false.
        values.put("islocal", txtmsg.isLocal() ? 1 : 0);

        values.put("iserror", txtmsg.isError() ? 1 : 0);

        values.put("sendState", txtmsg.getSendState());
        values.put("direction", txtmsg.getDirection());

        mContext.getContentResolver()
            .insert(UserDataMeta.MessagesTable.CONTENT_URI, values);
    }

    /**
     * 入库时，先查询下是否已经存在于数据库，存在则更新，否则插入
     * 
     * @param txtmsg
     */
    public void insertOrUpdateOnQueryFirst(TextMessage txtmsg)
    {
        ContentValues values = new ContentValues();

        values.put("packetid", txtmsg.getBid());
        values.put("participant",
            StringUtils.parseBareAddress(txtmsg.getParticipant()));
        values.put("senderId", txtmsg.getSenderId());
        values.put("senderName", txtmsg.getSenderName());
        values.put("body", txtmsg.getBody());
        String time;
        synchronized (mMilliSecondFormat)
        {
            time = mMilliSecondFormat.format(txtmsg.getTimeStamp());
        }
        values.put("timestamp", time);

        values.put("islocal", txtmsg.isLocal() ? 1 : 0);
        values.put("iserror", txtmsg.isError() ? 1 : 0);
        values.put("sendState", txtmsg.getSendState());
        values.put("direction", txtmsg.getDirection());

        // The existence check and the following write are two separate resolver calls keyed by the
        // same packetid; a match is updated with every column, otherwise a new row is inserted.
        if (isExist(txtmsg))
        {
            String where = "packetid=?";
            String[] selectionArgs = new String[] { txtmsg.getBid() };
            mContext.getContentResolver().update(
                UserDataMeta.MessagesTable.CONTENT_URI, values, where,
                selectionArgs);
        }
        else
        {
            mContext.getContentResolver()
                .insert(UserDataMeta.MessagesTable.CONTENT_URI, values);
        }
    }

    public boolean isExist(TextMessage txtmsg)
    {
        String selection = "packetid=?";
        String[] selectionArgs = new String[] { txtmsg.getBid() };
        Cursor c = mContext.getContentResolver().query(UserDataMeta.MessagesTable.CONTENT_URI,
            null, selection, selectionArgs, null);
        boolean ret = false;
        // The loop stops at the first row, so the result only says whether at least one row has
        // this packetid.
        while (c.moveToNext())
        {
            ret = true;
            break;
        }
        c.close();
        return ret;
    }

    /**
     * @description <p>
     *              根据会话对象，返回消息列表
     *              <p>
     * @param participant
     *            关联成员
     * @return 消息列表
     */
    public List<TextMessage> getMessageList(String participant, int limit,
        int offset)
    {
        // Returns one page of a conversation in oldest-to-newest order; with limit 20 and offset 0
        // it fetches the 20 newest rows, and offset 20 fetches the next 20 older ones.
        List<TextMessage> list = new ArrayList<TextMessage>();

        String selection = "participant=?";
        // The participant is reduced to its bare address to match how addMessage stores it.
        String[] selectionArgs = new String[] { StringUtils.parseBareAddress(participant) };
        // LIMIT and OFFSET travel inside the sort-order text, so they take effect only because
        // that text ends the query the provider builds; ordering the text timestamps works because
        // the zero-padded format sorts chronologically.
        String sortOrder = "timestamp" + " DESC" + " LIMIT "
                           + limit + " OFFSET " + offset;
        Cursor c = mContext.getContentResolver().query(UserDataMeta.MessagesTable.CONTENT_URI,
            null, selection, selectionArgs, sortOrder);

        while (c.moveToNext())
        {
            String packetID = c.getString(c.getColumnIndex("packetid"));
            String senderId = c.getString(c.getColumnIndex("senderId"));
            String senderName = c.getString(c.getColumnIndex("senderName"));
            String body = c.getString(c.getColumnIndex("body"));
            String tmp = c.getString(c.getColumnIndex("timestamp"));

            boolean isLocal = c.getInt(c.getColumnIndex("islocal")) == 1;
            boolean isError = c.getInt(c.getColumnIndex("iserror")) == 1;
            int sendState = c.getInt(c.getColumnIndex("sendState"));
            int direction = c.getInt(c.getColumnIndex("direction"));

            TextMessage txtmsg = new TextMessage(packetID);

            // Each returned message carries the participant exactly as the caller passed it, not
            // the bare address held in the row.
            txtmsg.setParticipant(participant);
            txtmsg.setSenderId(senderId);
            txtmsg.setSenderName(senderName);
            txtmsg.setBody(body);
            try
            {
                synchronized (mMilliSecondFormat)
                {
                    // Timestamps that DateUtils.isSecondTime accepts are parsed with the seconds
                    // format and all others with the millisecond format, so rows in either format
                    // can be read.
                    if (tmp != null && DateUtils.isSecondTime(tmp))
                    {
                        txtmsg.setTimeStamp(mSecondFormat.parse(tmp));
                    }
                    else
                    {
                        txtmsg.setTimeStamp(mMilliSecondFormat.parse(tmp));
                    }
                }
            }
            catch (ParseException e)
            {
                // A timestamp that fails to parse is only printed; the message is still added,
                // just without a timestamp set from this row.
                e.printStackTrace();
            }

            txtmsg.setLocal(isLocal);
            txtmsg.setError(isError);
            txtmsg.setSendState(sendState);
            txtmsg.setDirection(direction);
            list.add(txtmsg);
        }
        c.close();
        // Reversing the newest-first page puts the oldest message first, the order the page is
        // returned in.
        Collections.reverse(list);
        return list;
    }

    /** 删除某人的所有消息 */
    public void delMessages(String participant)
    {
        // The participant is matched as given, while stored rows hold the bare address, so callers
        // must pass the bare form to delete anything.
        String where = "participant=?";
        String[] selectionArgs = new String[] { participant };
        mContext.getContentResolver().delete(UserDataMeta.MessagesTable.CONTENT_URI,
            where, selectionArgs);
    }

    /** 根据消息ID删除某条消息 */
    public void delMessagesByMessageId(String messageId)
    {
        // Removes every row with this packetid, whether that is none, one or several.
        String where = "packetid=?";
        String[] selectionArgs = new String[] { messageId };
        mContext.getContentResolver().delete(UserDataMeta.MessagesTable.CONTENT_URI,
            where, selectionArgs);
    }

    public int getCount()
    {
        // Counts every row of the messages table by fetching a full cursor over it.
        Cursor c = mContext.getContentResolver().query(
            UserDataMeta.MessagesTable.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    public void updateMessage(TextMessage txtmsg)
    {
        // Writes only sendState; every other column of the matching rows is left as it is.
        ContentValues values = new ContentValues();
        values.put("sendState", txtmsg.getSendState());
        String where = "packetid=?";
        String[] selectionArgs = new String[] { txtmsg.getBid() };
        mContext.getContentResolver().update(UserDataMeta.MessagesTable.CONTENT_URI,
            values, where, selectionArgs);
    }

    /** 将发送方向上状态为1或2的消息的发送状态更新为5 */
    public void updateMessageSendState()
    {
        // Only packetid is fetched, since each match is rewritten by id through updateMessage.
        String[] projection = { "packetid" };
        String selection = "direction" + "=? and ("
                           + "sendState" + "=? or "
                           + "sendState" + "=?)";
        String[] selectionArgs = new String[] {
            String.valueOf(Constant.SEND_MESSAGE),
            String.valueOf(1),
            String.valueOf(2) };
        Cursor c = mContext.getContentResolver().query(UserDataMeta.MessagesTable.CONTENT_URI,
            projection, selection, selectionArgs, null);

        while (c.moveToNext())
        {
            String packetID = c.getString(0);
            TextMessage textMessage = new TextMessage(packetID);
            textMessage.setSendState(5);

            // Each matching row gets its own update call with a TextMessage that holds only its id
            // and the new state, so n matches mean n separate updates.
            updateMessage(textMessage);
        }
        c.close();
    }

    /**
     * The method is synchronized on the helper instance, separately from the date-format lock
     * taken inside it.
     */
    public synchronized TextMessage getTextMessageById(String id)
    {
        TextMessage txtmsg = null;

        String selection = "packetid=?";
        String[] selectionArgs = new String[] { id };

        // A null id skips the query and returns null, as does an id with no stored row.
        if (id != null)
        {
            Cursor c = mContext.getContentResolver().query(
                UserDataMeta.MessagesTable.CONTENT_URI, null, selection, selectionArgs, null);

            // If several rows share the id, each overwrites txtmsg, so the last row returned is
            // the one kept.
            while (c.moveToNext())
            {
                String participant = c.getString(c
                    .getColumnIndex("participant"));
                String packetID = c.getString(c
                    .getColumnIndex("packetid"));
                String senderId = c.getString(c
                    .getColumnIndex("senderId"));
                String senderName = c.getString(c
                    .getColumnIndex("senderName"));
                String body = c.getString(c.getColumnIndex("body"));
                String tmp = c.getString(c
                    .getColumnIndex("timestamp"));

                boolean isLocal = c.getInt(c
                    .getColumnIndex("islocal")) == 1;
                boolean isError = c.getInt(c
                    .getColumnIndex("iserror")) == 1;
                int sendState = c.getInt(c
                    .getColumnIndex("sendState"));
                int direction = c.getInt(c
                    .getColumnIndex("direction"));

                txtmsg = new TextMessage(packetID);

                txtmsg.setParticipant(participant);
                txtmsg.setSenderId(senderId);
                txtmsg.setSenderName(senderName);
                txtmsg.setBody(body);

                // Besides the parsed timestamp, the same column is also converted by
                // DateUtils.dateTime2Millisecond and stored through setTime.
                txtmsg.setTime(DateUtils.dateTime2Millisecond(c.getString(c
                    .getColumnIndex("timestamp"))));
                try
                {
                    // The same seconds-or-milliseconds choice as in getMessageList is used here
                    // under the same lock.
                    synchronized (mMilliSecondFormat)
                    {
                        if (tmp != null && DateUtils.isSecondTime(tmp))
                        {
                            txtmsg.setTimeStamp(mSecondFormat.parse(tmp));
                        }
                        else
                        {
                            txtmsg.setTimeStamp(mMilliSecondFormat.parse(tmp));
                        }
                    }
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                txtmsg.setLocal(isLocal);
                txtmsg.setError(isError);
                txtmsg.setSendState(sendState);
                txtmsg.setDirection(direction);
            }
            c.close();
        }
        return txtmsg;
    }

    /** 根据packetID检测消息是否已经存在 */
    public boolean isMessagePacketIdExist(String packetId)
    {
        boolean ret = false;
        // A null packetId reports false without querying.
        if (packetId == null)
        {
            return ret;
        }

        String selection = "packetid=?";
        String[] selectionArgs = new String[] { packetId };
        Cursor c = null;

        try
        {
            c = mContext.getContentResolver().query(UserDataMeta.MessagesTable.CONTENT_URI,
                null, selection, selectionArgs, null);
            while (c.moveToNext())
            {
                ret = true;
                break;
            }
            c.close();
        }
        catch (Exception e)
        {
            // Any failure during the query or scan is printed and reported as false, and the
            // cursor is closed if it was opened.
            e.printStackTrace();
            ret = false;
            if (c != null)
            {
                c.close();
            }
        }

        return ret;
    }

    /** 根据PACKETID获取消息内容 */
    public String getMessageBody(String id)
    {
        // A null or empty id, or an id with no row, gives "" rather than null.
        String body = "";
        if (!TextUtils.isEmpty(id))
        {
            String[] projection = { "body" };

            String where = "packetid=?";
            String[] selectionArgs = new String[] { id };

            Cursor c = mContext.getContentResolver().query(
                UserDataMeta.MessagesTable.CONTENT_URI, projection, where, selectionArgs, null);

            // Every matching row overwrites body, so the last row's value is returned.
            while (c.moveToNext())
            {
                body = c.getString(0);
            }
            c.close();
        }

        return body;
    }

    /** 根据PACKETID获取发送者昵称 */
    public String getSenderName(String id)
    {
        // Follows the same rules as getMessageBody: "" for a null, empty or unknown id, and the
        // last row wins.
        String name = "";
        if (!TextUtils.isEmpty(id))
        {
            String[] projection = { "senderName" };

            String where = "packetid=?";
            String[] selectionArgs = new String[] { id };

            Cursor c = mContext.getContentResolver().query(
                UserDataMeta.MessagesTable.CONTENT_URI, projection, where, selectionArgs, null);

            while (c.moveToNext())
            {
                name = c.getString(0);
            }
            c.close();
        }

        return name;
    }

    /** 根据PACKETID获取发送者ID */
    public String getSenderId(String id)
    {
        // Follows the same rules as getMessageBody, reading the senderId column instead.
        String senderId = "";

        if (!TextUtils.isEmpty(id))
        {
            String[] projection = { "senderId" };

            String where = "packetid=?";
            String[] selectionArgs = new String[] { id };

            Cursor c = mContext.getContentResolver().query(
                UserDataMeta.MessagesTable.CONTENT_URI, projection, where, selectionArgs, null);

            while (c.moveToNext())
            {
                senderId = c.getString(0);
            }
            c.close();
        }

        return senderId;
    }
}
