/*
 * Maintains a per-conversation index over messages of every kind, through the content resolver,
 * keyed by the participant's bare jid. addMessage writes a row with a formatted time. The read
 * methods page through rows newest first and return light MessageKey entries. Offset lookup,
 * existence checks and paging all use one sort order, so an offset from getBaseMessageOffest lines
 * up with a page from getBaseMessageList.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.BaseMessage;
import com.renlelia.qixin.service.NewsMessage;
import com.renlelia.qixin.service.NonTextMessage;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.service.ValidateMsg;
import com.renlelia.qixin.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The basemessages table orders all messages of one conversation, whatever their kind. Each row
 * holds only the bid, the kind ("Text", "NonText", "OfflineFile", "System", "News", "Validate")
 * and the time; the message itself lives in the table of its kind and is reloaded from there by
 * the chat lists.
 */
public class BaseMessageHelper {

    private static BaseMessageHelper mBaseMessageHelper;
    private Context mContext;

    /**
     * Fixed-width fields, so ordering by the text column follows time order.
     * The storing and the reading threads share them, so each use holds mMilliSecondFormat's lock.
     */
    private DateFormat mMilliSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);
    /**
     * Used only to parse stored times that DateUtils.isSecondTime accepts; rows are always written
     * with mMilliSecondFormat.
     */
    private DateFormat mSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

    /** Newest first; rows with the same time keep their insertion order. */
    private static final String NEWEST_FIRST = "timestamp DESC, _id DESC";

    public BaseMessageHelper(Context context) {
        mContext = context;
    }

    public static BaseMessageHelper getHelperInstance(Context context) {
        if (mBaseMessageHelper == null) {
            synchronized (BaseMessageHelper.class) {
                if (mBaseMessageHelper == null) {
                    // Keeps the application context rather than the caller's, because the single
                    // instance lives as long as the process.
                    mBaseMessageHelper = new BaseMessageHelper(context.getApplicationContext());
                }
            }
        }
        return mBaseMessageHelper;
    }

    /**
     * A list entry that carries only what the chat lists need to reload the full message: its
     * bid, kind and time.
     */
    private static class MessageKey extends BaseMessage {
        /**
         * Only the bid is set here; getBaseMessageList fills kind, participant, time, direction
         * and the timestamp flag through the BaseMessage setters.
         */
        MessageKey(String bid) {
            this.bid = bid;
        }
    }

    /**
     * Checks subclasses in this order and stores the matching kind text. A message of none of
     * these classes stores its own getType value.
     */
    private static String typeOf(BaseMessage message) {
        if (message instanceof TextMessage) {
            return "Text";
        } else if (message instanceof NonTextMessage) {
            return "NonText";
        } else if (message instanceof OfflineFile) {
            return "OfflineFile";
        } else if (message instanceof SystemMessage) {
            return "System";
        } else if (message instanceof NewsMessage) {
            return "News";
        } else if (message instanceof ValidateMsg) {
            return "Validate";
        }
        return message.getType();
    }

    /**
     * Rows are keyed by bare jid, so a participant with a resource and one without address the
     * same conversation. Null stays null.
     */
    private static String bare(String jid) {
        return jid == null ? null : StringUtils.parseBareAddress(jid);
    }

    /**
     * Adds (or, for a known bid, replaces) the entry of a message in the conversation with
     * participant.
     */
    public void addMessage(BaseMessage message, String participant) {
        ContentValues values = new ContentValues();
        values.put("bid", message.getBid());
        values.put("participant", bare(participant));
        values.put("msgtype", typeOf(message));
        Date stamp = message.getTimeStamp();
        // Time comes from the Date stamp first, then from the millisecond time field, and from the
        // current clock when that field is 0.
        if (stamp == null) {
            stamp = new Date(message.getTime() != 0 ? message.getTime() : System.currentTimeMillis());
        }
        synchronized (mMilliSecondFormat) {
            // Every stored time is 23 characters (4 + 1 + 2 + 1 + 2 + 1 + 2 + 1 + 2 + 1 + 2 + 1 +
            // 3), so sorting the text column matches time order.
            values.put("timestamp", mMilliSecondFormat.format(stamp));
        }
        // Stored as 1 or 0; getBaseMessageList reads only 1 as true.
        values.put("isshowtimestamp", message.isShowTimeStamp() ? 1 : 0);
        values.put("direction", message.getDirection());
        mContext.getContentResolver().insert(UserDataMeta.BaseMessageTable.CONTENT_URI, values);
    }

    /**
     * One page of a conversation: limit entries, skipping the offset newest ones, returned oldest
     * first. Each entry holds the bid, kind and time only.
     */
    public List<BaseMessage> getBaseMessageList(String participant, int limit, int offset) {
        List<BaseMessage> list = Collections.synchronizedList(new ArrayList<BaseMessage>());
        // This column order fixes the cursor indexes 0 to 4 read below.
        String[] projection = {"bid", "msgtype", "timestamp", "direction", "isshowtimestamp"};
        Cursor c = mContext.getContentResolver().query(UserDataMeta.BaseMessageTable.CONTENT_URI,
                projection, "participant=?", new String[]{bare(participant)},
                NEWEST_FIRST + " LIMIT " + limit + " OFFSET " + offset);
        if (c == null) {
            return list;
        }
        while (c.moveToNext()) {
            MessageKey key = new MessageKey(c.getString(0));
            key.setType(c.getString(1));
            // The participant is kept as the caller passed it, not in its bare form.
            key.setParticipant(participant);
            String time = c.getString(2);
            try {
                synchronized (mMilliSecondFormat) {
                    // Parsed with the seconds format when DateUtils.isSecondTime accepts the text,
                    // otherwise with the milliseconds format. A null time leaves the entry without
                    // a timestamp.
                    if (time != null && DateUtils.isSecondTime(time)) {
                        key.setTimeStamp(mSecondFormat.parse(time));
                    } else if (time != null) {
                        key.setTimeStamp(mMilliSecondFormat.parse(time));
                    }
                }
            } catch (ParseException e) {
                // Unparsable text is only logged; the entry is still added, without a time.
                e.printStackTrace();
            }
            key.setDirection(c.getInt(3));
            key.setShowTimeStamp(c.getInt(4) == 1);
            list.add(key);
        }
        c.close();
        Collections.reverse(list);
        return list;
    }

    /**
     * How many entries of the conversation are newer than the message with this bid, so that the
     * newest offset + 1 entries include it. 0 when it is the newest or is not found.
     */
    public int getBaseMessageOffest(String participant, String bid) {
        if (TextUtils.isEmpty(participant) || TextUtils.isEmpty(bid)) {
            return 0;
        }
        int offset = 0;
        Cursor c = mContext.getContentResolver().query(UserDataMeta.BaseMessageTable.CONTENT_URI,
                new String[]{"bid"}, "participant=?", new String[]{bare(participant)}, NEWEST_FIRST);
        if (c == null) {
            return 0;
        }
        int position = 0;
        while (c.moveToNext()) {
            if (bid.equals(c.getString(0))) {
                // Position counts the entries newer than the match. With bids c, b, a newest
                // first, bid a sits at position 2, and a page with offset 2 starts at a.
                offset = position;
                break;
            }
            position++;
        }
        c.close();
        return offset;
    }

    /**
     * Whether the page (limit entries after the offset newest) holds the message with this bid.
     */
    public boolean isMessageExist(String participant, int limit, int offset, String bid) {
        if (TextUtils.isEmpty(bid)) {
            return false;
        }
        boolean exist = false;
        // Same order and paging as getBaseMessageList, so this checks exactly the entries that
        // page would return.
        Cursor c = mContext.getContentResolver().query(UserDataMeta.BaseMessageTable.CONTENT_URI,
                new String[]{"bid"}, "participant=?", new String[]{bare(participant)},
                NEWEST_FIRST + " LIMIT " + limit + " OFFSET " + offset);
        if (c == null) {
            return false;
        }
        while (c.moveToNext()) {
            if (bid.equals(c.getString(0))) {
                exist = true;
                break;
            }
        }
        c.close();
        return exist;
    }

    /**
     * The row id of the entry, as text, or null. Lists use it to order messages with equal times.
     */
    public String getBasseMessageId(String bid) {
        String id = null;
        if (TextUtils.isEmpty(bid)) {
            return null;
        }
        Cursor c = mContext.getContentResolver().query(UserDataMeta.BaseMessageTable.CONTENT_URI,
                new String[]{"_id"}, "bid=?", new String[]{bid}, null);
        if (c == null) {
            return null;
        }
        if (c.moveToNext()) {
            id = c.getString(0);
        }
        c.close();
        return id;
    }

    public boolean isBidExist(String bid) {
        // True when a row in any conversation has this bid; empty and null bids count as absent.
        return getBasseMessageId(bid) != null;
    }

    /** Removes every entry of the conversation. */
    public void delMessages(String participant) {
        // Removes index rows only; the messages in their per-kind tables are untouched here.
        mContext.getContentResolver().delete(UserDataMeta.BaseMessageTable.CONTENT_URI,
                "participant=?", new String[]{bare(participant)});
    }

    public void delMessagesByMessageId(String bid, String participant) {
        // Removes the entry only within the given conversation; the overload below removes it from
        // every conversation.
        mContext.getContentResolver().delete(UserDataMeta.BaseMessageTable.CONTENT_URI,
                "bid=? AND participant=?", new String[]{bid, bare(participant)});
    }

    public void delMessagesByMessageId(String bid) {
        mContext.getContentResolver().delete(UserDataMeta.BaseMessageTable.CONTENT_URI,
                "bid=?", new String[]{bid});
    }

    /**
     * Sets the unread flag of every entry of one kind in the conversation.
     */
    public void deleteUnread(String participant, int flag, String msgType) {
        // flag is written to unread_flag as given. Only rows of this participant with this exact
        // msgtype, such as "Text", change.
        ContentValues values = new ContentValues();
        values.put("unread_flag", flag);
        mContext.getContentResolver().update(UserDataMeta.BaseMessageTable.CONTENT_URI, values,
                "participant=? AND msgtype=?", new String[]{bare(participant), msgType});
    }
}
