/*
 * Shows a progress dialog while the XMPP connection, reached through the core service binder,
 * changes the account password, then swaps the spinner for a result message. A caller builds the
 * dialog with create and passes the service through setCoreService and a Handler through
 * setHandler before it is shown. The background task starts only once the dialog is on screen. It
 * returns an integer code, and onPostExecute maps each code to a message. Code 1 also clears the
 * saved password and sets the logout flag, and when the user confirms, message 100 goes to the
 * handler one second later.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.progress.CircularProgressDrawable;
import com.afollestad.materialdialogs.util.DialogUtils;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.utils.SharePrefUtils;

public class ModifyPasswordRespondDialog extends DialogFragment {
    private static final String TAG = ModifyPasswordRespondDialog.class.getSimpleName();

    private ICoreService mCoreService;
    private View mDoingView;
    private View mResultView;
    private TextView mMsgText;
    private String mOriginPassword;
    private String mNewPassword;
    private Handler mHandler;

    /**
     * Packs the theme flag, the accent colour and both passwords into the fragment arguments;
     * onCreateDialog reads the theme and the passwords back from there, and the service must be
     * supplied separately through setCoreService.
     */
    public static ModifyPasswordRespondDialog create(boolean darkTheme, int accentColor,
            String origPassword, String newPassword, ICoreService coreService) {
        ModifyPasswordRespondDialog dialog = new ModifyPasswordRespondDialog();
        Bundle args = new Bundle();
        args.putBoolean("dark_theme", darkTheme);
        args.putInt("accent_color", accentColor);
        args.putString("origin_password", origPassword);
        args.putString("new_password", newPassword);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    @NonNull  public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Taken from the arguments bundle rather than kept only in fields, so a fragment recreated
        // by the system still has both passwords.
        mOriginPassword = getArguments().getString("origin_password");
        mNewPassword = getArguments().getString("new_password");

        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_doing, null);
        ((TextView) customView.findViewById(R.id.tip)).setText(R.string.modifying_passord);
        // doing_msg holds the spinner and done_msg holds the result text; onPostExecute hides the
        // first and shows the second.
        mDoingView = customView.findViewById(R.id.doing_msg);
        mResultView = customView.findViewById(R.id.done_msg);
        mMsgText = (TextView) customView.findViewById(R.id.msg_text);

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .theme(getArguments().getBoolean("dark_theme") ? Theme.DARK : Theme.LIGHT)
                .title(R.string.modifying_pwd_title)
                .customView(customView, true)
                .positiveText(R.string.ok)
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        MaterialDialog md = (MaterialDialog) dialog;
                        View positiveAction = md.getActionButton(DialogAction.POSITIVE);
                        // OK stays disabled until onPostExecute enables it again, so the user
                        // cannot confirm before a result exists.
                        positiveAction.setEnabled(false);

                        // Started from the show listener, so the views the task later updates
                        // already belong to a showing dialog.
                        new AsyncModifyPwd().execute();
                    }
                })
                .build();

        // Must run after inflation because it looks up progressBar1 inside mDoingView.
        setupProgressbarStyle();

        return dialog;
    }

    private void setupProgressbarStyle() {
        Context context = getActivity();
        int materialBlue = context.getResources().getColor(R.color.md_material_blue_600);
        // The colour falls back in layers: the app's colorAccent is used if defined, otherwise
        // material blue; on Lollipop and later the platform android:colorAccent overrides it if
        // present, else the previous value is kept.
        int widgetColor = DialogUtils.resolveColor(context, R.attr.colorAccent, materialBlue);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            widgetColor = DialogUtils.resolveColor(context, android.R.attr.colorAccent, widgetColor);
        }

        ProgressBar progressBar1 = (ProgressBar) mDoingView.findViewById(R.id.progressBar1);
        progressBar1.setIndeterminateDrawable(new CircularProgressDrawable(widgetColor,
                context.getResources().getDimension(R.dimen.circular_progress_border)));
    }

    private final class AsyncModifyPwd extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Stays 0 when the service or connection is null or the remote call throws, so all of
            // those cases show the do_fail message.
            int result = 0;
            try {
                if (mCoreService != null) {
                    IXmppConnection xmppConnection = mCoreService.getXmppConnection();
                    if (xmppConnection != null) {
                        result = xmppConnection.modifyPwd(mOriginPassword, mNewPassword);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            Log.d(TAG, "Modify password result: " + result);
            if (!isAdded()) return; // the screen was recreated meanwhile; this dialog is gone

            // From here on the dialog shows a result, and OK is enabled for every code.
            mDoingView.setVisibility(View.GONE);
            mResultView.setVisibility(View.VISIBLE);

            MaterialDialog md = (MaterialDialog) getDialog();
            View positiveAction = md.getActionButton(DialogAction.POSITIVE);
            positiveAction.setEnabled(true);

            switch (result) {
                case 1:
                {
                    mMsgText.setText(getResources().getString(R.string.modify_passord_success));
                    // On success the stored password is cleared and the logout flag is saved in
                    // preferences; setCancelable(false) then leaves OK as the only way to close
                    // the dialog.
                    SharePrefUtils.clearPasswordPreferece(getActivity());
                    SharePrefUtils.saveLogoutFlagPreferece(getActivity(), true);
                    setCancelable(false);

                    MaterialDialog dialog = (MaterialDialog) getDialog();
                    // Replaces the builder's button callback so that confirming posts what=100 to
                    // mHandler with a delay of 1000 ms; mHandler is not null-checked, so
                    // setHandler must have been called.
                    dialog.getBuilder().callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = 100;
                            mHandler.sendMessageDelayed(msg, 1000);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                        }
                    });
                }
                    break;
                case 0:
                    mMsgText.setText(getResources().getString(R.string.do_fail));
                    break;
                case 3:
                    mMsgText.setText(getResources().getString(R.string.item_not_found));
                    break;
                case 4:
                    mMsgText.setText(getResources().getString(R.string.not_allowed));
                    break;
                case 5:
                    mMsgText.setText(getResources().getString(R.string.not_authorized));
                    break;
                case 6:
                    mMsgText.setText(getResources().getString(R.string.internal_server_error));
                    break;
                case 7:
                    // Code 7 shows text read from preferences through getPwdCheckResult instead of
                    // a fixed string resource.
                    mMsgText.setText(SharePrefUtils.getPwdCheckResult(getActivity()));
                    break;
                // Code 2 and any code not listed, for example 8 or -1, show the generic
                // modify_passord_failed message.
                case 2:
                default:
                    mMsgText.setText(getResources().getString(R.string.modify_passord_failed));
                    break;
            }
        }
    }

    /**
     * Must be set before the dialog is shown; if it is still null when doInBackground runs, the
     * result is 0.
     */
    public void setCoreService(ICoreService coreservice) {
        mCoreService = coreservice;
    }

    /**
     * This handler receives message 100 one second after the user confirms a successful change.
     */
    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }
}
