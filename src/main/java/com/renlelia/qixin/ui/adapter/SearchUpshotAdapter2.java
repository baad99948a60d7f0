/*
 * Feeds a ListView with search results. Each row shows the avatar and the name, then text tagged
 * with where the result was found, with the keyword marked in red through HTML. setSearchUpshot
 * swaps in the list and a lowercased keyword and redraws the list; getView builds each row from
 * them. Rows are bound only once a keyword has been set.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.List;
import java.util.Locale;

public class SearchUpshotAdapter2 extends BaseAdapter {

	private Context mContext;
	private ICoreService mCoreService;
	private LayoutInflater mInflater = null;
	private List<SearchUpshot> mSearchUpshots;
	private String mKeyword = null;
    private VcardHelper mVcardHelper;

	public SearchUpshotAdapter2(Context context, ICoreService coreService) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.mCoreService = coreService;
        mVcardHelper = new VcardHelper(mContext);
	}

	/**
	 * Clears the list object passed in the previous call, so a caller still holding that list sees
	 * it emptied.
	 */
	public void setSearchUpshot(String mKeyword, List<SearchUpshot> groupChatSearchUpshot) {
		if (mSearchUpshots != null)
			mSearchUpshots.clear();
        if (mKeyword != null)
        	this.mKeyword = mKeyword.toLowerCase(Locale.ENGLISH);
        else
        	this.mKeyword = null;
		mSearchUpshots = groupChatSearchUpshot;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mSearchUpshots == null? 0 : mSearchUpshots.size();
	}

	@Override
	public Object getItem(int position) {
		return (mSearchUpshots == null || position >= mSearchUpshots.size()) ? null : mSearchUpshots.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SearchUpshot upshot = (SearchUpshot) getItem(position);
		// With no keyword, or a position past the end, returns whatever convertView was passed,
		// without inflating or binding.
		if (upshot == null || mKeyword == null) {
			return convertView;
		}
		
		ViewHolder viewHolder;
		
		// A recycled view reuses the holder stored in its tag; a new one is inflated and tagged.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_upshot_item, null);
			
			viewHolder =  new ViewHolder();
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.search_upshot_title);
			viewHolder.contentView = (TextView) convertView.findViewById(R.id.search_upshot_last_message);
			viewHolder.avatarView = (CircleImageView) convertView.findViewById(R.id.search_upshot_participant_avatar);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		String avatarUrl = "";
		// Only jids containing "conference" take their avatar from the chat room store; all others
		// use the result's own URL.
		if (upshot.getJid().contains("conference")) {
            avatarUrl = ChatRoomHelper.getHelperInstance(mContext).getAvatarUrlByJid(upshot.getJid());
        } else {
			avatarUrl = upshot.getAvatarUrl();
        }
        Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, upshot.getJid(), upshot.getName());
        GlideImageLoader.loadAvaterImage(mContext, viewHolder.avatarView, defAvaterDrawable, avatarUrl);
		viewHolder.titleView.setText(upshot.getName());
		String str = upshot.getUpshotString();
		// The type picks a source label appended after a space: 1 contacts, 2 local contacts, 3
		// discussion session, 4 groups, 5 deleted, 6 history. Types 3 and 5 first replace "MYSELF"
		// with the localized word, and any other type leaves the text as is.
		switch (upshot.getUpshotType())
		{
			case 1:
				str = str + " "
						+ mContext.getString(R.string.query_from_contacts);
				break;
			case 2:
				str = str + " "
						+ mContext.getString(R.string.query_from_local_contacts);
				break;
			case 3:
				str = str.replace("MYSELF", mContext.getString(R.string.myself));
				str = str + " "
						+ mContext.getString(R.string.query_from_discuss_session);
				break;
			case 4:
				str = str + " "
						+ mContext.getString(R.string.query_from_groups);
				break;
			case 5:
                str = str.replace("MYSELF", mContext.getString(R.string.myself));
                str = str + " "
                        + mContext.getString(R.string.has_deleted);
                break;
			case 6:
                str = str + " "
                        + mContext.getString(R.string.query_from_history_message);
                break;
			default:
				break;
		}
		// Searched in the labelled text without lowercasing it, so only text in the same case as
		// the lowercased keyword matches. The index is taken before the first letter is
		// uppercased.
		int index = str.indexOf(mKeyword);
		char[] contentString = str.toCharArray();
		if (Character.isLetter(contentString[0]))
		{
			str = str.replaceFirst(str.substring(0, 1), str.substring(0, 1).toUpperCase());
		}
		if (index >= 0) {
			// The matched span is replaced by the lowercased keyword itself inside a red font tag;
			// for "bob chat" and keyword "chat", index 4 gives "Bob <font
			// color='red'>chat</font>".
			str = str.substring(0, index) + "<font color='red'>"+mKeyword+"</font>" + str.substring(index + mKeyword.length());
			// Html.fromHtml parses the whole string, so other markup-like text in it is read as
			// HTML too.
			viewHolder.contentView.setText(Html.fromHtml(str));
		} else {
			// Without a match the text is set as is, with no HTML parsing.
			viewHolder.contentView.setText(str);
		}
		return convertView;
	}

	/**
	 * Holds the three bound views, kept as the inflated view's tag for recycling.
	 */
	private static class ViewHolder {
		TextView titleView;
		CircleImageView avatarView;
		TextView contentView;
	}
}
