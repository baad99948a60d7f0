/*
 * Saves and loads news messages through the content provider at
 * UserDataMeta.NewsTable.CONTENT_URI, storing one row per article, with the message's header
 * fields copied into each row. getHelperInstance hands out one shared helper bound to the
 * application context. addNews writes all of a message's rows in one bulk insert. getNewsMessages
 * groups a participant's rows back into messages by packet id using NewsMessageList, and
 * getNewsMessagesByPacketID rebuilds a single message. Timestamps are stored as text in the
 * mMilliSecondFormat pattern and parsed back with it, so the writing and reading paths depend on
 * that same pattern.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.Article;
import com.renlelia.qixin.service.NewsMessage;
import com.renlelia.qixin.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewsHelper {
    private final static String TAG = NewsHelper.class.getSimpleName();
    /**
     * Created by getHelperInstance on its first call and returned unchanged after that.
     */
    private static NewsHelper mNewsHelper = null;

    private Context mContext;
    /**
     * Zero-padded, fixed-width pattern with the largest unit first, so for four-digit years the
     * text order of two stored timestamps matches their time order; the "timestamp DESC" sort in
     * getNewsMessages relies on this.
     */
    private DateFormat mMilliSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);

    public NewsHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Checks for null both outside and inside the lock so only one instance is ever created; on
     * later calls the context argument is ignored.
     */
    public static NewsHelper getHelperInstance(Context context) {
        if (null == mNewsHelper) {
            synchronized (NewsHelper.class) {
                if (null == mNewsHelper) {
                    mNewsHelper = new NewsHelper(context.getApplicationContext());
                }
            }
        }
        return mNewsHelper;
    }

    public void addNews(NewsMessage message) {
        // A null message or one with no articles writes nothing; getArticles() itself must not
        // return null.
        if (message == null || message.getArticles().isEmpty()) {
            return;
        }
        int messageCount = message.getArticles().size();
        // The array is sized to the article count and the loop fills each slot, so bulkInsert gets
        // no null entries.
        ContentValues values[] = new ContentValues[messageCount];
        int i = 0;
        for (Article article : message.getArticles()) {
            ContentValues value = new ContentValues();
            value.put("packet_id", message.getPacketId());
            value.put("participant", message.getParticipant());
            value.put("senderId", message.getSenderId());
            value.put("senderName", message.getSenderName());
            value.put("timestamp", mMilliSecondFormat.format(message.getTimeStamp()));
            value.put("status", message.getStatus());
            // Booleans are stored as 1 or 0; the readers treat any nonzero value as true.
            value.put("islocal", message.isLocal() ? 1 : 0);
            value.put("iserror", message.isError() ? 1: 0);
            value.put("direction", message.getDirection());

            value.put("article_id", article.getArticleId());
            value.put("title", article.getTitle());
            value.put("description", article.getDesc());
            value.put("url", article.getUrl());
            value.put("pic_url", article.getPicUrl());
            values[i++] = value;
        }
        // A message with three articles becomes three rows that share packet_id, participant,
        // timestamp and the other header columns.
        mContext.getContentResolver().bulkInsert(UserDataMeta.NewsTable.CONTENT_URI, values);
    }

    public List<NewsMessage> getNewsMessages(String participant) {
        NewsMessageList newsList = new NewsMessageList();
        final String selection = "participant=?";
        final String[] selectionArgs = new String[] { participant };
        // Newest timestamps come first. Within one packet the rows share a timestamp and are
        // ordered by the numeric value of article_id, so "10" sorts after "2". Each packet's rows
        // therefore arrive together.
        final String sortorder = "timestamp DESC, abs(article_id) ASC";
        final Cursor cursor = mContext.getContentResolver().query(UserDataMeta.NewsTable.CONTENT_URI,
                null, selection, selectionArgs, sortorder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String packetId = cursor.getString(cursor.getColumnIndex("packet_id"));
                final String articleId = cursor.getString(cursor.getColumnIndex("article_id"));
                final String title = cursor.getString(cursor.getColumnIndex("title"));
                final String desc = cursor.getString(cursor.getColumnIndex("description"));
                final String url = cursor.getString(cursor.getColumnIndex("url"));
                final String pic_url = cursor.getString(cursor.getColumnIndex("pic_url"));
                final Article article = new Article();
                article.setArticleId(articleId);
                article.setTitle(title);
                article.setDesc(desc);
                article.setUrl(url);
                article.setPicUrl(pic_url);

                // Only the first row seen for a packet builds the message header; later rows just
                // add their article. The lookup scans the list linearly.
                NewsMessage message = newsList.getMessage(packetId);
                if (null == message) {
                    final String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
                    final String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
                    final String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                    final int status = cursor.getInt(cursor.getColumnIndex("status"));
                    final int isLocal = cursor.getInt(cursor.getColumnIndex("islocal"));
                    final int isError = cursor.getInt(cursor.getColumnIndex("iserror"));
                    final int direction = cursor.getInt(cursor.getColumnIndex("direction"));
                    message = new NewsMessage(packetId);
                    message.setSenderId(senderId);
                    message.setSenderName(senderName);
                    try {
                        // If parsing fails, the stack trace is printed and the message keeps
                        // whatever timestamp NewsMessage holds by default.
                        Date time = mMilliSecondFormat.parse(timestamp);
                        message.setTimeStamp(time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    message.setStatus(status);
                    message.setLocal(isLocal == 0 ? false : true);
                    message.setError(isError == 0 ? false : true);
                    message.setDirection(direction);
                    newsList.addNews(message);
                }
                message.addArticle(article);
            }
            cursor.close();
        }
        // getList re-sorts the grouped messages before returning them, so the order does not
        // depend only on the cursor.
        return newsList.getList();
    }

    public NewsMessage getNewsMessagesByPacketID(String packetId) {
        // Always returns a message, even when no row matches; in that case it has only the packet
        // id set and no articles.
        NewsMessage message = new NewsMessage(packetId);
        final String selection = "packet_id=?";
        final String[] selectionArgs = new String[] { packetId };
        final String sortorder = "abs(article_id) ASC";
        final Cursor cursor = mContext.getContentResolver().query(UserDataMeta.NewsTable.CONTENT_URI,
                null, selection, selectionArgs, sortorder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String participant = cursor.getString(cursor.getColumnIndex("participant"));
                final String articleId = cursor.getString(cursor.getColumnIndex("article_id"));
                final String title = cursor.getString(cursor.getColumnIndex("title"));
                final String desc = cursor.getString(cursor.getColumnIndex("description"));
                final String url = cursor.getString(cursor.getColumnIndex("url"));
                final String pic_url = cursor.getString(cursor.getColumnIndex("pic_url"));
                final Article article = new Article();
                article.setArticleId(articleId);
                article.setTitle(title);
                article.setDesc(desc);
                article.setUrl(url);
                article.setPicUrl(pic_url);

                final String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
                final String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
                final String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                final int status = cursor.getInt(cursor.getColumnIndex("status"));
                final int isLocal = cursor.getInt(cursor.getColumnIndex("islocal"));
                final int isError = cursor.getInt(cursor.getColumnIndex("iserror"));
                final int direction = cursor.getInt(cursor.getColumnIndex("direction"));

                // The header fields are set again on every row, so the last row's values remain;
                // addNews writes the same header into every row of a packet.
                message.setParticipant(participant);
                message.setPacketId(packetId);
                message.setSenderId(senderId);
                message.setSenderName(senderName);
                try {
                    Date time = mMilliSecondFormat.parse(timestamp);
                    message.setTimeStamp(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                message.setStatus(status);
                message.setLocal(isLocal == 0 ? false : true);
                message.setError(isError == 0 ? false : true);
                message.setDirection(direction);
                // Also stores the same timestamp text as converted by
                // DateUtils.dateTime2Millisecond, next to the parsed Date.
                message.setTime(DateUtils.dateTime2Millisecond(cursor.getString(cursor.getColumnIndex("timestamp"))));

                message.addArticle(article);
            }
            cursor.close();
        }
        return message;
    }

    /**
     * Removes every article row of the packet, which is the whole message.
     */
    public void delNew(String packetId) {
        mContext.getContentResolver().delete(UserDataMeta.NewsTable.CONTENT_URI, "packet_id = ?",
                new String[]{packetId});
    }

    public boolean isMsgExist(String packetId) {
        boolean isExist = false;
        // A null or empty packet id returns false without querying.
        if(!TextUtils.isEmpty(packetId)) {
            String selection = "packet_id = ?";
            String[] selectArgs = {packetId};

            final Cursor cursor = mContext.getContentResolver().query(UserDataMeta.NewsTable.CONTENT_URI, null, selection, selectArgs, null);
            // True when at least one row, meaning at least one article, carries this packet id.
            isExist = cursor.moveToNext();
            cursor.close();
        }
        return isExist;
    }

    /**
     * Collects messages in insertion order and finds them by packet id, so getNewsMessages can
     * attach each cursor row's article to the right message.
     */
    private class NewsMessageList {

        private List<NewsMessage> list = new ArrayList<NewsMessage>();

        public NewsMessageList() {}

        public void addNews(NewsMessage message) {
            // The list is set when the object is created, so this branch only runs if something
            // has reset it to null.
            if (this.list == null) {
                this.list = new ArrayList<NewsMessage>();
            }
            list.add(message);
        }

        public List<NewsMessage> getList() {
            if (this.list == null) {
                return Collections.emptyList();
            }
            // Sorts in place so that a later timestamp comes first: if lhs is before rhs the
            // result is 1, which puts lhs after rhs. Equal timestamps fall back to ascending
            // packet id order.
            Collections.sort(list, new Comparator<NewsMessage>() {

                @Override
                public int compare(NewsMessage lhs, NewsMessage rhs) {
                    if (lhs.getTimeStamp().before(rhs.getTimeStamp())) {
                        return 1;
                    } else if (lhs.getTimeStamp().after(rhs.getTimeStamp())) {
                        return -1;
                    } else {
                        return lhs.getPacketId().compareTo(rhs.getPacketId());
                    }
                }

            });
            return list;
        }

        /**
         * Get a message in the list based on its packet id
         * @param packetId the packet id of the message
         * @return The searched message or <b>null</b> if not found
         */
        public NewsMessage getMessage(String packetId) {
            if (this.list != null && !this.list.isEmpty()) {
                for (NewsMessage message : this.list) {
                    // Compares each stored message's packet id with equals, so every message added
                    // to the list needs a non-null packet id.
                    if (message.getPacketId().equals(packetId)) {
                        return message;
                    }
                }
            }
            return null;
        }
    }
}
