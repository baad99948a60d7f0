/*
 * Asks the user to confirm logging out and performs the logout. It builds its dialog from the
 * dialog_confirm layout. setContext must be called before the fragment creates its dialog. The
 * context must be a SettingActivity, because it is cast to one both to inflate the layout and to
 * call fallbackToLogin. Confirming turns the same view into a busy state, clears the saved
 * password, sets the logout flag and hands control back to the activity; declining only dismisses.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.SettingActivity;
import com.renlelia.qixin.utils.SharePrefUtils;

public class LogoutDialog extends DialogFragment {

    /**
     * Set only through setContext, not taken from the fragment, and used for building the dialog
     * and for both preference writes.
     */
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("LogoutDialog", "onCreateDialog called");
        Dialog dialog = new Dialog(mContext, R.style.commonDialog);
        // Inflated with no parent because the Dialog takes it as its whole content view below.
        final View contentView = ((SettingActivity) mContext).getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        ((TextView) contentView.findViewById(R.id.title)).setText(R.string.logout);
        ((TextView) contentView.findViewById(R.id.tip)).setText(R.string.dialog_logout_tip);
        dialog.setContentView(contentView);
        ((Button) contentView.findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) contentView.findViewById(R.id.title)).setText(R.string.dialog_logout_tilte);
                ((TextView) contentView.findViewById(R.id.tip)).setText(R.string.logouting);
                ((ProgressBar) contentView.findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
                // Hiding the button row means neither button can be pressed again while the logout
                // steps run.
                contentView.findViewById(R.id.btn_layout).setVisibility(View.GONE);

                // Both preference writes happen before fallbackToLogin is called, the same pair
                // that ModifyPasswordRespondDialog writes after a successful password change.
                SharePrefUtils.clearPasswordPreferece(mContext);
                SharePrefUtils.saveLogoutFlagPreferece(mContext, true);
                ((SettingActivity) mContext).fallbackToLogin();
            }
        });

        ((Button) contentView.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return dialog;
    }

    public void setContext(Context context) {
        mContext = context;
        Log.d("LogoutDialog", "mContext = context");
    }
}
