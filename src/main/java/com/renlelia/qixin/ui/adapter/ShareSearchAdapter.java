/*
 * Fills a search result list for ShareSearchActivity from SearchUpshot items and lets the user
 * pick one contact to send back. setSearchUpshot must supply a non-null keyword before any row is
 * drawn. Until then getView returns the incoming view unchanged. Each row shows the name, the
 * matched string with the keyword in red, a default avatar and a checkbox. The vcard phone numbers
 * come from the local contact manager, and people already in queryPersonList appear checked and
 * locked. Any check change puts the row's phone list and name into the activity's result and
 * finishes the activity.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.service.ContactPerson;
import com.renlelia.qixin.service.LocalVcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ILocalContactManager;
import com.renlelia.qixin.ui.InviteMemberActivity;
import com.renlelia.qixin.ui.ShareSearchActivity;
import com.renlelia.qixin.ui.widget.ReusedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class ShareSearchAdapter extends BaseAdapter {
    protected static final String TAG = ShareSearchAdapter.class.getSimpleName();

    /**
     * setSearchUpshot swaps in the caller's list by reference instead of copying it, so getCount
     * and getItem read that list directly.
     */
    private List<SearchUpshot> upShotList = new ArrayList<SearchUpshot>();

    private LayoutInflater mInflater = null;

    private ICoreService mCoreService;

    private ILocalContactManager mLocalContactManager;

    private LocalVcard mLocalVcard;

    private ShareSearchActivity mContext;

    /**
     * Held in lower case; while null, getView renders nothing.
     */
    private String mKeyword = null;

    /**
     * People already chosen; a row that matches one of them is shown checked and cannot be
     * clicked.
     */
    private ArrayList<ContactPerson> mQueryPersonList;

    // 构造函数
    public ShareSearchAdapter(Context context, ICoreService coreService, ArrayList<ContactPerson> queryPersonList) {
    	// The cast requires a ShareSearchActivity; any other Context throws ClassCastException
    	// here.
    	mContext = (ShareSearchActivity)context;
        mInflater = LayoutInflater.from(context);
        mCoreService = coreService;
        mQueryPersonList = queryPersonList;
        
        try {
            // Looked up once; if the remote call fails the field stays null.
            mLocalContactManager = mCoreService.getLocalContactManager();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return upShotList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an empty list; otherwise position must be within range.
        return (upShotList.size() == 0) ? null : upShotList.get(position);

    }

    @Override
    public long getItemId(final int position) {
        return position;
    }
    

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SearchUpshot upshot = (SearchUpshot) getItem(position);
        // With no item or no keyword, the recycled view goes back as it came and may be null.
        if (upshot == null || mKeyword == null) {
            return convertView;
        }
        // A new row is inflated on every call; the holder set as tag is not read back in this
        // class.
        convertView = mInflater.inflate(R.layout.search_upshot_item, null);

        ViewHolder holder = new ViewHolder();
        holder.titleView = (TextView) convertView.findViewById(R.id.search_upshot_title);
        holder.contentView = (TextView) convertView.findViewById(R.id.search_upshot_last_message);
        holder.avatarView = (ImageView) convertView.findViewById(R.id.search_upshot_participant_avatar);
        holder.checkBox = (CheckBox)convertView.findViewById(R.id.contact_checkBox);
        holder.checkBox.setVisibility(View.VISIBLE);

        convertView.setTag(holder);

        holder.avatarView.setImageBitmap(ReusedBitmap.mDefaultPersonal);

        holder.titleView.setText(upshot.getName());
        // The bare address drops any resource part, so "a@host/res" becomes "a@host" before the
        // vcard lookup.
        String jid_adree  = StringUtils.parseBareAddress(upshot.getJid());
        try {
			mLocalVcard = mLocalContactManager.getLocalVcard(jid_adree);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		final ArrayList<String> phoneList = mLocalVcard.getPhoneNumList();
		// When the matched string is one of the vcard's numbers, the list shrinks to that number
		// and flag becomes 1. For example, phones [111, 222] with matched "222" give [222].
		int flag = 0;
		if(phoneList.contains(upshot.getUpshotString())){
			flag = 1;
			phoneList.clear();
			phoneList.add(upshot.getUpshotString());
		}
	
		
		// With flag 1 a person must match both name and auth phone; with flag 0 the name alone is
		// enough.
		for(ContactPerson person : mQueryPersonList){
			if(flag == 1 && person.getName().equals(upshot.getName()) && person.getAuthPhone().equals(upshot.getUpshotString())){
				holder.checkBox.setChecked(true);
				holder.checkBox.setClickable(false);
			}else if(flag == 0 && person.getName().equals(upshot.getName()) ){
				holder.checkBox.setChecked(true);
				holder.checkBox.setClickable(false);
			}
		}
		

    	// This is attached after the pre-check loop, so the setChecked(true) calls above do not
    	// fire it.
    	holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					Log.d(TAG, "selectd : "+ phoneList);
					Intent intent = new Intent(mContext,InviteMemberActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("phoneList", phoneList);
					bundle.putString("name", upshot.getName());
					intent.putExtras(bundle);
					
					mContext.setResult(Activity.RESULT_OK, intent);
					mContext.finish();
			}
		});

        String string = upshot.getUpshotString();
        // Worked example: string "13800" and keyword "380" give position1 = 1, so the text becomes
        // "1<font color='red'>380</font>0".
        int position1 = string.indexOf(mKeyword);
        // 当存在
        if (position1 >= 0) {
            // Only the first occurrence is wrapped; the text after it starts at position1 plus the
            // keyword length.
            string = string.substring(0, position1) + String.format("<font color='red'>%s</font>", mKeyword)
                    + string.substring(position1 + mKeyword.length(), string.length());
            holder.contentView.setText(Html.fromHtml(string));
        } else {
            // Without a match the text is set as is, with no HTML parsing.
            holder.contentView.setText(string);
        }

        return convertView;
    }

    /**
     * 设置搜索结果列表和关键字，并刷新列表
     * @param keyword
     * @param list
     */
    public void setSearchUpshot(String keyword, List<SearchUpshot> list) {
        // This empties the list held until now; when list is null no rows remain.
        upShotList.clear();
        if (list != null) {
            upShotList = list;
        }

        if (keyword != null) {
            // Locale.ENGLISH keeps lower-casing free of locale rules such as the Turkish dotted i.
            mKeyword = keyword.toLowerCase(Locale.ENGLISH);
        } else {
            mKeyword = null;
        }

        // Makes the ListView call getCount and getView again with the new data and keyword.
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView titleView;

        TextView contentView;

        ImageView avatarView;
        
        CheckBox checkBox;
    }
}
