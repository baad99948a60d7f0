/*
 * Dialog fragment for editing the server's inner IP, outer IP and port, prefilled from
 * SharePrefUtils. The positive button and the port field's editor action run the same checks.
 * Either IP may be blank but not both, and the port is required; Utils.validateIPAddr then
 * decides. Unchanged values only show a toast. Changed values are saved, the logout flag is set
 * and the host is sent back to login.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.SettingActivity;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;

@SuppressWarnings("deprecation")
public class ServerSettingDialog extends DialogFragment {
    private static String DARK_THEME = "dark_theme";
    private static String ACCENT_COLOR = "accent_color";
    
    private CallBack mCallBack;
    private Context mContext;

    /**
     * The flags travel as fragment arguments, so they are still there when the system recreates
     * the fragment.
     */
    public static ServerSettingDialog create(boolean darkTheme, int accentColor){
        ServerSettingDialog d = new ServerSettingDialog();
        Bundle args = new Bundle();
        args.putBoolean(DARK_THEME, darkTheme);
        args.putInt(ACCENT_COLOR, accentColor);
        d.setArguments(args);
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CallBack, or attaching throws a ClassCastException.
        mCallBack = (CallBack) activity;
    }
    
    public interface CallBack {
        public void fallbackToLogin();
    }

    private void onPositive(MaterialDialog dialog){
        View contentView = dialog.getCustomView();
        Context context = getActivity();
        String inip = ((EditText) contentView.findViewById(R.id.in_ip)).getText().toString();
        String outip = ((EditText) contentView.findViewById(R.id.out_ip)).getText().toString();
        String port = ((EditText) contentView.findViewById(R.id.port)).getText().toString();
        Utils.hideKeyBoard(context);
        // Both IPs blank gives one toast, a blank port another; only when both checks pass does
        // Utils.validateIPAddr run.
        if (inip.equals("") && outip.equals("")) {
            Toast.makeText(context, context.getResources().getString(R.string.ip_addr) + 
                    context.getResources().getString(R.string.cannot_be_empty), Toast.LENGTH_SHORT).show();

        } else if (port.equals("")) {
            Toast.makeText(context, context.getResources().getString(R.string.port_num) +
                    context.getResources().getString(R.string.cannot_be_empty), Toast.LENGTH_SHORT).show();
        } else if (Utils.validateIPAddr(context,
                inip,
                outip,
                String.valueOf(port))) {
            // Saved values are compared as strings with the fields' raw text, so any edit that
            // differs textually counts as a change.
            if (SharePrefUtils.getEimInIp(context).equals(inip) && SharePrefUtils.getEimOutIp(context).equals(outip) && SharePrefUtils.getEimPort(context).equals(port)) {
                Toast.makeText(context, R.string.server_address_not_change, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.server_address_modified, Toast.LENGTH_SHORT).show();
                // Saves the new address first, then sets the logout flag, then asks the host to
                // return to login, so the login screen starts with the new server.
                SharePrefUtils.saveSrvToPreference(context,
                		inip,
                		outip,
                		Integer.parseInt(port));
                SharePrefUtils.saveLogoutFlagPreferece(context, true);
                mCallBack.fallbackToLogin();
            }
        }
    }
    
    public void onNegative(MaterialDialog dialog){
    }
    
    /**
     * Must run after the dialog is built, because the fields come from its custom view.
     */
    private void setupCustomView(MaterialDialog dialog) {
        View contentView = dialog.getCustomView();
        final Context context = getActivity();
        final EditText inipEditText = (EditText) contentView.findViewById(R.id.in_ip);
        final EditText outipEditText = (EditText) contentView.findViewById(R.id.out_ip);
        final EditText portEditText = (EditText) contentView.findViewById(R.id.port);
        String inip = SharePrefUtils.getEimInIp(context);
        String outip = SharePrefUtils.getEimOutIp(context);
        String port = String.valueOf(SharePrefUtils.getEimPort(context));
        inipEditText.setText(inip);
        outipEditText.setText(outip);
        portEditText.setText(port);
        // The port field's editor action runs the checks of onPositive. Unlike onPositive, it also
        // dismisses when the address is unchanged.
        portEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keycode, KeyEvent event) {
            	String inip = inipEditText.getText().toString();
            	String outip = outipEditText.getText().toString();
                String port = portEditText.getText().toString();
                Utils.hideKeyBoard(context);
                if (inip.equals("") && outip.equals("")) {
                    Toast.makeText(context, context.getResources().getString(R.string.ip_addr) + 
                            context.getResources().getString(R.string.cannot_be_empty), 
                            Toast.LENGTH_SHORT).show();

                } else if (port.equals("")) {
                    Toast.makeText(context, context.getResources().getString(R.string.port_num) + 
                            context.getResources().getString(R.string.cannot_be_empty),
                            Toast.LENGTH_SHORT).show();
                } else if (Utils.validateIPAddr(context,
                        inip,
                        outip,
                        port)) {
                    if (SharePrefUtils.getEimInIp(context).equals(inip)
                            && SharePrefUtils.getEimOutIp(context).equals(outip)
                            && SharePrefUtils.getEimPort(context).equals(port)) {
                        Toast.makeText(context, R.string.server_address_not_change, Toast.LENGTH_SHORT).show();
                        dismiss();
                    } else {
                        Toast.makeText(context, R.string.server_address_modified, Toast.LENGTH_SHORT).show();
                        SharePrefUtils.saveSrvToPreference(context,
                                inip,
                                outip,
                                Integer.parseInt(port));
						// This path casts the fragment's activity to SettingActivity, so it only
						// works when the dialog is hosted there.
						SharePrefUtils.saveLogoutFlagPreferece(
								context, true);
						((SettingActivity) context).fallbackToLogin();
                    }
                }
                // False leaves the editor action unconsumed, so the keyboard's default action
                // still follows.
                return false;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_server_setting,
                		null);
        
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
        		.theme(Theme.LIGHT)
                .title(R.string.server_setting)
                .customView(customView, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        ServerSettingDialog.this.onPositive(dialog);
                    }
                    
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                    	ServerSettingDialog.this.onNegative(dialog);
                    }
                })
                .build();
        // Called after build() so getCustomView returns the inflated layout whose fields get
        // prefilled.
        setupCustomView(dialog);
        
        return dialog;
    }
    
    public void setContext(Context context) {
        mContext = context;
    }
}
