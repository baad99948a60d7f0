/*
 * Lets the user type a company identifier and resolves it to that company's server addresses. The
 * Next button only becomes enabled once the field has text. Clicking it sends the trimmed text
 * through JeHttpClientCaller, and JeHttpGetServerAddrResponse parses the JSON reply, which is
 * either plain or AES-encrypted. On success it stores the company code, name and HTTPS hosts and
 * ports in SharePrefUtils, requests the general config over RPC and moves on to
 * AccountDirectLoginActivity. Failures show a toast or an inline tip instead; the Handler on the
 * main looper is used to post those UI changes.
 */
package com.renlelia.qixin.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.exception.AesException;
import com.renlelia.qixin.exception.JeHttpException;
import com.renlelia.qixin.httpclient.JeHttpClientCaller;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.listener.RPCGetGeneralCfgListener;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.AesBase64Cipher;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountServerActivity extends JeActivity {
    private final String TAG = AccountServerActivity.class.getSimpleName();

    private View mHeadView;
    private TextView mHeadTitleText;
    private TextView mHeadCancelText;
    private TextView mHeadRegisterText;

    private TextView mTips;
    private EditText mCompanyEdit;
    private Button mNextStepBtn;
    /**
     * Holds the last trimmed input; it is overwritten on every Next click before the lookup is
     * sent.
     */
    private String mCompanyName = "";

    /**
     * Bound to the main looper, so runnables posted from the response callbacks run on the UI
     * thread.
     */
    private Handler mHandler;

    /**
     * Optional "title" intent extra; when it is null or empty, the header falls back to the
     * default string resource.
     */
    private String mTitleTxt = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_server);
        mTitleTxt = getIntent().getStringExtra("title");

        mHandler = new Handler(Looper.getMainLooper());

        // Order matters: initActionBar reads mTitleTxt set above, and setListeners uses the button
        // that initViews looks up.
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);

        View customView = getLayoutInflater().inflate(R.layout.actionbar_layout1, null);
        mHeadView = customView;
        ab.setCustomView(customView);
        enforceCustomViewMatchActionbar(customView);

        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        if (TextUtils.isEmpty(mTitleTxt)) {
            mHeadTitleText.setText(R.string.title_identify_code);
        }else{
            mHeadTitleText.setText(mTitleTxt);
        }
        mHeadCancelText = (TextView) mHeadView.findViewById(R.id.cancel_text);
        mHeadRegisterText = (TextView) mHeadView.findViewById(R.id.register_text);
        // Both header actions are hidden, so the header shows only the title on this screen.
        mHeadRegisterText.setVisibility(View.GONE);
        mHeadCancelText.setVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        mTips = (TextView) getViewById(R.id.identify_code_tips);
        mCompanyEdit = (EditText) getViewById(R.id.identify_code);
        mNextStepBtn = (Button) getViewById(R.id.submit_btn);
        // Starts disabled; the TextWatcher below is the only code here that enables it.
        mNextStepBtn.setEnabled(false);
    }

    @Override
    protected void setListeners() {
        mCompanyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text, even spaces only, enables the button; onClick trims it and
                // rejects the blank case there.
                if (TextUtils.isEmpty(s)) {
                    mNextStepBtn.setEnabled(false);
                } else {
                    mNextStepBtn.setEnabled(true);
                }
            }
        });

        // Clicks go to this activity's onClick, which dispatches on the view id.
        mNextStepBtn.setOnClickListener(this);
    }

    @Override
    protected void initOnService() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_text:
                Intent intent = new Intent(AccountServerActivity.this, AccountDirectLoginActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.submit_btn:
                // For example, input "  acme " becomes "acme", while "   " becomes empty and shows
                // the toast instead of sending a request.
                mCompanyName = mCompanyEdit.getText().toString().trim();
                if (TextUtils.isEmpty(mCompanyName)) {
                    Toast toast = Toast.makeText(AccountServerActivity.this, R.string.input_identify_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // A new caller and listener are made per click, so repeated clicks send
                    // independent lookups whose responses each run the full handling.
                    JeHttpClientCaller httpClientCaller = new JeHttpClientCaller();
                    httpClientCaller.setOnHttpResponseListener(new JeHttpGetServerAddrResponse());
                    httpClientCaller.getDomain(mCompanyName);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_BACK:
                // The string comparison always holds, so only IsNewInstalled decides: an existing
                // install reopens the direct-login screen, and the activity finishes in both
                // cases.
                if ("gzb".equalsIgnoreCase("gzb") && !SharePrefUtils.IsNewInstalled(this)) {
                    Intent intent = new Intent(AccountServerActivity.this, AccountDirectLoginActivity.class);
                    startActivity(intent);
                }
                finish();
                break;
            default:
                // Keys other than menu and back keep the default behaviour; menu is consumed and
                // does nothing.
                b = super.onKeyDown(keyCode, event);
                break;
        }
        return b;
    }

    /**
     * Handles the response of the server address lookup.
     */
    private class JeHttpGetServerAddrResponse implements JeHttpClientCaller.OnHttpResponseListener {
        /**
         * Values expected in the reply's "encryptType" field; any other value makes handleSussess
         * do nothing.
         */
        private final String ENCRYPT_TYPE_RAW = "raw";
        private final String ENCRYPT_TYPE_AES = "aes";

        /**
         * Keys for the inner and outer HTTPS host and port inside the decoded "data" object.
         */
        private final String EIM_HTTPS_INNER_IP = "eim.https.inner.ip";
        private final String EIM_HTTPS_OUTER_IP = "eim.https.outer.ip";
        private final String EIM_HTTPS_INNER_PORT = "eim.https.inner.port";
        private final String EIM_HTTPS_OUTER_PORT = "eim.https.outer.port";

        private JeHttpGetServerAddrResponse() {
            super();
        }

        @Override
        public void onResponse(String result) {
            JeLog.i(TAG, "result: " + result);
            try {
                // If the body is not JSON or lacks "resp_code", the exception is only printed and
                // the user sees no message.
                JSONObject jResult = new JSONObject(result.trim());
                int resp_code = jResult.getInt("resp_code");
                // Only 200 counts as success; for example, 404 goes to handleFailure, which shows
                // the server's "resp_msg".
                if (resp_code == 200) {
                    handleSussess(jResult);
                } else {
                    handleFailure(resp_code, jResult);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(JeHttpException e) {
            JeLog.stackTrace(TAG, e);
            // Network errors raise a centered toast, posted so it is shown on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(AccountServerActivity.this, R.string.str_server_no_response, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }

        private void handleSussess(final JSONObject jResult) {
            String encryptType;
            try {
                encryptType = jResult.getString("encryptType");
                // The raw reply carries the address fields directly in "data", with no decryption
                // step.
                if (encryptType.equals(ENCRYPT_TYPE_RAW)) {
                    JSONObject data = jResult.getJSONObject("data");
                    dealWithData(data);

                    // 根据服务器地址调用获取配置接口
                    JSONRPCCallerAux.getRPCCaller(AccountServerActivity.this, new RPCGetGeneralCfgListener(getApplicationContext())).getGeneralCfg("");

                    ActivityUtils.skip2Activity(AccountServerActivity.this, AccountDirectLoginActivity.class);
                } else if (encryptType.equals(ENCRYPT_TYPE_AES)) {
                    // If "encodingAesKey" is missing, the exception is caught and decryption
                    // continues with this initial value.
                    String aesKey = "YOUR_DEFAULT_AES_KEY";
                    try{
                        aesKey = jResult.getString("encodingAesKey");
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    JSONObject data = jResult.getJSONObject("data");
                    String encrypt = data.getString("encrypt");
                    // "data.encrypt" is decrypted with the key, and the resulting text is parsed
                    // as the same address object the raw branch reads.
                    String encrypt_raw = AesBase64Cipher.decrypt(encrypt, aesKey);
                    JSONObject object = new JSONObject(encrypt_raw);
                    dealWithData(object);

                    // 根据服务器地址调用获取配置接口
                    JSONRPCCallerAux.getRPCCaller(AccountServerActivity.this, new RPCGetGeneralCfgListener(getApplicationContext())).getGeneralCfg("");

                    // In both branches the config request is fired before navigating, without
                    // waiting for its result.
                    ActivityUtils.skip2Activity(AccountServerActivity.this, AccountDirectLoginActivity.class);
                }
            } catch (JSONException e) {
                JeLog.stackTrace(TAG, e);
            } catch (AesException e) {
                JeLog.stackTrace(TAG, e);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTips.setVisibility(View.VISIBLE);
                        mTips.setText(R.string.str_decrypt_error);
                    }
                });
            }
        }

        /**
         * The server's message is shown verbatim in the tip; if "resp_msg" is absent, nothing is
         * shown.
         */
        private void handleFailure(int resp_code, final JSONObject jResult) {
            try {
                final String msg = jResult.getString("resp_msg");
                JeLog.e(TAG, "resp_code: " + resp_code + ", resp_msg: " + msg);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTips.setVisibility(View.VISIBLE);
                        mTips.setText(msg);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * All six fields are read before anything is saved, so a missing or non-integer field
         * throws before any preference changes.
         */
        private void dealWithData(JSONObject data) throws JSONException {
            String corpCode = data.getString("corpCode");
            String corpName = data.getString("corpName");

            String innerIp = data.getString(EIM_HTTPS_INNER_IP);
            String outerIp = data.getString(EIM_HTTPS_OUTER_IP);
            int innerPort = data.getInt(EIM_HTTPS_INNER_PORT);
            int outerPort = data.getInt(EIM_HTTPS_OUTER_PORT);

            SharePrefUtils.saveIdentifyCode(getApplicationContext(), corpCode);
            SharePrefUtils.saveCompanyName(getApplicationContext(), corpName);
            // Inner and outer host/port pairs are saved together in one call.
            SharePrefUtils.saveHttpsServers(getApplicationContext(), innerIp, innerPort, outerIp, outerPort);

        }
    }
}
