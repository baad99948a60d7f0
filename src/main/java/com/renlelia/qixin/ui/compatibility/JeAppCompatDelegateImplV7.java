/*
 * Delegate chosen below API 19; it keeps the SystemBarDelegate for getSystemBarDelegate, but
 * makeSystemBarPolicy does nothing, so the callback is never asked to fit the content view.
 */
package com.renlelia.qixin.ui.compatibility;

import android.content.Context;
import android.view.Window;

class JeAppCompatDelegateImplV7 extends JeAppCompatDelegateImplBase {
	private SystemBarDelegate mSystemBarDelegate;
	
	JeAppCompatDelegateImplV7(Context context, Window window, JeAppCompatCallback callback, SystemBarDelegate delegate) {
		super(context, window, callback);
		mSystemBarDelegate = delegate;
	}
	
	@Override
	public SystemBarDelegate getSystemBarDelegate() {
		return mSystemBarDelegate;
	}

	@Override
	public void makeSystemBarPolicy() {
		// system bar colors can't be changed below API-19. 
	}

}
