/*
 * Wraps a JSON-RPC 2.0 client for one endpoint, with typed request methods that validate their
 * arguments, build a JSON params object and hand it to a background thread. A failed check is
 * reported to the listener at once, on the calling thread. The remote call and its success or
 * failure callback run on the worker thread instead. Only one request thread runs at a time: a
 * call made while the previous one is alive is dropped, with no callback. getGeneralCfg,
 * checkVersionForUpdate, checkPassword, ssoLogin and getServerAddrConfig skip validation.
 */
package com.renlelia.qixin.rpc;

import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.service.JeLog;

import java.lang.ref.WeakReference;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRPCCaller {
	private static final String TAG = JSONRPCCaller.class.getSimpleName();

	/**
	 * Only checked for emptiness by the validating methods; it plays no part in the URI.
	 */
	private String mHostName;

	private JSONRPCClient mRPCJSONClient;
	
	/**
	 * The latest worker thread, used by request as a one-at-a-time gate.
	 */
	private Thread mRequestThread;
	
	/**
	 * Starts empty, so get() returns null until a listener is set. The caller keeps the listener
	 * alive as long as the caller itself is, so a request made right after it is set is not lost
	 * to a collection in between.
	 */
	private WeakReference<OnRPCJsonRequestListener> mWeakListenerReference = new WeakReference<OnRPCJsonRequestListener>(null);
	private OnRPCJsonRequestListener mListener;
	
	/**
	 * Both defaults are 5000, applied in the constructor and replaceable through the setters.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 5 * 1000;
	
	private static final int DEFAULT_SO_TIMEOUT = 5 * 1000;

	/**
	 * uri is the full endpoint; hostname is kept separately, only for the empty checks.
	 */
	public JSONRPCCaller(String uri, String hostname) {
		this.mHostName = hostname;
		mRPCJSONClient = JSONRPCClient.create(uri,
				JSONRPCParams.Versions.VERSION_2);
		mRPCJSONClient.setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
		mRPCJSONClient.setSoTimeout(DEFAULT_SO_TIMEOUT);
	}

	/**
	 * Passed straight to the client in the same units as the 5 * 1000 defaults, and applied to
	 * later calls.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		mRPCJSONClient.setConnectionTimeout(connectionTimeout);
	}

	public void setSoTimeout(int soTimeout) {
		mRPCJSONClient.setSoTimeout(soTimeout);
	}
	
	/**
	 * If two requests are made back to back, the second is dropped while the first is still in
	 * flight, and no failure is reported.
	 */
	private void request(String methodName, JSONObject params) {
		if (mRequestThread == null || !mRequestThread.isAlive()) {
			mRequestThread = new RequestThread(methodName, params);
			mRequestThread.start();
		}
	}
	
	/**
	 * Replaces the listener for later requests; a thread already created keeps the listener it
	 * captured.
	 */
	public void setOnRPCJsonRequestListener(OnRPCJsonRequestListener listener) {
		mWeakListenerReference = new WeakReference<OnRPCJsonRequestListener>(listener);
		mListener = listener;
	}

	/**
	 * 按号码查询EIM账号
	 */
	public void requestEIMAccount(String extendsionNumber) {
		// SearchUserName calls the same remote method with the same "key" parameter; the two
		// differ only in their empty-input message.
		String methodName = "utils.client.searchUsername";
		JSONObject params = new JSONObject();
		// Read once, only for the synchronous failure reports below; the worker thread reads it
		// again when it is created.
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if (TextUtils.isEmpty(extendsionNumber)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty extendsion number."));
			}
			return;
		}
		// The host is checked after the argument, so an empty argument is reported first.
		if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty host name."));
			}
			return;
		}
		try {
			params.put("key", extendsionNumber);
			request(methodName, params);
		} catch (JSONException e) {
			JeLog.d(TAG, "JeJSONRPCException requestEIMAccount " + Log.getStackTraceString(e));
		}
	}

	/**
	 * 按账号查询EIM账号
	 */
	public void SearchUserName(String account) {
		String methodName = "utils.client.searchUsername";
		JSONObject params = new JSONObject();
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if (TextUtils.isEmpty(account)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty account number."));
			}
			return;
		}
		if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty host name."));
			}
			return;
		}
		try {
			params.put("key", account);
			request(methodName, params);
		} catch (JSONException e) {
			JeLog.d(TAG, "JeJSONRPCException SearchUserName " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Only account and the host are checked. For the other arguments, JSONObject.put with a null
	 * value removes the key, so a null type, sendMode or sendChannel is left out of params.
	 */
	public void requestAuthCodeByAuthKey(String account, 
			String type, String sendMode, String sendChannel) {
		String methodName = "utils.client.applyAuthCodeByAuthKey";
		JSONObject params = new JSONObject();
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if (TextUtils.isEmpty(account)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty account."));
			}
			return;
		}
		if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty host name."));
			}
			return;
		}
		try {
			params.put("authKey", account);
			params.put("type", type);
			params.put("sendMode", sendMode);
			params.put("sendChannel", sendChannel);
			request(methodName, params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * code is not checked and is sent as given.
	 */
	public void requestVerifyCodeByAuthKey(String account, String code) {
		String methodName = "utils.client.authCodeByAuthKey";
		JSONObject params = new JSONObject();
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if (TextUtils.isEmpty(account)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty account."));
			}
			return;
		}
		if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty host name."));
			}
			return;
		}
		try {
			params.put("authKey", account);
			params.put("authCode", code);
			request(methodName, params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 按手机号申请验证码
	 */
	public void requestAuthCode(String phoneNum, String type, String sendChannel) {
		String methodName = "utils.client.applyAuthCode";
		JSONObject params = new JSONObject();
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if (TextUtils.isEmpty(phoneNum)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty phoneNum number."));
			}
			return;
		}
		if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty host name."));
			}
			return;
		}
		try {
			params.put("phone", phoneNum);
			params.put("type", type);
			params.put("sendChannel", sendChannel);
			request(methodName, params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 校验手机验证码
	 */
	public void requestVerifyCode(String phoneNum, String code) {
		String methodName = "utils.client.authCode";
		JSONObject params = new JSONObject();
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if (TextUtils.isEmpty(phoneNum)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty phoneNum number."));
			}
			return;
		}
		if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty host name."));
			}
			return;
		}
		try {
			params.put("phone", phoneNum);
			params.put("authCode", code);
			request(methodName, params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Only phoneNum and the host are checked; code, userName and password are sent as given.
	 */
	public void requestUserRegister(String phoneNum, String code, String userName, String password) {
		String methodName = "org.user.register";
		JSONObject params = new JSONObject();
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if (TextUtils.isEmpty(phoneNum)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty phoneNum number."));
			}
			return;
		}
		if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty host name."));
			}
			return;
		}
		try {
			params.put("phone", phoneNum);
			params.put("authCode", code);
			params.put("name", userName);
			params.put("password", password);
			request(methodName, params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 重置密码
	 */
	public void requestModifyPwd(String account, String authCode, String password) {
		String methodName = "utils.client.modifyPwd";
		JSONObject params = new JSONObject();
		OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		if (TextUtils.isEmpty(account)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty account."));
			}
			return;
		}
		if (TextUtils.isEmpty(authCode)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty authCode."));
			}
			Log.d(TAG, "authCode is empty");
			return;
		}
		if (TextUtils.isEmpty(mHostName)) {
			if (listener != null) {
				listener.onRequestFailed(new JeJSONRPCException("Empty host name."));
			}
			Log.d(TAG, "mHostName is empty");
			return;
		}
 		try {
			params.put("authKey", account);
			params.put("authCode", authCode);
			params.put("password", password);
			request(methodName, params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * No host check and no synchronous failure. An empty or null propName sends {} with no
	 * propNames key; otherwise it sends a one-element array, e.g. {"propNames":["x"]}.
	 */
	public void getGeneralCfg(String propName) {
		String methodName = "utils.client.getGeneralConfig";
		JSONObject params = new JSONObject();
		try {
			if (!TextUtils.isEmpty(propName)) {
				JSONArray array = new JSONArray();
				array.put(propName);
				params.put("propNames", array);
			}
			request(methodName, params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public void checkVersionForUpdate(String localVersion) {
		String methodName = "utils.client.queryInstallation";
		JSONObject params = new JSONObject();
		try {
			// The client type is fixed; only localVersion varies.
			params.put("type", "android");
			params.put("localVersion", localVersion);
			request(methodName, params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	/**
	 * 校验登陆密码是否正确
	 * 
	 * @param password
	 */
	public void checkPassword(String password) {
		String methodName = "utils.client.checkPassword";
		JSONObject params = new JSONObject();
		try {
			params.put("password", password);
			request(methodName, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void ssoLogin(String ticket, String clientType) {
		String methodName = "utils.client.ssoLogin";
		JSONObject params = new JSONObject();
		try {
			params.put("ticket", ticket);
			params.put("clientType", clientType);
			request(methodName, params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public void getServerAddrConfig(final String serverAddr) {
		String methodName = "utils.client.getServerAddrConfig";
		JSONObject params = new JSONObject();
		try {
			params.put("serverAddr", serverAddr);
			request(methodName, params);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * One per request; it holds its method name and params until run.
	 */
	private class RequestThread extends Thread {
		
		private String methodName;
		
		private JSONObject params;

		// Read when the request is made and held until it ends, so the reply is not lost to a
		// collection before the thread runs. If it is already gone, the remote call is never made.
		private final OnRPCJsonRequestListener listener = mWeakListenerReference.get();
		
		public RequestThread(String methodName, JSONObject params) {
			this.methodName = methodName;
			this.params = params;
		}

		@Override
		public void run() {
			if (listener != null) {
				try {
					// Blocks on the worker thread, bounded by the client's connection and socket
					// timeouts.
					Object object = mRPCJSONClient.call(methodName, params);
					if (object == null) {
						listener.onRequestFailed(new JeJSONRPCException("NULL request result."));
					} else {
						// String.valueOf turns any result object into its text form, and an empty
						// result is treated as a failure.
						String result = String.valueOf(object);
						if (!TextUtils.isEmpty(result)) {
							listener.onRequestSuccess(result);
						} else {
							listener.onRequestFailed(new JeJSONRPCException("Empty request result."));
						}
					}
				} catch (JSONRPCException e) {
					// Only the message is carried over, so JeJSONRPCException can parse an error
					// code from it.
					listener.onRequestFailed(new JeJSONRPCException(e.getMessage()));
				}
			}
		}
		
	}
	
	/**
	 * Either method may be called on the requesting thread for a failed check, or on the worker
	 * thread for a remote result.
	 */
	public interface OnRPCJsonRequestListener {
		public void onRequestSuccess(String response);
		
		public void onRequestFailed(JeJSONRPCException exception);
	}
}
