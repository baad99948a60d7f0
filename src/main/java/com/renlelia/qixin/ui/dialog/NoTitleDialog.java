/*
 * Shows a single tip in a title-less dialog fragment, using the commonDialog style and the
 * dialog_notitle layout.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.R;

/**
 * This class creates a dialog without a title that shows a single tip
 */

@SuppressWarnings("deprecation")
public class NoTitleDialog extends DialogFragment{
    private String tip;
    private View mContentView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The tip is read only once, here, so setTip must come before the dialog is created or
        // invalidate must follow.
        Dialog dialog = new Dialog(getActivity(), R.style.commonDialog);
        
        mContentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_notitle, null);
        
        TextView tipTV = (TextView) mContentView.findViewById(R.id.dialog_tip);
        tipTV.setText(tip);
        
        dialog.setContentView(mContentView);
        
        return dialog;
    }
    
    /**
     * Does not call super, so nothing is written to outState; the tip is a plain field and is not
     * kept either.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    
    }
    
    public void setTip(String tip) {
        this.tip = tip;
    }
    
    public void invalidate() {
    	// Needs onCreateDialog to have run first, because mContentView is null until then.
    	TextView tipTextView = (TextView) mContentView.findViewById(R.id.tip);
        tipTextView.setText(tip);
    }
}
