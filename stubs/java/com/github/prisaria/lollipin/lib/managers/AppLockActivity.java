/*
 * Stand-in for the Lollipin library (PIN lock screen), which is not served: the base of the PIN
 * screen. It shows the subclass's layout and adds, in code, the step text, the PIN dots, a
 * digit keypad and the "forgot" text. The intent's int extra "type" picks the flow:
 * 0 set a new PIN (then 3 confirm it), 1 turn the lock off, 2 change the PIN, 4 unlock.
 */
package com.github.prisaria.lollipin.lib.managers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.prisaria.lollipin.lib.views.PinCodeRoundView;

import java.util.Arrays;
import java.util.List;

public abstract class AppLockActivity extends AppCompatActivity {

    public static final String ACTION_CANCEL = "com.github.prisaria.lollipin.lib.managers.AppLockActivity.ACTION_CANCEL";

    protected PinCodeRoundView mPinCodeRoundView;
    protected LockManager mLockManager;
    protected int mType = AppLock.UNLOCK_PIN;

    protected TextView mStepTextView;
    protected TextView mForgotTextView;

    private String mPinCode = "";
    private String mOldPinCode = "";
    private int mAttempts = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLockManager = LockManager.getInstance();
        // In Lollipin the lock is set up earlier by LockManager.enableAppLock; this stub creates
        // it when the first lock screen is created.
        mLockManager.init(this);
        LinearLayout pinPanel = buildPinPanel();
        int layout = getContentView();
        if (layout != 0) {
            setContentView(layout);
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            View root = content.getChildAt(0);
            if (root instanceof ViewGroup) {
                ((ViewGroup) root).addView(pinPanel);
            } else {
                content.addView(pinPanel);
            }
        } else {
            setContentView(pinPanel);
        }
        initLayout(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initLayout(intent);
    }

    private LinearLayout buildPinPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        mStepTextView = new TextView(this);
        mStepTextView.setGravity(Gravity.CENTER);
        mStepTextView.setTextSize(18);
        panel.addView(mStepTextView);
        mPinCodeRoundView = new PinCodeRoundView(this);
        panel.addView(mPinCodeRoundView);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "\u232b"};
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER_HORIZONTAL);
            for (int col = 0; col < 3; col++) {
                final String key = keys[row * 3 + col];
                Button button = new Button(this);
                button.setText(key);
                button.setEnabled(key.length() > 0);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onKey(key);
                    }
                });
                line.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            panel.addView(line);
        }
        mForgotTextView = new TextView(this);
        mForgotTextView.setGravity(Gravity.CENTER);
        mForgotTextView.setPadding(0, 24, 0, 24);
        mForgotTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotDialog();
            }
        });
        panel.addView(mForgotTextView);
        return panel;
    }

    protected void initLayout(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mType = extras.getInt(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
        }
        mPinCodeRoundView.setPinLength(getPinLength());
        mForgotTextView.setText(getForgotText());
        setForgotTextVisibility();
        setStepText();
    }

    private void setForgotTextVisibility() {
        boolean checksOldPin = mType == AppLock.UNLOCK_PIN || mType == AppLock.DISABLE_PINLOCK || mType == AppLock.CHANGE_PIN;
        mForgotTextView.setVisibility(checksOldPin ? View.VISIBLE : View.GONE);
    }

    private void setStepText() {
        mStepTextView.setText(getStepText(mType));
    }

    private void onKey(String key) {
        if ("\u232b".equals(key)) {
            if (mPinCode.length() > 0) {
                mPinCode = mPinCode.substring(0, mPinCode.length() - 1);
            }
        } else if (mPinCode.length() < getPinLength()) {
            mPinCode += key;
        }
        mPinCodeRoundView.refresh(mPinCode.length());
        if (mPinCode.length() == getPinLength()) {
            onPinCodeInputed();
        }
    }

    private void onPinCodeInputed() {
        String pin = mPinCode;
        setPinCode("");
        AppLock lock = mLockManager.getAppLock();
        switch (mType) {
            case AppLock.ENABLE_PINLOCK:
                mOldPinCode = pin;
                mType = AppLock.CONFIRM_PIN;
                setStepText();
                setForgotTextVisibility();
                break;
            case AppLock.CONFIRM_PIN:
                if (pin.equals(mOldPinCode)) {
                    lock.setPasscode(pin);
                    onPinCodeSuccess();
                    finish();
                } else {
                    mOldPinCode = "";
                    mType = AppLock.ENABLE_PINLOCK;
                    setStepText();
                    onPinCodeError();
                }
                break;
            case AppLock.CHANGE_PIN:
                if (lock.checkPasscode(pin)) {
                    mType = AppLock.ENABLE_PINLOCK;
                    setStepText();
                    setForgotTextVisibility();
                    onPinCodeSuccess();
                } else {
                    onPinCodeError();
                }
                break;
            case AppLock.DISABLE_PINLOCK:
                if (lock.checkPasscode(pin)) {
                    lock.setPasscode(null);
                    onPinCodeSuccess();
                    finish();
                } else {
                    onPinCodeError();
                }
                break;
            case AppLock.UNLOCK_PIN:
            default:
                if (lock.checkPasscode(pin)) {
                    lock.setPinChallengeCancelled(false);
                    onPinCodeSuccess();
                    finish();
                } else {
                    onPinCodeError();
                }
                break;
        }
    }

    private void setPinCode(String pin) {
        mPinCode = pin;
        mPinCodeRoundView.refresh(pin.length());
    }

    protected void onPinCodeError() {
        onPinFailure(mAttempts++);
        setPinCode("");
    }

    protected void onPinCodeSuccess() {
        onPinSuccess(mAttempts);
        mAttempts = 1;
    }

    @Override
    public void onBackPressed() {
        if (getBackableTypes().contains(mType)) {
            if (mType == AppLock.UNLOCK_PIN) {
                mLockManager.getAppLock().setPinChallengeCancelled(true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent().setAction(ACTION_CANCEL));
            }
            super.onBackPressed();
        }
    }

    public int getType() {
        return mType;
    }

    public int getPinLength() {
        return 4;
    }

    /**
     * The layout to show above the PIN panel; 0 for the panel alone.
     */
    public int getContentView() {
        // Lollipin's default here is its bundled PIN layout; in this stub a subclass that keeps 0
        // gets only the panel built in code.
        return 0;
    }

    public List<Integer> getBackableTypes() {
        return Arrays.asList(AppLock.ENABLE_PINLOCK, AppLock.DISABLE_PINLOCK);
    }

    public String getStepText(int type) {
        return type == AppLock.CONFIRM_PIN ? "Confirm the PIN" : "Enter the PIN";
    }

    public String getForgotText() {
        return "Forgot?";
    }

    public abstract void showForgotDialog();

    public abstract void onPinFailure(int attempts);

    public abstract void onPinSuccess(int attempts);
}
