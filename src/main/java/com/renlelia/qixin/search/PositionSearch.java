/*
 * Searches locally stored position rows, restricted to jids present in contacts, for a numeric key
 * in telephone, extphone or jobnumber. For each field that contains the key it checks the field's
 * show mode and adds one SearchUpshot if the mode allows it. One row can therefore produce up to
 * three upshots for the same jid. The selection is built the same way as for contact extensions: a
 * tenant clause in front, an optional excluded jid, and argument arrays rebuilt to match
 * placeholder order.
 */
package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.providers.MetaHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地搜索，拓展信息
 * 搜索类：这里如果拓展信息设置隐藏且该联系人隐藏我的电话号码，则搜索不到
 */
public class PositionSearch implements ISearchStrategy {
    /**
     * tid is selected so the show mode of each field can be looked up per tenant. existContact is
     * null when the jid is missing from contacts, which the selection relies on to drop such rows.
     */
    private static final String[] PHONE_PROJECTION = new String[] {
            "tid",
            "jid", 
            "telephone",
            "extphone",
            "jobnumber",
            "(SELECT vcards.nickname FROM vcards WHERE vcards.jid=positions.jid) AS name",
            "(SELECT vcards.avatar_url FROM vcards WHERE vcards.jid=positions.jid) AS avatarUrl",
            "(select contacts.jid from contacts where contacts.jid=positions.jid) as existContact"
            };

    private final ContentResolver mResolver;
    /**
     * -1 means no cap; any other value is sent to the provider as a limit query parameter "0,N".
     */
    private int mUpshotsLimit = JeApplication.SEARCH_RESULT_LIMIT_COUNT;
    private Context mContext;
    private String mTid = null; // 租户id , 如果有值,则只搜索租户内部
    public PositionSearch(Context context, ContentResolver resolver) {
        mResolver = resolver;
        mContext = context;
    }
    public PositionSearch(Context context, ContentResolver resolver, String tid) {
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
        // Null rather than an empty list when there is no resolver.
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
            queryUri = UserDataMeta.PositionTable.CONTENT_URI;

        } else {
            queryUri = UserDataMeta.PositionTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "0," + mUpshotsLimit).build();
        }

        // The outer bracket is left open here and closed after the optional jid clause, which so
        // applies to all three LIKEs. NULL != '' is not true, so rows with no contact are dropped.
        String selection = "existContact != '' AND ((telephone like ? or extphone like ? or jobnumber like ?)";
        
        // The same pattern appears three times, once for each LIKE placeholder.
        String[] selectionArgs = new String[] { "%" + key + "%", "%" + key + "%", "%" + key + "%" };
        if (!TextUtils.isEmpty(mTid)) {
            // Example: tid "t", key "5" give "tid = ? AND existContact != '' AND ((telephone like
            // ? or extphone like ? or jobnumber like ?)" with args {"t","%5%","%5%","%5%"}.
            selection = "tid = ? AND " + selection;
            selectionArgs = new String[] { mTid, "%" + key + "%", "%" + key + "%", "%" + key + "%" };
        }
        
        if (mIgnoreJid != null) {
            // With a tenant and an ignored jid there are five placeholders, and the args {tid,
            // three patterns, jid} fill them in that order. An empty ignored jid still adds the
            // clause, because only null is tested.
            selection += " and jid!=?";
            if (!TextUtils.isEmpty(mTid)) {
                selectionArgs = new String[] { mTid, "%" + key + "%", "%" + key + "%", "%" + key + "%", mIgnoreJid };
            } else {
                selectionArgs = new String[] { "%" + key + "%", "%" + key + "%", "%" + key + "%", mIgnoreJid };
            }
        }
        // Closes the outer bracket opened in the first selection string; without it the SQL would
        // be unbalanced.
        selection += ")";
        String orderBy = null;
        Cursor c = mResolver.query(queryUri, PHONE_PROJECTION, selection, selectionArgs, orderBy);
        if (null != c && false == c.isClosed()) {
            int tidIdx = c.getColumnIndex("tid"); 
            int jidIdx = c.getColumnIndex("jid");
            int telephoneIdx  = c.getColumnIndex("telephone");
            int extPhoneIdx  = c.getColumnIndex("extphone");
            int jobNumberIdx  = c.getColumnIndex("jobnumber");
            int nameIdx = c.getColumnIndex("name");
            int avatarUrlIdx = c.getColumnIndex("avatarUrl");
            // Only the variable is reused; each hit builds a new SearchUpshot, so entries already
            // added are not changed.
            SearchUpshot item = null;
            while (c.moveToNext()) {
                String tid = c.getString(tidIdx);
                String jid = c.getString(jidIdx);
                String telephone = c.getString(telephoneIdx);
                String extPhone = c.getString(extPhoneIdx);
                String jobnumber = c.getString(jobNumberIdx);
                String name = c.getString(nameIdx);
                String avatarUrl = c.getString(avatarUrlIdx);
                // SQL keeps a row if any of the three fields matches, so each field is checked
                // here on its own and only fields that contain the key produce an upshot.
                if(!TextUtils.isEmpty(telephone) && telephone.contains(key)){
                    // Show mode is looked up for each matching field. An empty or null mode counts
                    // as shown; otherwise only "show" passes. A hidden telephone therefore does
                    // not stop the row's extphone or jobnumber from matching.
                    String isShow = MetaHelper.getHelperInstance(mContext).getShowMode(tid, jid, "telephone");
                    if(TextUtils.isEmpty(isShow) || isShow.equals("show")){
                        SearchMatcher matcher = SearchMatcher.calcMatch(telephone, key, true, ";");
                        item = new SearchUpshot(1, matcher.matchString, matcher.matchValue, name, jid);
                        item.setAvatarUrl(avatarUrl);
                        matcher.recycle();
                        upshots.add(item);
                    }
                }
                // Example: key "13", telephone "1381234", extphone "99", jobnumber "013", all
                // shown, gives two upshots for this jid: one from telephone and one from
                // jobnumber.
                if(!TextUtils.isEmpty(extPhone) && extPhone.contains(key)){
                    String isShow = MetaHelper.getHelperInstance(mContext).getShowMode(tid, jid, "extphone");
                    if(TextUtils.isEmpty(isShow) || isShow.equals("show")){
                        SearchMatcher matcher = SearchMatcher.calcMatch(extPhone, key, true, ";");
                        item = new SearchUpshot(1, matcher.matchString, matcher.matchValue, name, jid);
                        item.setAvatarUrl(avatarUrl);
                        matcher.recycle();
                        upshots.add(item);
                    }
                }
                if(!TextUtils.isEmpty(jobnumber) && jobnumber.contains(key)){
                    String isShow = MetaHelper.getHelperInstance(mContext).getShowMode(tid, jid, "jobnumber");
                    if(TextUtils.isEmpty(isShow) || isShow.equals("show")){
                        SearchMatcher matcher = SearchMatcher.calcMatch(jobnumber, key, true, ";");
                        item = new SearchUpshot(1, matcher.matchString, matcher.matchValue, name, jid);
                        item.setAvatarUrl(avatarUrl);
                        matcher.recycle();
                        upshots.add(item);
                    }
                }
            }
            // Closed only after every row has been read, since the loop reads directly from the
            // cursor.
            c.close();
        }
    }
}
