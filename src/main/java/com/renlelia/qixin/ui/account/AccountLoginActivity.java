/*
 * Serves as the password step of account login. It reads an account passed in by the previous
 * screen and collects a password. On submit it hands both to AccountLoginConnectActivity if the
 * device is connected, and otherwise shows a network settings dialog. A reset-password link opens
 * a bottom sheet, built on first use, whose phone or email entry starts
 * AccountInputAuthCodeActivity in "modifyPwd" mode. The action-bar cancel and the back key share
 * one routing rule, and each navigation away finishes this activity.
 */
package com.renlelia.qixin.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 登录界面
 *
 */
public class AccountLoginActivity extends JeActivity{

	private final String TAG = AccountLoginActivity.class.getSimpleName();

	//actionbar
	private View mHeadView;
	private TextView mHeadTitleText;
	private TextView mHeadCancelText;

	private EditText mPasswdEdit;
	private Button mLoginBtn;
	private TextView mResetPasswdText;

	/**
	 * onCreate overwrites this default with the "account" extra, which is null when the extra is
	 * absent.
	 */
	private String mAccount = "";//从前一个页面传递过来
	private String mPassword = "";
	/**
	 * Changed only by the bottom-sheet handler, just before it is sent as "send_mode".
	 */
	private String mSendMode = "byPhone";

	private JeRecyclerBottomSheetDialog mCallDialog;
	/**
	 * This same list backs the adapter, so separator rows take positions too and a clicked
	 * position indexes it directly.
	 */
	private List<JeRecyclerBottomSheetDialog.BaseMenuItem> mMenuList;
	private JeRecyclerBottomSheetDialog.BaseMenuItem mVerifyMessageItem;
	private JeRecyclerBottomSheetDialog.BaseMenuItem mVerifyMailItem;
	private JeRecyclerBottomSheetDialog.BaseMenuItem mCancelItem;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_login);
		mAccount = getIntent().getStringExtra("account");
		initActionBar();
		initViews();
		setListeners();
	}

	@Override
	protected void initActionBar() {
		mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout1, null);
		mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
		mHeadTitleText.setText(R.string.login);
		mHeadCancelText = (TextView) mHeadView.findViewById(R.id.cancel_text);
		mHeadCancelText.setVisibility(View.VISIBLE);

		mHeadCancelText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// DYQX builds on a new install go to the phone-input screen, and every other case
				// goes to direct login. onKeyDown repeats this rule for the back key, so the two
				// must change together.
				if (JeApplication.IS_DYQX_VERSION && SharePrefUtils.IsNewInstalled(AccountLoginActivity.this)) {
					startActivity(new Intent(AccountLoginActivity.this,AccountInputPhoneActivity.class));
				} else {
					startActivity(new Intent(AccountLoginActivity.this,AccountDirectLoginActivity.class));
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
		mLoginBtn = (Button) getViewById(R.id.submit_btn);
		// Starts disabled because the field starts empty, and the watcher in setListeners enables
		// it once text appears.
		mLoginBtn.setEnabled(false);
		mResetPasswdText = (TextView) getViewById(R.id.reset_password_text);

		String pwdRetrieveEnabled = SharePrefUtils.getGeneralConfig(this, "client.retrieve.pwd.enabled");
		// Boolean.valueOf is true only for "true", ignoring case. So a missing or empty config, or
		// "TRUE", shows the link, while "false" or "yes" hides it. INVISIBLE still keeps the
		// link's layout space.
		if(!TextUtils.isEmpty(pwdRetrieveEnabled) && !Boolean.valueOf(pwdRetrieveEnabled)) {
			mResetPasswdText.setVisibility(View.INVISIBLE);
		} else {
			mResetPasswdText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setListeners() {
		mResetPasswdText.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
		mPasswdEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so clearing the field disables the button again.
				if(TextUtils.isEmpty(s)){
					mLoginBtn.setEnabled(false);
				}else{
					mLoginBtn.setEnabled(true);
				}
			}
		});
	}

	@Override
	protected void initOnService() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.reset_password_text:
				// The sheet is built once, on the first tap, and reused on later taps.
				if(mCallDialog == null) {
					initCallDialog();
				}
				mCallDialog.show();
				break;
			case R.id.submit_btn:
				mPassword = mPasswdEdit.getText().toString();
				MobclickAgent.onEvent(this, "do_verify");

				// TextUtils.isEmpty checks only for length zero, so a password of spaces passes
				// this check and is sent as typed.
				if (TextUtils.isEmpty(mPassword)) {
					Toast toast = Toast.makeText(getApplicationContext(),
							                     this.getResources().getString(R.string.password) + this.getResources().getString(R.string.cannot_be_empty), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {

					// The keyboard is hidden before the network check, so it is also gone when the
					// network dialog appears.
					Utils.hideKeyBoard(this);
					if (ConnectivityUtil.isConnected(this)) {

						// 登录连接，登录等待
						Intent connectedIntent = new Intent(this, AccountLoginConnectActivity.class);
						connectedIntent.putExtra("account", mAccount);
						connectedIntent.putExtra("password", mPassword);
						startActivity(connectedIntent);

						// Finishing removes this screen from the back stack, so leaving the
						// connect screen does not land back here.
						finish();
					} else {
						DialogUtils.showNetworkCfgDialog(this);
					}
				}
				break;

			default:
				break;
		}
	}


	private void initCallDialog() {
		mCallDialog = new JeRecyclerBottomSheetDialog(this);

		mMenuList = new ArrayList<>();

		// In DYQX builds the list is message, wide separator, cancel (positions 0 to 2). Otherwise
		// it is message, separator, mail, wide separator, cancel (positions 0 to 4).
		mVerifyMessageItem = JeRecyclerBottomSheetDialog.MenuFactory
				.createTextMenuItem(R.string.verify_message, R.color.signature_color);
		mMenuList.add(mVerifyMessageItem);

		// 邮件验证仅在非DYQX版本中提供
		if (!JeApplication.IS_DYQX_VERSION) {
			mVerifyMailItem = JeRecyclerBottomSheetDialog.MenuFactory
					.createTextMenuItem(R.string.verify_mail, R.color.signature_color);

			mMenuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());

			mMenuList.add(mVerifyMailItem);
		}

		mMenuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
		mCancelItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel, R.color.tips_red);
		mMenuList.add(mCancelItem);

		JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener clickListener = new JeRecyclerBottomSheetDialog
				.BaseViewHolder.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {

				JeRecyclerBottomSheetDialog.BaseMenuItem menuItem = mMenuList.get(position);
				if (menuItem == mVerifyMessageItem || menuItem == mVerifyMailItem) {
					if (mCallDialog != null &&
							mCallDialog.isShowing()) {
						mCallDialog.dismiss();
					}

					if (menuItem == mVerifyMailItem) {
						// mVerifyMailItem is only set outside DYQX builds, so "byEmail" is only
						// reachable there.
						mSendMode = "byEmail";
					} else {
						mSendMode = "byPhone";
					}
					Intent i = new Intent(AccountLoginActivity.this,AccountInputAuthCodeActivity.class);
					i.putExtra("account", mAccount);
					i.putExtra("send_mode", mSendMode);
					i.putExtra("type", "modifyPwd");// 跳转至修改密码界面
					// The forget-password title is passed as a string resolved here, not as a
					// resource id.
					i.putExtra("title",
							   AccountLoginActivity.this.getResources().getString(R.string.title_forget_passwd));
					startActivity(i);
					finish();
				} else if (menuItem == mCancelItem) {
					if (mCallDialog != null &&
							mCallDialog.isShowing()) {
						mCallDialog.dismiss();
					}
				}else {
					// Any row other than the message, mail or cancel entries reaches this branch,
					// such as a separator at position 1.
					throw new IllegalArgumentException("no such type");
				}
			}
		};
		mCallDialog.setAdapter(new JeRecyclerBottomSheetDialog
				.BottomSheetAdapter<>(this, mMenuList, clickListener));
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
      // Back key presses follow the same routing as the cancel text. Returning true consumes the
      // event, so the default back handling does not also run.
      if (keyCode == KeyEvent.KEYCODE_BACK){
    	  if (JeApplication.IS_DYQX_VERSION && SharePrefUtils.IsNewInstalled(AccountLoginActivity.this)) {
			  startActivity(new Intent(AccountLoginActivity.this, AccountInputPhoneActivity.class));
		  } else {
			  startActivity(new Intent(AccountLoginActivity.this, AccountDirectLoginActivity.class));
		  }
    	  finish();
    	  return true;  
      }   
      // Any other key keeps the default behaviour.
      return super.onKeyDown(keyCode, event);   
	} 
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
