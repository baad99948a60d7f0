/*
 * Searches locally stored contact extension rows for phone numbers that contain a numeric key.
 * Each hit becomes a SearchUpshot carrying the contact's nickname and avatar. find queries only
 * when the key is numeric. queryPhone builds the selection in steps: a LIKE on value limited to
 * shown callNum entries, an optional tenant clause in front and an optional excluded jid at the
 * end, rebuilding the argument array each time so it matches placeholder order. ignoreJid takes
 * effect only if it is called before find.
 */
package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地搜索，拓展信息
 * 搜索类： 用户可配置多个电话。支持联系人拓展字段电话号码搜索
 */
public class ContactExtSearch implements ISearchStrategy {
    /**
     * name, avatarUrl and category come from correlated subqueries on vcards and metas, keyed by
     * jid (and by tid and extid for metas). The selection filters on the category alias defined
     * here. A row with no vcard gets null name and avatar.
     */
    private static final String[] PHONE_PROJECTION = new String[] {
            "jid", 
            "value",
            "showmode",
            "(SELECT vcards.nickname FROM vcards WHERE vcards.jid=contactexts.jid) AS name",
            "(SELECT vcards.avatar_url FROM vcards WHERE vcards.jid=contactexts.jid) AS avatarUrl",
            "(SELECT metas.category FROM metas WHERE metas.tid=contactexts.tid AND metas.jid=contactexts.jid AND metas.id = contactexts.extid) AS category" };
    private final ContentResolver mResolver;
    /**
     * -1 means no cap; any other value is sent to the provider as a limit query parameter of the
     * form "0,N".
     */
    private int mUpshotsLimit = JeApplication.SEARCH_RESULT_LIMIT_COUNT;
    private Context mContext;
    private String mTid = null; // 租户id , 如果有值,则只搜索租户内部
    public ContactExtSearch(Context context, ContentResolver resolver) {
        mResolver = resolver;
        mContext = context;
    }
    public ContactExtSearch(Context context, ContentResolver resolver, String tid) {
        mContext = context;
        mResolver = resolver;
        mTid = tid;
    }
    
    /**
     * ignore the given jid
     */
    private String mIgnoreJid = null;
    
    public void ignoreJid(String jid) {
        mIgnoreJid = jid;
    }

    @Override
    public List<SearchUpshot> find(String key) {
        // Returns null rather than an empty list when there is no resolver, so callers must handle
        // both.
        if (null == mResolver) {
            return null;
        }
        List<SearchUpshot> results = new ArrayList<SearchUpshot>();

        // When the key is number, we may query the number
        if (true == Utils.isNumeric(key)) {
            queryPhone(key, results);
        }
        return results;
    }

    private void queryPhone(String key, List<SearchUpshot> upshots) {
        Uri queryUri;
        if (-1 == mUpshotsLimit) {
            queryUri = UserDataMeta.ContactExtTable.CONTENT_URI;

        } else {
            queryUri = UserDataMeta.ContactExtTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "0," + mUpshotsLimit).build();
        }

        String selection = "value LIKE ? AND category = 'callNum' AND showmode = 'show'";
        String[] selectionArgs = new String[] { "%" + key + "%" };
        if (!TextUtils.isEmpty(mTid)) {
            // Prepending the tenant clause puts its placeholder first, which is why mTid leads the
            // rebuilt argument array.
            selection = "tid = ? AND " + selection;
            selectionArgs = new String[] { mTid, "%" + key + "%" };
        }
        
        // Example: tid "t", key "13", ignored jid "j" give selection "tid = ? AND value LIKE ? AND
        // category = 'callNum' AND showmode = 'show' and jid!=?" with args {"t","%13%","j"}. An
        // empty ignored jid still adds the clause, because only null is tested.
        if (mIgnoreJid != null) {
            selection += " and jid!=?";
            if (!TextUtils.isEmpty(mTid)) {
                selectionArgs = new String[] { mTid, "%" + key + "%", mIgnoreJid };
            } else {
                selectionArgs = new String[] { "%" + key + "%", mIgnoreJid };
            }
        }
        String orderBy = null;
        Cursor c = mResolver.query(queryUri, PHONE_PROJECTION, selection, selectionArgs, orderBy);
        if (null != c && false == c.isClosed()) {
            int jidIdx = c.getColumnIndex("jid");
            int phoneIdx = c.getColumnIndex("value");
            int nameIdx = c.getColumnIndex("name");
            int avatarUrlIdx = c.getColumnIndex("avatarUrl");
            while (c.moveToNext()) {
                String jid = c.getString(jidIdx);
                String phone = c.getString(phoneIdx);
                String name = c.getString(nameIdx);
                String avatarUrl = c.getString(avatarUrlIdx);
                // Each row is checked again in Java: it is kept only if the raw value is non-empty
                // and contains the key exactly.
                if (!TextUtils.isEmpty(phone) && phone.contains(key)) {
                    // The matcher is given ';' as separator, so a value holding several numbers
                    // joined by ';' is matched per part.
                    SearchMatcher matcher = SearchMatcher.calcMatch(phone, key, true, ";");
                    SearchUpshot item = new SearchUpshot(1, matcher.matchString, matcher.matchValue, name, jid);
                    item.setAvatarUrl(avatarUrl);
                    // The match string and value are copied into the upshot first, because the
                    // matcher is not read after recycle.
                    matcher.recycle();
                    upshots.add(item);
                }
            }
            c.close();
        }
    }
}
