/*
 * Looks up a company's domain over HTTPS. getDomain builds a GET URL from the company code, and
 * request starts a RequestThread unless one is still running. The thread executes the GET through
 * a JeHttpsClient configured in the constructor, then reports the trimmed body or an error to the
 * listener. The listener is held only weakly and read once when the thread starts, and its
 * callbacks run on that background thread.
 */
package com.renlelia.qixin.httpclient;

import android.net.Uri;
import android.text.TextUtils;

import com.renlelia.qixin.exception.JeHttpException;
import com.renlelia.qixin.service.JeLog;
import com.loopj.android.http.HttpGet;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Just for the use of HttpsGet requesting (SSL connection).<br>
 * 
 * simple use can be reference here:<br>
 * {@link JeHttpClientCaller#getDomain(String)}
 * 
 */
public class JeHttpClientCaller {

	private static final String TAG = JeHttpClientCaller.class.getSimpleName();
	// 默认建立通信的超时时间，这里设置为3s
	private static final int DEFAULT_CONNECTION_TIMEOUT = 3 * 1000;
	// 建立连接后，读取数据的超时时间，这里设置为3s
	private static final int DEFAULT_SO_TIMEOUT = 3000;
	// 默认https协议的端口号
	private static final int DEFAULT_HTTPS_PORT = 10086;

	/**
	 * Holds the last started request thread; request checks isAlive on it so that only one request
	 * runs at a time.
	 */
	private Thread mRequestThread;
	/**
	 * Starts as an empty reference so run() can call get() before any listener is set. A listener
	 * kept alive only by this field may be collected, and the request is then skipped.
	 */
	private WeakReference<OnHttpResponseListener> mWeakListenerReference;
	private JeHttpsClient mJeHttpClient;

	public JeHttpClientCaller() {
		mWeakListenerReference = new WeakReference<OnHttpResponseListener>(null);
		mJeHttpClient = new JeHttpsClient();
		mJeHttpClient.setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
		mJeHttpClient.setSoTimeout(DEFAULT_SO_TIMEOUT);
		// Registers the https scheme on the same port that getDomain puts in the URL.
		mJeHttpClient.registerHttps(DEFAULT_HTTPS_PORT);
	}

	/**
	 * 发起单个请求，这里只适用于HttpGet请求，并且默认是在子线程中进行请求；
	 * 若上一个请求线程仍在运行，则忽略新的请求
	 * 
	 * @param url
	 *            HttpGet请求的地址
	 */
	private void request(final String url) {
		// A call made while the previous thread is still alive is dropped, with no callback.
		if (null == mRequestThread || !mRequestThread.isAlive()) {
			mRequestThread = new RequestThread(url);
			mRequestThread.start();
		}
	}

	/**
	 * 设置Http请求结果的监听类对象
	 * 
	 * @param listener
	 *            监听类对象
	 */
	public void setOnHttpResponseListener(OnHttpResponseListener listener) {
		mWeakListenerReference = new WeakReference<OnHttpResponseListener>(listener);
	}

	/**
	 * 根据企业代码获取所属的企业通信域名以及其他信息，结果将通过{@link OnHttpResponseListener}返回
	 * 
	 * @param corpCode
	 *            企业代码
	 */
	public void getDomain(String corpCode) {
		String url = "https://api.example" + ":" + DEFAULT_HTTPS_PORT + "/api/client/getDomain" + "?corpCode="
				+ Uri.encode(corpCode);
		JeLog.i(TAG, "url: " + url);

		request(url);
	}

	/**
	 * Get response from server.
	 */
	public interface OnHttpResponseListener {

		/**
		 * Http请求成功的回调
		 * 
		 * @param result
		 *            执行Http请求返回的请求实体
		 */
		public void onResponse(String result);

		/**
		 * Http请求出现异常的回调
		 * 
		 * @param exception
		 *            Http请求出现异常时产生的错误异常
		 */
		public void onError(JeHttpException exception);
	}

	/**
	 * 具体的HttpGet请求子线程
	 */
	private class RequestThread extends Thread {
		String mUrl;

		public RequestThread(String url) {
			mUrl = url;
		}

		@Override
		public void run() {
			// The listener is read once here; with no listener the request is not sent at all.
			OnHttpResponseListener listener = mWeakListenerReference.get();
			if (null != listener) {
				HttpGet get = new HttpGet(mUrl);
				HttpResponse respond;
				try {
					respond = mJeHttpClient.execute(get);
					// UTF-8 applies when the response declares no charset. Trimming makes a
					// whitespace-only body count as empty.
					String result = EntityUtils.toString(respond.getEntity(), "UTF-8").trim();
					if (TextUtils.isEmpty(result)) {
						listener.onError(new JeHttpException("NULL request result."));
					} else {
						listener.onResponse(result);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// The exception message is passed on as is and may be null.
					listener.onError(new JeHttpException(e.getMessage()));
				}
			}
		}
	}
}
