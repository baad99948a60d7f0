/*
 * Collects the current, new and confirmation passwords in a MaterialDialog and checks them locally
 * before any request is made. onCreateDialog builds the dialog from the dialog_modify_password
 * layout and routes its buttons to onPositive and onNegative. onPositive reads the three fields,
 * hides the keyboard and runs the checks in a fixed order, showing a toast for the first one that
 * fails. Only when every check passes does showRespondDialog open ModifyPasswordRespondDialog,
 * which performs the change. setCoreService and setHandler must be called before confirming,
 * because both values are forwarded to that second dialog.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;

public class ModifyPasswordDialog extends DialogFragment {

    private static final String TAG = ModifyPasswordDialog.class.getSimpleName();
    private String origPassword;
    private String newPassword;
    private String confirmPassword;
    private ICoreService mCoreService;
    /**
     * Not used here; it is forwarded to the respond dialog, which posts to it after a successful
     * change.
     */
    private Handler mHandler;

    /**
     * Stores the theme choices in the fragment arguments, which the fragment keeps if it is
     * recreated.
     */
    public static ModifyPasswordDialog create(boolean darkTheme, int accentColor) {
        ModifyPasswordDialog dialog = new ModifyPasswordDialog();
        Bundle args = new Bundle();
        args.putBoolean("dark_theme", darkTheme);
        args.putInt("accent_color", accentColor);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with no parent because MaterialDialog places it as the custom view; the true
        // flag asks the builder to wrap it in a scroll view.
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_modify_password, null);
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .theme(getArguments().getBoolean("dark_theme") ? Theme.DARK : Theme.LIGHT)
                .title(R.string.modifying_pwd_title)
                .customView(customView, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        ModifyPasswordDialog.this.onPositive(dialog);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        ModifyPasswordDialog.this.onNegative(dialog);
                    }
                })
                .build();

        return dialog;
    }

    /**
     * Field values are read as typed and are not trimmed, so leading or trailing spaces count
     * toward every check below.
     */
    public void onPositive(MaterialDialog dialog) {
        View customView = dialog.getCustomView();
        origPassword = ((EditText) customView.findViewById(R.id.orig_password)).getText().toString();
        newPassword = ((EditText) customView.findViewById(R.id.new_password)).getText().toString();
        confirmPassword = ((EditText) customView.findViewById(R.id.confirm_password)).getText().toString();

        Utils.hideKeyBoard(getActivity());

        // The current password is compared with the stored one first, so a wrong current password
        // is reported even when the new one is also invalid.
        if (!origPassword.equals(SharePrefUtils.getPassword(getActivity()))) {
            Toast.makeText(getActivity(), R.string.orginal_password_not_correct, Toast.LENGTH_SHORT).show();
        } else if (newPassword.equals("")) {
            Toast.makeText(getActivity(), R.string.new_password_not_empty, Toast.LENGTH_SHORT).show();
        } else if (newPassword.length() < 6 || newPassword.length() > 15) {
            Toast.makeText(getActivity(), R.string.new_password_lenth_limit, Toast.LENGTH_SHORT).show();
        } else if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(getActivity(), R.string.two_password_not_match, Toast.LENGTH_SHORT).show();
        } else if (newPassword.equals(origPassword)) {
            Toast.makeText(getActivity(), R.string.orginal_not_same_new_password, Toast.LENGTH_SHORT).show();
        } else if (newPassword.equals(SharePrefUtils.getShowName(getActivity()))){
        	Toast.makeText(getActivity(), R.string.newpassword_can_not_same_phone, Toast.LENGTH_SHORT).show();
        } else {
            showRespondDialog();
        }
    }

    public void onNegative(MaterialDialog dialog) {
    }

    /**
     * Passes the passwords through create's arguments. Making it non-cancelable stops back presses
     * and outside touches from closing it while the change runs.
     */
    private void showRespondDialog() {
        ModifyPasswordRespondDialog modifyPasswordRespondDialog = ModifyPasswordRespondDialog.create(false, Color.GREEN,
                origPassword, newPassword, mCoreService);
        modifyPasswordRespondDialog.setCoreService(mCoreService);
        modifyPasswordRespondDialog.setHandler(mHandler);
        modifyPasswordRespondDialog.setCancelable(false);
        modifyPasswordRespondDialog.show(getActivity().getSupportFragmentManager(), "ModifyPasswordDialog");
    }

    public void setCoreService(ICoreService coreservice) {
        this.mCoreService = coreservice;
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }
}
