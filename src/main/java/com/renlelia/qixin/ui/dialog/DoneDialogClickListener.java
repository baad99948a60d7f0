/*
 * One callback, run after DoneDialog's yes button dismisses the dialog.
 */
package com.renlelia.qixin.ui.dialog;

public interface DoneDialogClickListener {
	public void onYesClick();
}
