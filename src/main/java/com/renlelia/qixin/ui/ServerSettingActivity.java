/*
 * Edits the inner and outer server addresses and the port, which are first loaded from shared
 * preferences. The confirm button and the editor action on the port field run the same checks: at
 * least one address, a port, and a pass from Utils.validateIPAddr. When the checks pass, the
 * values are saved and the activity finishes with SAVE if anything changed, or CANCEL if nothing
 * did. The back-to-login text and the back key return CANCEL.
 */
package com.renlelia.qixin.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;

/**
 * @Description:服务器设置界面
 */
public class ServerSettingActivity extends JeActivity {

	private String TAG = ServerSettingActivity.class.getSimpleName();

	private Button mBtnOk;
	private TextView mBackToLoginText;
	private EditText mInnerSrvText;
	private EditText mOuterSrvText;
	private EditText mPortText;

	/**
	 * Kept as strings so they can be compared directly with the edited text. The port is the
	 * preference's int converted with String.valueOf.
	 */
	private String mOldInnerSrv;
	private String mOldOuterSrv;
	private String mOldPort;

	private Resources mRes;

	/**
	 * Result codes returned to the caller; CANCEL has the same value, 0, as
	 * Activity.RESULT_CANCELED.
	 */
	public static final int CANCEL = 0;
	public static final int SAVE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this call comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_settings);

		mRes = getResources();

		initViews();
		initActionBar();
		setListeners();
	}

	@Override
	protected void initViews() {
		mInnerSrvText = (EditText) findViewById(R.id.innerNetwork_EditText);
		mOuterSrvText = (EditText) findViewById(R.id.outerNetwork_EditText);
		mPortText = (EditText) findViewById(R.id.portNetwork_EditText);
		mBtnOk = (Button) findViewById(R.id.serverSetting_Button);
		mBackToLoginText = (TextView) findViewById(R.id.server_setting_back_login_text);

		mOldInnerSrv = SharePrefUtils.getEimInIp(this);
		mOldOuterSrv = SharePrefUtils.getEimOutIp(this);
		mOldPort = String.valueOf(SharePrefUtils.getEimPort(this));

		mInnerSrvText.setText(mOldInnerSrv);
		mOuterSrvText.setText(mOldOuterSrv);
		mPortText.setText(mOldPort);
	}

	@Override
	protected void setListeners() {
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				String inip = mInnerSrvText.getText().toString();
				String outip = mOuterSrvText.getText().toString();
				String port = mPortText.getText().toString();
				Utils.hideKeyBoard(ServerSettingActivity.this);

				// The entry is rejected only when both addresses are empty. If just one is empty,
				// the values go on to validateIPAddr.
				if (inip.equals("") && outip.equals("")) {
					Toast.makeText(ServerSettingActivity.this,mRes.getString(R.string.ip_addr) +mRes.getString(R.string.cannot_be_empty),Toast.LENGTH_SHORT).show();
				} else {
					if (port.equals("")) {
						Toast.makeText(ServerSettingActivity.this,mRes.getString(R.string.port_num) +mRes.getString(R.string.cannot_be_empty),Toast.LENGTH_SHORT).show();
					} else {
						if (Utils.validateIPAddr(ServerSettingActivity.this,
								inip, outip, port)) {
							// The values are saved before the comparison, so unchanged values are
							// written again too.
							SharePrefUtils.saveSrvToPreference(
									ServerSettingActivity.this, inip, outip,
									Integer.parseInt(port));

							// This is a plain string comparison. If the stored port is 8080 and
							// the user types "08080", the saved port is still 8080, but "08080"
							// differs from "8080", so the result is SAVE.
							if (mOldInnerSrv.equals(inip)
									&& mOldOuterSrv.equals(outip)
									&& mOldPort.equals(port)) {
								setResult(CANCEL);
							}else {
								setResult(SAVE);
							}
							finish();
						} 
					}
				}
			}
		});

		mBackToLoginText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(CANCEL);
				finish();
			}
		});

		// Repeats the button's checks, so the keyboard action on the port field can submit the
		// same way.
		mPortText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int keyId, KeyEvent event) {
				String inip = mInnerSrvText.getText().toString();
				String outip = mOuterSrvText.getText().toString();
				String port = mPortText.getText().toString();
				Utils.hideKeyBoard(ServerSettingActivity.this);

				if (inip.equals("") && outip.equals("")) {
					Toast.makeText(ServerSettingActivity.this,mRes.getString(R.string.ip_addr) +mRes.getString(R.string.cannot_be_empty),Toast.LENGTH_SHORT).show();
				} else {
					if (port.equals("")) {
						Toast.makeText(ServerSettingActivity.this,mRes.getString(R.string.port_num) +mRes.getString(R.string.cannot_be_empty),Toast.LENGTH_SHORT).show();
					} else {
						if (Utils.validateIPAddr(ServerSettingActivity.this,
								inip, outip, port)) {
							SharePrefUtils.saveSrvToPreference(
									ServerSettingActivity.this, inip, outip,
									Integer.parseInt(port));

							if (mOldInnerSrv.equals(inip)
									&& mOldOuterSrv.equals(outip)
									&& mOldPort.equals(port)) {
								setResult(CANCEL);
							}else {
								setResult(SAVE);
							}
							finish();
						} 
					}
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});
	}


	@Override
	protected void initActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowCustomEnabled(true);
		View customView = getLayoutInflater().inflate(R.layout.actionbar_layout4, null);
		ab.setCustomView(customView);
		enforceCustomViewMatchActionbar(customView);
		((TextView) customView.findViewById(R.id.titleText)).setText(R.string.server_setting);
		// This back arrow finishes without calling setResult, so the caller gets the default
		// RESULT_CANCELED, which equals CANCEL.
		customView.findViewById(R.id.tab_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	protected void initOnService() {
	}

	/**
	 * The result is set before super.onBackPressed finishes the activity, so the caller receives
	 * CANCEL.
	 */
	@Override
	public void onBackPressed() {
		setResult(CANCEL);
		super.onBackPressed();
	}

}
