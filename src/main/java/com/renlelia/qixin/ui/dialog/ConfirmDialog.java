/*
 * Shows a light-themed two-button confirmation dialog with a title and message, and reports which
 * button was pressed to a listener along with an int code. Title, message, button labels and code
 * are plain fields read once in onCreateDialog, so the setters must run before the dialog is
 * created. The listener comes from setDialogClickListener or, failing that, from the host activity
 * in onAttach, and whichever is set first is kept.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.umeng.analytics.MobclickAgent;

public class ConfirmDialog extends DialogFragment {
	private final static String TAG = ConfirmDialog.class.getSimpleName();
	private String title;
	private String tip;
	private String yesText;
	private String noText;
	/**
	 * These codes are passed through setDoWhat and handed back unchanged to the listener, which
	 * decides what each one means; this class never branches on them.
	 */
	public static final int ORG_UPGRADE = 1;
	public static final int MODIFY_PASSWORD = 2;
	public static final int CONF_SURE_FINISH = 3;
	public static final int CONF_LIMITED_GPRS = 4;
	
	/**
	 * Code returned to onYesClick and onNoClick; it stays 0 if setDoWhat is never called.
	 */
	private int doWhat;
	private ConfirmDialogClickListener callback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity is adopted only when no listener was set, so a listener given
			// through setDialogClickListener before attach takes precedence.
			if(callback == null)
				callback = (ConfirmDialogClickListener) activity;
		} catch (ClassCastException ex) {
			// A host activity that does not implement the interface is only logged: callback stays
			// null and button presses simply skip notification.
			JeLog.w(TAG, "Callback cannot be casted, maybe callback is implements by other way.");
		}
	}
	
	public void setDialogClickListener(ConfirmDialogClickListener listener){
		// The first listener wins, including one already taken from the activity in onAttach, and
		// later calls are ignored.
		if(callback == null)
			callback = listener;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The resource labels are defaults that the checks below replace when custom text was
		// supplied.
		MaterialDialog.Builder mdb = new MaterialDialog.Builder(getActivity()).theme(Theme.LIGHT).title(title).content(tip)
				.positiveText(R.string.ok).negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						// Records an analytics event before notifying, whatever the doWhat code
						// is.
						MobclickAgent.onEvent(getActivity(), "sureToEndConf");
						if(callback != null)
							callback.onYesClick(doWhat);
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
						MobclickAgent.onEvent(getActivity(), "cancelToEndConf");
						// The negative path dismisses explicitly before telling the listener.
						getDialog().dismiss();
						if(callback != null)
							callback.onNoClick(doWhat);
					}
				});

		// isEmpty treats null and "" alike, so either keeps the default label.
		if (!TextUtils.isEmpty(yesText)){
			mdb.positiveText(yesText);
		}
		
		if (!TextUtils.isEmpty(noText)) {
			mdb.negativeText(noText);
		}

		return mdb.build();
	}

	public void setTitle(String title){
		this.title = title;
	}
	
	public void setTip(String tip){
		this.tip = tip;
	}

	public void setYesText(String yesText) {
		this.yesText = yesText;
	}

	public void setNoText(String noText) {
		this.noText = noText;
	}

	public void setDoWhat(int doWhat) {
		this.doWhat = doWhat;
	}

}
