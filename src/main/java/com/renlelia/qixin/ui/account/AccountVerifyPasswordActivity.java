/*
 * Asks the user to re-enter their stored password before leaving or dissolving the team whose id
 * arrives in the "tenementId" extra. onCreate reads the extras, builds the action bar and views,
 * and binds to the core service. Once connected, the service connection fetches the org manager
 * and registers a listener on it. A matching password opens a confirm dialog whose OK button sends
 * the delete or exit call to the manager on a shared executor. The listener posts each outcome to
 * a main-looper handler, which either finishes with RESULT_OK or shows an error; onDestroy
 * unregisters the listener and unbinds.
 */
package com.renlelia.qixin.ui.account;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.umeng.analytics.MobclickAgent;

public class AccountVerifyPasswordActivity extends JeActivity {

    private final String TAG = AccountVerifyPasswordActivity.class.getSimpleName();

    private TextView mHeadTitleText;
    private View mHeadView;
    private TextView mWarnningText;
    private EditText mPasswdEdit;
    private Button mOKBtn;

    /**
     * Refreshed from the edit field on every OK click and compared against the password returned
     * by SharePrefUtils.
     */
    private String mPassword = "";
    private String mTenementId = "";
    /**
     * Value 5 selects the destroy flow; any other value selects the exit flow.
     */
    private int mType = 0;
    /**
     * Reassigned on each successful password check, and dismissed by its cancel button, by a
     * delete failure and by onDestroy.
     */
    private Dialog mConfirmDialog = null;
    private Dialog mIKnowDialog = null;

    /**
     * Bound to the main looper so that listener callbacks can touch views whatever thread invokes
     * them.
     */
    private Handler mHandler;

    /**
     * Both references stay null until onServiceConnected runs; the worker runnables check
     * mNewOrgManager for null, so an OK press before the service connects does nothing.
     */
    private ICoreService mCoreService;
    private INewOrgManager mNewOrgManager;
    /**
     * The same instance is passed to addNewOrgListener and removeNewOrgListener, so that removal
     * matches the registration.
     */
    private MyNewOrgListener mNewOrgListener = new MyNewOrgListener();
    /**
     * The explicit component is set once in the static block and shared by every instance for
     * bindService.
     */
    private final static Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName(
                "com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }
    /**
     * Holds whether bindService returned true, so that onDestroy only unbinds a bind that actually
     * succeeded.
     */
    private boolean mBinded = false;
    private final ServiceConnection mServiceConnection = new MyServiceConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_verify_password);

        // The extras must be read before initActionBar, because the title lookup and the button
        // label depend on them.
        mTenementId = getIntent().getStringExtra("tenementId");
        // When the extra is absent the default 6 is used, which is not 5, so the screen falls into
        // the exit flow.
        mType = getIntent().getIntExtra("type", 6);
        mHandler = new Handler(Looper.getMainLooper());

        initActionBar();
        initViews();
        setListeners();
        if(!mBinded){
            // BIND_ADJUST_WITH_ACTIVITY lets the service's process importance follow this
            // activity's visibility.
            mBinded = bindService(CORE_SERVICE_INTENT,  mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
        }
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout4, null);

        actionBar.setCustomView(mHeadView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        mHeadTitleText.setTextSize(20);
        // Looks the team name up by the id read in onCreate; a null id simply yields whatever the
        // helper returns for it.
        mHeadTitleText.setText(TenementHelper.getHelperInstance(this).getTenementNameByTid(mTenementId));

        // INVISIBLE hides the right button but keeps its layout space, so the title stays in
        // place.
        mHeadView.findViewById(R.id.tab_right_btn).setVisibility(View.INVISIBLE);
        mHeadView.findViewById(R.id.tab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        enforceCustomViewMatchActionbar(mHeadView);
    }

    @Override
    protected void initViews() {
        mWarnningText = (TextView) getViewById(R.id.text_tips);
        mPasswdEdit = (EditText) getViewById(R.id.input_auth_code);
        mOKBtn = (Button) getViewById(R.id.submit_btn);

        // Type 5 gets the destroy label and a dimmed text colour; other types get the exit label.
        // Both start disabled until the watcher sees text.
        if (mType == 5) {
            mOKBtn.setText(getResources().getString(R.string.str_destroy_team));
            mOKBtn.setTextColor(getResources().getColor(R.color.divider_color2));
            mOKBtn.setEnabled(false);
        } else {
            mOKBtn.setText(getResources().getString(R.string.str_exit_team));
        }
        mOKBtn.setEnabled(false);
    }

    @Override
    protected void setListeners() {
        mPasswdEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field disables the button and, for the destroy type only, restores the
                // dimmed colour. Any text enables the button and switches it to the white colour.
                if (TextUtils.isEmpty(s)) {
                    mOKBtn.setEnabled(false);
                    if (mType == 5) {
                        mOKBtn.setTextColor(getResources().getColor(R.color.divider_color2));
                    }
                } else {
                    mOKBtn.setEnabled(true);
                    mOKBtn.setTextColor(getResources().getColor(R.color.white_transparent_all));
                }
            }
        });
        mOKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPassword = mPasswdEdit.getText().toString();
                // The analytics event is recorded on every click, before the input is validated.
                MobclickAgent.onEvent(AccountVerifyPasswordActivity.this, "do_verify");

                // The checks run in order: an empty field shows one centred toast, a field that
                // differs from the saved password shows another, and only an exact match reaches
                // the confirmation dialog.
                if (TextUtils.isEmpty(mPassword)) {
                    Toast toast = Toast.makeText(AccountVerifyPasswordActivity.this, R.string.password_not_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (!mPassword.equals(SharePrefUtils.getPassword(AccountVerifyPasswordActivity.this))) {
                    Toast toast = Toast.makeText(AccountVerifyPasswordActivity.this, R.string.password_incorrect, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    String leftBtnName = getResources().getString(R.string.cancel);
                    String rightBtnName = getResources().getString(R.string.ok);
                    // Clearing the field fires the text watcher, which disables the button again,
                    // so confirming once more needs the password retyped.
                    View.OnClickListener backClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
                                mPasswdEdit.setText("");
                                mConfirmDialog.dismiss();
                            }
                        }
                    };

                    if (mType == 5) {// 解散团队
                        Log.d(TAG, "destroy tenement");
                        String title = getResources().getString(R.string.sub_destroy_team);
                        String tips = getResources().getString(R.string.str_tips_destroy_team);
                        mConfirmDialog = DialogUtils.showCommonDialog(AccountVerifyPasswordActivity.this,
                                title, tips, leftBtnName, rightBtnName, backClickListener,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            View v) {
                                        // The remote delete runs on the shared executor instead of
                                        // the click thread. Its outcome arrives through
                                        // MyNewOrgListener, not here. A RemoteException is only
                                        // printed, and the dialog is left as it is.
                                        Runnable r = new Runnable() {

                                            @Override
                                            public void run() {
                                                if (mNewOrgManager != null) {
                                                    try {
                                                        mNewOrgManager
                                                        .deleteTenement(mTenementId);
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        };
                                        ShareExecutorService.execute(r);
                                    }
                                });

                    } else {                        //退出团队
                        String title = getResources().getString(R.string.sub_exit_team);
                        String tips = getResources().getString(R.string.str_tips_exit_team);
                        mConfirmDialog = DialogUtils.showCommonDialog(AccountVerifyPasswordActivity.this,
                                title, tips, leftBtnName, rightBtnName, backClickListener,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Mirrors the destroy branch but calls exitTenement;
                                        // success or failure is likewise reported only through the
                                        // listener callbacks.
                                        Runnable r = new Runnable() {

                                            @Override
                                            public void run() {
                                                if (mNewOrgManager != null) {
                                                    try {
                                                        mNewOrgManager
                                                        .exitTenement(mTenementId);
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        };
                                        ShareExecutorService.execute(r);
                                    }
                                });
                    }
                    mConfirmDialog.show();
                }
            }
        });
    }

    @Override
    protected void initOnService() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses any dialog still showing so that its window is not left attached to a
        // destroyed activity.
        if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            mConfirmDialog.dismiss();
        }

        // The listener is removed while the manager reference is still held, and the service is
        // unbound only afterwards.
        if (mNewOrgManager != null) {
            try {
                mNewOrgManager.removeNewOrgListener(mNewOrgListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (mBinded) {
            unbindService(mServiceConnection);
            // Reset so that a repeated onDestroy cannot call unbindService twice.
            mBinded = false;
        }
    }

    /**
     * Bridges the manager's callbacks to this screen. Each method only posts a runnable to
     * mHandler, so finishing the activity and changing views always happen on the main thread.
     */
    private class MyNewOrgListener extends NewOrgListener {

        @Override
        public void onDeleteTenement(String id) throws RemoteException {
            // The deleted id is ignored. The caller receives RESULT_OK, which marks the team as
            // gone.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        @Override
        public void onExitTenement() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        @Override
        public void onDeleteTenementFailure(final String errorCode) throws RemoteException {
            // Dismisses the confirm dialog first. The code "not-allowed" then opens a one-button
            // notice whose button closes the notice and finishes without setting a result, so the
            // caller sees the default RESULT_CANCELED. Any other code only fills the warning text,
            // leaving the screen open for another try.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    JeLog.d(TAG, errorCode);
                    if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
                        mConfirmDialog.dismiss();
                    }
                    if("not-allowed".equals(errorCode)){
                        mIKnowDialog = DialogUtils.showCommonDialog(AccountVerifyPasswordActivity.this,
                                AccountVerifyPasswordActivity.this.getResources().getString(R.string.str_tips_destroy_team_err),
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        if(mIKnowDialog != null && mIKnowDialog.isShowing()){
                                            mIKnowDialog.dismiss();
                                        }
                                        AccountVerifyPasswordActivity.this.finish();
                                    }
                                });
                    }else{
                        mWarnningText.setText(getResources().getString(R.string.str_tips_destroy_team_failed));
                    }
                }
            });
        }

        @Override
        public void onExitTenementFailure(final String errorCode) throws RemoteException {
            // Unlike a delete failure, an exit failure leaves the confirm dialog as it is and only
            // shows the warning text.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    JeLog.d(TAG, errorCode);
                    mWarnningText.setText(getResources().getString(R.string.str_tips_exit_team_failed));
                }
            });
        }
    }

    private class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder. If getNewOrgManager or addNewOrgListener throws, the
            // trace is printed, and the manager may stay null or be held without a registered
            // listener.
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                mNewOrgManager = mCoreService.getNewOrgManager();
                mNewOrgManager.addNewOrgListener(mNewOrgListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    }
}
