/*
 * Entry screen of the account flow. The user types a phone number, the screen asks the server
 * whether that account exists and is active, and then it either opens the password login screen,
 * offers a bottom sheet of verification methods leading to the auth-code screen, or shows a toast.
 * The intent extra "type" picks the mode: 0 for login, 1 for register, 2 for forgot password. The
 * mode decides which header, agreement and server-setting views appear and how each lookup result
 * is handled. The server reply lands in RPCSearchUserNameListener, which shares mAccount,
 * mNickName and mType with the activity and posts UI work through a main-looper Handler.
 */
package com.renlelia.qixin.ui.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JSONRPCCaller.OnRPCJsonRequestListener;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.ServerSettingActivity;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.dialog.WarningDialog;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BaseMenuItem;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BaseViewHolder;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BottomSheetAdapter;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.MenuFactory;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneNumberFormatter;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 注册流程的开始
 *
 */
public class AccountInputPhoneActivity extends JeActivity {
    private final String TAG = AccountInputPhoneActivity.class.getSimpleName();
    /**
     * Request code for the server-setting screen; nothing in this class reads a result for it.
     */
    private static final int REQUEST_SERVERSETTING = 0;
    private View mHeadView;
    private TextView mHeadTitleText;
    private TextView mHeadCancelText;
    private TextView mHeadRegisterText;
    private EditText mPhoneEdit;
    private Button mNextStepBtn;
    private JeRecyclerBottomSheetDialog mCallDialog;
    private List<BaseMenuItem> mMenuList;
    private BaseMenuItem mVerifyMessageItem;
    private BaseMenuItem mVerifyMailItem;
    private BaseMenuItem mCancelItem;
    private TextView mServerSetText;
    private TextView mAgreementText;
    /**
     * Account typed by the user with spaces removed; it is passed on to the login or auth-code
     * screen.
     */
    private String mAccount = "";
    /**
     * Display name taken from the lookup reply, forwarded only in the register or login branch of
     * the verification sheet.
     */
    private String mNickName = "";
    private String mTitleTxt = "";
    private String mReason = "";
    /**
     * Defaults to 0 when the extra is absent, so a plain launch behaves as the login flow.
     */
    private int mType = 0;//区分操作的类型（注册／忘记密码）
    /**
     * Set just before leaving for the auth-code screen: "byEmail" when the mail item is picked,
     * otherwise "byPhone".
     */
    private String mSendMode = "byPhone";// 发送验证码的方式
    /**
     * Bound to the main looper so toasts and dialogs posted from RPC callbacks run on the UI
     * thread.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_input_phone);
        // The extras must be read before initActionBar and initViews, because both branch on
        // mTitleTxt and mType.
        mTitleTxt = getIntent().getStringExtra("title");
        mType = getIntent().getIntExtra("type", 0);
        mReason = getIntent().getStringExtra("reason");
        // An optional reason passed by the caller is shown once as a centred toast.
        if(!TextUtils.isEmpty(mReason)){
            Toast toast = Toast.makeText(this, mReason,Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        mHandler = new Handler(Looper.getMainLooper());
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clearing both fields each time the screen returns means a later click re-reads the edit
        // box and a fresh lookup refills the nickname.
        mAccount = "";
        mNickName = "";
    }

    @Override
    protected void initActionBar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        View customView = getLayoutInflater().inflate(R.layout.actionbar_layout1, null);
        mHeadView = customView;
        ab.setCustomView(customView);
        // Stretches the inflated custom header to the full action bar width.
        enforceCustomViewMatchActionbar(customView);
        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        // An empty or missing "title" extra falls back to the default login/register title.
        if(TextUtils.isEmpty((mTitleTxt))){
            mHeadTitleText.setText(R.string.title_login_register);
        }else{
            mHeadTitleText.setText(mTitleTxt);
        }
        mHeadCancelText = (TextView) mHeadView.findViewById(R.id.cancel_text);
        mHeadRegisterText = (TextView) mHeadView.findViewById(R.id.register_text);
        mHeadRegisterText.setVisibility(View.GONE);
        // Only the register and forgot-password modes show a cancel link in the header; onClick
        // sends it to the direct-login screen.
        if (mType == 2 || mType ==1 ) {
            mHeadCancelText.setVisibility(View.VISIBLE);
            mHeadCancelText.setOnClickListener(this);
        }else{
            mHeadCancelText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews() {
        mAgreementText = (TextView)getViewById(R.id.agreement);
        mServerSetText = (TextView)getViewById(R.id.server_setting_text);
        // The terms-of-service link is shown in login and register modes only. Forgot-password
        // mode hides both the link and its "click to agree" label.
        if(mType==1||mType==0) {
            SpannableString spanStr = new SpannableString(getResources().getString(R.string.str_agreement));
            // The whole string becomes one link span, coloured blue by the next span. Taps are
            // also handled by the click listener set in setListeners.
            spanStr.setSpan(new URLSpan("http://www.corp.example/tos.html"), 0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new ForegroundColorSpan(Color.BLUE), 0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mAgreementText.setText(spanStr);
        }else{
            getViewById(R.id.click_with_agree).setVisibility(View.GONE);
            mAgreementText.setVisibility(View.GONE);
        }
        // The server-setting entry is visible only in login mode and only in builds where
        // JeApplication.CLOUD_VERSION is false.
        if(mType == 0 ) {
            if (JeApplication.CLOUD_VERSION) {
                mServerSetText.setVisibility(View.GONE);
            } else {
                mServerSetText.setVisibility(View.VISIBLE);
            }
        }else{
            mServerSetText.setVisibility(View.GONE);
        }
        
        mPhoneEdit = (EditText) getViewById(R.id.input_phone_num);
        // The formatter watches the edit box; onClick strips spaces from its text before using it
        // as the account.
        mPhoneEdit.addTextChangedListener(new PhoneNumberFormatter(mPhoneEdit));
        mNextStepBtn = (Button) getViewById(R.id.next_step);
        // At most one warning is shown per creation, checked in this order: password changed
        // elsewhere, login conflict, account deleted.
        if (SharePrefUtils.getPasswordBeenModifyFlag(this)) {
            // The flag is cleared before the dialog is shown, so the warning appears only once
            // even if the user ignores it.
            SharePrefUtils.savePasswordBeenModifyFlag(this, false);

            // Returning here also skips the forgot-password prefill at the end of this method.
            if(isFinishing()){
                return;
            }

            final WarningDialog dialog = new WarningDialog(this);
            dialog.setTitle(getResources().getString(R.string.tip));
            dialog.setTip(getResources().getString(R.string.password_modified_in_other_place));
            dialog.show();
        } else if (SharePrefUtils.getConflictFlag(this)) { //自动登录失败，且为多端冲突，提示用户
            SharePrefUtils.saveConflictFlagPreferece(this, false);

            if(isFinishing()){
                return;
            }

            final WarningDialog dialog = new WarningDialog(this);
            dialog.setTitle(getResources().getString(R.string.login_conflict));
            dialog.setTip(getResources().getString(R.string.login_conflict_tip));
            dialog.show();

        } else if(SharePrefUtils.getAccDeletedFlag(this)){
            
            if(isFinishing()){
                return;
            }
            
            final WarningDialog dialog = new WarningDialog(this);
            dialog.setTitle(getResources().getString(R.string.acc_deleted));
            dialog.setTip(getResources().getString(R.string.acc_deleted_tip));
            dialog.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the two flags above, the account-deleted flag is cleared only when
                    // the user taps the dialog, so the warning comes back on each creation until
                    // acknowledged.
                    SharePrefUtils.saveAccDeletedPreferece(AccountInputPhoneActivity.this, false);
                    dialog.dismiss();
                    
                }
            });
            dialog.show();            
        }

        // Forgot-password mode prefills the number saved by the last lookup and puts the cursor at
        // its end.
        if (mType == 2) {
            mAccount = SharePrefUtils.getShowName(this);
            if(!TextUtils.isEmpty(mAccount)){
                mPhoneEdit.setText(mAccount);
                mPhoneEdit.setSelection(mPhoneEdit.getText().length());
            }
        }
    }

    @Override
    protected void setListeners() {
        mNextStepBtn.setOnClickListener(this);
        mServerSetText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records an analytics event before opening the server-setting screen.
                MobclickAgent.onEvent(AccountInputPhoneActivity.this, "ServerSettingText");
                Intent intent = new Intent(AccountInputPhoneActivity.this, ServerSettingActivity.class);
                startActivityForResult(intent, REQUEST_SERVERSETTING);
            }
        });
        mAgreementText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A server-provided license URL from general config takes priority; an empty value
                // falls back to the built-in terms page.
                String agreementUrl = SharePrefUtils.getGeneralConfig(AccountInputPhoneActivity.this, "web.serviceLicense.url");
                Intent intent = new Intent(AccountInputPhoneActivity.this,WebViewActivity.class);
                if(TextUtils.isEmpty(agreementUrl)) {
                    agreementUrl = "http://www.corp.example/tos.html";
                }
                intent.putExtra("url", agreementUrl);
                intent.putExtra("title",getResources().getString(R.string.title_agreement));
                // The extra "action" value 1 is read by WebViewActivity; its meaning is not set
                // here.
                intent.putExtra("action",1);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initOnService() {

    }

    @Override
    public void onDestroy(){
        // Drops any posted toast, dialog or sheet runnables so they do not run against a destroyed
        // activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_text:
                startActivity(new Intent(this,AccountDirectLoginActivity.class));
                finish();
                break;
            case R.id.next_step:
                // Spaces are removed, so "123 4567 8901" becomes "12345678901" before the empty
                // check and the lookup.
                mAccount = mPhoneEdit.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(mAccount)) {
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.input_num_empty),Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // In builds where IS_DYQX_VERSION is set, the account must also pass the
                    // mobile-number check, or the lookup is not sent.
                    if(JeApplication.IS_DYQX_VERSION){
                        // 对于电源，加个手机号校验
                        if(!PhoneUtils.isMobileNumber(mAccount)){
                            Toast toast = Toast.makeText(this, getResources().getString(R.string.input_num_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                    }
                    // Saved before the lookup, so forgot-password mode can prefill this number on
                    // a later visit.
                    SharePrefUtils.saveShowNameToPreference(this, mAccount);
                    // The reply arrives in RPCSearchUserNameListener, which decides where the flow
                    // goes next from mType.
                    JSONRPCCaller rpcCaller = JSONRPCCallerAux.getRPCCaller(getApplicationContext(), new RPCSearchUserNameListener());
                    rpcCaller.SearchUserName(mAccount);
                }
                break;
        }
    }

    /**
     * Shows the verification-method sheet on the main looper, and skips it if the activity is
     * already finishing.
     */
    private void gotoAuthCode() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isFinishing()){
                    return;
                }
                // The sheet is built lazily on first use and then reused on later lookups.
                if(mCallDialog == null){
                    initCallDialog();
                }
                mCallDialog.show();
            }
        });
    }

    /**
     * Builds the menu behind the sheet. In normal builds it is [message, separator, mail, wide
     * separator, cancel], positions 0 to 4. In IS_DYQX_VERSION builds it is [message, wide
     * separator, cancel], and mVerifyMailItem stays null.
     */
    private void initCallDialog() {
        mCallDialog = new JeRecyclerBottomSheetDialog(this);
        mMenuList = new ArrayList<>();
        mVerifyMessageItem = MenuFactory.createTextMenuItem(R.string.verify_message, R.color.signature_color);
        mMenuList.add(mVerifyMessageItem);
        if (!JeApplication.IS_DYQX_VERSION) {
            mVerifyMailItem = MenuFactory.createTextMenuItem(R.string.verify_mail, R.color.signature_color);
            mMenuList.add(MenuFactory.createSeparateMenuItem());
            mMenuList.add(mVerifyMailItem);
        }
        mMenuList.add(MenuFactory.createWideSeparateMenuItem());
        mCancelItem =  MenuFactory.createTextMenuItem(R.string.cancel, R.color.tips_red);
        mMenuList.add(mCancelItem);

        BaseViewHolder.OnItemClickListener clickListener = new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                // The adapter position indexes mMenuList directly, so separators take positions
                // too.
                BaseMenuItem menuItem = mMenuList.get(position);
                // Items are matched by identity against the stored fields. A null mVerifyMailItem
                // never matches a real item.
                if(menuItem == mVerifyMessageItem || menuItem == mVerifyMailItem){
                    if(mCallDialog!=null && mCallDialog.isShowing()) {
                       mCallDialog .dismiss();
                    }
                    if (menuItem == mVerifyMailItem ) {
                        mSendMode = "byEmail";
                    } else{
                        mSendMode = "byPhone";
                    }
                    Intent intent = new Intent(AccountInputPhoneActivity.this, AccountInputAuthCodeActivity.class);
                    intent.putExtra("account", mAccount);
                    intent.putExtra("send_mode", mSendMode);
                    // Forgot-password mode sends type "modifyPwd". Every other mode is treated as
                    // registration and also forwards the nickname from the lookup.
                    if (mType == 2) {
                        intent.putExtra("type", "modifyPwd");
                        intent.putExtra("title", getResources().getString(R.string.title_forget_passwd));
                    } else {
                        intent.putExtra("nickName", mNickName);
                        intent.putExtra("type", "userRegister");
                        intent.putExtra("title", getResources().getString(R.string.title_register));
                    }
                    startActivity(intent);
                    // Finishing here removes this screen, so Back on the auth-code screen does not
                    // return to it.
                    finish();
                }else if(menuItem == mCancelItem){
                    if(mCallDialog!=null && mCallDialog.isShowing())
                        mCallDialog.dismiss();
                }else{
                    // Any other item that reaches the listener, such as a separator, throws
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("no such type");
                }
            }
        };
        BottomSheetAdapter adapter = new BottomSheetAdapter<BaseMenuItem>(this, mMenuList, clickListener);
        mCallDialog.setAdapter(adapter);
    }

    /**
     * Used when the lookup finds an active account in login mode; the account is passed on and
     * this screen is finished.
     */
    private void gotoLogin() {
        Intent intent = new Intent(this, AccountLoginActivity.class);
        intent.putExtra("account",mAccount);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Holds the value returned to the framework; true marks the key as consumed.
        boolean isFinish = false;
        switch (keyCode) {
        // The menu key is consumed and does nothing else.
        case KeyEvent.KEYCODE_MENU:
            isFinish = true;
            break;
        case KeyEvent.KEYCODE_BACK:
            // In IS_DYQX_VERSION builds, when the install is not new, Back opens the direct-login
            // screen before this one finishes.
            if(JeApplication.IS_DYQX_VERSION){
                if(!SharePrefUtils.IsNewInstalled(this)){
                    startActivity(new Intent(this, AccountDirectLoginActivity.class));
                }
            }
            finish();
            isFinish = true;
            break;
        default:
            isFinish = super.onKeyDown(keyCode, event);
            break;
        }
        return isFinish;
    }

    /**
     * Handles the username lookup reply and chooses the next step from mType together with the
     * reply's "username" and "status" fields.
     */
    private class RPCSearchUserNameListener implements OnRPCJsonRequestListener {
        @Override
        public void onRequestSuccess(String jsonString) {
            try {
                JSONObject jResult = new JSONObject(jsonString);
                // getString throws JSONException when "username", "status" or "name" is missing,
                // so such a reply ends in the catch block with no navigation.
                String userId = jResult.getString("username");
                String status = jResult.getString("status");
                mNickName = jResult.getString("name");
                // Login mode: an empty username or status "inactive" opens the verification sheet;
                // any other reply opens the password login screen.
                if(mType == 0) { // 走的是登陆流程
                    if (TextUtils.isEmpty(userId)){
                        // 未注册
                        gotoAuthCode();
                        return;
                    } else if(!TextUtils.isEmpty(status) && status.equals("inactive")) {
                        // 未激活
                        gotoAuthCode();
                        return;
                    }
                    gotoLogin();
                }else if(mType ==1 ){ //走注册流程
                    if (TextUtils.isEmpty(userId)){
                        gotoAuthCode();
                    }else if(!TextUtils.isEmpty(status) && status.equals("inactive")){
                        gotoAuthCode();
                    }else{
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(AccountInputPhoneActivity.this, String.format(getResources().getString(R.string.str_phone_isregistered), mAccount),Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }
                }else if(mType == 2){//走忘记密码流程
                    if(TextUtils.isEmpty(userId)){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(AccountInputPhoneActivity.this, String.format(getResources().getString(R.string.str_phone_unregistered), mAccount),Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }else if(!TextUtils.isEmpty(status)&&status.equals("inactive")){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(AccountInputPhoneActivity.this, getResources().getString(R.string.acc_inactive),Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }else{
                        gotoAuthCode();
                    }
                }else{
                    // Any other type value is only logged.
                    JeLog.e(TAG, "error type: "+ mType);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                JeLog.e(TAG, "Request RPCSearchUserNameListener success, but return value is"
                		+ " not correct.");
            }
        }

        @Override
        public void onRequestFailed(JeJSONRPCException e) {
            int errorCode = e.getErrorCode();
            JeLog.e(TAG, "RPCSearchUserNameListener :: errorCode: "+errorCode+", mtype: "+mType);
            // Server error code 612 clears the nickname. It opens the verification sheet in login
            // and register modes and shows the "item not found" toast in forgot-password mode.
            if(errorCode == 612){
                mNickName = "";
                if(mType ==0 || mType ==1){//注册／登陆
                    gotoAuthCode();
                }else if(mType ==2) { //忘记密码
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(AccountInputPhoneActivity.this, getResources().getString(R.string.item_not_found),Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }
            }else{
            	// Without braces, this if covers only the post below. The connectivity check after
            	// it runs for every error other than 612.
            	if(errorCode == -1)
            		mHandler.post(new Runnable() {
            			@Override
            			public void run() {
                            Toast toast = Toast.makeText(AccountInputPhoneActivity.this, R.string.namecard_wifi_unavailable, Toast.LENGTH_SHORT) ;
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
            			}
            		});
            	
                // When no network connection is found, the network settings dialog is posted,
                // unless the activity is finishing by then.
                if(!ConnectivityUtil.isConnected(AccountInputPhoneActivity.this)) {
                    JeLog.d(TAG, "network is not connected");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                                if(isFinishing()){
                                    return;
                                }
                                DialogUtils.showNetworkCfgDialog(AccountInputPhoneActivity.this);
                        }
                    });
                }                
            }
        }
    }
}
