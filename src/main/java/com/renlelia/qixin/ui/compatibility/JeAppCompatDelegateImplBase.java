/*
 * Holds the context, window and callback shared by the versioned delegates, set once in the
 * constructor and exposed through getters; subclasses read mWindow and mAppCompatCallback directly
 * in makeSystemBarPolicy.
 */
package com.renlelia.qixin.ui.compatibility;

import android.content.Context;
import android.view.Window;

abstract class JeAppCompatDelegateImplBase extends JeAppCompatDelegate {
	//Window
	final Window mWindow;
	
	//Context
	final Context mContext;
	
	//the Activity that implemented for JeAppCompatCallback interface
	final JeAppCompatCallback mAppCompatCallback;

	JeAppCompatDelegateImplBase(Context context, Window window, JeAppCompatCallback callback) {
		mContext = context;
		mWindow = window;
		mAppCompatCallback = callback;
	}
	
	public Context getContext() { return mContext; }
	
	public Window getWindow() { return mWindow; }
	
	public JeAppCompatCallback getAppCompatCallback() { return mAppCompatCallback; }
}
