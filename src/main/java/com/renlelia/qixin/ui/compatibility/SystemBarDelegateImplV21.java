/*
 * System bar delegate for API 21 and above that colors the bars straight through the Window
 * setters.
 */
package com.renlelia.qixin.ui.compatibility;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Window;

import com.renlelia.qixin.utils.DensityUtils;

class SystemBarDelegateImplV21 extends SystemBarDelegateImplBase {

	SystemBarDelegateImplV21(Context context, Window window) {
		super(context, window);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void setStatusBarColor(int color) {
		mWindow.setStatusBarColor(color);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void setNavigationBarColor(int color) {
		mWindow.setNavigationBarColor(color);
	}

	@Override
	public int getPixelInsetTop(boolean withActionBar) {
		// The inset is a fixed 25 dp converted to pixels, whatever withActionBar is, rather than a
		// measured bar height.
		int statusBarHeight = DensityUtils.dip2px(mContext, 25.0F);
		return statusBarHeight; 
	}

}
