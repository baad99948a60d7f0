/*
 * Delegate used on API 21 and above: it lets the window draw the system bar backgrounds and hands
 * the SystemBarDelegate to the callback, setting no color itself.
 */
package com.renlelia.qixin.ui.compatibility;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

class JeAppCompatDelegateImplV21 extends JeAppCompatDelegateImplBase {
	private SystemBarDelegate mSystemBarDelegate;
	
	JeAppCompatDelegateImplV21(Context context, Window window, JeAppCompatCallback callback, SystemBarDelegate delegate) {
		super(context, window, callback);
		mSystemBarDelegate = delegate;
	}
	
	@Override
	public SystemBarDelegate getSystemBarDelegate() {
		return mSystemBarDelegate;
	}

	@Override
	public void makeSystemBarPolicy() {
		// This flag must be on for Window.setStatusBarColor, which SystemBarDelegateImplV21 calls,
		// to take effect.
		mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		SystemBarDelegate systemBar = getSystemBarDelegate();
		//Request contentView to fit SystemBar
		if (mAppCompatCallback != null && systemBar != null) {
			mAppCompatCallback.fitContentViewInSystemBar(systemBar);
		}
	}
	
}
