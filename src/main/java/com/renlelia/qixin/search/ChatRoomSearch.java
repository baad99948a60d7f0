/*
 * Searches chat rooms through the ContentResolver by subject, full pinyin or short pinyin, and
 * turns each row into a SearchUpshot. find builds the table URI, optionally with a "limit" query
 * parameter, then runs a single OR-ed LIKE selection. For each row it decides whether the shown
 * text comes from a pinyin match or from the plain subject.
 */
package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.providers.UserDataMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatRoomSearch implements ISearchStrategy {
    private final ContentResolver mResolver;
    /**
     * -1 means no limit parameter is sent; any other value N is sent as "0,N". For example, 20
     * gives limit=0,20.
     */
    private int mUpshotsLimit = JeApplication.SEARCH_RESULT_LIMIT_COUNT;
    
    private static final String[] PROJECTION = new String[] {
        "jid",
        "subject",
        "pinyin",
        "short_pinyin"
    };
    
    public ChatRoomSearch(ContentResolver resolver) {
        mResolver = resolver;
    }

    public ChatRoomSearch(ContentResolver resolver, int size) {
        mResolver = resolver;
        mUpshotsLimit = size;
    }

    /**
     * 查找符合条件的 SearchUpshot
     * 
     * @param keyWords 关键词
     * @return 符合条件的 SearchUpshot列表
     */
    @Override
    public List<SearchUpshot> find(String keyWords){
        // Without a resolver this returns null rather than an empty list.
        if(mResolver == null) {
            return null;
        }
        
        List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();
        Uri uri = null;
        if(-1 == mUpshotsLimit){
            uri = UserDataMeta.ChatRoomTable.CONTENT_URI;
        }else{
            uri = UserDataMeta.ChatRoomTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "0,"+mUpshotsLimit).build();
        }
        // The M escape makes the keyword's first character literal, and the same pattern is bound
        // to all three columns.
        String selectionParameter = "%M" + keyWords + "%";
        String selection = "subject like ? ESCAPE 'M' or " +
        		"pinyin like ? ESCAPE 'M' or " +
        		"short_pinyin like ? ESCAPE 'M' ";//模糊查询语句
        String[] selectionArgs = {selectionParameter, selectionParameter, selectionParameter};
        
        Cursor cursor = mResolver.query(uri, PROJECTION, selection, selectionArgs, null);
        if ((cursor == null) || (cursor.isClosed())) {
            return upshots;
        }
        // Lowercasing affects only the containment tests below; calcMatch still receives the
        // keyword as typed.
        String alphaWords = keyWords.toLowerCase(Locale.ENGLISH);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            
            String jid = cursor.getString(cursor
                    .getColumnIndex("jid"));
            
            String name = cursor.getString(cursor
                    .getColumnIndex("subject"));

            String jianpin = cursor.getString(
                    cursor.getColumnIndex("short_pinyin")).
                    toLowerCase(Locale.ENGLISH);
            String pinyin = cursor.getString(cursor.getColumnIndex("pinyin")).
                    toLowerCase(Locale.ENGLISH);
            SearchUpshot upshot;
            SearchMatcher matcher;

            // Short pinyin is tested first and full pinyin second, and in both cases the match is
            // computed on the lowercased full pinyin. Example: keyword "XM" with short_pinyin
            // "xmz" takes this first branch.
            if (jianpin.contains(alphaWords)) {
                matcher = SearchMatcher.calcMatch(pinyin, keyWords, false, null);
                upshot = new SearchUpshot(4, matcher.matchString, jid);
                upshot.setMatchValue(matcher.matchValue);
                matcher.recycle();
            } else if (pinyin.contains(alphaWords)) {
                matcher = SearchMatcher.calcMatch(pinyin, keyWords, false, null);
                upshot = new SearchUpshot(4, matcher.matchString, jid);
                upshot.setMatchValue(matcher.matchValue);
                matcher.recycle();
            } else {
                // Reached when only the subject matched, as with a Chinese keyword. The plain
                // subject is shown and no match value is set.
                upshot = new SearchUpshot(4, name, jid);
            }
            // Every branch keeps the room subject as the result name, whichever text became the
            // content.
            upshot.setName(name);            
            upshots.add(upshot);
            cursor.moveToNext();
        }
        cursor.close();
        
        return upshots;
    }
}
