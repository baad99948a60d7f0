/*
 * Feeds a ListView with search results, highlighting where the keyword matches. setSearchUpshot
 * swaps in a new result list and keyword and triggers a redraw; getView then binds each result's
 * avatar, name, timestamp, department and matched text. The avatar source depends on substrings of
 * the result's jid, and the department line depends on the token given at construction and on the
 * XMPP service name from the core service. Nothing is bound until a keyword has been set.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchUpshotAdapter extends BaseAdapter {

    private Context mContext;
    private ICoreService mCoreService;
    private LayoutInflater mInflater = null;
    private List<SearchUpshot> mSearchUpshots;
    private String mKeyword = null;
    /**
     * Stays -1 unless the three-argument constructor sets it; the value 67 hides the department
     * line for every row.
     */
    private int mToken = -1;

    public SearchUpshotAdapter(Context context, ICoreService coreService) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.mCoreService = coreService;
    }

    public SearchUpshotAdapter(Context context, ICoreService coreService, int token) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.mCoreService = coreService;
        this.mToken = token;
    }

    /**
     * Clears the list object passed in the previous call, so a caller still holding that list sees
     * it emptied.
     */
    public void setSearchUpshot(String mKeyword, List<SearchUpshot> localSearchUpshot) {
        if (mSearchUpshots != null)
            mSearchUpshots.clear();
        // Lowercased with the English locale so getView can match against text lowercased the same
        // way, whatever the device locale.
        if (mKeyword != null)
            this.mKeyword = mKeyword.toLowerCase(Locale.ENGLISH);
        else
            this.mKeyword = null;
        mSearchUpshots = localSearchUpshot;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSearchUpshots == null ? 0 : mSearchUpshots.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end gives null instead of throwing, and getView treats null as
        // nothing to bind.
        return (mSearchUpshots == null || position >= mSearchUpshots.size()) ? null : mSearchUpshots.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SearchUpshot upshot = (SearchUpshot) getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_upshot_item, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.search_upshot_title);
            viewHolder.contentView = (TextView) convertView
                    .findViewById(R.id.search_upshot_last_message);
            viewHolder.departmentView = (TextView) convertView
                    .findViewById(R.id.search_upshot_department);
            viewHolder.avatarView = (CircleImageView) convertView
                    .findViewById(R.id.search_upshot_participant_avatar);
            viewHolder.timeStampView = (TextView) convertView
                    .findViewById(R.id.search_upshot_timestamp);
            // Set once when the view is inflated; recycled views keep it visible.
            viewHolder.timeStampView.setVisibility(View.VISIBLE);
            convertView.setTag(viewHolder);
        }

        // With no keyword set, nothing is bound; the view, inflated if none was recycled, is
        // returned as is.
        if (upshot == null || mKeyword == null) {
            return convertView;
        }

        // The tag set when the view was inflated, so a recycled view must come from this adapter's
        // own layout.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        // Re-set on every bind so the click opens the business card for this row's jid, not a
        // recycled row's.
        viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent officeVcard = new Intent(mContext, OfficeVcardActivity.class);
                officeVcard.putExtra("jid", upshot.getJid());
                mContext.startActivity(officeVcard);
            }
        });


        String avatarUrl = "";

        // The branches are tested in order: a jid containing "conference" takes the room's avatar
        // from the chat room store. Both "@jepublic" branches read the public account store, and
        // any other jid uses the result's own avatar URL.
        if (upshot.getJid().contains("conference")) {
            avatarUrl = ChatRoomHelper.getHelperInstance(mContext).getAvatarUrlByJid(upshot.getJid());
        } else if (upshot.getJid().contains("customerservice@jepublic")) {
            avatarUrl = PublicAccountHelper.getHelperInstance(mContext).getAvatarUrlByJid(upshot.getJid());
        } else if (upshot.getJid().contains("@jepublic")) {
            avatarUrl = PublicAccountHelper.getHelperInstance(mContext).getAvatarUrlByJid(upshot.getJid());
        } else {
            avatarUrl = upshot.getAvatarUrl();
        }
        // The default drawable is derived from the jid and name and handed to the loader along
        // with the URL.
        Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, upshot.getJid(), upshot.getName());
        GlideImageLoader.loadAvaterImage(mContext, viewHolder.avatarView, defAvaterDrawable, avatarUrl);

        try {
            // When the token is not 67, a department is shown only for jids containing the XMPP
            // service name, such as "bob@srv" with service name "srv", and only when one is
            // stored. If the remote call throws, the department view keeps whatever visibility a
            // recycled view had.
            int token = mToken;
            if (token == 67) {
                viewHolder.departmentView.setVisibility(View.GONE);
            } else {
                String jid = upshot.getJid();
                if (jid != null && jid.contains(mCoreService.getXmppConnection().getServiceName())) {

                    String departmentName = PositionHelper.getHelperInstance(mContext).getOneDepartmentByJid(jid);
                    if (!TextUtils.isEmpty(departmentName)) {
                        viewHolder.departmentView.setVisibility(View.VISIBLE);
                        viewHolder.departmentView.setText(departmentName);
                    } else {
                        viewHolder.departmentView.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.departmentView.setVisibility(View.GONE);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        viewHolder.titleView.setText(upshot.getName());
        viewHolder.timeStampView.setText(upshot.getTimeStamp());

        String key = upshot.getUpshotString();
        // Both the text and the keyword are lowercased, so the match ignores case.
        int index = key.toLowerCase(Locale.ENGLISH).indexOf(mKeyword);

        if (index >= 0) {
            char[] str = key.toCharArray();
            // A leading letter is uppercased before the span is applied; for key "alice" and
            // keyword "lic", index is 1 and the span covers positions 1 to 4, colouring "lic" red
            // in "Alice".
            if (Character.isLetter(str[0])) {
                key = key.replaceFirst(key.substring(0, 1),
                        key.substring(0, 1).toUpperCase());
            }

            SpannableString ss = new SpannableString(key);
            ss.setSpan(new ForegroundColorSpan(Color.RED), index, index + mKeyword.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            viewHolder.contentView.setText(ss);
        } else {
            // With no direct match, the result's sign is coloured instead, through an HTML font
            // tag. Pattern.quote and quoteReplacement make the sign and the markup literal. For
            // key "alice" and sign "al", the sign becomes "Al" and the text shows a red "Al"
            // followed by "ice".
            char[] str = key.toCharArray();
            if (str.length > 0 && Character.isLetter(str[0])) {
                String sign = upshot.getSign().replaceFirst(key.substring(0, 1),
                        key.substring(0, 1).toUpperCase());
                key = key.replaceFirst(Pattern.quote(upshot.getSign()),
                        Matcher.quoteReplacement("<font color='#E00000'>" + sign + "</font>"))
                        .replaceFirst(key.substring(0, 1), key.substring(0, 1).toUpperCase());
                viewHolder.contentView.setText(Html.fromHtml(key));
            } else {
                // An empty key, or one not starting with a letter, is shown as plain text with no
                // highlight.
                viewHolder.contentView.setText(key);
            }
        }
        return convertView;
    }

    /**
     * Holds the row's views, stored as the inflated view's tag so getView finds them again on
     * recycling.
     */
    private static class ViewHolder {
        TextView titleView;
        CircleImageView avatarView;
        TextView contentView;
        TextView departmentView;
        TextView timeStampView;
    }
}
