/*
 * Shows a title and message in a custom layout with a single yes button; a tap dismisses the
 * dialog and then notifies a DoneDialogClickListener. Title and message are read once in
 * onCreateDialog, so they must be set before creation. onAttach replaces the listener with the
 * host activity whenever the activity implements the interface, so a listener meant to win must be
 * set after attaching.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;

public class DoneDialog extends DialogFragment {
	private final static String TAG = DoneDialog.class.getSimpleName();
	private String title;
	private String tip;
	private DoneDialogClickListener callback;
	private View mContentView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Unlike ConfirmDialog, this overwrites any listener set earlier; if the cast fails,
			// the earlier listener is kept, because the exception comes before the assignment.
			callback = (DoneDialogClickListener) activity;
		} catch (ClassCastException ex) {
			JeLog.w(TAG, "Callback cannot be casted, maybe callback is implements by other way.");
		}
	}
	
	public void setDialogClickListener(DoneDialogClickListener listener) {
		this.callback = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.commonDialog);
		// Inflated without a parent and then attached through setContentView.
		mContentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_done, null);
		((TextView) mContentView.findViewById(R.id.title)).setText(title);
		((TextView) mContentView.findViewById(R.id.tip)).setText(tip);
		dialog.setContentView(mContentView);
				
		((Button) mContentView.findViewById(R.id.btn_yes))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dismisses before notifying, so the listener runs with the dialog already
						// closing.
						getDialog().dismiss();
						if(callback != null)
							callback.onYesClick();
					}
				});
		
		return dialog;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setTip(String tip){
		this.tip = tip;
	}
}
