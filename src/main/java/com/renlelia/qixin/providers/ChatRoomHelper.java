/*
 * Stores and reads chat-room data through the app's content provider, using the room table behind
 * ChatRoomTable.CONTENT_URI and the member table behind RoomMemberTable.CONTENT_URI. addChatRoom
 * first rewrites the member rows via bulkInsert, which clears the room's old rows with delMember,
 * and then inserts the room row, so both tables are filled from one ChatRoom. Member rows are
 * keyed by the member jid joined by an underscore to the local part of the room jid, and
 * updateChatRoomAdmin rebuilds that key to move the role 1 marker. Boolean settings are written as
 * 1 or 0 and read back by comparing with 1. getHelperInstance hands out one shared instance bound
 * to the application context.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.utils.ChineseHelper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Holds only a Context; every query and update goes through its ContentResolver, except
 * bulkInsert, which also opens a transaction on the provider's writable database.
 */
public class ChatRoomHelper {
    private static final String TAG = ChatRoomHelper.class.getSimpleName();

    private Context mContext;

    /**
     * Shared instance created lazily by getHelperInstance; the public constructor still allows
     * separate instances.
     */
    private static ChatRoomHelper mChatRoomHelper;

    String sqlInsert = "insert into roomMembers(jid,chatroom_jid,member_jid,member_name,pinyin,role)"
            + " values( ?, ?, ?, ?, ?, ?)";

    public ChatRoomHelper(Context context) {
        mContext = context;
    }

    /**
     * Double-checked creation: the outer null test avoids locking once the instance exists, and
     * the inner one stops two threads that both passed the outer test from each creating one. The
     * application context is stored so the helper does not keep a shorter-lived context that was
     * passed in.
     */
    public static ChatRoomHelper getHelperInstance(Context context) {
        if (mChatRoomHelper == null) {
            synchronized (ChatRoomHelper.class) {
                if (mChatRoomHelper == null) {
                    mChatRoomHelper = new ChatRoomHelper(context.getApplicationContext());
                }
            }
        }
        return mChatRoomHelper;
    }

    /**
     * Writes one room: member rows first through bulkInsert, then the room row, with the four
     * boolean settings turned into 1 or 0.
     */
    public void addChatRoom(ChatRoom variate) {
        ContentValues values = new ContentValues();
        values.put("jid", variate.getChatRoomJid());
        values.put("admin", variate.getAdmin());
        values.put("creator", variate.getCreatorJid());
        values.put("subject", variate.getSubject());
        values.put("description", variate.getDescription());
        values.put("need_to_change_avatar", variate.getNeedToUpdateInfoFlag());
        values.put("member_invite_flag", (variate.getMemberInviteFlag() ? 1 : 0));
        values.put("member_exit_flag", (variate.getMemberExitFlag() ? 1 : 0));
        values.put("conf_enable_flag", (variate.isCreateConfEnabled() ? 1 : 0));
        values.put("apply_admin", (variate.isApplyAdmin() ? 1 : 0));
        values.put("creation_date", variate.getCreationDate());
        values.put("modification_date", variate.getModificationDate());
        // Both pinyin forms come from the subject; complementPinyinByJid recomputes them later
        // from a given name.
        values.put("pinyin", ChineseHelper.hanziToPinyin(variate.getSubject()));
        values.put("short_pinyin", ChineseHelper.hanziToShortPinyin(variate.getSubject()));
        values.put("avatar_url", variate.getAvatarUrl());
        // Runs before the room-row insert, so the member rows are written first.
        bulkInsert(variate);
        mContext.getContentResolver().insert(UserDataMeta.ChatRoomTable.CONTENT_URI, values);
    }
    /**
     * Replaces all member rows of the room. The admin, when set, goes first in the list, followed
     * by getUsers, and each entry becomes one row with role 1 for the admin and 0 for everyone
     * else. If the admin also appears in getUsers, the list holds that jid twice and two rows with
     * the same key are built.
     */
    public void bulkInsert(ChatRoom variate) {
        List<String> userjids = new ArrayList<String>();
        if(!TextUtils.isEmpty(variate.getAdmin())) {
          userjids.add(variate.getAdmin());
        }
        userjids.addAll(variate.getUsers());
        int len = userjids.size();
        ContentValues[] valuesArray = new ContentValues[len];
        // Old rows are removed through the resolver before the transaction starts, so members no
        // longer in the ChatRoom do not survive the rewrite.
        delMember(variate.getChatRoomJid());
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getWritableDatabase();
        int i = 0;
        try{
            db.beginTransaction();
            for (String userJid: userjids) {
    			ContentValues values = new ContentValues();
    			values.put("jid", userJid +"_" + StringUtils.parseName(variate.getChatRoomJid()));
    			values.put("chatroom_jid", variate.getChatRoomJid());
    			values.put("member_jid", userJid);
    			// Name and pinyin start empty, so the pinyin sort in getRoomMembers does not order
    			// these rows among themselves.
    			values.put("member_name", "");
    			values.put("pinyin", "");
    			// With an empty admin every row gets role 0.
    			values.put("role", (!TextUtils.isEmpty(variate.getAdmin()) && variate.getAdmin().equals(userJid))?1:0);
                valuesArray[i]  = values;
                i++;
    		}
            // All rows go to the provider in one call; the array length equals the list size, so
            // no slot is left null.
            mContext.getContentResolver().bulkInsert(UserDataMeta.RoomMemberTable.CONTENT_URI, valuesArray);
            // Reached only if the resolver call returned without throwing; on an exception the
            // stack trace is printed and endTransaction closes the transaction without it being
            // marked successful.
            db.setTransactionSuccessful();
         } catch ( Exception e) {
            e.printStackTrace();
        } finally {      
             db.endTransaction();
        }
    }

    /**
     * Clears the room table only; member rows are left in place.
     */
    public void deleteAll() {
        mContext.getContentResolver().delete(UserDataMeta.ChatRoomTable.CONTENT_URI, null, null);
    }
    
    /**
     * Same delete as the one-argument removeChatRoomMembers.
     */
    public void delMember(String chatRoomJid) {
        String where = "chatroom_jid=?";
        String[] selectionArgs = { chatRoomJid };
        mContext.getContentResolver().delete(UserDataMeta.RoomMemberTable.CONTENT_URI, where, selectionArgs);
    }

    /**
     * Deletes the room row but not its member rows; delMember or removeChatRoomMembers does that.
     */
    public void removeChatRoom(String jid) {
        String where = "jid=?";
        String[] selectionArgs = { jid };
        mContext.getContentResolver().delete(UserDataMeta.ChatRoomTable.CONTENT_URI, where, selectionArgs);
    }
    
    public void removeChatRoomMembers(String chatRoomJid, String memberJid) {
        String where = "chatroom_jid=? AND member_jid=?";
        String[] selectionArgs = { chatRoomJid, memberJid };
        mContext.getContentResolver().delete(UserDataMeta.RoomMemberTable.CONTENT_URI, where, selectionArgs);
    }

    public void removeChatRoomMembers(String chatRoomJid) {
        String where = "chatroom_jid=?";
        String[] selectionArgs = { chatRoomJid };
        mContext.getContentResolver().delete(UserDataMeta.RoomMemberTable.CONTENT_URI, where, selectionArgs);
    }
    
    /**
     * Loads every room in _id order. Unlike getChatRoom, members here come from the room row's
     * comma-separated members column, not from the member table, so their order and content follow
     * that column.
     */
    public ArrayList<ChatRoom> getChatRooms() {
        String sortOrder = "_id ASC";
        Cursor c = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, null, null, null, sortOrder);

        ArrayList<ChatRoom> chatRoomLists = new ArrayList<ChatRoom>();
        while (c.moveToNext()) {
            ChatRoom chatRoom = new ChatRoom(c.getString(c.getColumnIndex("jid")));
            chatRoom.setSubject(c.getString(c.getColumnIndex("subject")));
            chatRoom.setDescription(c.getString(c.getColumnIndex("description")));
            chatRoom.setAdmin(c.getString(c.getColumnIndex("admin")));
            chatRoom.setNeedToUpdateInfoFlag(c.getInt(c.getColumnIndex("need_to_change_avatar")));
            chatRoom.setMemberInviteFlag(c.getInt(c.getColumnIndex("member_invite_flag")) == 1);
            chatRoom.setMemberExitFlag(c.getInt(c.getColumnIndex("member_exit_flag")) == 1);
            chatRoom.setCreateConfEnabled(c.getInt(c.getColumnIndex("conf_enable_flag")) == 1);
            chatRoom.setApplyAdmin(c.getInt(c.getColumnIndex("apply_admin")) == 1);
            chatRoom.setPinyin(c.getString(c.getColumnIndex("pinyin")));
            chatRoom.setShortPinyin(c.getString(c.getColumnIndex("short_pinyin")));
            chatRoom.setCreationDate(c.getString(c.getColumnIndex("creation_date")));
            chatRoom.setModificationDate(c.getString(c.getColumnIndex("modification_date")));
            // Example: "a@h,b@h" splits into the two users a@h and b@h.
            String[] userArr = c.getString(c.getColumnIndex("members")).split(",");
            // TODO: users中可能返回了空字符串
            for (int i = 0; i < userArr.length; i++) {
                chatRoom.addUser(userArr[i]);
            }
            chatRoomLists.add(chatRoom);
        }
        c.close();

        return chatRoomLists;
    }

    /**
     * Reads only the jid column of each row, in _id order; an empty table gives an empty list.
     */
    public List<String> getChatRoomJids() {
        String sortOrder = "_id ASC";
        Cursor c = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, null, null, null, sortOrder);

        List<String> chatRoomJidLists = new ArrayList<String>();
        while (c.moveToNext()) {
            String jid = c.getString(c.getColumnIndex("jid"));
            chatRoomJidLists.add(jid);
        }
        c.close();

        return chatRoomJidLists;
    }
    
    
    /**
     * @param chatRoomName jid所在的群组的群组名
     */
    public void complementPinyinByJid(String jid, String chatRoomName) {
        // Recomputes both pinyin columns of the room row from the given name without touching
        // subject; if no row has this jid, nothing changes.
        String where = "jid= ?";
        String[] selectionArgs = { jid };
        ContentValues values = new ContentValues();
        values.put("pinyin", ChineseHelper.hanziToPinyin(chatRoomName));
        values.put("short_pinyin", ChineseHelper.hanziToShortPinyin(chatRoomName));
        mContext.getContentResolver().update(UserDataMeta.ChatRoomTable.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * Writes the raw int flag; updateChatRoomState picks rooms whose value is 0 and sets them to
     * 1.
     */
    public void setNeedToUpdateInfoFlag(String ChatRoomId, int flag) {
        String where = "jid=?";
        String[] selectionArgs = { ChatRoomId };
        ContentValues values = new ContentValues();
        values.put("need_to_change_avatar", flag);
        mContext.getContentResolver().update(UserDataMeta.ChatRoomTable.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * This setter and the two below store the boolean as 1 or 0, matching the == 1 test in
     * getChatRooms and getChatRoom.
     */
    public void setMemberInviteFlagByChatRoomId(String ChatRoomId, boolean flag) {
        String where = "jid=?";
        String[] selectionArgs = { ChatRoomId };
        ContentValues values = new ContentValues();
        values.put("member_invite_flag", (flag ? 1 : 0));
        mContext.getContentResolver().update(UserDataMeta.ChatRoomTable.CONTENT_URI, values, where, selectionArgs);
    }

    public void setMemberExitFlagByChatRoomId(String ChatRoomId, boolean flag) {
        String where = "jid=?";
        String[] selectionArgs = { ChatRoomId };
        ContentValues values = new ContentValues();
        values.put("member_exit_flag", (flag ? 1 : 0));
        mContext.getContentResolver().update(UserDataMeta.ChatRoomTable.CONTENT_URI, values, where, selectionArgs);
    }

    public void setConfEnabledFlagByChatRoomId(String ChatRoomId, boolean flag) {
        String where = "jid=?";
        String[] selectionArgs = { ChatRoomId };
        ContentValues values = new ContentValues();
        values.put("conf_enable_flag", (flag ? 1 : 0));
        mContext.getContentResolver().update(UserDataMeta.ChatRoomTable.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * Returns null for an empty or null jid, or when no row matches. Only the first matching row
     * is read.
     */
    public ChatRoom getChatRoom(String jid) {
        ChatRoom chatRoom = null;
        if (!TextUtils.isEmpty(jid)) {
            String selection = "jid=?";
            String[] selectionArgs = { jid };

            Cursor c = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, null, selection, selectionArgs, null);
            if (c.moveToNext()) {
                chatRoom = new ChatRoom(c.getString(c.getColumnIndex("jid")));
                chatRoom.setSubject(c.getString(c.getColumnIndex("subject")));
                chatRoom.setDescription(c.getString(c.getColumnIndex("description")));
                chatRoom.setAdmin(c.getString(c.getColumnIndex("admin")));
                chatRoom.setNeedToUpdateInfoFlag(c.getInt(c.getColumnIndex("need_to_change_avatar")));
                chatRoom.setMemberInviteFlag(c.getInt(c.getColumnIndex("member_invite_flag")) == 1);
                chatRoom.setMemberExitFlag(c.getInt(c.getColumnIndex("member_exit_flag")) == 1);
                chatRoom.setCreateConfEnabled(c.getInt(c.getColumnIndex("conf_enable_flag")) == 1);
                chatRoom.setApplyAdmin(c.getInt(c.getColumnIndex("apply_admin")) == 1);
                chatRoom.setPinyin(c.getString(c.getColumnIndex("pinyin")));
                chatRoom.setShortPinyin(c.getString(c.getColumnIndex("short_pinyin")));
                chatRoom.setCreationDate(c.getString(c.getColumnIndex("creation_date")));
                chatRoom.setModificationDate(c.getString(c.getColumnIndex("modification_date")));
                // Members come from the member table through getRoomMembers, so the admin row,
                // with role 1, is listed first.
                chatRoom.addAllUser(getRoomMembers(jid));
            }
            c.close();
        }
        return chatRoom;
    }
    
    /**
     * Sorts role 1 (the admin) ahead of role 0, then by pinyin; an empty or null jid returns an
     * empty list without a query.
     */
    public List<String> getRoomMembers(String jid) {
        List<String> members = new ArrayList<String>();
        if (!TextUtils.isEmpty(jid)) {
            String selection = "chatroom_jid=?";
            String[] selectionArgs = { jid };
            String sortOrder = "role DESC,pinyin ASC";

            Cursor c = mContext.getContentResolver().query(UserDataMeta.RoomMemberTable.CONTENT_URI, null, selection, selectionArgs, sortOrder);
            while (c.moveToNext()) {
                String memberJid = c.getString(c.getColumnIndex("member_jid"));
                members.add(memberJid);
            }
            c.close();
        }
        return members;
    }

    /**
     * Returns "" when jid is empty or no row matches; with several matching rows the last one read
     * wins, because the loop overwrites name.
     */
    public String getChatRoomNameByJid(String jid) {
        String name = "";
        if (!TextUtils.isEmpty(jid)) {
            String selection = "jid=?";
            String[] selectionArgs = { jid };
            String[] projection = { "subject" };

            Cursor c = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, projection, selection, selectionArgs, null);
            while (c.moveToNext()) {
                // Index 0 is the only projected column, subject.
                name = c.getString(0);
            }
            c.close();
        }
        return name;
    }

    /**
     * Same pattern as getChatRoomNameByJid, but for the pinyin column and with all columns
     * queried.
     */
    public String getChatPinyinByJid(String jid) {
        String pinyin = "";
        if (!TextUtils.isEmpty(jid)) {
            String selection = "jid=?";
            String[] selectionArgs = { jid };

            Cursor c = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, null, selection, selectionArgs, null);
            while (c.moveToNext()) {
                pinyin = c.getString(c.getColumnIndex("pinyin"));
            }
            c.close();
        }
        return pinyin;
    }
    
    /**
     * No empty check here, unlike the getters above; returns "" only when no row matches,
     * otherwise the stored value of the last matching row, which may be null.
     */
    public String getAvatarUrlByJid(String jid) {
        String url = "";
        String selection = "jid=?";
        String[] selectionArgs = { jid };

        Cursor c = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, null, selection, selectionArgs, null);
        while (c.moveToNext()) {
            url = c.getString(c.getColumnIndex("avatar_url"));
        }
        c.close();
        return url;
    }
    
    /**
     * Only null returns early; an empty string still runs the query, whereas isChatRoomExit
     * returns false for it without one.
     */
    public boolean isChatRoomIdExit(String chatRoomJid) {
        boolean ret = false;
        if (chatRoomJid == null) return ret;
        String where = "jid=?";
        String[] selectionArgs = { chatRoomJid };

        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, null, where, selectionArgs, null);
        if (cursor.moveToNext()) {
            ret = true;
        }
        cursor.close();

        return ret;
    }

    /**
     * With isContainOwn true it asks whether this room has the subject; with false, whether any
     * other room has it, for example whether a new name is already used elsewhere. An empty
     * subject returns false without a query.
     */
    public boolean isChatRoomSubjectExit(String subject, String chatRoomJid, boolean isContainOwn) {
        boolean ret = false;
        if (TextUtils.isEmpty(subject)) {
            return ret;
        }
        String where;
        if (isContainOwn) {
            where = "subject=? AND jid=?";
        } else {
            where = "subject=? AND jid!=?";
        }

        String[] selectionArgs = { subject, chatRoomJid };

        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, null, where, selectionArgs, null);
        if (cursor.moveToNext()) {
            ret = true;
        }
        cursor.close();

        return ret;
    }

    public boolean isChatRoomExit(String chatRoomJid) {
        boolean ret = false;
        if (TextUtils.isEmpty(chatRoomJid)) return ret;
        String where = "jid=?";
        String[] selectionArgs = { chatRoomJid };

        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, null, where, selectionArgs, null);
        if (cursor.moveToNext()) {
            ret = true;
        }
        cursor.close();

        return ret;
    }

    /**
     * Sets the flag to 1 on every room where it is 0, issuing one update per room while the cursor
     * is still open; other values stay as they are.
     */
    public void updateChatRoomState() {
    	Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, null, null, null, null);
        while(cursor.moveToNext()) {
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            int flag = cursor.getInt(cursor.getColumnIndex("need_to_change_avatar"));
            if(flag == 0) {
                setNeedToUpdateInfoFlag(jid, 1);
            }
        }
        cursor.close();
    }

    /**
     * Moves the admin marker in three updates: the room's admin column, then role 0 on the old
     * admin's member row, then role 1 on the new admin's row, with keys rebuilt as in bulkInsert.
     * If old and new admin are the same jid, the last update wins and that row ends at role 1. A
     * member row that does not exist is not created.
     */
    public void updateChatRoomAdmin(ChatRoom chatRoom, String oldAmindJid) {
        String where = "jid=?";
        String[] selectionArgs = { chatRoom.getChatRoomJid() };
        ContentValues values = new ContentValues();
        values.put("admin", chatRoom.getAdmin());
        mContext.getContentResolver().update(UserDataMeta.ChatRoomTable.CONTENT_URI, values, where, selectionArgs);
        
        where = "jid=?";
        selectionArgs = new String[]{oldAmindJid + "_" + StringUtils.parseName(chatRoom.getChatRoomJid())};
        values = new ContentValues();
        values.put("role", 0);
        mContext.getContentResolver().update(UserDataMeta.RoomMemberTable.CONTENT_URI, values, where, selectionArgs);
        
        where = "jid=?";
        selectionArgs = new String[]{chatRoom.getAdmin() + "_" + StringUtils.parseName(chatRoom.getChatRoomJid())}; 
        values = new ContentValues();
        values.put("role", 1);
        mContext.getContentResolver().update(UserDataMeta.RoomMemberTable.CONTENT_URI, values, where, selectionArgs);
    }
    
    /**
     * Sums two counts: rooms whose admin is myJid, plus rooms whose jid appears in topContacts. A
     * room in both sets is counted twice; for example, 2 administered rooms and 3 top rooms with
     * one overlap give 5.
     */
    public int getMyChatRoomCount(String myJid) {
        int count = 0;
        String selection = "admin = ?";
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, new String[] { "_id" }, selection, new String[] { myJid },
                null);
        if (cursor != null) {
            count = cursor.getCount();
        }
        cursor.close();
        
        selection = "jid IN (SELECT jid FROM topContacts)";
        cursor = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, new String[] { "_id" }, selection, null, null);
        if (cursor != null) {
            count += cursor.getCount();
        }
        cursor.close();
        
        return count;
    }
    
    /**
     * Updates only avatar_url; an unknown jid matches no row.
     */
    public void updateAvatarUrl(String jid, String avatarUrl) {
        ContentValues values = new ContentValues();
        values.put("avatar_url", avatarUrl);
        String where = "jid=?";
        String[] selectionArgs = { jid };
        mContext.getContentResolver().update(UserDataMeta.ChatRoomTable.CONTENT_URI, values, where, selectionArgs);
    }
    
    /**
     * True only when one row has both this url and this jid, so it tells whether the stored url
     * already equals the given one; an empty url returns false without a query.
     */
    public boolean isAvatarUrlExit(String avatarUrl, String jid) {
        boolean ret = false;
        if (TextUtils.isEmpty(avatarUrl)) return ret;

        String where = "avatar_url=? and jid=?";
        String[] selectionArgs = { avatarUrl, jid };
        
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ChatRoomTable.CONTENT_URI, null, where, selectionArgs, null);
        ret = cursor.moveToNext();
        cursor.close();
        
        return ret;
    }
    
	/**
	 * Notifies observers of the member-table URI only; passing null as the observer means no
	 * observer is skipped.
	 */
	public void notifyChanged() {
		 mContext.getContentResolver().notifyChange(UserDataMeta.RoomMemberTable.CONTENT_URI, null);
	}
}
