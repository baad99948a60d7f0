/*
 * First-run guide that sends the user on to a login screen. onCreate inflates whatever getLayoutId
 * returns, so a subclass can swap the layout and reuse the rest of the flow. A tap on wizard_start
 * runs startLogin, which picks the next activity and then finishes this one.
 */
package com.renlelia.qixin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.account.AccountDirectLoginActivity;
import com.renlelia.qixin.ui.account.AccountInputPhoneActivity;
import com.renlelia.qixin.utils.SharePrefUtils;

/**
 * First-run guide shown once after install: one picture and a start button that leads to the
 * login screens, chosen as WelcomeActivity chooses them.
 */
public class SinglePicWizardActivity extends JeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from the getLayoutId hook rather than a fixed id; WizardActivity
        // overrides it with its pager layout.
        setContentView(getLayoutId());
        initActionBar();
        initViews();
        setListeners();
    }

    protected int getLayoutId() {
        return R.layout.activity_single_pic_wizard;
    }

    @Override
    protected void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * This screen shows a single picture from the layout, so there is nothing to set up here;
     * subclasses override this.
     */
    @Override
    protected void initViews() {
    }

    @Override
    protected void setListeners() {
        // The layout returned by getLayoutId, including any subclass layout, must contain a view
        // with id wizard_start.
        getViewById(R.id.wizard_start).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wizard_start) {
            startLogin();
        }
    }

    protected void startLogin() {
        Class<?> target;
        // The phone-number entry screen is used only when IS_DYQX_VERSION is set and the app is
        // newly installed; every other case goes to direct login.
        if (JeApplication.IS_DYQX_VERSION && SharePrefUtils.IsNewInstalled(this)) {
            target = AccountInputPhoneActivity.class;
        } else {
            target = AccountDirectLoginActivity.class;
        }
        startActivity(new Intent(this, target));
        // Finishing removes the guide from the back stack, so Back from the login screen does not
        // return to it.
        finish();
    }
}
