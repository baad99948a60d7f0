/*
 * Searches the contacts of one company, chosen by tId, in the local user database and turns
 * matching vcard rows into SearchUpshot results. find(keyWords, tId) picks one of three raw SQL
 * queries by the shape of the keyword: a numeric keyword goes to the phone query, text containing
 * Chinese goes to the nickname query, and anything else goes to the pinyin query. Each query joins
 * vcards through contacts and contactvsgroup to department, filters on department.tid, caps rows
 * at JeApplication.SEARCH_RESULT_LIMIT_COUNT and appends results to the list passed in. The
 * one-argument find from ISearchStrategy returns null, so callers must use the two-argument form.
 */
package com.renlelia.qixin.search;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.utils.ChineseHelper;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CertainOrgnizationSearch implements ISearchStrategy {

    /**
     * Used both to open the readable database and to load the fallback name string in
     * getTitleName.
     */
    private Context mContext;

    public CertainOrgnizationSearch(Context context) {
        mContext = context;
    }

    /**
     * 不带公司id的查找不支持, 总是返回 null
     * 
     * @param keyWords 关键词
     * @return null
     */
    @Override
    public List<SearchUpshot> find(String keyWords) {
        return null;
    }

    /**
     * 查找符合条件的 SearchUpshot
     * 
     * @param keyWords 关键词
     * @param tId 公司id
     * @return 符合条件的 SearchUpshot列表
     */
    public List<SearchUpshot> find(String keyWords, String tId) {

        // A new list is created before any query runs, so this method returns an empty list rather
        // than null when nothing matches or the cursor is unusable.
        List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();
        
        // Example: "138" is numeric and goes to queryPhone, "张三" contains Chinese and goes to
        // queryName, and "zs" is neither, so it goes to queryPinyin.
        boolean isNumeric = Utils.isNumeric(keyWords);
        if (!isNumeric) {
            boolean containsChinese = ChineseHelper.containsChinese(keyWords);
            if (containsChinese) {
                queryName(keyWords, upshots, tId);
            } else {
                queryPinyin(keyWords, upshots, tId);
            }
        } else {
            queryPhone(keyWords, upshots, tId);
        }
        return upshots;
    }

    /**
     * 在指定公司的联系人中按名字查询
     * 
     * @param keyWords
     * @param upshots
     */
    private void queryName(String keyWords, List<SearchUpshot> upshots, String tId) {
        // The WHERE test on department.tid drops rows whose LEFT JOINs found no department, so
        // only contacts placed in a department of that company come back.
        String sql = "SELECT vcards.jid , vcards.nickname , vcards.avatar_url FROM vcards " +
                "LEFT JOIN contacts ON vcards.jid = contacts.jid " +
                "LEFT JOIN contactvsgroup ON contacts.jid = contactvsgroup.jid " +
                "LEFT JOIN department ON contactvsgroup.gid = department.id " +
                "WHERE department.tid = ? AND vcards.nickname LIKE ? ESCAPE 'M' limit 0," + 
                JeApplication.SEARCH_RESULT_LIMIT_COUNT;
        // With ESCAPE 'M', the M placed before the keyword makes its first character literal, so a
        // leading % or _ is matched as text. The outer % signs turn this into a contains match.
        String fuzzyWords = "%M" + keyWords + "%";
        Cursor cursor = UserDataProvider.getHelperInstance(mContext).getReadableDatabase()
                .rawQuery(sql, new String[] {String.valueOf(tId), fuzzyWords});
        // A null or closed cursor leaves the caller's list untouched.
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
        // runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String jid = cursor.getString(cursor.getColumnIndex("jid"));

            // Empty nicknames are replaced by the localized unknown-name text, which is then used
            // as both the displayed content and the name.
            String content = getTitleName(cursor.getString(cursor
                    .getColumnIndex("nickname")));
            String avatarUrl = cursor.getString(cursor
                    .getColumnIndex("avatar_url"));
            SearchUpshot upshot = new SearchUpshot(1, content, jid);
            upshot.setName(content);
            upshot.setAvatarUrl(avatarUrl);
            upshots.add(upshot);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * 在指定公司的联系人中按拼音或简拼查询
     * 
     * @param keyWords
     * @param upshots
     */
    private void queryPinyin(String keyWords, List<SearchUpshot> upshots, String tId) {
        // One pattern is bound twice, so a row matches if either its full pinyin or its short
        // pinyin contains the keyword.
        String sql = "SELECT vcards.jid , vcards.nickname , vcards.pinyin , vcards.avatar_url , vcards.pinyin , vcards.short_pinyin FROM vcards " +
                "LEFT JOIN contacts ON vcards.jid = contacts.jid " +
                "LEFT JOIN contactvsgroup ON contacts.jid = contactvsgroup.jid " +
                "LEFT JOIN department ON contactvsgroup.gid = department.id " +
                "WHERE department.tid = ? AND ( vcards.pinyin LIKE ? ESCAPE 'M' OR vcards.short_pinyin LIKE ? ESCAPE 'M' ) limit 0," +
                JeApplication.SEARCH_RESULT_LIMIT_COUNT;
        String fuzzyWords = "%M" + keyWords + "%";
        Cursor cursor = UserDataProvider.getHelperInstance(mContext).getReadableDatabase()
                .rawQuery(sql, new String[] {String.valueOf(tId), fuzzyWords, fuzzyWords});
        if ((cursor == null) || (cursor.isClosed())) {
            return;
        }
        // Lowercased with a fixed English locale so that the containment test against the
        // lowercased short pinyin does not depend on the device locale.
        String alphaWords = keyWords.toLowerCase(Locale.ENGLISH);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            String jid = cursor.getString(cursor.getColumnIndex("jid"));

            String name = getTitleName(cursor.getString(cursor
                    .getColumnIndex("nickname")));

            String jianpin = cursor.getString(
                    cursor.getColumnIndex("short_pinyin")).toLowerCase(Locale.ENGLISH);
            String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));

            String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
            SearchUpshot upshot;
            SearchMatcher matcher;
            if (jianpin.contains(alphaWords)) {
                matcher = SearchMatcher.calcMatch(pinyin, keyWords, true, ",");
            } else {
                matcher = SearchMatcher.calcMatch(pinyin, keyWords, true, ",");
            }
            // The displayed content is the matcher's matchString, computed on the full pinyin with
            // "," as the separator argument. The real nickname goes to setName, and matchValue is
            // read before matcher.recycle() is called.
            upshot = new SearchUpshot(1, matcher.matchString, jid);

            upshot.setName(name);
            upshot.setAvatarUrl(avatarUrl);
            upshot.setMatchValue(matcher.matchValue);
            matcher.recycle();
            upshots.add(upshot);

            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * 查找电话号码
     * @param keyWords
     * @param upshots
     */
    private void queryPhone(String keyWords, List<SearchUpshot> upshots, String tId) {
        // Only a numeric keyword reaches this method, and this query uses a plain contains pattern
        // with no ESCAPE clause.
        String sql = "SELECT vcards.jid , vcards.nickname , vcards.avatar_url , vcards.workCell FROM vcards " +
                "LEFT JOIN contacts ON vcards.jid = contacts.jid " +
                "LEFT JOIN contactvsgroup ON contacts.jid = contactvsgroup.jid " +
                "LEFT JOIN department ON contactvsgroup.gid = department.id " +
                "WHERE department.tid = ? AND ( workCell LIKE ? ) " +
                " limit 0," + JeApplication.SEARCH_RESULT_LIMIT_COUNT;
        String fuzzyWords = "%" + keyWords + "%";
        Cursor cursor = UserDataProvider.getHelperInstance(mContext).getReadableDatabase()
                .rawQuery(sql, new String[] {String.valueOf(tId), fuzzyWords});
        if ((cursor == null) || cursor.isClosed()) {
            return;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            String jid = cursor.getString(cursor.getColumnIndex("jid"));

            String name = getTitleName(cursor.getString(cursor
                    .getColumnIndex("nickname")));
            String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
            // 找到号码所在位置
            SearchMatcher matcher;
            String workCell = cursor.getString(cursor.getColumnIndex("workCell"));

            // A workCell hit produces one result, matched with ";" passed as the separator.
            // Example: keyword "800" against workCell "13800;010-8001" passes this test.
            if (!TextUtils.isEmpty(workCell) && workCell.contains(keyWords)) {
                matcher = SearchMatcher.calcMatch(workCell, keyWords, true, ";");
                SearchUpshot upshot = new SearchUpshot(1, matcher.matchString,
                        matcher.matchValue, name, jid);
                upshot.setAvatarUrl(avatarUrl);
                matcher.recycle();
                upshots.add(upshot);
            }

            // This test is independent of the workCell test above, so one row can add two results,
            // one for each field that contains the digits.
            if (!TextUtils.isEmpty(name) && name.contains(keyWords)) {
                matcher = SearchMatcher.calcMatch(name, keyWords, false, null);
                SearchUpshot upshot = new SearchUpshot(1, matcher.matchString,
                        matcher.matchValue, name, jid);
                upshot.setAvatarUrl(avatarUrl);
                matcher.recycle();
                upshots.add(upshot);
            }

            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Returns the localized unknown-name string for a null or empty name, and the name unchanged
     * otherwise.
     */
    private String getTitleName(String name) {
        return TextUtils.isEmpty(name) ? mContext.getResources().getString(R.string.unknown_name) : name;
    }
}
