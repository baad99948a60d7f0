/*
 * Renders a department tree with one selected department highlighted, built on the treeview
 * library's AbstractTreeViewAdapter. handleItemClick records the clicked department's ID as the
 * selection, lets the base class handle nodes that have children, and then notifies an optional
 * listener. updateView and getBackgroundDrawable compare each node's ID with that selection to
 * choose the text colour, the selected state and the background.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.Department;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

public class OrganizationTreeAdapter extends AbstractTreeViewAdapter<Department> {

	private LayoutInflater mInflater = null;
	private OnClickListener mOnClickListener = null;
	/**
	 * Empty until the first click, so no node matches it unless a department's ID is itself empty.
	 */
	private String mSelectedGroupId = "";//被选中的组

	public interface OnClickListener
	{
		public void onItemClick(View view, Object data, int groupType);
	}
	
	public OrganizationTreeAdapter(Context context, TreeStateManager<Department> treeStateManager, int numberOfLevels) {
		super(context, treeStateManager, numberOfLevels);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getNewChildView(TreeNodeInfo<Department> treeNodeInfo) {
		
		View v = mInflater.inflate(R.layout.abs_group_item, null);
        return updateView(v, treeNodeInfo);
	}

	@Override
	public View updateView(View view, TreeNodeInfo<Department> treeNodeInfo) {
		// Calls equals on the node's ID, so every department needs a non-null ID.
		boolean isSeleted = treeNodeInfo.getId().getID().equals(mSelectedGroupId);
		
		TextView textView = (TextView) view.findViewById(R.id.group_name);
		String groupName = treeNodeInfo.getId().getName();
		textView.setTextColor(isSeleted ? (getContext().getResources().getColor(R.color.main_red)) : (getContext()).getResources().getColor(R.color.sub_title_color));
		textView.setSelected(isSeleted);
		// Null and empty names are both shown as blank text.
		if (TextUtils.isEmpty(groupName)) {
			textView.setText("");
		} else {
			textView.setText(groupName);
		}
		return view;
	}
	
	@Override
	public void handleItemClick(View view, Object id, int groupType) {
		TreeNodeInfo<Department> child = getManager().getNodeInfo((Department)id);
		mSelectedGroupId = child.getId().getID();
		// Leaf nodes skip the base handling, so only nodes with children reach the library's click
		// logic; the selection and the listener still apply to leaves.
		if (child.isWithChildren()) {
			super.handleItemClick(view, id, groupType);
		}
		
		if (mOnClickListener != null) {
			mOnClickListener.onItemClick(view, id, groupType);
		}
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}
	
    /**
     * 获取背景id
     */
    private int getBackgroundDrawableId(int depth, boolean isSelected) {

        // The depth argument does not affect the result; only the selection state chooses between
        // the two backgrounds.
        if (isSelected) {
            return R.drawable.org_bg_s;
        }

        return R.drawable.org_bg_n;
    }
	

    @Override
    public Drawable getBackgroundDrawable(TreeNodeInfo<Department> treeNodeInfo) {
        final boolean isSelected = treeNodeInfo.getId().getID().equals(mSelectedGroupId);
        
        return getContext().getResources().getDrawable(getBackgroundDrawableId(treeNodeInfo.getLevel(), isSelected));
    }

	@Override
	public long getItemId(int position) {
		
		// Uses the row position as the ID.
		return position;
	}


}
