/*
 * Callback contract telling a host when a fragment attaches or detaches.
 */
package com.renlelia.qixin.ui;

import android.support.v4.app.Fragment;

public interface IOnFragmentInteractionBaseListener {
	void onAttachFragment(Fragment fragment);

	void onDetachFragment(Fragment fragment);
}
