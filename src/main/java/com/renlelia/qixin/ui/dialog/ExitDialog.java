/*
 * Asks the user to confirm leaving the app. On yes, it turns the same layout into a progress
 * state, saves an exit flag to preferences and calls fallbackToExit on the SettingActivity; on no,
 * it just dismisses.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.SettingActivity;
import com.renlelia.qixin.utils.SharePrefUtils;

/**
 * setContext should be given a SettingActivity before the dialog is created; when the framework
 * recreates the dialog, the host activity is used instead. Both the layout
 * inflater and the exit action are reached by casting that context.
 */
public class ExitDialog extends DialogFragment {

	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host activity stands in when setContext was never called or its value was lost on
		// recreation.
		if (mContext == null) {
			mContext = getActivity();
		}
		Dialog dialog = new Dialog(mContext, R.style.commonDialog);
		// The cast throws ClassCastException unless the context is a SettingActivity.
		final View contentView = ((SettingActivity) mContext).getLayoutInflater().inflate(R.layout.dialog_confirm, null);
		((TextView) contentView.findViewById(R.id.title)).setText(R.string.back);
		((TextView) contentView.findViewById(R.id.tip)).setText(R.string.dialog_exit_tip);
		dialog.setContentView(contentView);

		((Button) contentView.findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) contentView.findViewById(R.id.title)).setText(R.string.back);
				((TextView) contentView.findViewById(R.id.tip)).setText(R.string.exiting);
				((ProgressBar) contentView.findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
				// The buttons are hidden so that a second tap cannot start another exit while one
				// is in progress.
				contentView.findViewById(R.id.btn_layout).setVisibility(View.GONE);
				// The flag is saved before fallbackToExit, so it is already stored when the exit
				// begins.
				SharePrefUtils.saveExitFlagPreferece(mContext, true);
				((SettingActivity) mContext).fallbackToExit();
			}
		});
		((Button) contentView.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This only closes the dialog; nothing is saved.
				getDialog().dismiss();
			}
		});

		return dialog;
	}

	public void setContext(Context context) {
		mContext = context;
	}
}
