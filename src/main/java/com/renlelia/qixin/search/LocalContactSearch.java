/*
 * Searches the local address-book table behind UserDataMeta.LocalContactTable for a keyword and
 * turns matching rows into SearchUpshot items tagged with type 2. find picks a path by the
 * keyword's form. Text containing Chinese is matched against the name column, and other
 * non-numeric text against pinyin or short_pinyin. A numeric keyword is matched against name or
 * phone number, plus a T9 digit pass over both pinyin forms when bit 0x40 of the token is set.
 * Every query appends to the one list find returns, and each cursor is read from first row to last
 * and then closed.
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
import com.renlelia.qixin.utils.ChineseHelper;
import com.renlelia.qixin.utils.T9Search;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class LocalContactSearch implements ISearchStrategy {

    private final ContentResolver mResolver;
    /**
     * The same value also caps how many matches the T9 pass may add, since that pass reads the
     * table without a limit parameter.
     */
    private int mUpshotsLimit = JeApplication.SEARCH_RESULT_LIMIT_COUNT;// 查询结果集限制个数,为-1时不限制

    /** the source flag */
    private int mToken;
    /**
     * Used only to load the unknown_name string when a row's name is empty.
     */
    private Context mContext;
    
    /**
     * The resolver may be null, in which case find returns null. The token's 0x40 bit decides
     * whether numeric keywords also run the T9 pass.
     */
    public LocalContactSearch(Context context,ContentResolver resolver, int token) {
        mContext = context;
        this.mResolver = resolver;
        mToken = token;
    }
    
    @Override
    public List<SearchUpshot> find(String keyWords) {
        // Stays null only when there is no resolver, so callers must tell null (no source) apart
        // from an empty list (no match).
        List<SearchUpshot> results = null;
        if (mResolver == null) {
            return results;
        }
        
        results = new ArrayList<SearchUpshot>();
        
        // Numeric keywords take the phone path. Otherwise a Chinese character selects the name
        // query, and anything else selects the pinyin query.
        if (!Utils.isNumeric(keyWords)) {
            if (ChineseHelper.containsChinese(keyWords)) {
                queryName(keyWords, results);
            } else {
                queryPinyin(keyWords, results);
            }
        } else {
            queryPhone(keyWords, results);
            
            // Phone results are added first and T9 results after them, so one jid can appear under
            // both.
            if ((mToken & 0x40) != 0) {
                queryT9Key(keyWords, results);
            }
        }
        return results;
    }
    
    /*
     * 通讯录名字的查询，名字为空时显示为未知联系人
     */
    private void queryName(String keyWords, List<SearchUpshot> upshots) {
        Uri uri = null;
        // With N = mUpshotsLimit, e.g. 20, the URI carries limit=0,20, an offset then a count in
        // SQL LIMIT form.
        if (-1 == mUpshotsLimit) {
            uri = UserDataMeta.LocalContactTable.CONTENT_URI;
        } else {
            uri = UserDataMeta.LocalContactTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", "0," + mUpshotsLimit).build();
        }
        
        // M is declared as the LIKE escape character, so the keyword's first character is taken
        // literally. For example, 张 becomes %M张% and matches any name containing 张.
        String value = "%M" + keyWords + "%";
        
        String[] projections = new String[] {
                "jid",// 0
                "name",// 1
                };
        
        String selection = "name like ? ESCAPE 'M'";
        String[] selectionArgs = {value};
        
        Cursor c = mResolver.query(uri, projections, selection, selectionArgs, null); 
        
        if (c != null && !c.isClosed()) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                
                String jid = c.getString(c.getColumnIndex("jid"));
                String title = getTitleName(c.getString(c.getColumnIndex("name")));
                
                // The name itself is the display text, with no SearchMatcher involved, so no match
                // value is set.
                SearchUpshot upshot = new SearchUpshot(2, title, jid);
                
                upshot.setName(title);

                upshots.add(upshot);
                c.moveToNext();
            }
            
            c.close();
        }
    }
    
    /**
     * Null or empty names fall back to the unknown_name resource, so every upshot has a visible
     * title.
     */
    private String getTitleName(String cName) {
        return TextUtils.isEmpty(cName) ? mContext.getResources().getString(R.string.unknown_name) : cName;
    }
    
    /**
     * 通讯录拼音或简拼查询,名字为空时显示为未知联系人
     */
    private void queryPinyin(String keyWords, List<SearchUpshot> upshots) {
        Uri uri = null;
        if (-1 == mUpshotsLimit) {
            uri = UserDataMeta.LocalContactTable.CONTENT_URI;
        } else {
            uri = UserDataMeta.LocalContactTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", "0," + mUpshotsLimit).build();
        }
        
        String value = "%M" + keyWords + "%";
        
        String[] projections = new String[] { 
                "jid",// 0
                "name",// 1
                "pinyin",// 2
                };
        
        // The same pattern is bound to both placeholders, so a row matches if either pinyin form
        // contains the keyword. SQLite's LIKE ignores ASCII case by default.
        String selection = "pinyin like ? ESCAPE 'M'"
                         + " or short_pinyin like ? ESCAPE 'M'";
        String[] selectionArgs = {value, value};
        
        Cursor c = mResolver.query(uri, projections, selection, selectionArgs, null); 
        
        if (c != null && !c.isClosed()) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String jid = c.getString(c.getColumnIndex("jid"));
                String title = getTitleName(c.getString(c.getColumnIndex("name")));
                String pinyin = c.getString(c.getColumnIndex("pinyin"));
                
                // calcMatch receives the full pinyin, the raw keyword, true and ','. Its
                // matchString becomes the display text and the real name goes to setName, even
                // when only short_pinyin matched in SQL.
                SearchMatcher searchMatcher = SearchMatcher.calcMatch(pinyin, keyWords, true, ",");
                SearchUpshot upshot = new SearchUpshot(2, searchMatcher.matchString, jid);
                
                upshot.setName(title);
                upshot.setMatchValue(searchMatcher.matchValue);
                // recycle comes after matchString and matchValue are copied into the upshot, and
                // the matcher is not read again.
                searchMatcher.recycle();

                upshots.add(upshot);
                c.moveToNext();
            }
            
            c.close();
        }
    }
    
    /**
     * 通讯录电话号码查找: 
     * （1）通讯录电话号码的匹配
     * （2）通讯录联系人名字的匹配
     */
    private void queryPhone(String keyWords, List<SearchUpshot> upshots) {
        Uri uri = null;
        if (-1 == mUpshotsLimit) {
            uri = UserDataMeta.LocalContactTable.CONTENT_URI;
        } else {
            uri = UserDataMeta.LocalContactTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", "0," + mUpshotsLimit).build();
        }
        
        // The keyword is wrapped in % on both sides with no ESCAPE clause.
        String value = "%" + keyWords + "%";
        
        String[] projections = new String[] {
                "jid",// 0
                "name",// 1
                "phonenum",// 2
                };
        
        // One bound value per placeholder, so a row matches on either name or phone number.
        String selection = "name like ?"
                         + " or phonenum like ?";
        
        String[] selectionArgs = {value, value};
        
        Cursor c = mResolver.query(uri, projections, selection, selectionArgs, null); 
        
        if (c != null && !c.isClosed()) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String jid = c.getString(c.getColumnIndex("jid"));
                String title = getTitleName(c.getString(c.getColumnIndex("name")));
                String item = c.getString(c.getColumnIndex("phonenum"));
                SearchMatcher searchMatcher = null;

                // One row can add two upshots, one for a phone hit and one for a name hit, so the
                // list can hold up to twice the row limit.
                if (!TextUtils.isEmpty(item) && item.contains(keyWords)) { //（1）
                    searchMatcher = SearchMatcher.calcMatch(item, keyWords, true, ";");
                    final SearchUpshot upshot = new SearchUpshot(2, searchMatcher.matchString,
                            searchMatcher.matchValue, title, jid);

                    searchMatcher.recycle();
                    upshots.add(upshot);
                }
                
                // The title is tested rather than the raw name, so for an empty name it is the
                // unknown_name string that must contain the keyword.
                if (!TextUtils.isEmpty(title) && title.contains(keyWords)) {//（2）
                    searchMatcher = SearchMatcher.calcMatch(title, keyWords, false, null);
                    final SearchUpshot upshot = new SearchUpshot(2, searchMatcher.matchString,
                            searchMatcher.matchValue, title, jid);

                    searchMatcher.recycle();
                    upshots.add(upshot);
                }

                c.moveToNext();
            }
                
            c.close();
        }
    }
    
    /*
     * T9 数字键查询: 按简拼或全拼转换成的数字串匹配
     */
    private void queryT9Key(String keyWords, List<SearchUpshot> upshots) {
        // No limit parameter is added, because whether a row matches is only known after digit
        // conversion in the loop below.
        Uri uri = UserDataMeta.LocalContactTable.CONTENT_URI;
        // Remembering the start size makes the limit count only T9 matches. For example, with 3
        // phone upshots and a limit of 20, the loop stops once the list reaches 23.
        final int start = upshots.size();
        
        String[] projections = new String[] {
                "jid",// 0
                "name",// 1
                "pinyin",// 2
                "short_pinyin",// 3
                };
        
        // There is no selection, so rows are read and matched against the digit strings in Java
        // until the limit of matches is reached.
        Cursor c = mResolver.query(uri, projections, null, null, null); 
        
        if (c != null && !c.isClosed()) {
            c.moveToFirst();
            while (!c.isAfterLast()
                    && (-1 == mUpshotsLimit || upshots.size() - start < mUpshotsLimit)) {
                String jid = c.getString(c.getColumnIndex("jid"));
                String title = getTitleName(c.getString(c.getColumnIndex("name")));
                String pinyin = c.getString(c.getColumnIndex("pinyin"));
                String shortPinyin = c.getString(c.getColumnIndex("short_pinyin"));
                // Both pinyin forms are turned into digit strings by T9Search.nameToNumber, and
                // the digit keyword is searched inside them.
                String shortPinyinKey = T9Search.nameToNumber(shortPinyin);
                String pinyinKey = T9Search.nameToNumber(pinyin);

                // Short pinyin is tried first and full pinyin only when it fails, so each row adds
                // at most one upshot.
                if (shortPinyinKey.contains(keyWords)) {
                    int index = shortPinyinKey.indexOf(keyWords);
                    // The letters at the positions of the digit hit form the sign. For example,
                    // key 5394 and keyword 94 give index 2 and sign shortPinyin.substring(2, 4).
                    // This relies on nameToNumber giving one digit per character.
                    String sign = shortPinyin.substring(index, index + keyWords.length());
                    String item = c.getString(c.getColumnIndex("pinyin"));
                    // The matched letters, not the digits, are passed to calcMatch against the
                    // full pinyin, and setSign keeps them on the upshot.
                    SearchMatcher searchMatcher = SearchMatcher.calcMatch(item, sign, true, ",");
                    SearchUpshot upshot = new SearchUpshot(2, searchMatcher.matchString, jid);
                    upshot.setName(title);
                    upshot.setMatchValue(searchMatcher.matchValue);
                    upshot.setSign(sign);
                    searchMatcher.recycle();

                    upshots.add(upshot);
                } else if (pinyinKey.contains(keyWords)) {
                    int index = pinyinKey.indexOf(keyWords);
                    // Same position mapping as above, applied to the full pinyin's digit string.
                    String sign = pinyin.substring(index, index + keyWords.length());
                    SearchMatcher searchMatcher = SearchMatcher.calcMatch(pinyin, sign, true, ",");
                    SearchUpshot upshot = new SearchUpshot(2, searchMatcher.matchString, jid);
                    upshot.setName(title);
                    upshot.setMatchValue(searchMatcher.matchValue);
                    upshot.setSign(sign);
                    searchMatcher.recycle();

                    upshots.add(upshot);
                }
                c.moveToNext();
            }

            c.close();
        }
    }
}
