/*
 * Static helpers that build light-themed prompts, mostly MaterialDialogs, and send button presses
 * to phone calls, system settings, the server settings screen, an upgrade download or listeners
 * passed in by the caller. The methods share no state and are independent of each other. Every
 * method except the two-listener showCommonDialog shows its dialog itself. The ones that return
 * the dialog let the caller dismiss it later. Where a View.OnClickListener is forwarded a press,
 * it receives the dialog's action button as its View, not the dialog.
 */
package com.renlelia.qixin.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.progress.CircularProgressDrawable;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.Version;
import com.renlelia.qixin.ui.ServerSettingActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.dialog.DoneDialogClickListener;
import com.renlelia.qixin.ui.dialog.WarningDialog2;
import com.renlelia.qixin.upgrade.DownloadTask;
import com.renlelia.qixin.upgrade.DownloadTaskHandler;

import java.util.List;

public class DialogUtils {
    private static final String TAG = DialogUtils.class.getSimpleName();

    /**
     * A single OK button with no callback, so pressing it only closes the dialog through
     * MaterialDialog's default auto-dismiss.
     */
    public static void showExceededMaxDialog(Context context, String tips){
        new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(tips)
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * When isCancleable is false, back presses and outside touches cannot close the dialog, so the
     * OK button is the user's only way out.
     */
    public static Dialog showWarningDialog(Context context, String tips, boolean isCancleable){
        Dialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(tips)
                .cancelable(isCancleable)
                .positiveText(R.string.ok)
                .show();

        return dialog;
    }

    /**
     * Positive places a call to phoneNum through PhoneUtils, and cancel only closes. Java picks
     * this overload only when the argument's static type is not Activity; an Activity-typed
     * argument selects the more specific overload below.
     */
    public static Dialog showWarningDialog(final Context context, final String tips, final String phoneNum) {
        Dialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(tips)
                .positiveText(R.string.make_call)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        PhoneUtils.callPhone(context, phoneNum);
                    }
                }).show();
        return dialog;
    }

    /**
     * Chosen for Activity-typed arguments. Unlike the Context overload, pressing cancel also
     * finishes the activity, so the caller's screen closes whenever the user refuses the call.
     */
    public static Dialog showWarningDialog(final Activity context, final String tips, final String phoneNum) {
        Dialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(tips)
                .positiveText(R.string.make_call)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        PhoneUtils.callPhone(context, phoneNum);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        context.finish();
                        // overridePendingTransition has to follow finish() directly for the
                        // alpha_in/alpha_out pair to apply to this exit.
                        context.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                    }
                }).show();
        return dialog;
    }
	
    /**
     * Positive runs listener, if one is given, with the positive action button as its View.
     * Negative clears editText so the field is empty for the next entry. editText must be non-null
     * because the negative path dereferences it without a check.
     */
    public static Dialog showInvitedDialog(Context context, String tips, final View.OnClickListener listener, final EditText editText){
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(tips)
                .positiveText(R.string.str_buttonback)
                .negativeText(R.string.continue_addfriend)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        if(listener != null) {
                            listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        editText.setText("");
                    }
                }).show();
        return dialog;
    }

    /**
     * Builds a plain Dialog from the dialog_done layout instead of a MaterialDialog. A non-null
     * listener replaces the default dismiss handler on btn_yes, so that listener must dismiss the
     * returned dialog itself if it should close.
     */
    @Deprecated
    public static Dialog showInvitedDialog2(Context context, String tips, final View.OnClickListener listener){
        final Dialog warningDialog = new Dialog(context, R.style.commonDialog);
        warningDialog.setContentView(R.layout.dialog_done);
        TextView title = (TextView) warningDialog.findViewById(R.id.title);
        // The layout's title view is blanked, leaving only the tip text visible.
        title.setText(null);
        TextView tip = (TextView) warningDialog.findViewById(R.id.tip);
        tip.setText(tips);
        Button btnYes = (Button) warningDialog.findViewById(R.id.btn_yes);
        if(listener != null){
            btnYes.setOnClickListener(listener);
        }else{
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    warningDialog.dismiss();
                }
            });
        }

        warningDialog.show();
        return warningDialog;
    }

    /**
     * Positive opens the system settings screen. The intent carries no FLAG_ACTIVITY_NEW_TASK, so
     * context has to be an Activity for startActivity to succeed.
     */
    public static void showNoSupportSipDialog(final Context context){
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(R.string.network_waring)
                .positiveText(R.string.set)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        Intent intent = new Intent(
                                Settings.ACTION_SETTINGS);
                        context.startActivity(intent);
                    }
                }).build();
        dialog.show();
    }

    /**
     * The onNegative override only calls super, so No simply closes the dialog while Yes places
     * the call.
     */
    public static void showPhoneTips(final Context context, final String phoneNum) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(R.string.phone_will_cost)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .callback(new MaterialDialog.ButtonCallback(){
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        PhoneUtils.callPhone(context, phoneNum);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * leftBtnText labels the positive button, which forwards to listener when one is given; cancel
     * only closes. Calling build() and then show() gives the same result as Builder.show().
     */
    public static Dialog showExitSessionDialog(Context context, String leftBtnText, String tips, final View.OnClickListener listener){
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(tips)
                .positiveText(leftBtnText)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        if(listener != null) {
                            listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
                        }
                    }
                }).build();
        dialog.show();

        return dialog;
    }

    public static void showNoUserDialog(Context context) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(R.string.user_no_inorg)
                .positiveText(R.string.ok)
                .build();
        dialog.show();
    }

    /**
     * A progress prompt the user cannot close. cancelable(false) blocks back presses and outside
     * taps, and there are no action buttons, so the caller must dismiss the returned dialog when
     * the work ends.
     */
    public static MaterialDialog showDoingDialog(Context context, String title, String tips) {
        // Inflated with a null parent because MaterialDialog attaches the view. The false flag
        // tells customView not to wrap the view in a ScrollView.
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_doing, null);
        MaterialDialog materialDialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .customView(contentView, false)
                .cancelable(false)
                .build();
        // Must run after build() so that getCustomView() returns the inflated layout, where
        // setupProgressbarStyle looks up progressBar1.
        setupProgressbarStyle(materialDialog);
        if (!materialDialog.isShowing()) {
            materialDialog.show();
        }
        return materialDialog;
    }

    /**
     * Tints the indeterminate spinner in three steps: md_material_blue_600 is the last resort,
     * then the app's colorAccent attribute is used, then on API 21+ the platform
     * android:colorAccent, with the app value as its fallback. The dialog's custom view must
     * contain a ProgressBar with id progressBar1; otherwise the lookup returns null and the
     * setIndeterminateDrawable call fails.
     */
    public static void setupProgressbarStyle(MaterialDialog dialog) {
        Context context = dialog.getContext();

        ProgressBar bar = (ProgressBar) dialog.getCustomView().findViewById(R.id.progressBar1);
        int color = context.getResources().getColor(R.color.md_material_blue_600);
        int fallback = com.afollestad.materialdialogs.util.DialogUtils.resolveColor(context, R.attr.colorAccent, color);
        // android.R.attr.colorAccent exists only from API 21, so older devices keep the color
        // resolved from the app attribute.
        if (Build.VERSION.SDK_INT >= 21)
            color = com.afollestad.materialdialogs.util.DialogUtils.resolveColor(context, android.R.attr.colorAccent, fallback);
        else color = fallback;

        // getDimension returns the circular_progress_border size already converted to pixels,
        // which CircularProgressDrawable takes as its border width.
        bar.setIndeterminateDrawable(new CircularProgressDrawable(color,
                context.getResources().getDimension(R.dimen.circular_progress_border)));
    }

    /**
     * Upgrade prompt filled from the server Version: the version text, an optional forced-update
     * notice and the change log, one item per line. Back presses and outside touches cannot close
     * it. Update now starts a DownloadTask when external storage is mounted. The negative button
     * either records the version as postponed or, when cancelClickListener is given, hands the
     * press to that listener instead.
     */
    public static Dialog showHasNewVerAlert(final Context context, final Version serverQiXinVersion, final View.OnClickListener cancelClickListener) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_newversion, null);
        TextView title = (TextView) contentView.findViewById(R.id.title);
        title.setText(context.getString(R.string.new_version_found));
        TextView versionText = (TextView) contentView.findViewById(R.id.version_text);
        versionText.setText(serverQiXinVersion.getVersionStr());
        versionText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        int negativeText = R.string.update_next_time;
        // getUpdateType() must be non-null here. Only the exact value "force" reveals force_tips
        // and relabels the negative button to cancel, both on the layout's btn_no and on the
        // dialog action.
        if(serverQiXinVersion.getUpdateType().equals("force")){
            TextView force_tips = (TextView) contentView.findViewById(R.id.force_tips);
            force_tips.setVisibility(View.VISIBLE);
            ((Button)contentView.findViewById(R.id.btn_no)).setText(context.getResources().getString( R.string.cancel));
            negativeText = R.string.cancel;
        }
        // Example: update items "a" and "b" give "a", newline, "b", newline, so the text ends with
        // a line break. An empty list shows no_version_log instead. getUpdateItems() must not
        // return null, because isEmpty is called on it.
        String tip = "";
        List<String> tips = serverQiXinVersion.getUpdateItems();
        if(tips.isEmpty()){
            tip = context.getResources().getString(R.string.no_version_log);
        } else {
            for(String t : tips){
                tip += t + "\n";
            }
        }
        TextView dialogTip = (TextView) contentView.findViewById(R.id.tip);
        dialogTip.setText(tip);
        Log.d(TAG, "update log is : \n" + tip);

        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.new_version_found)
                .customView(contentView, false)
                .positiveText(R.string.update_right_now)
                .negativeText(negativeText)
                .positiveColorRes(R.color.colorAccent)
                .negativeColorRes(R.color.colorAccent)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // When storage is not mounted, upgrade_progress_dialog is inflated into
                        // the activity's progress_dialog_body, its close button is hidden and its
                        // text is set to sdcard_noexist. context must be an Activity on this path,
                        // or the cast throws ClassCastException.
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            LayoutInflater inflater = LayoutInflater.from(context);
                            View layout = inflater.inflate(R.layout.upgrade_progress_dialog,
                                    (ViewGroup) (((Activity) context)
                                            .findViewById(R.id.progress_dialog_body)));

                            layout.findViewById(
                                    R.id.progress_dialog_btn_close).setVisibility(
                                    View.GONE);
                            ((TextView) layout
                                    .findViewById(R.id.progress_dialog_text))
                                    .setText(context.getResources().getString(
                                            R.string.sdcard_noexist));
                        } else {
                            // When storage is mounted, DownloadTask is given the download URL and
                            // the version string and reports through a DownloadTaskHandler built
                            // on the same context.
                            String url = serverQiXinVersion.getDownloadUrl();
                            String versionStr = serverQiXinVersion.getVersionStr();

                            DownloadTask downloadTask = new DownloadTask(context, new DownloadTaskHandler(context), url, versionStr);
                            downloadTask.execute((Void) null, null, null);
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // A null listener means the default outcome: the version string is stored
                        // through SharePrefUtils.setDelayedVersion. A listener takes over
                        // entirely, and then nothing is stored.
                        if (cancelClickListener == null) {
                            SharePrefUtils.setDelayedVersion(context, serverQiXinVersion.getVersionStr());
                        } else {
                            View view = dialog.getActionButton(DialogAction.NEGATIVE);
                            cancelClickListener.onClick(view);
                        }
                    }
                }).build();
        dialog.show();
        return dialog;
    }

    public static void showNoNewVerAlert(Context context) {
        new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.software_upgrade)
                .content(R.string.no_need_upgrade)
                .positiveText(R.string.ok)
                .show();
    }

    public static void showNoNewOrgAlert(Context context) {
        new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.orgupdate_setting)
                .content(R.string.no_need_update_org)
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * OK forwards to yesListener, if one is given, with the positive button as its View; cancel
     * only closes.
     */
    public static Dialog showHasNewOrgAlert(final Context context, final View.OnClickListener yesListener) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.orgupdate_setting)
                .content(R.string.new_org_to_update)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        if (yesListener != null) {
                            yesListener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
                        }
                    }
                })
                .show();
        return dialog;
    }


    /**
     * OK forwards to listener, if one is given, with the positive button as its View. With no
     * listener, OK only closes the dialog.
     */
    public static Dialog showCommonDialog(Context context, String tips, final View.OnClickListener listener){
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(tips)
                .positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        if(listener != null) {
                            listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
                        }
                    }
                }).show();
        if(listener != null) {
            dialog.getBuilder().autoDismiss(false);
        }
        return dialog;
    }

    /**
     * This overload only builds the dialog, so the caller must call show() on the returned Dialog.
     * The caller supplies the title, the content and both button labels as strings. Each listener
     * is optional, and the negative press reaches noListener with the negative button as its View.
     */
    public static Dialog showCommonDialog(Context context, String title, String tips, String negativeText, String positiveText,
                                            final View.OnClickListener noListener, final View.OnClickListener yesListener){
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(title)
                .content(tips)
                .positiveText(positiveText)
                .negativeText(negativeText)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        if(yesListener != null) {
                            yesListener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        if(noListener != null){
                            noListener.onClick(dialog.getActionButton(DialogAction.NEGATIVE));
                        }
                    }
                })
                .build();
        return dialog;
    }

    /**
     * Same pattern as the one-listener showCommonDialog, with a fixed message and the
     * str_btn_iknow button.
     */
    public static Dialog showDeleteTenementErrorDialog(Context context, final View.OnClickListener listener) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(R.string.str_tips_destroy_team_err)
                .positiveText(R.string.str_btn_iknow)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        if(listener != null) {
                            listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
                        }
                    }
                }).show();
        if(listener != null) {
            dialog.getBuilder().autoDismiss(false);
        }
        return dialog;
    }

    /**
     * The menu has one entry, so position 0 is the only case that opens the system settings. The
     * settings intent has no new-task flag, so context has to be an Activity.
     */
    public static Dialog showNetworkCfgDialog(final Context context) {
        String[] item = {context.getString(R.string.setting_networking)};
        String title = context.getString(R.string.network_unavailable);
        ContextMenuDialog dialog = new ContextMenuDialog(context, title,
                item, 1);
        dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
            @Override
            public void clickItem(int pos, int itemId) {
                switch (pos) {
                    case 0:
                        Intent intent = new Intent(
                                Settings.ACTION_SETTINGS);
                        context.startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Same single-entry menu as showNetworkCfgDialog, except that position 0 opens
     * ServerSettingActivity inside the app.
     */
    public static Dialog showServerCfgDialog(final Context context) {
        String[] item = {context.getResources().getString( R.string.setting_servers)};
        String title = context.getResources().getString(R.string.server_connect_fail);
        ContextMenuDialog dialog = new ContextMenuDialog(context, title,
                item, 1);
        dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
            @Override
            public void clickItem(int pos, int itemId) {
                switch (pos) {
                    case 0:
                        Intent intent = new Intent(context, ServerSettingActivity.class);
                        context.startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
        return dialog;
    }


    /**
     * setCancelable(false) stops back presses from closing the dialog, so how it ends is left to
     * the listener passed to WarningDialog2.
     */
    @Deprecated
    public static Dialog showUserInAnotherTeamDialog(Context context, DoneDialogClickListener listener) {
        WarningDialog2 dialog = new WarningDialog2(context);
        dialog.setTitle(context.getResources().getString(R.string.tip));
        dialog.setTip(context.getResources().getString(R.string.you_are_in_another_team));
        dialog.setCancelable(false);
        dialog.setDialogClickListener(listener);
        dialog.show();
        return dialog;
    }
}
