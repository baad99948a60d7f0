package com.renlelia.qixin.ui.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Interface which defines the properties/behavior for Loading Views.
 * 
 * Loading Views are used to visually to indicate when the Pull-to-Refresh
 * process has been started, is in progress, or has completed.
 */
public interface ILoadingLayout {
	/**
	 * Each setter changes one part of the loading view; the labels go with the pull, refreshing
	 * and release states.
	 */
	public void setPullLabel(CharSequence pullLabel);
	
	public void setRefreshingLabel(CharSequence refreshingLabel);
	
	public void setReleaseLabel(CharSequence releaseLabel);
	
	public void setLastUpdatedLabel(CharSequence label);
	
	public void setLoadingDrawable(Drawable drawable);
	
	public void setTextTypeface(Typeface tf);
}
