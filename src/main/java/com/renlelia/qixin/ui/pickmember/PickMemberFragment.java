/*
 * Base for pick-member fragments whose lists the host can refresh.
 */
package com.renlelia.qixin.ui.pickmember;

import com.renlelia.qixin.JeFragment;

public abstract class PickMemberFragment extends JeFragment {

	public abstract void refreshListViews();
	
}
