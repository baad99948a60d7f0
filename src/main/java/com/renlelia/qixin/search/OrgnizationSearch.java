/*
 * Searches the vcards table behind UserDataMeta.VcardsTable and turns rows into SearchUpshot items
 * of type 1 that also carry avatar URLs. find routes the keyword by its form: Chinese text to a
 * nickname query, and other non-numeric text to a pinyin query. Numeric text goes to a
 * nickname-or-workCell query, followed by a T9 digit pass when bit 0x40 of the token is set. Each
 * projection adds subqueries that return the jid when it exists in friends or contacts. Rows where
 * both come back empty are skipped, so only vcards of friends or contacts reach the results.
 * ignoreJid, called before find, excludes one jid from the name, pinyin and phone queries.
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
import java.util.Locale;

public class OrgnizationSearch implements ISearchStrategy {
    
    private final ContentResolver mResolver;
    private Context mContext;
    /**
     * Stays at the application default unless the two-argument constructor replaces it. A value of
     * -1 drops the limit parameter and lets the T9 loop run to the last row.
     */
    private int mUpshotsLimit = JeApplication.SEARCH_RESULT_LIMIT_COUNT;// 查询结果集限制个数
    /**
     * Null means no exclusion; otherwise the name, pinyin and phone selections add jid!=? bound to
     * this value.
     */
    private String mIgnoreJid = null;
    /** the source flag */
    private int mToken;

    /**
     * Each subquery yields the jid when a friends or contacts row shares it and null otherwise.
     * The query methods read the results by the aliases exist_friend and exist_contact.
     */
    private static final String[] NAME_PROJECTION = new String[] {
            "jid", 
            "nickname", 
            "avatar_url",
            "(select friends.jid from friends"
                + " where friends.jid=vcards.jid) as exist_friend",
            "(select contacts.jid from contacts" 
                + " where contacts.jid=vcards.jid) as exist_contact"};

    /**
     * Adds pinyin and short_pinyin, and is shared by the pinyin query and the T9 pass.
     */
    private static final String[] PINYIN_PROJECTION = new String[] {
            "jid", 
            "nickname", 
            "pinyin", 
            "short_pinyin", 
            "avatar_url",
            "(select friends.jid from friends"
                + " where friends.jid=vcards.jid) as exist_friend",
            "(select contacts.jid from contacts"
                + " where contacts.jid=vcards.jid) as exist_contact"};
    
    /**
     * The showmode subquery reads the metas row for this jid whose id is 'mobile'. queryPhone
     * treats a null or empty result as show.
     */
    private static final String[] PHONE_PROJECTION = new String[] {
            "jid",
            "nickname",
            "workCell",
            "avatar_url",
            "(select friends.jid from friends"
                + " where friends.jid=vcards.jid) as exist_friend",
            "(select contacts.jid from contacts"
                + " where contacts.jid=vcards.jid) as exist_contact",
            "(select metas.showmode from metas"
                + " where metas.jid=vcards.jid and id = 'mobile' ) as showmode" };

    /**
     * 指定结果集限制个数, -1 为不限制
     * */
    public OrgnizationSearch(ContentResolver resolver, int limit) {
        // This constructor leaves mContext null, so a missing nickname becomes an empty string. It
        // also leaves mToken at 0, so the T9 pass never runs.
        this.mResolver = resolver;
        mUpshotsLimit = limit;
    }

    /**
     * Keeps the default limit, and a token of 0 turns the T9 pass off.
     */
    public OrgnizationSearch(Context context, ContentResolver resolver) {
        this.mResolver = resolver;
        mContext = context;
    }

    public OrgnizationSearch(Context context, ContentResolver resolver, int token) {
        this.mResolver = resolver;
        mContext = context;
        mToken = token;
    }
    
    /**
     * Read by the queries inside find, so it must be set before find is called. Passing null
     * clears the exclusion.
     */
    public void ignoreJid(String jid) {
        mIgnoreJid = jid;
    }
    
    @Override
    public List<SearchUpshot> find(String keyWords) {
        // Null only when there is no resolver; otherwise a list, empty when nothing matches.
        List<SearchUpshot> results = null;
        if (mResolver == null) {
            return results;
        }
        
        results = new ArrayList<SearchUpshot>();
        
        if (!Utils.isNumeric(keyWords)) {
            if (ChineseHelper.containsChinese(keyWords)) {
                queryName(keyWords, results);
            } else {
                queryPinyin(keyWords, results);
            }
        } else {
            queryPhone(keyWords, results);
            
            if ((mToken & 0x40) != 0) {
                queryT9Key(keyWords, results);
            }
        }
        return results;
    }
    
    /*
     * 电话号码查找: (1)Vcard工作电话(workCell)的匹配, 仅在显示模式为show时
     * (2)Vcard联系人名字的匹配, 名字为空时显示为未知联系人
     */
    private void queryPhone(String keyWords, List<SearchUpshot> upshots) {
        Uri uri = null;
        if (-1 == mUpshotsLimit) {
            uri = UserDataMeta.VcardsTable.CONTENT_URI;
        } else {
            uri = UserDataMeta.VcardsTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", "0," + mUpshotsLimit).build();
        }
        
        String value = "%" + keyWords + "%";
        
        String selection = "nickname like ?" + " or "
                + "workCell like ?";
        String[] selectionArgs = new String[] {value, value};
        // The OR clause is wrapped in parentheses so the exclusion applies to both alternatives.
        // Without them, AND would bind only to the workCell test.
        if (mIgnoreJid != null) {
            selection = "(" + selection + ") and jid!=?";
            selectionArgs = new String[] {value, value, mIgnoreJid};
        }
        
        // The SQL limit counts rows before the friend/contact filter below, so fewer upshots than
        // the limit may come back.
        Cursor cursor = mResolver.query(uri, PHONE_PROJECTION, selection, selectionArgs, null);
        
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String contactKey = cursor.getString(cursor.getColumnIndex("exist_contact"));
                String friendKey = cursor.getString(cursor.getColumnIndex("exist_friend"));
                String avatarURL = cursor.getString(cursor.getColumnIndex("avatar_url"));
                
                // Vcards whose jid is in neither friends nor contacts are skipped. The cursor is
                // moved before continue so the loop still advances.
                if (TextUtils.isEmpty(contactKey) && TextUtils.isEmpty(friendKey)) {
                    cursor.moveToNext();
                    continue;
                }
                
                String title = getTitleName(cursor.getString(cursor.getColumnIndex("nickname")));// (2)
                
                String showmode = cursor.getString(cursor.getColumnIndex("showmode"));
                // A missing metas row defaults to show, so a work number is left out only when
                // showmode holds some other value.
                showmode = (TextUtils.isEmpty(showmode) ? "show" : showmode);

                String item = cursor.getString(cursor.getColumnIndex("workCell"));
                SearchMatcher searchMatcher = null;

                // workCell must contain the keyword and be in show mode. The same row may also add
                // a second upshot for a nickname hit.
                if (!TextUtils.isEmpty(item) && item.contains(keyWords) && showmode.equals("show")) {// (1)
                    searchMatcher = SearchMatcher.calcMatch(item, keyWords, true, ";");
                    final SearchUpshot upshot = new SearchUpshot(1, searchMatcher.matchString,
                            searchMatcher.matchValue, title, jid);
                    upshot.setAvatarUrl(avatarURL);
                    searchMatcher.recycle();

                    upshots.add(upshot);
                }
                
                // The title is tested here. For an empty nickname it is the unknown_name string,
                // or an empty string when there is no Context, that must contain the keyword.
                if (!TextUtils.isEmpty(title) && title.contains(keyWords)) {
                    searchMatcher = SearchMatcher.calcMatch(title, keyWords, false, null);
                    final SearchUpshot upshot = new SearchUpshot(1, searchMatcher.matchString,
                            searchMatcher.matchValue, title, jid);
                    upshot.setAvatarUrl(avatarURL);
                    searchMatcher.recycle();

                    upshots.add(upshot);
                }
                
                cursor.moveToNext();
            }
            
            cursor.close();
        }
    }
    
    /*
     * T9 数字键查询: 按简拼或全拼转换成的数字串匹配
     */
    private void queryT9Key(String keyWords, List<SearchUpshot> upshots) {
        
        Uri uri = UserDataMeta.VcardsTable.CONTENT_URI;
        // The start size keeps the limit to T9 matches only, so phone upshots added before do not
        // count.
        int start = upshots.size();
        
        String selection = null;
        String[] selectionArgs = null;
        
        // With no selection and no ignored jid, rows are read and matched against T9 digit
        // strings in Java until the limit of T9 matches is reached.
        Cursor cursor = mResolver.query(uri, PINYIN_PROJECTION, selection, selectionArgs, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()
                    && (-1 == mUpshotsLimit || upshots.size() - start < mUpshotsLimit)) {
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String contactKey = cursor.getString(cursor.getColumnIndex("exist_contact"));
                String friendKey = cursor.getString(cursor.getColumnIndex("exist_friend"));
                String avatarURL = cursor.getString(cursor.getColumnIndex("avatar_url"));
                
                // Skipped rows use up none of the limit, since the loop condition counts only
                // added upshots.
                if (TextUtils.isEmpty(contactKey) && TextUtils.isEmpty(friendKey)) {
                    cursor.moveToNext();
                    continue;
                }
                
                String title = getTitleName(cursor.getString(cursor.getColumnIndex("nickname")));
                String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
                String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
                String shortPinyinKey = T9Search.nameToNumber(shortPinyin);
                String pinyinKey = T9Search.nameToNumber(pinyin);
                
                // Short pinyin wins over full pinyin, so one row adds at most one upshot. The
                // index of the digit hit picks the same positions in the letters, e.g. key 5394
                // and keyword 94 give sign shortPinyin.substring(2, 4).
                if (shortPinyinKey.contains(keyWords)) {
                    int index = shortPinyinKey.indexOf(keyWords);
                    String sign = shortPinyin.substring(index, index + keyWords.length());
                    
                    // item is the full pinyin read again, and calcMatch receives the matched
                    // letters as its pattern.
                    String item = cursor.getString(cursor.getColumnIndex("pinyin"));
                    SearchMatcher searchMatcher = SearchMatcher.calcMatch(item, sign, true, ",");
                    SearchUpshot upshot = new SearchUpshot(1,
                            searchMatcher.matchString, jid);
                    upshot.setName(title);
                    upshot.setAvatarUrl(avatarURL);
                    upshot.setMatchValue(searchMatcher.matchValue);
                    upshot.setSign(sign);
                    searchMatcher.recycle();

                    upshots.add(upshot);
                } else if (pinyinKey.contains(keyWords)) {
                    int index = pinyinKey.indexOf(keyWords);
                    String sign = pinyin.substring(index, index + keyWords.length());
                    
                    String item = cursor.getString(cursor.getColumnIndex("pinyin"));
                    SearchMatcher searchMatcher = SearchMatcher.calcMatch(item, sign, true, ",");
                    SearchUpshot upshot = new SearchUpshot(1,
                            searchMatcher.matchString, jid);
                    upshot.setName(title);
                    upshot.setAvatarUrl(avatarURL);
                    upshot.setMatchValue(searchMatcher.matchValue);
                    upshot.setSign(sign);
                    searchMatcher.recycle();

                    upshots.add(upshot);
                }
                cursor.moveToNext();
            }

            cursor.close();
        }
    }
    
    private String getTitleName(String cName) {
        
        // Without a Context no resource can be loaded, so a null or empty nickname becomes an
        // empty string instead of unknown_name.
        if (TextUtils.isEmpty(cName) && mContext == null) {
            return "";
        }
        return TextUtils.isEmpty(cName) ? mContext.getResources().getString(R.string.unknown_name) : cName;
    }
    
    /**
     * 拼音查询
     */
    private void queryPinyin(String keyWords, List<SearchUpshot> upshots) {
        Uri uri = null;
        if (-1 == mUpshotsLimit) {
            uri = UserDataMeta.VcardsTable.CONTENT_URI;
        } else {
            uri = UserDataMeta.VcardsTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", "0," + mUpshotsLimit).build();
        }
        
        // M is the declared escape character, so the keyword's first character is matched
        // literally. For example, zh gives %Mzh%, which matches any pinyin containing zh.
        String value = "%M" + keyWords + "%";
        
        // Both placeholders get the same pattern. SQLite's LIKE ignores ASCII case by default, so
        // mixed-case keywords still match.
        String selection = "pinyin like ?  ESCAPE 'M'" + " or "
                + "short_pinyin like ? ESCAPE 'M' ";
        String[] selectionArgs = new String[] {value, value};
        // The parentheses keep the jid exclusion on both LIKE alternatives.
        if (mIgnoreJid != null) {
            selection = "(" + selection + ") and jid!=?";
            selectionArgs = new String[] {value, value, mIgnoreJid};
        }
        
        Cursor cursor = mResolver.query(uri, PINYIN_PROJECTION, selection, selectionArgs, null);
        
        if (cursor != null && !cursor.isClosed()) {
            // Lowercased only after the query, so the SQL pattern keeps the caller's text while
            // calcMatch gets the lowercase form. Locale.ENGLISH avoids locale-specific case rules
            // such as Turkish dotless i.
            keyWords = keyWords.toLowerCase(Locale.ENGLISH);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String contactKey = cursor.getString(cursor.getColumnIndex("exist_contact"));
                String friendKey = cursor.getString(cursor.getColumnIndex("exist_friend"));
                String avatarURL = cursor.getString(cursor.getColumnIndex("avatar_url"));
                
                if (TextUtils.isEmpty(contactKey) && TextUtils.isEmpty(friendKey)) {
                    cursor.moveToNext();
                    continue;
                }
                String title = getTitleName(cursor.getString(cursor.getColumnIndex("nickname")));
                String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
                shortPinyin = shortPinyin.toLowerCase(Locale.ENGLISH);
                String item = cursor.getString(cursor.getColumnIndex("pinyin"));
                
                // calcMatch runs on the full pinyin with the lowercased keyword, even when only
                // short_pinyin matched in SQL. Its matchString replaces the nickname as display
                // text, and the nickname goes to setName.
                SearchMatcher searchMatcher = SearchMatcher.calcMatch(item, keyWords, true, ",");

                SearchUpshot upshot = new SearchUpshot(1,
                        searchMatcher.matchString, jid);
                upshot.setName(title);
                upshot.setAvatarUrl(avatarURL);
                upshot.setMatchValue(searchMatcher.matchValue);
                searchMatcher.recycle();

                upshots.add(upshot);
                cursor.moveToNext();
            }
            
            cursor.close();
        }
    }
    
    /**
     * Vcard联系人名字的查询，
     * 名字为空时显示为未知联系人
     */
    private void queryName(String keyWords, List<SearchUpshot> upshots) {
        Uri uri = null;
        if (-1 == mUpshotsLimit) {
            uri = UserDataMeta.VcardsTable.CONTENT_URI;
        } else {
            uri = UserDataMeta.VcardsTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", "0," + mUpshotsLimit).build();
        }
        
        // M makes the keyword's first character literal, as in the pinyin query.
        String value = "%M" + keyWords + "%";
        
        String selection = "nickname like ?  ESCAPE 'M' ";
        String[] selectionArgs = new String[] {value};
        if (mIgnoreJid != null) {
            // There is only one condition here, so the jid exclusion is appended without
            // parentheses.
            selection += " and jid!=?";
            selectionArgs = new String[] {value, mIgnoreJid};
        }
        
        Cursor cursor = mResolver.query(uri, NAME_PROJECTION, selection, selectionArgs, null);
        
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String contactKey = cursor.getString(cursor.getColumnIndex("exist_contact"));
                String friendKey = cursor.getString(cursor.getColumnIndex("exist_friend"));
                String avatarURL = cursor.getString(cursor.getColumnIndex("avatar_url"));
                
                if (TextUtils.isEmpty(contactKey) && TextUtils.isEmpty(friendKey)) {
                    cursor.moveToNext();
                    continue;
                }
                
                // No SearchMatcher is used: the nickname, or its fallback, is both the title and
                // the name, and no match value is set.
                String nickname = getTitleName(cursor.getString(cursor.getColumnIndex("nickname")));
                
                SearchUpshot upshot = new SearchUpshot(1, nickname, jid);
                upshot.setName(nickname);
                upshot.setAvatarUrl(avatarURL);

                upshots.add(upshot);
                cursor.moveToNext();
            }
            
            cursor.close();
        }
    }
}
