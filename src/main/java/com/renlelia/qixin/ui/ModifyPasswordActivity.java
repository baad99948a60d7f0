/*
 * Lets the user set a new password, which is sent to the server over the XMPP connection taken
 * from the bound core service. The submit button and the keyboard action both check the input
 * locally, then run an AsyncTask that calls modifyPwd with the stored old password and the new
 * one. The task's integer result picks a toast, or on success a dialog. Accepting that dialog
 * stops the core service and opens the login-connect screen with the new credentials. While the
 * task runs, key presses are swallowed.
 */
package com.renlelia.qixin.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.account.AccountDirectLoginActivity;
import com.renlelia.qixin.ui.account.AccountInputPhoneActivity;
import com.renlelia.qixin.ui.account.AccountLoginConnectActivity;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class ModifyPasswordActivity extends JeActivity{
    private final String TAG = ModifyPasswordActivity.class.getSimpleName();
    
    /**
     * Progress dialog, created in onPreExecute and dismissed in onPostExecute.
     */
    private MaterialDialog mDoingDialog;
    private Dialog mCommonDialog;
    private TextView mHeadTitleText;
    private TextView mHeadCancelText;
    private View mHeadView;
 
    private EditText mPasswdEdit;
    private Button mBtnModifyOk;
    /**
     * Latest task started; onKeyDown reads its status to block keys while a request is in flight.
     */
    private ModifyPwdAsyncTask modifyTask;
 
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }
  
    private final ServiceConnection mServConn = new MyServiceConnection();
    
    private ICoreService mCoreService;
    /**
     * Stays null until onServiceConnected runs; both submit paths skip the request while it is
     * null.
     */
    private IXmppConnection mXmppConnection;
    
    private boolean mBinded = false;
    
    /**
     * Set from the text field on every submit, and read later by the background task and the
     * success handler, so the value sent is the value that gets saved.
     */
    private String mPassword = "";
  
    //修改密码请求的返回码
    public static final int MODIFY_PWD_RES_NULL = 0x00;
    /**
     * Result codes compared in onPostExecute; 0 is also the task's default, so a failed remote
     * call reads as MODIFY_PWD_RES_NULL.
     */
    public static final int MODIFY_PWD_RES_SUCC = 0x01;
    public static final int MODIFY_PWD_RES_ERROR = 0x02;
    /**
     * Codes 3 to 6 have no branch in onPostExecute, so for them the dialog only closes and nothing
     * else is shown.
     */
    public static final int MODIFY_PWD_ITEM_NOT_FOUND = 3;
    public static final int MODIFY_PWD_NOT_ALLOWED = 4;
    public static final int MODIFY_PWD_NOT_AUTHORIZED = 5;
    public static final int MODIFY_PWD_INTERNAL_SERVER_ERROR = 6;
    public static final int MODIFY_PWD_NOT_ACCEPTABLE = 7;
  
    private Handler mHandler;
    
    
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_set_password);
        // The Handler is tied to the main looper so the Timer thread can post view updates back to
        // the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        initActionBar();
        initViews();
        setListeners();
        // Binding comes last; until it connects, the fields are set up but requests cannot be
        // sent.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
    }
  
    @Override
    protected void initActionBar() {
        mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout1, null);
      
        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        mHeadTitleText.setText(R.string.modify_password);
        mHeadCancelText = (TextView) mHeadView.findViewById(R.id.cancel_text);
        mHeadCancelText.setVisibility(View.VISIBLE);
        mHeadCancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes to phone-number entry only when IS_DYQX_VERSION is set and this is a
                // new install; otherwise it goes to direct login. In both cases this screen
                // finishes.
                if(JeApplication.IS_DYQX_VERSION && SharePrefUtils.IsNewInstalled(ModifyPasswordActivity.this)){
                    startActivity(new Intent(ModifyPasswordActivity.this, AccountInputPhoneActivity.class));
                }else{
                    startActivity(new Intent(ModifyPasswordActivity.this, AccountDirectLoginActivity.class));
                }
                finish();
            }
        });
        mHeadView.findViewById(R.id.register_text).setVisibility(View.GONE);
        
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(mHeadView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
  
    @Override
    protected void initViews() {
        mPasswdEdit = (EditText) getViewById(R.id.input_auth_code);
        mBtnModifyOk = (Button) getViewById(R.id.submit_btn);
    
        getViewById(R.id.tips).setVisibility(View.VISIBLE);
        ((TextView) getViewById(R.id.tips)).setText(SharePrefUtils.getPwdCheckResult(ModifyPasswordActivity.this));
    }
  
    @Override
    protected void setListeners() {
        mBtnModifyOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPassword = mPasswdEdit.getText().toString();// 获取控件输入后的密码
                MobclickAgent.onEvent(ModifyPasswordActivity.this,"do_verify");
                // The checks run in order and the first failure wins: empty, then length outside 6
                // to 15, then equal to the stored password, then containing a space. For example,
                // "abc" fails on length before the space check is reached.
                if(TextUtils.isEmpty(mPassword)){
                    Toast toast = Toast.makeText(ModifyPasswordActivity.this, R.string.password_not_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else if(mPassword.length()<6 || mPassword.length()>15){
                    Toast toast = Toast.makeText(ModifyPasswordActivity.this, R.string.new_password_lenth_limit, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else if(SharePrefUtils.getPassword(ModifyPasswordActivity.this).equals(mPassword)){
                    Toast toast = Toast.makeText(ModifyPasswordActivity.this, R.string.orginal_not_same_new_password, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else if(mPassword.contains(" ")){
                    Toast toast = Toast.makeText(ModifyPasswordActivity.this, R.string.str_registkeylimit, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else{
                    Utils.hideKeyBoard(ModifyPasswordActivity.this);// 收起软键盘
                    // With no connection yet, no task starts, but the button is still disabled for
                    // three seconds below.
                    if (mXmppConnection != null) {
                        modifyTask = new ModifyPwdAsyncTask();
                        modifyTask.execute();
                    }
                    // The Timer runs on its own thread, so it posts to mHandler to re-enable the
                    // button 3000 ms later; the button is disabled right after scheduling to stop
                    // repeat taps in that window.
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBtnModifyOk.setEnabled(true);
                                }
                            });
                        }
                    }, 3000);
                    mBtnModifyOk.setEnabled(false);
                }
            }
        });
        
        // The keyboard action checks only length and sameness with the stored password, not
        // emptiness or spaces, and it does not disable the button.
        mPasswdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView view, int keycode, KeyEvent keyevent) {
                mPassword = mPasswdEdit.getText().toString();// 获取控件输入后的密码
                if(mPassword.length()<6 || mPassword.length()>15){
                    com.renlelia.qixin.ui.widget.Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.new_password_lenth_limit), Toast.LENGTH_SHORT).show();
                }else if(SharePrefUtils.getPassword(ModifyPasswordActivity.this).equals(mPassword)){
                    com.renlelia.qixin.ui.widget.Toast.makeText(ModifyPasswordActivity.this, R.string.orginal_not_same_new_password, Toast.LENGTH_SHORT).show();
                } else {
                    if (mXmppConnection != null) {
                        modifyTask = new ModifyPwdAsyncTask();
                        modifyTask.execute();
                    }
                }
                // Returning false leaves the event unconsumed, so the editor's default action
                // still runs.
                return false;
            }
        });
 
    }
  
    @Override
    protected void initOnService() {
    }
  
  // 密码修改的异步任务，修改需要和服务器交互，为避免主线程被阻塞，在后台线程执行
    private final class ModifyPwdAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDoingDialog = DialogUtils.showDoingDialog(ModifyPasswordActivity.this,
                                                getResources().getString(R.string.modifying_pwd_title),
                                                getResources().getString(R.string.sending_request));
            mDoingDialog.show();
        }
    
        @Override
        protected Integer doInBackground(Integer... params) {
            // Starts at 0, so a RemoteException leaves MODIFY_PWD_RES_NULL and the user sees the
            // server-failure toast.
            int res = 0;
            try {
                // The old password comes from preferences rather than from user input, so it must
                // match what the server holds for the modifyPwd call to succeed.
                res = mXmppConnection.modifyPwd(SharePrefUtils.getPassword(ModifyPasswordActivity.this),
                                                mPassword);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return res;
        }
    
        @Override
        protected void onPostExecute(Integer res) {
            super.onPostExecute(res);
            if(mDoingDialog != null)
                mDoingDialog.dismiss();
            if(res == MODIFY_PWD_RES_NULL){
                com.renlelia.qixin.ui.widget.Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.modify_fail_server), Toast.LENGTH_SHORT).show();
            }else if (res == MODIFY_PWD_RES_ERROR) {
                com.renlelia.qixin.ui.widget.Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.modify_fail_busy), Toast.LENGTH_SHORT).show();
            } else if (res == MODIFY_PWD_RES_SUCC) {// 修改密码成功
                // The new password is saved before the dialog appears, so preferences stay current
                // even if the user never taps the dialog.
                SharePrefUtils.savePswdToPreference(ModifyPasswordActivity.this, mPassword);
                mCommonDialog = DialogUtils.showCommonDialog(ModifyPasswordActivity.this,
                                                        getResources().getString(R.string.modify_succ_tip),
                                                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mCommonDialog != null && mCommonDialog.isShowing())
                            mCommonDialog.dismiss();
                        // Stopping the core service drops the session on the old password, and the
                        // login screen then reconnects with the "account" and "password" extras.
                        ModifyPasswordActivity.this.stopService(CORE_SERVICE_INTENT);
                        //此时，修改密码界面消失，自动跳转 到登录界面，同时包含用户名和密码登录
                        Intent intent = new Intent(ModifyPasswordActivity.this,
                                                    AccountLoginConnectActivity.class);
  
                        intent.putExtra("account", SharePrefUtils.getShowName(ModifyPasswordActivity.this));
                        intent.putExtra("password", mPassword);
                        ModifyPasswordActivity.this.startActivity(intent);
                        ModifyPasswordActivity.this.finish();
                    }
                });
                mCommonDialog.show();
            }else if(res == MODIFY_PWD_NOT_ACCEPTABLE){
                // Not-acceptable results reuse the stored password-check text as the toast
                // message.
                com.renlelia.qixin.ui.widget.Toast.makeText(ModifyPasswordActivity.this, SharePrefUtils.getPwdCheckResult(ModifyPasswordActivity.this), Toast.LENGTH_SHORT).show();
            }
        }
    }
  
    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // The XMPP connection is fetched once here and reused by every later task; if the
                // call throws, it stays null and submits do nothing.
                mXmppConnection = mCoreService.getXmppConnection();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    
        @Override
        public void onServiceDisconnected(ComponentName name) {
        
        }
    }
  
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }
  
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the request is running, every key, Back included, is consumed, so the screen
        // cannot be left until onPostExecute has run.
        if(modifyTask != null && modifyTask.getStatus() == AsyncTask.Status.RUNNING){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
 
 
}
