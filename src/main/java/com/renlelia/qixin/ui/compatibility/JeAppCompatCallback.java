package com.renlelia.qixin.ui.compatibility;

import android.support.annotation.NonNull;

/**
 * Implemented by the Activity whose content view must be laid out against the system bars.
 */
public interface JeAppCompatCallback {
	/**
	 * Request the Activity to fit the contentView in SystemBar, e.g: StatusBar/NavigationBar. 
	 * @param systemBarDelegate
	 */
	void fitContentViewInSystemBar(@NonNull SystemBarDelegate systemBarDelegate);
}
