package com.renlelia.qixin.ui.pulltorefresh.internal;

import android.view.View;

/**
 * Allows access to Methods to help "fake" the correct View to the {@link PullToRefreshBase PullToRefreshBase}.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls upto AdapterView.setEmptyView(View) without swapping Views
	 * 
	 * @param newEmptyView - To set as Empty View
	 */
	public void setEmptyViewInternal(View newEmptyView);

	/**
	 * Calls upto AdapterView.setEmptyView(View) swapping Views internally
	 * too!
	 * 
	 * @param newEmptyView - To set as Empty View
	 */
	public void setEmptyView(View newEmptyView);

}
