/*
 * Subclasses a PIN lock screen from an imported lock library, supplying its layout, box-shaped PIN
 * dots, a prompt for each lock type and the types that the toolbar cancel button may leave. Its
 * overridden hooks update one error text view, and for types 1 and 4 they count down wrong
 * entries. When that count runs out, or the user confirms the forgot-password dialog,
 * fallBackToLogin disables the lock, clears stored password data, flags a logout and hands off to
 * MainActivity.
 */
package com.renlelia.qixin.ui.cryptoguard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.github.prisaria.lollipin.lib.managers.AppLockActivity;
import com.github.prisaria.lollipin.lib.managers.LockManager;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;

import java.util.Arrays;
import java.util.List;

public class AppsPasswordLockActivity extends AppLockActivity {

    /**
     * The amount of password input limit
     */
    private int mTestTimes = 3;

    /**
     * Assigned only when initActionBar runs, so it stays null when the toolbar is hidden.
     */
    private TextView mCancelView;

    /**
     * Assigned in initLayout; getStepText, onPinCodeError and onPinCodeSuccess all dereference it,
     * so they rely on initLayout having run first.
     */
    private TextView mErrorTipsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * forget password dialog
     */
    @Override
    public void showForgotDialog() {
        // Continue runs fallBackToLogin, which wipes the lock and password state; cancel only
        // closes the dialog through the default callback.
        MaterialDialog dialog = new MaterialDialog.Builder(this)//
                .theme(Theme.LIGHT)//
                .content(R.string.forgot_password_dialog_content)//
                .positiveText(R.string.go_on)//
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        fallBackToLogin();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                })//
                .build();
        dialog.show();
    }

    /**
     * Left empty; wrong entries are counted in onPinCodeError instead.
     */
    @Override
    public void onPinFailure(int attempts) {
    }

    @Override
    public void onPinSuccess(int attempts) {
    }

    @Override
    public int getPinLength() {
        return super.getPinLength();
    }

    @Override
    public int getContentView() {
        return R.layout.activity_apps_password_lock;
    }

    @Override
    protected void initLayout(Intent intent) {
        super.initLayout(intent);
        //to customize your UI
        mPinCodeRoundView.setEmptyDotDrawable(getResources().getDrawable(R.drawable.box_empty));
        mPinCodeRoundView.setFullDotDrawable(getResources().getDrawable(R.drawable.box_filled));
        mPinCodeRoundView.refresh(0);

        // The toolbar is shown only when extras exist and extra_show_toolbar is not false: no
        // extras gives false, extras without the key give true as the getBoolean default, and an
        // explicit false hides it.
        boolean canShowToolbar = false;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            canShowToolbar = extras.getBoolean("extra_show_toolbar", true);
            if (canShowToolbar) {
                initActionBar();
            }
        }
        // Visibility is set even when initActionBar was skipped, so the layout must contain the
        // toolbar in every case.
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        toolbar.setVisibility(canShowToolbar ? View.VISIBLE : View.GONE);

        mErrorTipsView = (TextView) findViewById(R.id.pin_code_error_textview);
    }

    /*initialize the action bar*/
    protected void initActionBar() {
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        mCancelView = (TextView) toolbar.findViewById(R.id.tab_back);
        // Cancel is visible only when the app lock reports shouldShowCancel.
        mCancelView.setVisibility(mLockManager.getAppLock().shouldShowCancel() ? View.VISIBLE : View.GONE);
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing unless the current type is one of getBackableTypes (0, 1 or
                // 3); otherwise this screen is finished.
                if (getBackableTypes().contains(mType)) {
                    if (4 == getType()) {
                        mLockManager.getAppLock().setPinChallengeCancelled(true);
                        LocalBroadcastManager.getInstance(AppsPasswordLockActivity.this).sendBroadcast(new Intent().setAction(AppLockActivity.ACTION_CANCEL));
                    }
                    finish();
                }
            }
        });
    }

    @Override
    public String getStepText(int type) {
        String stepTxt = null;
        // The input_pwd and again_pwd strings are formatted with the PIN length from the base
        // class.
        switch (type) {
            case 0:
                stepTxt = getString(R.string.input_pwd, getPinLength());
                break;
            case 1:
                stepTxt = getString(R.string.input_pwd, getPinLength());
                break;
            case 3:
                stepTxt = getString(R.string.again_pwd, getPinLength());
                // Entering type 3 hides any error left from the previous step.
                mErrorTipsView.setVisibility(View.INVISIBLE);
                break;
            case 2:
                stepTxt = getString(R.string.input_pwd, getPinLength());
                break;
            // Type 4 falls through into default, which only breaks, so it still returns the input
            // prompt; any type outside 0 to 4 returns null.
            case 4:
                stepTxt = getString(R.string.input_pwd, getPinLength());
            default:
                break;
        }
        return stepTxt;
    }

    @Override
    public List<Integer> getBackableTypes() {
        // Types 2 and 4 are left out, so the cancel button has no effect for them.
        Integer[] backables = {0, 1, 3};
        return Arrays.asList(backables);
    }

    /**
     * Types 0 and 3 only show the error text. Types 1 and 4 share mTestTimes, which starts at 3
     * and is never reset in this class: the first wrong entry shows 2 tries left, the second shows
     * 1, and the third hides the tip and opens the re-login dialog.
     */
    @Override
    protected void onPinCodeError() {
        super.onPinCodeError();
        if (getType() == 0) {
            mErrorTipsView.setText(R.string.error_pwd);
            mErrorTipsView.setVisibility(View.VISIBLE);
        }
        if (getType() == 3) {
            mErrorTipsView.setText(R.string.error_pwd);
            mErrorTipsView.setVisibility(View.VISIBLE);
        } else if (getType() == 4 || getType() == 1) {
            mTestTimes--;
            if (mTestTimes > 0) {
                mErrorTipsView.setText(String.format(getResources().getString(R.string.try_times_toast_tips), mTestTimes));
                mErrorTipsView.setVisibility(View.VISIBLE);
            } else {
                mErrorTipsView.setVisibility(View.INVISIBLE);
                showReLoginDialog();
            }
        }
    }

    /**
     * It has a single button and cancelable(false), so the only way out of this dialog is
     * fallBackToLogin.
     */
    public void showReLoginDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)//
                .theme(Theme.LIGHT)//
                .content(R.string.more_times_than_the_retry_limit)//
                .positiveText(R.string.ReLogin)//
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        fallBackToLogin();
                    }
                })//
                .cancelable(false)
                .build();
        dialog.show();
    }

    /**
     * Turns off the lock preference, removes the lock library's stored configuration, clears the
     * saved password and sets the logout flag. It then starts MainActivity with fallback_to_login
     * set and finishes this lock screen.
     */
    private void fallBackToLogin() {
        PrefUtils.setAppsPasswordLockEnabled(this, false);
        LockManager.getInstance().getAppLock().disableAndRemoveConfiguration();
        SharePrefUtils.clearPasswordPreferece(this);
        SharePrefUtils.saveLogoutFlagPreferece(this, true);
        Intent intent = new Intent(AppsPasswordLockActivity.this, MainActivity.class);
        intent.putExtra("fallback_to_login", true);
        startActivity(intent);
        AppsPasswordLockActivity.this.finish();
    }

    @Override
    protected void onPinCodeSuccess() {
        super.onPinCodeSuccess();
        // Clears any error shown by earlier failed attempts.
        mErrorTipsView.setVisibility(View.INVISIBLE);
    }

    @Override
    public String getForgotText() {
        return getString(R.string.forget_password);
    }

}
