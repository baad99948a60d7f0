/*
 * Title and tip live in fields that onCreateDialog copies into a new spinner ProgressDialog. After
 * creation only the tip can be pushed again, through invalidate.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A "working on it" dialog: a title, a spinner and a line of progress text. Title and tip may be
 * set before show(); a tip changed later appears once invalidate() is called.
 */
public class DoingDialog extends DialogFragment {

    private CharSequence mTitle;
    private CharSequence mTip;

    public DoingDialog() {
    }

    public void setTitle(CharSequence title) {
        // Read only in onCreateDialog, so a title set after the dialog exists does not appear.
        mTitle = title;
    }

    public void setTip(String tip) {
        mTip = tip;
    }

    /** Shows the current tip in the open dialog; does nothing before the dialog exists. */
    public void invalidate() {
        Dialog dialog = getDialog();
        // Before onCreateDialog there is no dialog and the check fails, so the tip waits until
        // creation.
        if (dialog instanceof ProgressDialog) {
            ((ProgressDialog) dialog).setMessage(mTip);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setTitle(mTitle);
        dialog.setMessage(mTip);
        // A tap outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
