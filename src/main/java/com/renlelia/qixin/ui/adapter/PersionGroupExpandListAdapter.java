/*
 * Feeds an ExpandableListView of contact groups from three lists the caller supplies. mGroupNames
 * sets how many groups there are, mShortGroupNames at the same index gives each group's label, and
 * mGroupChilds at the same index holds that group's child entries. Group and child rows share one
 * layout, and a ViewHolder is cached in each view's tag. The public mPos and mPosChild fields,
 * which the caller sets before refreshing the list, decide which row is highlighted. An mPosChild
 * of -1 marks the header of group mPos itself as selected, and any other value marks that child
 * within group mPos.
 */
package com.renlelia.qixin.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;

import java.util.List;

public class PersionGroupExpandListAdapter extends BaseExpandableListAdapter {

	private List<String> mGroupNames;
	private List<String> mShortGroupNames;
	private List<List<String>> mGroupChilds;
	private Context mContext;
	/**
	 * Index of the selected group, read by both getGroupView and getChildView to decide which row
	 * is drawn highlighted.
	 */
	public int mPos;
	/**
	 * Index of the selected child within group mPos, or -1 when the header is selected; for
	 * example mPos 2 with mPosChild -1 highlights the third header, while mPos 2 with mPosChild 0
	 * highlights that group's first child.
	 */
	public int mPosChild;
	private String TAG = "GroupExpandListAdapter";
	/**
	 * Short names that getGroupView swaps for localized string resources; any other short name is
	 * shown as it stands.
	 */
	private final String FAMILY = "Family";
	private final String COWORKER = "Coworkers";
	private final String FRIEND = "Friends";
	private final String COLLEAGUES = "Colleagues";
	private final String CLASSMATES = "Classmates";
	private final String PARTNERS = "Partners";
	private final String VIP = "VIP";
	public String currentGroup = "";

	public PersionGroupExpandListAdapter(Context mContext,List<String> groupNames,List<String> shortGroupNames,List<List<String>> childNames){
		this.mContext = mContext;
		this.mGroupNames = groupNames;
		this.mShortGroupNames = shortGroupNames;
		this.mGroupChilds = childNames;
	}	
	
	/**
	 * Returns null when the child list or this group's entry is null, but groupPosition must still
	 * lie within mGroupChilds or get throws.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		if(mGroupChilds != null && mGroupChilds.get(groupPosition) != null)
			return mGroupChilds.get(groupPosition).get(childPosition);
		else
			return null;
	}

	/**
	 * Ids are plain positions, and hasStableIds returns false, so they carry no identity across
	 * data changes.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		return (mGroupChilds != null && mGroupChilds.get(groupPosition) != null) ? mGroupChilds
				.get(groupPosition).size() : 0;
	}

	@SuppressLint("ResourceAsColor")
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Each child entry is a string of parts joined by "::" and only the last part is shown, so
		// "a::b::Sales" displays "Sales" and an entry without "::" is shown whole.
		String[] splits = mGroupChilds.get(groupPosition).get(childPosition).split("::");
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.abs_person_group_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.imageView);
			holder.text = (TextView) convertView
					.findViewById(R.id.groupName);
			holder.groupLayout = (RelativeLayout)convertView.findViewById(R.id.group_head_layout);
			holder.view = convertView;
			// The background is set once at inflation and recycled views keep it, while the
			// selection look below is reapplied on every bind.
			holder.groupLayout.setBackgroundResource(R.drawable.contact_person_tab1_bg);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(splits[splits.length-1]);
		// Both branches set selection state, icon background and text color, so a recycled row
		// never keeps the look of the row it last showed.
		if(mPos == groupPosition  && mPosChild == childPosition ){//选中的项
			holder.groupLayout.setSelected(true);
			holder.img.setBackgroundResource(R.drawable.contents_button);
			holder.text.setTextColor(mContext.getResources().getColor(R.color.contact_type_nav_pointer));
		}else{
			holder.groupLayout.setSelected(false);
			holder.img.setBackgroundResource(0);
			holder.text.setTextColor(mContext.getResources().getColor(R.color.black));
		}
		return convertView;
	}

	public Object getGroup(int groupPosition) {
		return mGroupNames.get(groupPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public int getGroupCount() {
		return mGroupNames.size();
	}

	@SuppressLint("ResourceAsColor")
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Positions past the end of mGroupNames get a bare inflated view with no holder and no
		// text, instead of indexing the lists out of range.
		if(mGroupNames.size() <= groupPosition){
			return LayoutInflater.from(mContext).inflate(
					R.layout.abs_person_group_item, null);
		}
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.abs_person_group_item, null);
			holder.text = (TextView) convertView.findViewById(R.id.groupName);
			// Headers bind img to R.id.arrow, while child rows bind it to R.id.imageView, so
			// holder.img refers to a different view depending on which method built the row.
			holder.img = (ImageView) convertView.findViewById(R.id.arrow);
			holder.groupLayout = (RelativeLayout) convertView.findViewById(R.id.group_head_layout);
			holder.view = convertView;
			holder.groupLayout.setBackgroundResource(R.drawable.contact_person_tab1_bg);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The arrow image shows only when the group is expanded, has children and is itself the
		// selected row; every other case clears it with resource 0.
		if(isExpanded){			
			if(getChildrenCount(groupPosition) != 0){
				if(mPos == groupPosition && mPosChild == -1){
					holder.img.setImageResource(R.drawable.contact_menbers_selected);
				} else {
					holder.img.setImageResource(0);
				}
				
			}else{
				holder.img.setImageResource(0);
				holder.text.setTextColor(mContext.getResources().getColor(R.color.black));
			}
		} else {
			holder.img.setImageResource(0);
		}
		
		// mShortGroupNames is indexed with the same position as mGroupNames, so it must be at
		// least as long.
		if (mShortGroupNames.get(groupPosition).equals(FAMILY)) {
			holder.text.setText(((JeApplication)mContext.getApplicationContext()).getResources().getString(R.string.family));
		}
		else if (mShortGroupNames.get(groupPosition).equals(FRIEND)) {
			holder.text.setText(((JeApplication)mContext.getApplicationContext()).getResources().getString(R.string.friend));
		}
		else if (mShortGroupNames.get(groupPosition).equals(COWORKER)) {
			holder.text.setText(((JeApplication)mContext.getApplicationContext()).getResources().getString(R.string.coworker));
		}
		else if (mShortGroupNames.get(groupPosition).equals(COLLEAGUES)) {
			holder.text.setText(((JeApplication)mContext.getApplicationContext()).getResources().getString(R.string.colleagues));
		}
		else if (mShortGroupNames.get(groupPosition).equals(CLASSMATES)) {
			holder.text.setText(((JeApplication)mContext.getApplicationContext()).getResources().getString(R.string.classmates));
		}
		else if (mShortGroupNames.get(groupPosition).equals(PARTNERS)) {
			holder.text.setText(((JeApplication)mContext.getApplicationContext()).getResources().getString(R.string.partners));
		}
		else if (mShortGroupNames.get(groupPosition).equals(VIP)) {
			holder.text.setText(((JeApplication)mContext.getApplicationContext()).getResources().getString(R.string.vip));
		}
		else{
			holder.text.setText(mShortGroupNames.get(groupPosition));
		}

		//选中一级分组
		if(mPos == groupPosition && mPosChild == -1){
			holder.groupLayout.setSelected(true);
			holder.img.setBackgroundResource(R.drawable.contents_button);
			holder.text.setTextColor(mContext.getResources().getColor(R.color.contact_type_nav_pointer));
		}else{
			// Unselected headers get a plain background and black text, which also undoes any
			// highlight a recycled view still carries.
			holder.groupLayout.setSelected(false);
			holder.img.setBackgroundResource(0);
			holder.text.setTextColor(mContext.getResources().getColor(R.color.black));
		}
		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}	
	
	/**
	 * Caches a row's views in the tag of the inflated layout, so findViewById runs only when a
	 * view is first created.
	 */
	public class ViewHolder {
		public TextView text;
		public ImageView img;
		public RelativeLayout groupLayout;
		public View view;
		public boolean isSelect = false;
	}
}
