/*
 * Fallback system bar delegate below API 19: the color setters only write an error to the log,
 * leaving the bars as the theme draws them, and the inset is the same fixed value as on API 21.
 */
package com.renlelia.qixin.ui.compatibility;

import android.content.Context;
import android.util.Log;
import android.view.Window;

import com.renlelia.qixin.utils.DensityUtils;

class SystemBarDelegateImplV7 extends SystemBarDelegateImplBase {

	SystemBarDelegateImplV7(Context context, Window window) {
		super(context, window);
	}

	@Override
	public void setStatusBarColor(int color) {
		Log.e(TAG, "below Api-19 is not support setStatusBarColor.");
	}

	@Override
	public void setNavigationBarColor(int color) {
		Log.e(TAG, "below Api-19 is not support setNavigationBarColor.");
	}

	@Override
	public int getPixelInsetTop(boolean withActionBar) {
		// withActionBar is ignored, and only the fixed 25 dp height, converted to pixels, is
		// returned.
		int statusBarHeight = DensityUtils.dip2px(mContext, 25.0F);
		return statusBarHeight; 
	}
	
	public static final String TAG = SystemBarDelegateImplV7.class.getSimpleName();
}
