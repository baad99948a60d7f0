/*
 * Shows contact search results as rows with an avatar, a name plus organisational unit, and a mark
 * line in which the search sign is highlighted. The adapter doubles as the list's scroll listener.
 * onScroll keeps a PinnedHeaderListView's header in step with the first visible row.
 * onScrollStateChanged pauses avatar loading during flings and resumes it when the list goes idle.
 * Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.enhancedimageloader.ImageLoader;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.AvatarView;
import com.renlelia.qixin.ui.widget.PinnedHeaderListView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactSearchAdapter extends BaseAdapter implements
		OnScrollListener {

	private String TAG = "SectionListAdapter";
	private Context mContext;
	private List<Vcard> mContactList;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ICoreService mCoreService;
	/**
	 * Both flags are fixed in the constructor: flings pause the image loader, while finger-driven
	 * scrolling does not.
	 */
	private final boolean pauseOnFling; 
	private final boolean pauseOnScroll;
	

	public ContactSearchAdapter(Context context, LayoutInflater inflater,
			List<Vcard> contactList, ICoreService coreService) {
		mContext = context;
		mContactList = contactList;
		mInflater = inflater;
		mCoreService = coreService;
		pauseOnScroll = false;
		pauseOnFling = true;
	}

	@Override
	public int getCount() {
		return mContactList.size();
	}

	@Override
	public Object getItem(int position) {
		return mContactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0L;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup arg2) {
		View view = contentView;

		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.contact_search_list_item, null);
			holder.avater = (AvatarView) view.findViewById(R.id.headImage);
			holder.name = (TextView) view.findViewById(R.id.nameText);
			holder.mark = (TextView) view.findViewById(R.id.markText);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Vcard vcard = mContactList.get(position);
		// The org unit is appended in grey parentheses only when it is non-empty, e.g. nickname
		// Ann with unit Sales renders "Ann (Sales)". In the mark statement, Pattern.quote makes
		// the sign match literally and (?i) ignores case. Matcher.quoteReplacement keeps a $ or \
		// in the sign from acting as a group reference. The red text is the sign as given, so mark
		// "Alice" with sign "ali" renders a red "ali" followed by "ce".
		holder.name.setText(Html.fromHtml(vcard.getNickName()
				+ (vcard.getOrgUnit().equals("") ? "" : " <font color='#666666'> (" + vcard.getOrgUnit() + ")</font>")));
		// highlight the first case-insensitive match of the sign in the mark
		holder.mark.setText(Html.fromHtml(vcard.getMark()
				.replaceFirst(
						"(?i)" + Pattern.quote(vcard.getSign()),
						Matcher.quoteReplacement("<font color='#E00000'>"
								+ vcard.getSign()
								+ "</font>"))));
		holder.jid = vcard.getJid();
		//<T> set default avatar
		holder.avater.setDefaultAvatar();
		Log.d(TAG, "vcard is " + holder.jid);
		//<T> let ImageLoader load the avatar
		imageLoader.loadAndDisplayImage(mContext, holder.avater,new AvatarBitmap(holder.jid), mCoreService);
		
		return view;
	}

	public class ViewHolder {
		public int imageId;
		public TextView name;
		public TextView mark;
		public AvatarView avater;
		public String jid;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only a PinnedHeaderListView has a header to reposition; other list types are ignored.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view)
					.configureHeaderView(firstVisibleItem);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle always resumes loading. Touch scrolling pauses only when pauseOnScroll is set,
        // which the constructor never does. Flinging pauses because pauseOnFling is true.
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                ImageLoader.getInstance().resume();
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                if (pauseOnScroll) {
                    ImageLoader.getInstance().pause();
                }
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                if (pauseOnFling) {
                    ImageLoader.getInstance().pause();
                }
                break;
        }
	}
}
