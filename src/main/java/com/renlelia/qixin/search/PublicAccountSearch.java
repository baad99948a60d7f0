/*
 * Looks up public accounts through a ContentResolver query on UserDataMeta.PublicAccountTable and
 * turns each returned row into a PUBLIC_ACCOUNT SearchUpshot. Chinese or numeric keywords are
 * matched against the name column, other text against the pinyin and short_pinyin columns, and
 * pinyin rows are then scored by SearchMatcher. The row cap is passed in the query URI as a limit
 * parameter, and ignoreJid can leave one account out of later searches.
 */
package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.utils.ChineseHelper;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PublicAccountSearch implements ISearchStrategy {

    /**
     * Columns read by queryPinYin; NAME_PROJECTION is the smaller set used for the name match.
     */
    private static final String[] PINYIN_PROJECTION = {"jid", "name", "pinyin", "short_pinyin"};
    private static final String[] NAME_PROJECTION = {"jid", "name"};
    private ContentResolver mResolver;
    private Context mContext;
    /**
     * The Context constructor keeps this default; -1 sends the query with no limit parameter.
     */
    private int mUpshotsLimit = JeApplication.SEARCH_RESULT_LIMIT_COUNT;
    /**
     * When non-null, both queries add a jid!=? clause so this account is left out; it holds for
     * every later find until ignoreJid is called again, and passing null removes it.
     */
    private String mIgnoreJid = null;
    
    public PublicAccountSearch(ContentResolver resolver, int upshotsLimit) {
        mResolver = resolver;
        mUpshotsLimit = upshotsLimit;
    }
    
    public PublicAccountSearch(Context context, ContentResolver resolver) {
        mResolver = resolver;
        mContext = context;
    }
    
    public void ignoreJid(String jid) {
        mIgnoreJid = jid;
    }
    
    @Override
    public List<SearchUpshot> find(String keyWords) {
        if(mResolver == null) {
            return null;
          }
        List<SearchUpshot> upshotList = new ArrayList<SearchUpshot>();
        if (!Utils.isNumeric(keyWords)) {
            if (ChineseHelper.containsChinese(keyWords)) {
                queryName(keyWords, upshotList);
            } else {
                queryPinYin(keyWords, upshotList);
            }
        } else {
            queryName(keyWords, upshotList);
        }
        return upshotList;
    }
    
    private void queryName(String keyWords, List<SearchUpshot> upshotList) {
        Uri uri = null;
        // Any value other than -1, including 0, becomes a limit parameter of the form "0,N", e.g.
        // "0,5" for a cap of 5.
        if (-1 == mUpshotsLimit) {
            uri = UserDataMeta.PublicAccountTable.CONTENT_URI;
        } else {
            uri = UserDataMeta.PublicAccountTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "0,"+mUpshotsLimit).build();
        }
        // 'M' is declared as the ESCAPE character and placed just before the keyword, so the
        // keyword's first character is taken literally even if it is % or _; for keyword "_ab" the
        // pattern is %M_ab%.
        String likeCause = "%M" + keyWords + "%";
        String selection = "name like ? ESCAPE 'M'";
        
          String[] selectionArgs = {likeCause};
          
          // The ignored jid is bound as a second argument rather than written into the SQL text.
          if (mIgnoreJid != null) {
              selection = selection + " and jid!=?" ;
              selectionArgs = new String[]{likeCause, mIgnoreJid};
        }
          
        Cursor cursor = mResolver.query(uri, NAME_PROJECTION, selection, selectionArgs, null);
        // On a null or closed cursor nothing is added and find still returns the empty list.
        if(cursor == null || cursor.isClosed()) {
            return;
          }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String jid = cursor.getString(cursor
                    .getColumnIndex("jid"));

            String name = cursor.getString(cursor
                    .getColumnIndex("name"));

            // For name matches the display string and the name are both the account name, and no
            // score is set, so matchValue stays -1.
            SearchUpshot searchUpshot = new SearchUpshot(SearchUpshot.UpshotType.PUBLIC_ACCOUNT, name, jid);
            searchUpshot.setName(name);

            upshotList.add(searchUpshot);

            cursor.moveToNext();
        }
        cursor.close();
    }
    

    private void queryPinYin(String keyWords, List<SearchUpshot> upshotList) {
        Uri uri = null;
        if (-1 == mUpshotsLimit) {
            uri = UserDataMeta.PublicAccountTable.CONTENT_URI;
        } else {
            uri = UserDataMeta.PublicAccountTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "0,"+mUpshotsLimit).build();
        }
        String likeCause = "%M" + keyWords + "%";
        // The parentheses make the optional jid!=? clause apply to both pinyin columns; without
        // them AND would bind only to the short_pinyin test.
        String selection = "(pinyin like ? ESCAPE 'M' or short_pinyin like ? ESCAPE 'M')";
        String[] selectionArgs = {likeCause, likeCause};
        if (mIgnoreJid != null) {
            selection = selection + " and jid!=?" ;
            selectionArgs = new String[]{likeCause, likeCause, mIgnoreJid};
        }
        
        Cursor cursor = mResolver.query(uri, PINYIN_PROJECTION, selection, selectionArgs, null);
        if(cursor == null || cursor.isClosed()) {
            return;
          }
        String lowercaseStr = keyWords.toLowerCase(Locale.ENGLISH);
        
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String jid = cursor.getString(cursor
                    .getColumnIndex("jid"));
            
            String name = cursor.getString(cursor
                    .getColumnIndex("name"));
            
            String shortPinyin = cursor.getString(cursor
                    .getColumnIndex("short_pinyin")).toLowerCase(Locale.ENGLISH);
            
            String pinyin = cursor.getString(cursor
                    .getColumnIndex("pinyin"));
            SearchMatcher matcher;
            if (shortPinyin.contains(lowercaseStr)) {
                // The score and display string come from the full pinyin split at commas, even for
                // rows found through short_pinyin.
                matcher = SearchMatcher.calcMatch(pinyin, keyWords,true,",");
                
            } else {
                matcher = SearchMatcher.calcMatch(pinyin, keyWords, true,",");

            }
            // matchString is the lowest-scoring pinyin piece, so that piece rather than the name
            // becomes the display string; it and matchValue are read before recycle clears them.
            SearchUpshot searchUpshot = new SearchUpshot(SearchUpshot.UpshotType.PUBLIC_ACCOUNT, matcher.matchString, jid);
            searchUpshot.setName(name);
            searchUpshot.setMatchValue(matcher.matchValue);
            matcher.recycle();
            
            upshotList.add(searchUpshot);

            cursor.moveToNext();
        }
        cursor.close();
    }
}
