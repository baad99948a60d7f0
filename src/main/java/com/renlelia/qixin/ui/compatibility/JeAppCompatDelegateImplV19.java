/*
 * Delegate used on API 19 and 20: makeSystemBarPolicy tints the status bar with the theme's
 * default color through the SystemBarDelegate, then asks the callback to fit the content view.
 */
package com.renlelia.qixin.ui.compatibility;

import android.content.Context;
import android.view.Window;

class JeAppCompatDelegateImplV19 extends JeAppCompatDelegateImplBase {
	private SystemBarDelegate mSystemBarDelegate;
	
	JeAppCompatDelegateImplV19(Context context, Window window, JeAppCompatCallback callback, SystemBarDelegate delegate) {
		super(context, window, callback);
		mSystemBarDelegate = delegate;
	}
	
	@Override
	public SystemBarDelegate getSystemBarDelegate() {
		return mSystemBarDelegate;
	}
	
	@Override
	public void makeSystemBarPolicy() {
		SystemBarDelegate systemBar = getSystemBarDelegate();

		//Init StatusBar
		int defStatusBarColor = systemBar.getDefaultSystembarColor();
		systemBar.setStatusBarColor(defStatusBarColor);
		
		//Request contentView to fit SystemBar
		if (mAppCompatCallback != null && systemBar != null) {
			mAppCompatCallback.fitContentViewInSystemBar(systemBar);
		}
	}
}
