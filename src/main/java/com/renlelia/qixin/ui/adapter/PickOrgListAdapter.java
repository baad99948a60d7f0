/*
 * Lists a department's contacts in a plain BaseAdapter over a list of Contact. getView inflates a
 * row once and keeps its views in a ViewHolder stored in the tag. On each bind it shows the
 * contact's name and title, builds a default avatar from jid and name, and loads the avatar URL
 * found for that jid through VcardHelper. All context-dependent calls go through the hosting
 * Fragment's activity.
 */
package com.renlelia.qixin.ui.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PickOrgListAdapter extends BaseAdapter {

	public final LayoutInflater mInflater;
	/**
	 * Keep every inflated item view.
	 */
	public List<View> mReusedListItemViews = new ArrayList<View>();
	private String TAG = PickOrgListAdapter.class.getSimpleName();
	/**
	 * We need the context of the UI for some UI operation.
	 */
	private Fragment mContext;

	/**
	 * Held by reference, so changes to the caller's list show after notifyDataSetChanged.
	 */
	private List<Contact> mDepartmentContactList;
	private ICoreService mCoreService;

	private final AbsListView.OnScrollListener externalListener;

	private final boolean pauseOnScroll;

	private final boolean pauseOnFling;

	/**
	 * Create an adapter that displays the provided contacts.
	 * 
	 * @param inflater
	 *            - {@link LayoutInflater} , for xml inflating
	 * @param iList
	 *            - {@link List} of {@code Contact}, containing data for each row.
	 */
	public PickOrgListAdapter(LayoutInflater inflater, List<Contact> iList, Fragment context,ICoreService coreService) {
		this.pauseOnScroll = true;
		this.pauseOnFling = true;
		this.externalListener = null;
		this.mDepartmentContactList = iList;
		this.mInflater = inflater;
		// The fragment must be attached whenever rows are bound, because getView uses getActivity
		// for resources and image loading.
		mContext = context;
		mCoreService = coreService;
	}
	
	@Override
	public int getCount() {

		// The list passed in must not be null, since its size is read directly.
		return mDepartmentContactList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDepartmentContactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        // New rows are inflated without a parent and recorded in mReusedListItemViews; recycled
        // rows take their holder from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.mInflater.inflate(R.layout.section_list_item, null);
            mReusedListItemViews.add(convertView);
            
            final TextView name = (TextView) convertView.findViewById(R.id.nameText);
            CircleImageView aview = (CircleImageView) convertView.findViewById(R.id.headImage);
            
            holder.view = convertView;
            holder.name =name;
            holder.aview = aview;
            holder.mark = (TextView) convertView.findViewById(R.id.markText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		Contact contact = mDepartmentContactList.get(position);

		// A null entry leaves a recycled row with its previous contents.
		if (contact != null) {
			holder.jid = contact.getJid();
			// The status is stored on the holder but not shown by this method.
			holder.status = contact.getStatus();

			holder.name.setText(contact.getName());
			// Forced visible on every bind, whatever the layout or an earlier bind had set.
			holder.mark.setVisibility(View.VISIBLE);
			holder.mark.setText(contact.getTitle());
			// The default drawable is keyed on jid and name and serves as the fallback for the
			// remote load on the next line, whose URL comes from the vCard data for the same jid.
			Drawable drawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext.getActivity(), holder.jid, holder.name.getText().toString());
			GlideImageLoader.loadAvaterImage(mContext.getActivity(), holder.aview, drawable, VcardHelper.getHelperInstance(mContext.getActivity()).getAvatarUrlByJid(holder.jid));
		}
		return convertView;
	}

	public class ViewHolder {

		public TextView name, mark;
		public CircleImageView aview;
		public int status, imageId;
		public View view;
		public String jid;
	}

}
