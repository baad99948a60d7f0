/*
 * Web view screen whose back key goes back through page history first and returns to
 * AccountDirectLoginActivity when there is none.
 */
package com.renlelia.qixin.ui;

import android.view.KeyEvent;

import com.renlelia.qixin.ui.account.AccountDirectLoginActivity;
import com.renlelia.qixin.utils.ActivityUtils;

public class ForgetPsdWebViewActivity extends SimpleWebViewActivity {

	public final static String TAG = ForgetPsdWebViewActivity.class.getSimpleName();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// goBack returning false means no page history is left, so the screen exits to the
			// login activity.
			if (!goBack()) {
				onCancelClick();
			}
			return true;
		}
		// Other keys also return true, so they are consumed and never reach the superclass.
		return true;
	}

	@Override
	public void onCancelClick() {
		ActivityUtils.skip2Activity(this, AccountDirectLoginActivity.class);
	}

}
