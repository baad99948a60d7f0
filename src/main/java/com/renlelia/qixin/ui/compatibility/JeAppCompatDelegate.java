package com.renlelia.qixin.ui.compatibility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * This class represents a delegate which you can use to extend AppCompat's support to any Activity.
 * 
 * To instantiate a new AppCompatDelegate from Activity, do the following:
 * <pre class="prettyprint">
 *   JeAppCompatDelegate delegate = JeAppCompatDelegate.create(this, appCompatCallback);
 *   delegate.makeSystemBarPolicy();
 * </pre>
 * To instantiate a new AppCompatDelegate from Dialog to implement a theme, do the following:
 * <pre class="prettyprint">
 *   JeAppCompatDelegate delegate = JeAppCompatDelegate.create(Dialog dialog, appCompatCallback);
 *   delegate.makeSystemBarPolicy();
 * </pre>
 *
 */
public abstract class JeAppCompatDelegate {
	//Only invoked by subClass
    JeAppCompatDelegate() {}
	
	/**
	 * Create an {@link JeAppCompatDelegate} to manage your Activity's SystemBar.
	 * 
	 * @param activity
	 * 			The Activity whose window is managed.
	 * @param callback
	 * 			JeAppCompat callback.
	 * 
	 */
	public static JeAppCompatDelegate create(Activity activity, JeAppCompatCallback callback) {
		return create(activity, activity.getWindow(), callback);
	}
	
	/**
	 * Create an {@link JeAppCompatDelegate}.
	 * 
	 * @param dialog
	 * 			The Dialog whose window is managed.
	 * @param callback
	 * 			JeAppCompat callback.
	 * 
	 */
	public static JeAppCompatDelegate create(Dialog dialog, JeAppCompatCallback callback) {
		// Uses the dialog's context. If that context is not an Activity, the API 19 system bar
		// delegate gets no tint manager, and color setters do nothing.
		return create(dialog.getContext(), dialog.getWindow(), callback);
	}
	
	/**
	 * Chooses the delegate by SDK_INT: 21 and up get V21, 19 and 20 get V19, anything lower gets
	 * V7. The SystemBarDelegate is built from the same context and window, so both follow the same
	 * version split.
	 */
	private static JeAppCompatDelegate create(Context context, Window window, JeAppCompatCallback callback) {
		int apiVersion = android.os.Build.VERSION.SDK_INT;
		if (apiVersion >= 21) { //Build.VERSION_CODES.LOLLIPOP 
			return new JeAppCompatDelegateImplV21(context, window, callback, SystemBarDelegate.create(context, window));
		} else if (apiVersion >= 19) { //Build.VERSION_CODES.KITKAT
			return new JeAppCompatDelegateImplV19(context, window, callback, SystemBarDelegate.create(context, window));
		} else {
			return new JeAppCompatDelegateImplV7(context, window, callback, SystemBarDelegate.create(context, window));
		}
	}
	public abstract SystemBarDelegate getSystemBarDelegate();
	/**
	 * Applies this API level's system bar setup and, where supported, asks the callback to fit the
	 * content view.
	 */
	public abstract void makeSystemBarPolicy();
	
    public static final String TAG = JeAppCompatDelegate.class.getSimpleName();
}
