/*
 * Searches stored chat messages whose body contains the keyword and maps each hit to a
 * SearchUpshot holding the participant JID and the packet id. Each row passes through
 * getMessageBody, which prefixes group-chat messages with the speaker, and through getTitleName,
 * which resolves the conversation's display name and falls back to the unknown-name string. The
 * result count is capped by mUpshotsLimit, where -1 means no cap. The timestamp is made friendly,
 * and its "yesterday" token is localized.
 */
package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryMsgSearch implements ISearchStrategy {
    private final ContentResolver mResolver;
    /**
     * -1 sends no limit parameter; any other value N is sent as "0,N". For example, 50 gives
     * limit=0,50.
     */
    private int mUpshotsLimit = JeApplication.SEARCH_RESULT_LIMIT_COUNT;
    private Context mContext;
    
    private static final String[] PROJECTION = new String[] {
            "participant",
            "body",
            "timestamp",
            "packetid",
            "senderId",
            "senderName"
        };
    
    public HistoryMsgSearch(ContentResolver resolver, int size) {
        mResolver = resolver;
        mUpshotsLimit = size;
    }

    /**
     * This constructor keeps the default cap, JeApplication.SEARCH_RESULT_LIMIT_COUNT.
     */
    public HistoryMsgSearch(ContentResolver resolver, Context context) {
        mResolver = resolver;
        mContext = context;
    }

    /**
     * 查找符合条件的 SearchUpshot
     * 
     * @param keyWords 关键词
     * @return 符合条件的 SearchUpshot列表
     */
    @Override
    public List<SearchUpshot> find(String keyWords){
        // Without a resolver this returns null; a null or closed cursor gives an empty list
        // instead.
        if(mResolver == null) {
            return null;
        }
        List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();
        Uri uri = null;
        if(-1 == mUpshotsLimit){
            uri = UserDataMeta.MessagesTable.CONTENT_URI;
        }else{
            uri = UserDataMeta.MessagesTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "0,"+mUpshotsLimit).build();
        }
        // The M escape makes the keyword's first character literal, so a leading % or _ matches as
        // text, while the outer % signs give a contains match on the body.
        String selectionParameter = "%M" + keyWords + "%";
        String selection = "body like ? ESCAPE 'M' ";//模糊查询语句
        String[] selectionArgs = {selectionParameter};
        
        Cursor cursor = mResolver.query(uri, PROJECTION, selection, selectionArgs, null);
        if ((cursor == null) || (cursor.isClosed())) {
            return upshots;
        }
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            String peerJid = cursor.getString(cursor.getColumnIndex("participant"));
            String msgBody = cursor.getString(cursor.getColumnIndex("body"));
            String msgId = cursor.getString(cursor.getColumnIndex("packetid"));
            String sendId = cursor.getString(cursor.getColumnIndex("senderId"));
            String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
            String time = cursor.getString(cursor.getColumnIndex("timestamp"));
            // The friendly format may contain the literal "yesterday", which is swapped for the
            // localized text when the timestamp is set.
            String timeStamp = DateUtils.getFriendlyFormatTimeByDate(time);
            // Only a participant containing "@jeconference" gets the speaker prefix; one-to-one
            // messages keep their raw body.
            String body = getMessageBody(msgBody, sendId, senderName, peerJid);
            SearchUpshot upshot = new SearchUpshot(6, 
                    body, 
                    peerJid, msgId);
            upshot.setName(getTitleName(peerJid));
            upshot.setTimeStamp(timeStamp.replace("yesterday", mContext.getString(R.string.yesterday_text)));
            upshots.add(upshot);
            cursor.moveToNext();
        }
        
        cursor.close();
        return upshots;

    }
    
    private String getTitleName(String peer) {
        String name = null;
        // The room test looks for "jeconference" without the "@", while the public-account test
        // needs "@jepublic". Any other participant is resolved through its vcard nickname.
        if (peer.contains("jeconference")) {
            ChatRoomHelper helper = ChatRoomHelper.getHelperInstance(mContext);
            name = helper.getChatRoomNameByJid(peer);
        } else if (peer.contains("@jepublic")) {
            name = PublicAccountHelper.getHelperInstance(mContext).getPublicNameByJid(peer);
        } else {
            name = VcardHelper.getHelperInstance(mContext).getNickNameByJid(peer);
        }
        // Each lookup path falls back to the localized unknown-name text when it yields null or an
        // empty string.
        if (TextUtils.isEmpty(name)) {
            name = mContext.getResources().getString(R.string.unknown_name);
        }
        return name;
    }
    
    private String getMessageBody(String body, String senderId, String senderName, String peer) {
        // group chat show sender's name
        if (peer.contains("@jeconference")) {
            String meName = mContext.getString(R.string.myself);
            // An empty senderName marks the current user's own message, shown with the "myself"
            // text. Otherwise the nickname is looked up by senderId and placed before the body
            // through session_room_who_say.
            if (TextUtils.isEmpty(senderName)) {
                body = String.format(mContext.getString(R.string.session_room_who_say), meName, body);
            } else {
                VcardHelper vcardHelper = VcardHelper.getHelperInstance(mContext);
                body = String.format(mContext.getString(R.string.session_room_who_say), 
                        vcardHelper.getNickNameByJid(senderId), body);
            }
        }
         
        return body;
    }
}
