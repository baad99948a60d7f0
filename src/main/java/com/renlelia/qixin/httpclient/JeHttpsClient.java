package com.renlelia.qixin.httpclient;

import com.loopj.android.http.HttpGet;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Just for the use of httpGet requesting (SSL connection) for JeHttpClientCaller.<br>
 * 
 * Sample use code: <br>
 * <br> 
 * <code>
 * JeHttpsClient client = new JeHttpsClient();<br>
 * client.setConnectionTimeout(XXX); <br>
 * ...<br>
 * client.registerHttps(10086);<br>
 * client.execute(httpGet);<br>
 * 
 * </code>
 * 
 * <br>
 */
public class JeHttpsClient {

	HttpClient mHttpClient;

	public JeHttpsClient() {
		// One client per instance; the timeouts and the https scheme set below all apply to this
		// client.
		mHttpClient = new DefaultHttpClient();
	}

	/**
	 * 设置建立连接的超时时间
	 * 
	 * @param connectionTimeout
	 *            连接的超时时间
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		// Milliseconds; 0 means wait without limit.
		mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				connectionTimeout);
	}

	/**
	 * 设置已经建立连接情况下读取数据流的超时时间，一般情况下，这个时间相对比connection超时要长
	 * 
	 * @param soTimeout
	 *            数据流读取的超时时间
	 */
	public void setSoTimeout(int soTimeout) {
		// Milliseconds of silence allowed between reads; 0 means no limit.
		mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, soTimeout);
	}

	/**
	 * 设置https使用的端口，应该是在连接之前设置
	 * 
	 * @param port
	 *            连接需要使用的端口号
	 */
	public void registerHttps(int port) {
		// Replaces any scheme already registered as "https", so the last port set wins.
		mHttpClient.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), port));
	}

	public HttpResponse execute(HttpGet httpGet) throws IOException {
		// Blocks the calling thread and throws IOException on connection, timeout or protocol
		// failures.
		return mHttpClient.execute(httpGet);
	}

}
