/*
 * Uploads a cached file to the server in two stages on the transfer manager's executor: an XMPP IQ
 * asks the server for an upload address, then the file is sent by HTTP PUT. doUpload runs
 * applyUploadAddr and, only if that leaves the cache in status 2, executeUploadWithRetry, which
 * calls uploadTask up to three times. Every stage writes a numeric status into the CacheFile and
 * reports through the optional ITransferMonitor, and the final outcome is reported as terminate,
 * error or complete. The manager and connection must be set, by constructor or setters, before
 * doUpload or applyUploadAddr run.
 */
package com.renlelia.qixin.servercachetransfer;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.pktextension.TempFileUploadApply;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPutUploadTmp extends AbsUpload {
	private static final String TAG = HttpPutUploadTmp.class.getSimpleName();

	private CacheTransferManager mTransferManager;
	/**
	 * Set when an upload ends by termination; apart from that it is only read in the timeout log
	 * of uploadTask.
	 */
	private boolean mTerminateFlag = false;
	private XMPPConnection mConnection;

	/**
	 * Leaves the manager and connection null, so setTransferManager and setConnection must be
	 * called before doUpload, which needs the manager's executor, and applyUploadAddr, which needs
	 * the connection.
	 */
	public HttpPutUploadTmp() {
	}

	public HttpPutUploadTmp(CacheTransferManager transferManager, XMPPConnection con) {
		mTransferManager = transferManager;
		mConnection = con;
	}

	@Override
	public void setTransferManager(CacheTransferManager transferManager) {
		mTransferManager = transferManager;
	}

	@Override
	public void setConnection(XMPPConnection con) {
		mConnection = con;
	}

	@Override
	public void doUpload(final CacheFile cache, final CacheFile.ITransferMonitor monitor) {
		Runnable upload = new Runnable() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				applyUploadAddr(cache, monitor);
				JeLog.d(TAG, "after applying upload address, status: " + cache.getStatus());
				// Status 2 is set by applyUploadAddr only when the server granted an upload URL; a
				// failed request, a missing URL or a not-needed upload have already been reported
				// to the monitor there and end the task here.
				if (cache.getStatus() == 2) {
					boolean result = executeUploadWithRetry(cache, monitor, 3);
					// Termination is checked before plain failure, so a cancelled upload reports
					// onTerminate rather than onError; no outcome is reported when monitor is
					// null.
					if (monitor != null && !result && cache.isTerminated()) {
						monitor.onTerminate(cache);
						mTerminateFlag = true;
					} else if (monitor != null && !result) {
						monitor.onError(cache);
					} else if (monitor != null && result) {
						monitor.onComplete(cache);
					}
				}
			}
		};
		mTransferManager.getExecutorService().submit(upload);
	}

	@Override
	public boolean doUploadWithResult(final CacheFile cache, final CacheFile.ITransferMonitor monitor) {
		return false;
	}

	@Override
	public boolean executeUploadWithRetry(CacheFile cache, CacheFile.ITransferMonitor monitor, int retryTimes) {
		// Each round calls uploadTask once and stops on success or termination; with retryTimes 3,
		// a file that fails twice and succeeds in the third round returns true after three PUTs.
		// If uploadTask throws, another attempt is made in the same round while rounds remain, and
		// the result of the last attempt is returned.
		boolean response = false;
		int count = 0;
		while (count < retryTimes) {
			count++;
			try {
				response = uploadTask(cache, monitor);
				if (response) {
					JeLog.d(TAG, "WithRetry count succ " + count);
					break;
				}
				if (cache.isTerminated()) {
					break;
				}

			} catch (Exception e) {
				if (count < retryTimes) {
					response = uploadTask(cache, monitor);
					if (response) {
						JeLog.d(TAG, "WithRetry count succ " + count);
						break;
					}
				} else {
					response = false;
					JeLog.d(TAG, "WithRetry count fail " + count);
				}
			}
		}
		return response;
	}

	@Override
	public void applyUploadAddr(CacheFile cache, CacheFile.ITransferMonitor monitor) {
		TempFileUploadApply addrExt = new TempFileUploadApply();
		addrExt.setType(IQ.Type.GET);
		addrExt.seCacheType(cache.getCacheType());
		addrExt.setName(Utils.encodeFileNameString(cache.getFilename()));
		addrExt.setFilesize(cache.getFilesize());
		addrExt.setFrom(mConnection.getUser());
		// The request goes from the logged-in user to the jeVFS component of the current service
		// name, and the file name is encoded with Utils.encodeFileNameString first.
		addrExt.setTo("jeVFS." + mConnection.getServiceName());
		addrExt.setHighQuality(cache.isHighQuality());
		addrExt.setDigest(cache.getDigest());

		// Cache type 3 gets an image MIME type from the file name's extension, so a.png gives
		// image/png; types 2 and 4 get fixed types and any other type sends no MIME type.
		if (cache.getCacheType() == 3) {
			addrExt.setDigest(cache.getDigest());
			addrExt.setMimeType("image/" + FileManageUtil.getExtensionNameNoDot(addrExt.getName()));
		}else if(cache.getCacheType()==2){
			addrExt.setMimeType("audio/amr");
		}else if(cache.getCacheType()==4){
			addrExt.setMimeType("application/octet-stream");
		}

		JeLog.v(TAG, addrExt.toXML());

		cache.setStatus(1);
		if (monitor != null)
			monitor.onUpdate(cache);

		// Passed 3 and 10000 as retry count and timeout; a null reply and an IQ error both end in
		// status 3 and onError.
		IQ response = Utils.syncSendIQWithRetry(mConnection, addrExt, IQ.Type.GET, 3, 10000);
		if (response == null || response.getType() == IQ.Type.ERROR) {
			JeLog.d(TAG, "ApplyUploadAddr iq response timeout");
			cache.setStatus(3);
			if (monitor != null)
				monitor.onError(cache);

		} else {
			addrExt = (TempFileUploadApply) response;
			JeLog.v(TAG, "isNeedUpload: " + addrExt.isNeedUpload());

			// When no upload is needed, the server's file id and URL are stored as file address
			// and source URL, and status 7 is the same status uploadTask sets after a finished
			// transfer.
			if (!addrExt.isNeedUpload()) {
				cache.setStatus(7);
				cache.setFileId(addrExt.getFileid());
				cache.setFileaddr(addrExt.getUploadUrl());
				cache.setSrcUrl(addrExt.getUploadUrl());
				if (monitor != null)
					monitor.onNotNeedUpload(cache);

			} else {
				JeLog.v(TAG, "orig addr: " + addrExt.getUploadUrl() + " file id " + addrExt.getFileid());
				String tmpUrl = addrExt.getUploadUrl();
				if (tmpUrl != null) {
					// The granted URL's domain is replaced through JeApplication.mServerAddr
					// before it is stored, and uploadTask later opens this stored address.
					String actUrl = JeApplication.mServerAddr.replaceUrlDomain(tmpUrl);
					JeLog.v(TAG, "actual addr: " + actUrl);
					cache.setFileaddr(actUrl);
					cache.setFileId(addrExt.getFileid());
					cache.setStatus(2);
					if (monitor != null)
						monitor.onUpdate(cache);
				} else {
					JeLog.d(TAG, "ApplyUploadAddr, url is null");
					cache.setStatus(3);
					if (monitor != null)
						monitor.onError(cache);
				}
			}
		}
	}

	/**
	 * Streams the file at getFilepath to getFileaddr in one HTTP PUT of 128 KiB chunks and returns
	 * true only if the whole file was written and the server answered 2xx. Exceptions of the
	 * IOException family are caught here, set status 9 and return false; termination during the
	 * transfer sets status 8 and also returns false.
	 */
	public boolean uploadTask(CacheFile cache, CacheFile.ITransferMonitor monitor) {
		boolean isCompeleted = false;
		int numRead = -1;
		long totalSize = 0;
		HttpURLConnection conn = null;
		OutputStream os = null;
		InputStream fis = null;

		try {
			cache.setStatus(4);
			if (monitor != null)
				monitor.onConnecting(cache);

			URL url = new URL(cache.getFileaddr());
			byte[] buf = new byte[128 * 1024];
			conn = (HttpURLConnection) url.openConnection();
			// The Content-Type header is sent empty, and the body length is fixed to the cached
			// file size, so getFilesize must match the bytes on disk.
			conn.setRequestProperty("Content-Type", "");
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			fis = new FileInputStream(cache.getFilepath());
			cache.setStatus(5);
			long contentLength = cache.getFilesize();
			// Connection: close is requested only on API levels above 13.
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
				conn.setRequestProperty("Connection", "close");
			}
			conn.setRequestProperty("Content-Length", String.valueOf(contentLength));
			conn.setFixedLengthStreamingMode((int) contentLength);
			os = conn.getOutputStream();
			long sTime = System.currentTimeMillis();
			long lEscapeTime = sTime;
			while ((numRead = fis.read(buf)) != -1) {

				// Termination is checked before each chunk is written, so a chunk read after
				// cancellation is dropped and numRead stays at that chunk's length instead of -1.
				if (cache.isTerminated()) {
					break;
				}
				os.write(buf, 0, numRead);
				totalSize += numRead;
				double tmpProgress = cache.calcProgress(totalSize);
				// report only on steps of more than 5% or on completion
				if (tmpProgress - cache.getProgress() > 0.05 || tmpProgress == 1) {
					cache.setProgress(tmpProgress);
					cache.setTransfersize(totalSize);
					long cTime = System.currentTimeMillis();
					long escapeTime = cTime - sTime;
					cache.setEscapeTime(escapeTime);
					// Speed divides the last chunk's size in units of 1000 bytes by the seconds
					// since the previous report: a 131072-byte chunk 500 ms after the last report
					// gives 131.072 / 0.5 = 262.144.
					double nowSpeed = numRead / 1000.0 / ((cTime - lEscapeTime) / 1000.0);
					cache.setSpeed(nowSpeed);
					lEscapeTime = cTime;
					cache.setStatus(6);
					if (monitor != null)
						monitor.onWrite(cache);
				}
			}

			// A terminated upload closes both streams without reading the server's response and
			// returns false, leaving doUpload to report termination.
			if (cache.isTerminated()) {
				cache.setStatus(8);
				if (fis != null) {
					fis.close();
					fis = null;
				}
				if (os != null) {
					os.close();
				}
				return isCompeleted;
			}

			os.flush();
			JeLog.i(TAG, "http response code: " + conn.getResponseCode() + " numRead " + numRead);
			// On a 200 response, the JSON "id" and "downloadURL" are stored. A parse or read
			// failure is only printed. A response code outside 2xx makes the upload fail.
			if (conn.getResponseCode() == 200) {
				try {
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = -1;
					while ((len = is.read(buffer)) != -1) {
						baos.write(buffer, 0, len);
					}
					String jsonString = baos.toString();
					baos.close();
					is.close();
					JeLog.d(TAG, "jsonString " + (TextUtils.isEmpty(jsonString) ? "null" : jsonString));
					JSONObject jsonObject = new JSONObject(jsonString);
					String downLoadUrl = jsonObject.getString("downloadURL");
					cache.setFileId(jsonObject.getString("id"));
					cache.setSmallUrl(downLoadUrl);
					cache.setSrcUrl(downLoadUrl);
					if (monitor != null)
						monitor.onUpdate(cache);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (fis != null) {
				fis.close();
				fis = null;
			}

			if (os != null) {
				os.close();
				os = null;
			}
			// numRead is -1 only when the read loop reached end of file, meaning every byte was
			// written. The server must also have answered with a 2xx status.
			if (numRead == -1 && conn.getResponseCode() / 100 == 2) {
				Log.d(TAG, "Transfer complete");
				cache.setStatus(7);
				isCompeleted = true;
				JeLog.d(TAG, "upLoad onComplete, result " + "get key");
			} else {
				cache.setStatus(9);
				JeLog.d(TAG, "upLoad onError, numRead is not -1, transfer not " + "complete");
			}
		} catch (MalformedURLException e) {
			JeLog.stackTrace(TAG, e);
			cache.setStatus(9);
			JeLog.d(TAG, "upLoad onError, MalformedURLException");
		} catch (SocketTimeoutException e) {

			JeLog.e(TAG, " monitor is null " + (monitor == null) + " mTerminateFlag " + mTerminateFlag + "\n");
			JeLog.stackTrace(TAG, e);
			// Streams are closed here because the exception skipped the normal close steps above.
			try {
				if (fis != null)
					fis.close();
				if (os != null)
					os.close();
			} catch (IOException e1) {
				JeLog.d(TAG, "upLoad onError, stream close IOException");
			}

			cache.setStatus(9);
			JeLog.d(TAG, "upLoad onError, SocketTimeoutException");
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (fis != null)
					fis.close();
				if (os != null)
					os.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			cache.setStatus(9);
			JeLog.d(TAG, "upLoad onError, IOException" + "\n" + Log.getStackTraceString(e));
		}

		return isCompeleted;
	}
}
