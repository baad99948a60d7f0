/*
 * Stores and reads non-text chat messages, such as files, images and voice, through the content
 * resolver at NonTextMessagesTable's URI, usually through the one application-context instance
 * from getHelperInstance. Writers copy a NonTextMessage's fields into ContentValues and store its
 * timestamp as millisecond text. Readers walk a cursor back into NonTextMessage or NonTextImage
 * objects and parse that text with the second or the millisecond format. Rows are keyed by nid,
 * which holds the message's bid, and some lookups use packet_id instead. getImages and
 * getMimeImagePos apply the same query and filters, using BaseMessageHelper and the file system,
 * so a position from one indexes the list from the other.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.providers.UserDataMeta.NonTextMessagesTable;
import com.renlelia.qixin.servercachetransfer.CacheFile;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.NonTextImage;
import com.renlelia.qixin.service.NonTextMessage;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NonTextMessageHelper {

    /**
     * Log tag, used only by the debug lines in the null checks of isPacketIdExist and isIdExist.
     */
    private static final String TAG = NonTextMessageHelper.class.getSimpleName();

    /**
     * Built on first use by getHelperInstance. The constructor is public, so other instances, each
     * with its own pair of date formats, can still be made.
     */
    private static NonTextMessageHelper mNonTextMessageHelper;
    /**
     * Context behind every content resolver call in this class.
     */
    private Context mContext;
    /**
     * These formats are per instance and use English locale, so the stored text does not depend on
     * the device language.
     * The storing and the reading threads share them, so each use holds mMilliSecondFormat's lock.
     */
    DateFormat mMilliSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);
    /**
     * Parser for stored text that has no millisecond part, chosen when DateUtils.isSecondTime says
     * so. It is guarded by mMilliSecondFormat's lock, not by a lock of its own.
     */
    DateFormat mSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

    /**
     * Stores the context exactly as given; getHelperInstance passes the application context, so
     * the shared instance does not keep an Activity alive.
     */
    public NonTextMessageHelper(Context context) {
        mContext = context;
    }

    /**
     * Double-checked creation: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one. Only the first
     * caller's context is used; contexts passed later are ignored.
     */
    public static NonTextMessageHelper getHelperInstance(Context context) {
        if (mNonTextMessageHelper == null) {
            synchronized (NonTextMessageHelper.class) {
                if (mNonTextMessageHelper == null) {
                    mNonTextMessageHelper = new NonTextMessageHelper(context.getApplicationContext());
                }
            }
        }
        return mNonTextMessageHelper;
    }

    /**
     * Always inserts and never checks for an existing nid, so use insertOrUpdateOnQueryFirst when
     * the row may already be there. New rows are marked unread and transfer_size is not written.
     */
    public void addMessage(NonTextMessage nontext) {
        ContentValues values = new ContentValues();
        values.put("nid", nontext.getBid());
        values.put("packet_id", nontext.getPacketId());
        values.put("participant", nontext.getParticipant());
        values.put("senderId", nontext.getSenderId());
        values.put("senderName", nontext.getSenderName());
        values.put("mimetype", nontext.getMimeType());
        // Path and name pass through Utils.encodeFileNameString2 before storage. The readers here
        // return them as stored, and both updateMessage overloads write path values as given.
        values.put("filepath", Utils.encodeFileNameString2(nontext.getFilepath()));
        values.put("fileaddr", nontext.getFileaddr());
        values.put("filename", Utils.encodeFileNameString2(nontext.getFileName()));
        values.put("progress", nontext.getProgress());
        String date;
        // The format runs under the lock because a SimpleDateFormat keeps working state between
        // calls, so two threads formatting at once could mix their results.
        synchronized (mMilliSecondFormat) {
            date = mMilliSecondFormat.format(nontext.getTimeStamp());
        }
        values.put("timestamp", date);
        values.put("status", nontext.getStatus());
        // Booleans are stored as 1 or 0, and the readers treat only 1 as true.
        values.put("islocal", nontext.isLocal() ? 1 : 0);
        values.put("iserror", nontext.isError() ? 1 : 0);
        // Every new row starts unread; updateUnread or updateMessage change this later.
        values.put("isunread", 1);
        values.put("voicelength", nontext.getVoiceLength());
        values.put("fileLength", nontext.getFileLength());
        values.put("direction", nontext.getDirection());
        values.put("download_url_small", nontext.getSmallUrl());
        values.put("download_url_src", nontext.getSrcUrl());
        values.put("fileid", nontext.getFileId());
        values.put("is_highQuality", nontext.isHighQuality() ? 1 : 0);
        // The URI returned by insert is not used, so a caller cannot learn the new row's id here.
        mContext.getContentResolver().insert(NonTextMessagesTable.CONTENT_URI, values);
    }

    /**
     * Upsert by nid. It writes the same columns as addMessage plus transfer_size, but leaves out
     * isunread, so an update keeps the row's current unread flag and an insert gets the table's
     * default for it.
     */
    public void insertOrUpdateOnQueryFirst(NonTextMessage nontext) {
        ContentValues values = new ContentValues();
        values.put("nid", nontext.getBid());
        values.put("packet_id", nontext.getPacketId());
        values.put("participant", nontext.getParticipant());
        values.put("senderId", nontext.getSenderId());
        values.put("senderName", nontext.getSenderName());
        values.put("mimetype", nontext.getMimeType());
        values.put("filepath", Utils.encodeFileNameString2(nontext.getFilepath()));
        values.put("fileaddr", nontext.getFileaddr());
        values.put("filename", Utils.encodeFileNameString2(nontext.getFileName()));
        values.put("progress", nontext.getProgress());
        String date;
        synchronized (mMilliSecondFormat) {
            date = mMilliSecondFormat.format(nontext.getTimeStamp());
        }
        values.put("timestamp", date);
        values.put("status", nontext.getStatus());
        values.put("islocal", nontext.isLocal() ? 1 : 0);
        values.put("iserror", nontext.isError() ? 1 : 0);
        values.put("voicelength", nontext.getVoiceLength());
        values.put("fileLength", nontext.getFileLength());
        values.put("direction", nontext.getDirection());
        values.put("download_url_small", nontext.getSmallUrl());
        values.put("download_url_src", nontext.getSrcUrl());
        values.put("fileid", nontext.getFileId());
        values.put("transfer_size", nontext.getTransfersize());
        values.put("is_highQuality", nontext.isHighQuality() ? 1 : 0);

        // Two separate resolver calls: isExist looks the nid up, then either the update rewrites
        // every row with that nid or the insert adds one.
        if (isExist(nontext)) {
            String selection = "nid=?";
            String[] selectionArgs = new String[]{nontext.getBid()};
            mContext.getContentResolver().update(NonTextMessagesTable.CONTENT_URI, values, selection, selectionArgs);
        } else {
            mContext.getContentResolver().insert(NonTextMessagesTable.CONTENT_URI, values);
        }
    }

    /**
     * Returns true when at least one row has the message's bid as nid, false otherwise.
     */
    public boolean isExist(NonTextMessage nontext) {
        String selection = "nid=?";
        String[] selectionArgs = new String[]{nontext.getBid()};

        boolean ret = false;
        Cursor cursor = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, null, selection,
                selectionArgs, null);
        // Reads the whole cursor; any row at all sets the result, so duplicate rows still give
        // true.
        while (cursor.moveToNext()) {
            ret = true;
        }
        cursor.close();

        return ret;
    }

    /**
     * Same page as getMessageList, keyed by bid. If a bid appears twice in the page, the later
     * entry in newest-first order, the older one, replaces the earlier.
     */
    public HashMap<String, NonTextMessage> getMessageMap(String participant, int pageSize, int num) {
        HashMap<String, NonTextMessage> map = new HashMap<String, NonTextMessage>();
        List<NonTextMessage> messages = getMessageList(participant, pageSize, num);
        for (NonTextMessage nontext : messages) {
            map.put(nontext.getBid(), nontext);
        }
        return map;
    }

    /**
     * One page of a participant's messages, newest first. Example: pageSize 20 and num 40 skip the
     * 40 newest rows and return the next 20, positions 41 to 60.
     */
    public List<NonTextMessage> getMessageList(String participant, int pageSize, int num) {
        List<NonTextMessage> list = new ArrayList<NonTextMessage>();

        String selection = "participant=?";
        String[] selectionArgs = new String[]{participant};
        // LIMIT and OFFSET ride on the sort order string because this query call has no separate
        // limit argument. Both are ints, so only digits reach the SQL. The timestamp text is year
        // first with fixed-width fields, so sorting it as text follows time order.
        String sortOrder = "timestamp DESC LIMIT " + pageSize + " OFFSET " + num;
        Cursor cursor = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, null,
                selection, selectionArgs, sortOrder);

        while (cursor.moveToNext()) {
            String bid = cursor.getString(cursor.getColumnIndex("nid"));
            String packetId = cursor.getString(cursor.getColumnIndex("packet_id"));
            String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
            String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
            int mimetype = cursor.getInt(cursor.getColumnIndex("mimetype"));
            String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
            String fileaddr = cursor.getString(cursor.getColumnIndex("fileaddr"));
            String filename = cursor.getString(cursor.getColumnIndex("filename"));
            double progress = cursor.getDouble(cursor.getColumnIndex("progress"));
            // Read as text here and parsed into a Date once the object is built.
            String tmp = cursor.getString(cursor.getColumnIndex("timestamp"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            boolean isLocal = cursor.getInt(cursor.getColumnIndex("islocal")) == 1 ? true : false;
            boolean isError = cursor.getInt(cursor.getColumnIndex("iserror")) == 1 ? true : false;
            // These numeric columns are read with getInt and widened to long.
            long voicelength = cursor.getInt(cursor.getColumnIndex("voicelength"));
            long fileLength = cursor.getInt(cursor.getColumnIndex("fileLength"));
            int direction = cursor.getInt(cursor.getColumnIndex("direction"));
            String fileId = cursor.getString(cursor.getColumnIndex("fileid"));
            String smallUrl = cursor.getString(cursor.getColumnIndex("download_url_small"));
            String srcUrl = cursor.getString(cursor.getColumnIndex("download_url_src"));
            long transfersize = cursor.getInt(cursor.getColumnIndex("transfer_size"));
            boolean isHighQuality = cursor.getInt(cursor.getColumnIndex("is_highQuality")) == 1 ? true : false;

            NonTextMessage nontext = new NonTextMessage(bid);
            nontext.setPacketId(packetId);
            // Taken from the argument, which the selection makes equal to the row's column.
            nontext.setParticipant(participant);
            nontext.setSenderId(senderId);
            nontext.setSenderName(senderName);
            nontext.setMimeType(mimetype);
            nontext.setFilepath(filepath);
            nontext.setFileaddr(fileaddr);
            nontext.setFileName(filename);
            nontext.setProgress(progress);
            nontext.setFileId(fileId);
            nontext.setSmallUrl(smallUrl);
            nontext.setSrcUrl(srcUrl);
            nontext.setTransfersize(transfersize);
            nontext.setHighQuality(isHighQuality);

            // Picks the parser by the text's shape, under the shared lock. A ParseException is
            // printed and leaves the timestamp unset, and the message is still added to the list.
            // Unlike getNonMessageById, this path sets neither time nor voice unread.
            try {
                synchronized (mMilliSecondFormat) {
                    if (tmp != null && DateUtils.isSecondTime(tmp)) {
                        nontext.setTimeStamp(mSecondFormat.parse(tmp));
                    } else {
                        nontext.setTimeStamp(mMilliSecondFormat.parse(tmp));
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            nontext.setStatus(status);
            nontext.setLocal(isLocal);
            nontext.setError(isError);
            nontext.setVoiceLength(voicelength);
            nontext.setFileLength(fileLength);
            nontext.setDirection(direction);
            list.add(nontext);
        }
        cursor.close();
        return list;
    }

    /**
     * Removes every stored non-text row for the participant; files on disk are not touched here.
     */
    public void delMessages(String participant) {
        String where = "participant=?";
        String[] whereArgs = new String[]{participant};
        mContext.getContentResolver().delete(NonTextMessagesTable.CONTENT_URI, where, whereArgs);
    }

    /**
     * Removes rows whose nid equals the id.
     */
    public void delMessageById(String id) {
        String where = "nid=?";
        String[] whereArgs = new String[]{id};
        mContext.getContentResolver().delete(NonTextMessagesTable.CONTENT_URI, where, whereArgs);
    }

    /**
     * Removes rows by packet_id rather than nid.
     */
    public void delMessageByPacketId(String packetId) {
        String where = "packet_id=?";
        String[] whereArgs = new String[]{packetId};
        mContext.getContentResolver().delete(NonTextMessagesTable.CONTENT_URI, where, whereArgs);
    }

    /**
     * Partial update by nid: only the columns listed below change, and every other field of the
     * message is ignored. isunread is set to 1 on each call, so any update made through here marks
     * the message unread again.
     */
    public void updateMessage(NonTextMessage nontext) {
        ContentValues values = new ContentValues();
        values.put("download_url_small", nontext.getSmallUrl());
        values.put("download_url_src", nontext.getSrcUrl());
        values.put("transfer_size", nontext.getTransfersize());
        values.put("fileid", nontext.getFileId());
        values.put("filepath", nontext.getFilepath());
        values.put("fileaddr", nontext.getFileaddr());
        values.put("progress", nontext.getProgress());
        values.put("status", nontext.getStatus());
        values.put("iserror", nontext.isError());
        values.put("isunread", 1);

        String where = "nid=?";
        String[] whereArgs = new String[]{nontext.getBid()};
        mContext.getContentResolver().update(NonTextMessagesTable.CONTENT_URI, values, where, whereArgs);
    }

    /**
     * A null or empty bid is skipped without any query; otherwise the flag is written as given, so
     * values other than 0 or 1 also pass.
     */
    public void updateUnread(String bid, int unread) {
        if (!TextUtils.isEmpty(bid)) {
            ContentValues values = new ContentValues();
            values.put("isunread", unread);
            String where = "nid=?";
            String[] whereArgs = new String[]{bid};
            mContext.getContentResolver().update(NonTextMessagesTable.CONTENT_URI, values, where, whereArgs);
        }
    }

    /**
     * Sets the stored file name and path for one nid, with both values written as passed.
     */
    public void updateMessage(String name, String path, String bid) {
        ContentValues values = new ContentValues();
        values.put("filename", name);
        values.put("filepath", path);
        String where = "nid=?";
        String[] whereArgs = new String[]{bid};
        mContext.getContentResolver().update(NonTextMessagesTable.CONTENT_URI, values, where, whereArgs);
    }

    /**
     * Returns null when bid is empty or no row matches. If several rows share the nid, each
     * overwrites the object and the last one in cursor order is returned.
     */
    public NonTextMessage getNonMessageById(String bid) {
        NonTextMessage nontext = null;
        if (!TextUtils.isEmpty(bid)) {
            String selection = "nid=?";
            String[] selectionArgs = new String[]{bid};
            Cursor c = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, null,
                    selection, selectionArgs, null);
            while (c.moveToNext()) {
                String packetId = c.getString(c.getColumnIndex("packet_id"));
                String senderId = c.getString(c.getColumnIndex("senderId"));
                String senderName = c.getString(c.getColumnIndex("senderName"));
                int mimetype = c.getInt(c.getColumnIndex("mimetype"));
                String filepath = c.getString(c.getColumnIndex("filepath"));
                String filename = c.getString(c.getColumnIndex("filename"));
                String fileAddress = c.getString(c.getColumnIndex("fileaddr"));
                double progress = c.getDouble(c.getColumnIndex("progress"));
                String tmp = c.getString(c.getColumnIndex("timestamp"));
                int status = c.getInt(c.getColumnIndex("status"));
                boolean isLocal = c.getInt(c.getColumnIndex("islocal")) == 1 ? true : false;
                boolean isError = c.getInt(c.getColumnIndex("iserror")) == 1 ? true : false;
                boolean isVoiceUnread = c.getInt(c.getColumnIndex("isunread")) == 1 ? true : false;
                long voicelength = c.getInt(c.getColumnIndex("voicelength"));
                long fileLength = c.getInt(c.getColumnIndex("fileLength"));
                String participant = c.getString(c.getColumnIndex("participant"));

                int direction = c.getInt(c.getColumnIndex("direction"));
                String fileId = c.getString(c.getColumnIndex("fileid"));
                String smallUrl = c.getString(c.getColumnIndex("download_url_small"));
                String srcUrl = c.getString(c.getColumnIndex("download_url_src"));
                long transfersize = c.getInt(c.getColumnIndex("transfer_size"));
                boolean isHighQuality = c.getInt(c.getColumnIndex("is_highQuality")) == 1 ? true : false;

                nontext = new NonTextMessage(bid);
                nontext.setPacketId(packetId);
                nontext.setParticipant(participant);
                nontext.setSenderId(senderId);
                nontext.setSenderName(senderName);
                nontext.setMimeType(mimetype);
                nontext.setFilepath(filepath);
                nontext.setFileName(filename);
                nontext.setProgress(progress);
                nontext.setFileaddr(fileAddress);
                nontext.setFileId(fileId);
                nontext.setSmallUrl(smallUrl);
                nontext.setSrcUrl(srcUrl);
                nontext.setTransfersize(transfersize);
                nontext.setHighQuality(isHighQuality);
                // Millisecond time derived by DateUtils from the same text, set separately from
                // the Date parsed below, which can still fail on its own.
                nontext.setTime(DateUtils.dateTime2Millisecond(c.getString(c.getColumnIndex("timestamp"))));
                try {
                    synchronized (mMilliSecondFormat) {
                        if (tmp != null && DateUtils.isSecondTime(tmp)) {
                            nontext.setTimeStamp(mSecondFormat.parse(tmp));
                        } else {
                            nontext.setTimeStamp(mMilliSecondFormat.parse(tmp));
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                nontext.setStatus(status);
                nontext.setLocal(isLocal);
                nontext.setError(isError);
                nontext.setVoiceUnread(isVoiceUnread);
                nontext.setVoiceLength(voicelength);
                nontext.setFileLength(fileLength);
                nontext.setDirection(direction);
            }
            c.close();
        }
        return nontext;
    }

    /**
     * A null packet id is logged and gives false; an empty string is still queried.
     */
    public boolean isPacketIdExist(String packetId) {
        boolean ret = false;
        if (packetId == null) {
            JeLog.d(TAG, "nonTextMessage isPacketIdExist called, but packetId is null");
            return ret;
        }

        String selection = "packet_id=?";
        String[] selectionArgs = new String[]{packetId};

        Cursor cursor = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, null, selection,
                selectionArgs, null);
        while (cursor.moveToNext()) {
            ret = true;
        }
        cursor.close();

        return ret;
    }

    /**
     * Same check as isPacketIdExist but on nid; its log text still says packetId.
     */
    public boolean isIdExist(String id) {
        boolean ret = false;
        if (id == null) {
            JeLog.d(TAG, "nonTextMessage isPacketIdExist called, but packetId is null");
            return ret;
        }

        String selection = "nid=?";
        String[] selectionArgs = new String[]{id};

        Cursor cursor = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, null, selection,
                selectionArgs, null);
        while (cursor.moveToNext()) {
            ret = true;
        }
        cursor.close();

        return ret;
    }

    /**
     * Returns 0 for an empty packet id or when no row matches; with several rows, the last one's
     * status is returned.
     */
    public int getMimeFileStatus(String packetId) {
        int status = 0;
        if (!TextUtils.isEmpty(packetId)) {
            String selection = "packet_id=?";
            String[] selectionArgs = new String[]{packetId};

            Cursor c = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, null, selection,
                    selectionArgs, null);
            while (c.moveToNext()) {
                status = c.getInt(c.getColumnIndex("status"));
            }
            c.close();
        }
        return status;
    }

    /**
     * Same lookup as getMimeFileStatus but returning isunread, with 0 when empty or not found.
     */
    public int getUnread(String packetId) {
        int unread = 0;
        if (!TextUtils.isEmpty(packetId)) {
            String selection = "packet_id=?";
            String[] selectionArgs = new String[]{packetId};

            Cursor c = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, null, selection,
                    selectionArgs, null);
            while (c.moveToNext()) {
                unread = c.getInt(c.getColumnIndex("isunread"));
            }
            c.close();
        }
        return unread;
    }

    /**
     * 将传输中断的消息(状态1、8、5)标记为失败(状态6)
     */
    public void updateNonTextMessageStatus() {
        // Three placeholders filled with the statuses below, joined by OR, so a row with any of
        // them is rewritten.
        String selection = "status=? or status=? or status=?";
        String[] selectionArgs = new String[]{String.valueOf(1),
                String.valueOf(8),
                String.valueOf(5)};
        Cursor cursor = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, null,
                selection, selectionArgs, null);
        // Each row sits in its own try, so an IllegalStateException from a column read skips only
        // that row and the loop goes on.
        while (cursor.moveToNext()) {
            try {
                String bid = cursor.getString(cursor.getColumnIndex("nid"));
                String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
                String fileAddress = cursor.getString(cursor.getColumnIndex("fileaddr"));
                double progress = cursor.getDouble(cursor.getColumnIndex("progress"));
                // Read with getLong here, whereas the list and single-message readers use getInt
                // for this column.
                long transfersize = cursor.getLong(cursor.getColumnIndex("transfer_size"));
                String fileId = cursor.getString(cursor.getColumnIndex("fileid"));
                String smallUrl = cursor.getString(cursor.getColumnIndex("download_url_small"));
                String srcUrl = cursor.getString(cursor.getColumnIndex("download_url_src"));

                // Only nid, status, path, address, progress, transfer size, url, file id and error
                // are set on this message. updateMessage writes every column it lists, so the
                // stored url and file id are carried over, and isunread becomes 1.
                NonTextMessage nonTextMessage = new NonTextMessage(bid);
                nonTextMessage.setFileId(fileId);
                nonTextMessage.setSmallUrl(smallUrl);
                nonTextMessage.setSrcUrl(srcUrl);
                nonTextMessage.setStatus(6);
                nonTextMessage.setFilepath(filepath);
                nonTextMessage.setFileaddr(fileAddress);
                nonTextMessage.setProgress(progress);
                nonTextMessage.setTransfersize(transfersize);
                nonTextMessage.setError(true);
                // Updates by nid while this cursor is still open on the same table.
                updateMessage(nonTextMessage);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
    }

    /**
     * Lists a participant's mimetype 1 rows, oldest first, as NonTextImage objects. The context
     * parameter is used only to fetch BaseMessageHelper; the query itself goes through mContext.
     * An empty participant gives an empty list.
     */
    public List<NonTextImage> getImages(Context context, String participant) {
        List<NonTextImage> list = new ArrayList<NonTextImage>();
        if (!TextUtils.isEmpty(participant)) {
            String selection = "participant=? AND mimetype=?";
            String[] selectionArgs = new String[]{participant, String.valueOf(1)};
            String sortOrder = "timestamp ASC";
            Cursor c = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, null, selection,
                    selectionArgs, sortOrder);
            while (c.moveToNext()) {
                String bid = c.getString(c.getColumnIndex("nid"));
                int status = c.getInt(c.getColumnIndex("status"));
                int direction = c.getInt(c.getColumnIndex("direction"));
                String filename = c.getString(c.getColumnIndex("filename"));
                String path = c.getString(c.getColumnIndex("filepath"));
                // Extra paths filled in by updatePath for the large and middle download types;
                // they may be null when never set.
                String largePath = c.getString(c.getColumnIndex("filepath_large"));
                String middlePath = c.getString(c.getColumnIndex("filepath_middle"));
                String time = c.getString(c.getColumnIndex("timestamp"));
                String senderId = c.getString(c.getColumnIndex("senderId"));
                boolean isHighQuality = c.getInt(c.getColumnIndex("is_highQuality")) == 1 ? true : false;
                String url = c.getString(c.getColumnIndex("download_url_src"));

                // Fetched on each row, but after the first call getHelperInstance returns the same
                // object.
                BaseMessageHelper base = BaseMessageHelper.getHelperInstance(context);
                // A row is kept only when its bid is also known to BaseMessageHelper and the file
                // at filepath exists on disk; getMimeImagePos applies the same test.
                if (base.isBidExist(bid) && new File(path).exists()) {
                    // Sent images are always kept whatever their status, labelled "own" and never
                    // marked high quality.
                    if (direction == Constant.SEND_MESSAGE) {
                        NonTextImage image = new NonTextImage(bid);
                        image.setName(filename);
                        image.setPath(path);
                        image.setLargePath(largePath);
                        image.setMiddlePath(middlePath);
                        image.setUrl(url);
                        image.setParticipant("own");
                        image.setTime(time);
                        image.setHighQuality(false);
                        image.setSend(true);
                        list.add(image);
                    } else if (((direction == Constant.RECV_MESSAGE) || (direction == Constant.SYN_MESSAGE))
                            && (status == 2)) {
                        // Received or synced images count only when their status is 2.
                        NonTextImage image = new NonTextImage(bid);
                        // Label choice: synced images are "own"; received ones use the sender id
                        // when the participant contains "@jeconference", and the participant
                        // itself otherwise.
                        String name = "own";
                        if (direction == Constant.SYN_MESSAGE) {
                            name = "own";
                        } else {
                            if (participant.contains("@jeconference")) {
                                name = senderId;
                            } else {
                                name = participant;
                            }
                        }
                        image.setName(filename);
                        image.setPath(path);
                        image.setLargePath(largePath);
                        image.setMiddlePath(middlePath);
                        image.setUrl(url);
                        image.setParticipant(name);
                        image.setTime(time);
                        image.setHighQuality(isHighQuality);
                        image.setSend(false);
                        list.add(image);
                    }
                }
            }
            c.close();
        }
        return list;
    }

    /**
     * Writes only the status column for the given nid.
     */
    public void updateMimeFileStatus(String bid, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);

        String where = "nid=?";
        String[] whereArgs = new String[]{bid};
        mContext.getContentResolver().update(NonTextMessagesTable.CONTENT_URI, values, where, whereArgs);
    }

    /**
     * Replaces the stored packet id for the row found by nid.
     */
    public void updateMessagePacketId(String bid, String packeId) {
        ContentValues values = new ContentValues();
        values.put("packet_id", packeId);

        String where = "nid=?";
        String[] whereArgs = new String[]{bid};
        mContext.getContentResolver().update(NonTextMessagesTable.CONTENT_URI, values, where, whereArgs);
    }

    /**
     * The type selects the column: large, middle, or filepath for any other value. getPathById
     * reads back with the same mapping.
     */
    public void updatePath(String bid, String path, int type) {
        ContentValues values = new ContentValues();
        if (type == CacheFile.DOWN_LARGE_IMAGE) {
            values.put("filepath_large", path);
        } else if (type == CacheFile.DOWN_MID_IMAGE) {
            values.put("filepath_middle", path);
        } else {
            values.put("filepath", path);
        }

        String where = "nid=?";
        String[] whereArgs = new String[]{bid};
        mContext.getContentResolver().update(NonTextMessagesTable.CONTENT_URI, values, where, whereArgs);
    }

    /**
     * Returns the index this image would have in the list from getImages. It therefore repeats the
     * same query, order and filters: base message present, file on disk, sent or (received or
     * synced with status 2). Example: if qualifying images A, B, C come back in that order and bid
     * is C, the result is 2. If bid never matches, the result is the count of qualifying rows.
     */
    public int getMimeImagePos(String bid, String participant) {
        int pos = 0;
        if (!TextUtils.isEmpty(bid) && !TextUtils.isEmpty(participant)) {
            // Created once before the loop and used for every row's isBidExist check.
            BaseMessageHelper base = new BaseMessageHelper(mContext);
            String selection = "participant=? AND mimetype=?";
            String[] selectionArgs = new String[]{participant, String.valueOf(1)};
            String sortOrder = "timestamp ASC";
            Cursor c = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, null, selection,
                    selectionArgs, sortOrder);
            while (c.moveToNext()) {
                String id = c.getString(c.getColumnIndex("nid"));
                int status = c.getInt(c.getColumnIndex("status"));
                int direction = c.getInt(c.getColumnIndex("direction"));
                String path = c.getString(c.getColumnIndex("filepath"));
                if (base.isBidExist(id) && new File(path).exists()) {
                    // The match is tested before counting, so the target is not counted itself. A
                    // bid that matches a row failing the filters, such as a received image whose
                    // status is not 2, neither stops the loop nor adds to the count.
                    if ((direction == Constant.SEND_MESSAGE) && bid.equals(id)) {
                        break;
                    } else if (((direction == Constant.RECV_MESSAGE) || (direction == Constant.SYN_MESSAGE))
                            && (status == 2) && bid.equals(id)) {
                        break;
                    }
                    if ((direction == Constant.SEND_MESSAGE) || (((direction == Constant.RECV_MESSAGE)
                            || (direction == Constant.SYN_MESSAGE)) && (status == 2))) {
                        pos++;
                    }
                }
            }
            c.close();
        }
        return pos;
    }

    /**
     * Synchronized on this instance. Returns "" when bid is empty or no row matches, and the
     * stored value, possibly null, otherwise; the last matching row wins.
     */
    public synchronized String getPathById(String bid, int type) {
        String path = "";
        if (!TextUtils.isEmpty(bid)) {
            String where = "nid=?";
            String[] whereArgs = new String[]{bid};
            Cursor c;
            // Same type-to-column mapping as updatePath, so large and middle paths are read from
            // their own columns.
            if (type == CacheFile.DOWN_LARGE_IMAGE) {
                String[] projection = new String[]{"filepath_large"};
                c = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, projection, where,
                        whereArgs, null);
            } else if (type == CacheFile.DOWN_MID_IMAGE) {
                String[] projection = new String[]{"filepath_middle"};
                c = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, projection, where,
                        whereArgs, null);
            } else {
                String[] projection = new String[]{"filepath"};
                c = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, projection, where,
                        whereArgs, null);
            }
            while (c.moveToNext()) {
                // The projection holds one column, so index 0 is that path.
                path = c.getString(0);
            }
            c.close();
        }
        return path;
    }

    /**
     * Returns "" for an empty bid or a missing row, else the last matching row's fileid, which may
     * be null.
     */
    public String getFileId(String bid) {
        String fileId = "";
        if (!TextUtils.isEmpty(bid)) {
            String where = "nid=?";
            String[] whereArgs = new String[]{bid};
            String[] projection = new String[]{"fileid"};
            Cursor c = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, projection, where,
                    whereArgs, null);
            while (c.moveToNext()) {
                fileId = c.getString(0);
            }
            c.close();
        }
        return fileId;
    }

    /**
     * Same pattern as getFileId, reading packet_id.
     */
    public String getPacketId(String bid) {
        String packetId = "";
        if (!TextUtils.isEmpty(bid)) {
            String where = "nid=?";
            String[] whereArgs = new String[]{bid};
            String[] projection = new String[]{"packet_id"};
            Cursor c = mContext.getContentResolver().query(NonTextMessagesTable.CONTENT_URI, projection, where,
                    whereArgs, null);
            while (c.moveToNext()) {
                packetId = c.getString(0);
            }
            c.close();
        }
        return packetId;
    }

    /**
     * 将非文字消息数据库中filepath字段的旧根目录替换为gzb根目录
     */
    public void updateNonTextPath() {
        // Scans every row in the table with no selection; a null cursor skips the loop and the
        // close below.
        Cursor c = mContext.getContentResolver().query(UserDataMeta.NonTextMessagesTable.CONTENT_URI, null, null,
                null, null);

        while (c != null && c.moveToNext()) {
            String path = c.getString(c.getColumnIndex("filepath"));

            // Rows with a null or empty path are left alone.
            if (!TextUtils.isEmpty(path)) {
                String bid = c.getString(c.getColumnIndex("nid"));
                String pathChange = path;
                // QIXIN_ROOT_PATH is tried first and WORKBAL_ROOT_PATH only when it is absent.
                // String.replace substitutes every occurrence, and a path holding neither is
                // written back unchanged.
                if (path.contains(PathUtils.QIXIN_ROOT_PATH)) {
                    pathChange = path.replace(PathUtils.QIXIN_ROOT_PATH, PathUtils.GZB_ROOT_PATH);
                } else if (path.contains(PathUtils.WORKBAL_ROOT_PATH)) {
                    pathChange = path.replace(PathUtils.WORKBAL_ROOT_PATH, PathUtils.GZB_ROOT_PATH);
                }

                ContentValues values = new ContentValues();
                values.put("filepath", pathChange);
                String where = "nid=?";
                String[] whereArgs = new String[]{bid};
                // Each row is updated on its own by nid, including rows whose path did not change.
                mContext.getContentResolver().update(UserDataMeta.NonTextMessagesTable.CONTENT_URI, values, where,
                        whereArgs);
            }
        }

        if (c != null) {
            c.close();
        }
    }
}
