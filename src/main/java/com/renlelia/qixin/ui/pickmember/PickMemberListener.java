/*
 * Two-way callbacks between the pick-member activity and its list fragments: toggles, gallery and
 * title refresh, list redraw, and the pick limit.
 */
package com.renlelia.qixin.ui.pickmember;

public interface PickMemberListener {
	public void updateGalleryView(String jid, boolean isChecked);
	public void refreshGalleryAndTitle();
	
	public void clearEditext();//清除输入框
	
	public boolean isPickMemberType(int PICK_TYPE);
	
	public void refreshListViews();
	
	public void setCheckBoxDisable(boolean isBeyondMaxPickCount);
	
}
