/*
 * Callbacks for ConfirmDialog's two buttons, each receiving the dialog's doWhat code.
 */
package com.renlelia.qixin.ui.dialog;

public interface ConfirmDialogClickListener {
	public void onYesClick(int doWhat);
	public void onNoClick(int doWhat);
}
