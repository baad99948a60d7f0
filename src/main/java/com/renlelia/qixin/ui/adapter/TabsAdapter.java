/*
 * Supplies the view for a given tab position.
 */
package com.renlelia.qixin.ui.adapter;

import android.view.View;

public interface TabsAdapter{
	public View getView(int pos);
}
