/*
 * Abstract handle for the status and navigation bar colors and the top inset, with one
 * implementation per API level picked by create. The public factories take an Activity or Dialog
 * and pass its context and window on, and JeAppCompatDelegate calls the package-private create
 * directly.
 */
package com.renlelia.qixin.ui.compatibility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * This class provide the utils for Android SystemBar.
 * 
 */
public abstract class SystemBarDelegate {
	//Only invoked by the subClass.
	SystemBarDelegate(){}
	
	public static SystemBarDelegate create(Activity activity) {
		return create(activity, activity.getWindow());
	}
	
	public static SystemBarDelegate create(Dialog dialog) {
		return create(dialog.getContext(), dialog.getWindow());
	}
	
	/**
	 * API 21 and up colors the window directly; API 19 and 20 get the tint variant with a
	 * translucent status bar and a non-translucent navigation bar; anything older gets the variant
	 * whose setters only log.
	 */
	static SystemBarDelegate create(Context context, Window window) {
		int apiVersion = android.os.Build.VERSION.SDK_INT;
		if (apiVersion >= 21) { //Build.VERSION_CODES.LOLLIPOP 
			return new SystemBarDelegateImplV21(context, window);
		} else if (apiVersion >= 19) { //Build.VERSION_CODES.KITKAT
			return new SystemBarDelegateImplV19(context, window, true, false);
		} else {
			return new SystemBarDelegateImplV7(context, window);
		}
	}
	
	public abstract int getDefaultSystembarColor();
	
	public abstract int getDefaultStatusbarColor();
	
	public abstract int getDefaultNavigationbarColor();
	
	public abstract void setStatusBarColor(int color);

	public abstract void setNavigationBarColor(int color);
	
	public abstract int getPixelInsetTop(boolean withActionBar);
	
    public static final String TAG = SystemBarDelegate.class.getSimpleName();
}
