/*
 * Searches chat sessions whose last message contains the keyword, newest first, and turns each row
 * into a SESSION or DIE_SESSION SearchUpshot with a friendly timestamp. A sub-select in the
 * projection reports whether a chatRooms row exists for the session's participant, which decides
 * the type of conference sessions. Unlike the other strategies, a missing cursor yields null
 * rather than an empty list.
 */
package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class SessionSearch implements ISearchStrategy {
    /**
     * existroom holds the chatRooms jid equal to the participant, or null when no such room row
     * exists.
     */
    private static final String[] PROJECTION = {"participant", "participant_name", "lastmessage", "lastmessage_owner",
            "timestamp", "(select chatRooms.jid from chatRooms where chatRooms.jid=sessions.participant) as existroom"};
    private final ContentResolver mResolver;
    private Context mContext;
    /**
     * The Context constructor keeps this default; -1 sends no limit parameter.
     */
    private int mUpshotsLimit = JeApplication.SEARCH_RESULT_LIMIT_COUNT;
    
    public SessionSearch(ContentResolver resolver, int upshotsLimit) {
        mResolver = resolver;
        mUpshotsLimit = upshotsLimit;
    }
    /**
     * find calls mContext.getString for every row when a context is given by this constructor.
     */
    public SessionSearch(ContentResolver resolver, Context context) {
        mResolver = resolver;
        mContext = context;
    }
    

    @Override
    public List<SearchUpshot> find(String keyWords) {
        
        if(mResolver == null) {
            return null;
          }
        // Stays null if the query gives no cursor, and find then returns that null.
        List<SearchUpshot> upshotList = null;
        // No ESCAPE clause is used here, so % or _ in the keyword act as LIKE wildcards.
        String likeCause = "%" + keyWords + "%";
        
        Uri uri = null;
        if (-1 == mUpshotsLimit) {
            uri = UserDataMeta.SessionsTable.CONTENT_URI;
        } else {
            uri = UserDataMeta.SessionsTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "0,"+mUpshotsLimit).build();
        }
        
        // The lastmessage!=? test with "" drops sessions with an empty last message before the
        // pattern is applied.
        Cursor cursor = mResolver.query(
                uri, PROJECTION,
        "lastmessage!=? and (lastmessage like ? )", 
        new String[]{"", likeCause}, "timestamp DESC");
        if(cursor == null || cursor.isClosed()) {
      	  return null;
        }
        upshotList = new ArrayList<SearchUpshot>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String participant = cursor.getString(cursor
                    .getColumnIndex("participant"));
            
            String sessionString = cursor.getString(cursor
                    .getColumnIndex("lastmessage"));
            
            String existjid = cursor.getString(cursor.getColumnIndex("existroom"));
            SearchUpshot searchUpshot = new SearchUpshot(SearchUpshot.UpshotType.SESSION, sessionString ,participant);
            // For participants whose jid contains "conference", the last message's owner is
            // prefixed, so owner X and message "hi" give "X: hi".
            if(participant.contains("conference")){
                String userName = cursor.getString(cursor.getColumnIndex("lastmessage_owner"))+": ";
                searchUpshot.setUpshotString(userName + sessionString);
                // An empty existroom means no chatRooms row matches the participant, so the hit is
                // marked DIE_SESSION; otherwise it stays SESSION.
                if(TextUtils.isEmpty(existjid)){
                    searchUpshot.setUpshotType(SearchUpshot.UpshotType.DIE_SESSION);
                } else {
                    searchUpshot.setUpshotType(SearchUpshot.UpshotType.SESSION);
                }
            }
            searchUpshot.setName(cursor.getString(cursor
                    .getColumnIndex("participant_name")));
            String time = cursor.getString(cursor.getColumnIndex("timestamp"));
            // When a context is set, any English "yesterday" in the formatted time is replaced with the localized string.
            String friendlyTime = DateUtils.getFriendlyFormatTimeByDate(time);
            // Without a context the formatted time is used unchanged.
            searchUpshot.setTimeStamp(mContext == null ? friendlyTime : friendlyTime.replace("yesterday", mContext.getString(R.string.yesterday_text)));
            upshotList.add(searchUpshot);
            cursor.moveToNext();
        }
        cursor.close();
        return upshotList;
    }

    
}
