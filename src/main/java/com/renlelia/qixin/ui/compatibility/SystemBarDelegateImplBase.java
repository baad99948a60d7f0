/*
 * Shared base for the system bar delegates holding the context and window; the three default-color
 * getters are final and return one value, so status and navigation bars default to the same color.
 */
package com.renlelia.qixin.ui.compatibility;

import android.content.Context;
import android.view.Window;

import com.renlelia.qixin.R;
import com.renlelia.qixin.utils.ResourceUtils;

abstract class SystemBarDelegateImplBase extends SystemBarDelegate {
	//Context
	final Context mContext;
	
	//Window
	final Window mWindow;

	SystemBarDelegateImplBase(Context context, Window window) {
		mContext = context;
		mWindow = window;
	}
	
	public Context getContext() { return mContext; }
	
	public Window getWindow() { return mWindow; }
	
	@Override
	public final int getDefaultSystembarColor() {
		// The colorPrimaryDark color resource is passed as the fallback for resolving the theme
		// attribute of the same name.
		int def = mContext.getResources().getColor(R.color.colorPrimaryDark);
		return ResourceUtils.resolveColor(mContext, R.attr.colorPrimaryDark, def);
	}
	
	@Override
	public final int getDefaultStatusbarColor() {
		return getDefaultSystembarColor();
	}
	
	@Override
	public final int getDefaultNavigationbarColor() {
		return getDefaultSystembarColor();
	}
}
