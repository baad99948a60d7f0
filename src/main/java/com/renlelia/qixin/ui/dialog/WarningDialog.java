/*
 * Light MaterialDialog with a title, a message and an OK button, whose title and message are set
 * after construction.
 */
package com.renlelia.qixin.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.renlelia.qixin.R;

public class WarningDialog extends MaterialDialog {
	
	private TextView titleView;
	private TextView tipView;
	private View.OnClickListener mListener;
	
	public WarningDialog(Context context) {
		// Empty title and content make the library create both text views, which initViews keeps
		// for setTitle and setTip.
		super(
                new MaterialDialog.Builder(context)
                        .theme(Theme.LIGHT)
                        .title("").content("").positiveText(R.string.ok));
		initViews();
	}
	
	private void initViews() {
		titleView = getTitleView();
        tipView = getContentView();
	}
	
	public void setTitle(String title) {
        titleView.setText(title);
    }
	
	public void setTip(String tip) {
        tipView.setText(tip);
    }
	
	public void setOnClickListener(View.OnClickListener listener) {
		// A non-null listener turns off auto-dismiss and gets the positive button view on OK, so
		// closing is up to the listener. Null restores auto-dismiss and removes the callback.
		mListener = listener;
		if (mListener != null) {
			getBuilder().autoDismiss(false);
			getBuilder().callback(new ButtonCallback() {
			    @Override
			    public void onPositive(MaterialDialog dialog) {
			        super.onPositive(dialog);
			        if (mListener != null){
			            mListener.onClick(getActionButton(DialogAction.POSITIVE));
			        }
			    }
			});
		} else {
			getBuilder().autoDismiss(true);
			getBuilder().callback(null);
		}
            
	}

}
