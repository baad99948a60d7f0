/*
 * Colors the system bars on API 19 and 20, where the window has no color setter, by making the
 * bars translucent and drawing tint views behind them with SystemBarTintManager. Setup happens in
 * the constructor and only for an Activity context; a context that is not an Activity gets no
 * flags and no tint manager, so the color setters do nothing.
 */
package com.renlelia.qixin.ui.compatibility;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

class SystemBarDelegateImplV19 extends SystemBarDelegateImplBase {
	/**
	 * Null unless the constructor's context was an Activity.
	 */
	private SystemBarTintManager mTintManager;
	
	SystemBarDelegateImplV19(Context context, Window window, boolean transStatusbar, boolean transNavigationbar) {
		super(context, window);
		if (context instanceof Activity) {
			setStatusBarTranslucent(transStatusbar);
			setNavigationBarTranslucent(transNavigationbar);
			mTintManager = new SystemBarTintManager((Activity)context);
			mTintManager.setStatusBarTintEnabled(true); //show StatusBar TintColor
			mTintManager.setNavigationBarTintEnabled(true); //show Navigation TintColor
		}
	}
	
	private void setSystemBarTranslucent(boolean translucent) {
		setStatusBarTranslucent(translucent);
		setNavigationBarTranslucent(translucent);
	}
	
	/**
	 * Adds or clears FLAG_TRANSLUCENT_STATUS, which lets the window content extend under the
	 * status bar while set.
	 */
	private void setStatusBarTranslucent(boolean translucent) {
		if (translucent) {
			mWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
	
	private void setNavigationBarTranslucent(boolean translucent) {
		if (translucent) {
			mWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		} else {
			mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}
	
	@Override
	public void setStatusBarColor(int color) {
		// no tint manager when the context is not an Activity
		if (mTintManager != null) {
			mTintManager.setStatusBarTintColor(color);
		}
	}

	@Override
	public void setNavigationBarColor(int color) {
		if (mTintManager != null) {
			mTintManager.setNavigationBarTintColor(color);
		}
	}

	@Override
	public int getPixelInsetTop(boolean withActionBar) {
		// Takes the status bar height, plus the action bar height when withActionBar is true, from
		// the tint manager's config.
		return mTintManager.getConfig().getPixelInsetTop(withActionBar);
	}

}
