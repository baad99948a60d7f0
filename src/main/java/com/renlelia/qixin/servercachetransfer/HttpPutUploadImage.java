/*
 * Uploads a local image file over HTTP PUT to an address that an XMPP service hands out, and
 * reports each stage on the CacheFile and its optional monitor. doUploadWithResult first calls
 * applyUploadAddr, which sends a TempFileUploadApply IQ and records the status, file id and
 * address on the CacheFile. Depending on that status it either stops or calls uploadTask.
 * uploadTask streams the file, reports progress, and reads the id and download URL from the JSON
 * reply. mConnection must be set, by the two-argument constructor or setConnection, before any
 * upload, and isUpload and mTerminateFlag carry over between calls on the same instance.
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

public class HttpPutUploadImage extends AbsUpload {

	/**
	 * Set only when a transfer is terminated while a monitor is present, and never reset, so later
	 * errors on this instance no longer call onError.
	 */
	private boolean mTerminateFlag = false;
	private XMPPConnection mConnection;
	private CacheTransferManager mTransferManager;
	/**
	 * Holds the last uploadTask result; doUploadWithResult returns it even when no upload ran.
	 */
	private boolean isUpload = false;
	
	private static final String TAG = HttpPutUploadImage.class.getSimpleName();

	/**
	 * Leaves the connection and manager null, so the setters must be called before an upload.
	 */
	public HttpPutUploadImage(){
		
	}
	
	public HttpPutUploadImage(CacheTransferManager transferManager, XMPPConnection connection) {
		mTransferManager = transferManager;
		mConnection = connection;
	}
	
	@Override
	public void setTransferManager(CacheTransferManager manager) {
		this.mTransferManager = manager;
	}
	
	@Override
	public void setConnection(XMPPConnection connection) {
		this.mConnection = connection;
	}
	
	@Override
	public boolean doUploadWithResult(CacheFile codeFile,
			CacheFile.ITransferMonitor monitor) {
		
		applyUploadAddr(codeFile, monitor);
		
		JeLog.d(TAG, "after applying upload address, status: " + codeFile.getStatus());
		// Status 7 means the server already had the file, so no transfer is needed. Status 2 means
		// an address was obtained. On status 3 the isUpload left by an earlier call is returned,
		// which is false for a new instance.
		if(codeFile.getStatus() == 7) {
			return true;
		} else if(codeFile.getStatus() == 2) {
			isUpload = uploadTask(codeFile, monitor);
		}
		
		return isUpload;
	}

	@Override
	public void doUpload(CacheFile cacheFile, CacheFile.ITransferMonitor monitor) {

	}

	@Override
	public boolean executeUploadWithRetry(CacheFile cacheFile, CacheFile.ITransferMonitor monitor, int retryCount) {
		return false;
	}

	@Override
	public void applyUploadAddr(CacheFile uploadableFile,
			CacheFile.ITransferMonitor monitor) {

		TempFileUploadApply tempFileUploadApply = new TempFileUploadApply();
		tempFileUploadApply.setType(IQ.Type.GET);
		tempFileUploadApply.setName(Utils.encodeFileNameString(uploadableFile.getFilename()));
		tempFileUploadApply.setFilesize(uploadableFile.getFilesize());
		tempFileUploadApply.setFrom(mConnection.getUser());
		tempFileUploadApply.setTo("jeVFS."
				+ mConnection.getServiceName());
		tempFileUploadApply.setMimeType("image/"
				+ FileManageUtil.getExtensionNameNoDot(tempFileUploadApply
						.getName()));
		
		tempFileUploadApply.seCacheType(uploadableFile.getCacheType());
		JeLog.v(TAG, tempFileUploadApply.toXML());

		// Status 1 is reported before the blocking IQ send, so the monitor sees the request start
		// even if it later times out.
		uploadableFile.setStatus(1);
		if (monitor != null) {
			monitor.onUpdate(uploadableFile);
		}
		IQ response = Utils.syncSendIQWithRetry(mConnection, tempFileUploadApply, IQ.Type.GET, 3, 10000);

		if (response != null && response.getType() != IQ.Type.ERROR) {
			tempFileUploadApply = (TempFileUploadApply) response;
			JeLog.v(TAG, "isNeedUpload: " + tempFileUploadApply.isNeedUpload());
			// When no upload is needed, the returned URL is stored unchanged as both the file
			// address and the source URL.
			if (!tempFileUploadApply.isNeedUpload()) {
				uploadableFile
						.setStatus(7);
				uploadableFile.setFileId(tempFileUploadApply
						.getFileid());
				uploadableFile.setFileaddr(tempFileUploadApply
						.getUploadUrl());
				uploadableFile.setSrcUrl(tempFileUploadApply
						.getUploadUrl());
				if (monitor != null) {
					monitor.onNotNeedUpload(uploadableFile);
				}
			} else {
				JeLog.v(TAG, "orig addr: "
						+ tempFileUploadApply.getUploadUrl()
						+ " file id " + tempFileUploadApply.getFileid());

				String tmpUrl = tempFileUploadApply.getUploadUrl();
				if (tmpUrl != null) {
					
					// Only the PUT address has its domain rewritten; the source URL is filled in
					// later from the downloadURL in the upload reply.
					String actUrl = JeApplication.mServerAddr
					.replaceUrlDomain(tmpUrl);
			
				JeLog.v(TAG, "actual addr: " + actUrl);

				uploadableFile.setFileaddr(actUrl);
				uploadableFile.setFileId(tempFileUploadApply
						.getFileid());
				uploadableFile.setStatus(2);
				if (monitor != null) {
					monitor.onUpdate(uploadableFile);
				}
			} else {
				JeLog.d(TAG, "ApplyUploadAddr, url is null");
				uploadableFile.setStatus(3);
				if (monitor != null) {
					monitor.onError(uploadableFile);
				}
			}
			}
		} else {
			// A null response and an IQ of type ERROR both end here, with status 3.
			JeLog.d(TAG, "ApplyUploadAddr iq response timeout");
			uploadableFile.setStatus(3);
			if (monitor != null) {
				monitor.onError(uploadableFile);
			}
		}
	}

	/**
	 * Returns true only when the whole file was read and the server answered 200. A termination, a
	 * non-200 reply or an exception returns false with status 8 or 9.
	 */
	public boolean uploadTask(CacheFile codeFile,
			CacheFile.ITransferMonitor monitor) {

		int numRead = 0;
		boolean isCompeleted = false;
		
		OutputStream outputStream = null;
		InputStream fileInput = null;
		try {

			codeFile.setStatus(4);
			
			if(monitor != null) {
				monitor.onConnecting(codeFile);
			}
			
			URL url = new URL(codeFile.getFileaddr());
			byte[] buf = new byte[128 * 1024];

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Content-Type", "");
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setReadTimeout(15000); /* milliseconds */
			conn.setConnectTimeout(15000); /* milliseconds */
			fileInput = new FileInputStream(codeFile.getFilepath());

			codeFile.setStatus(5);
			
			long downloadedData = 0;

			long fileSize = codeFile.getFilesize();
			
			// The Connection: close header is sent only on API levels above 13.
			if(android.os.Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13){
				conn.setRequestProperty("Connection", "close");
			}
			conn.setRequestProperty("Content-Length", String.valueOf(fileSize));
			// Fixed-length streaming sends the body without buffering it all in memory, so exactly
			// fileSize bytes must be written.
			conn.setFixedLengthStreamingMode((int)fileSize);
			outputStream = conn.getOutputStream();
			double tmpProgress = 0;
			
			long last = System.currentTimeMillis();
			long start = last;
			

			while ((numRead = fileInput.read(buf)) != -1) {
				// The termination check runs before each chunk is written, so a chunk already read
				// is dropped.
				if (codeFile.isTerminated()) {
					break;
				}
				outputStream.write(buf, 0, numRead);

				downloadedData = downloadedData + numRead;
				
				tmpProgress = codeFile.calcProgress(downloadedData);
				// Progress is pushed to the monitor only when it rises more than 0.05 above the
				// stored value, or reaches 1.0. This limits onWrite calls to about twenty per file
				// plus the final one.
				if(tmpProgress - codeFile.getProgress() > 0.05 || tmpProgress == 1.0) {
					codeFile.setProgress(tmpProgress);
					codeFile.setTransfersize(downloadedData);
					long current = System.currentTimeMillis();
					codeFile.setEscapeTime(current - start);
					// Speed covers only the chunk just written, divided by the time since the last
					// report. For example, 131072 bytes over 500 ms gives 131.072 / 0.5 = 262.144
					// thousand bytes per second.
					double speed = (numRead / 1000.0) / ((current - last) / 1000.0);
					codeFile.setSpeed(speed);
					last = current;
					
					codeFile.setStatus(6);
					if(monitor != null) {
						monitor.onWrite(codeFile);
					}
				}
			}
			
			if (codeFile.isTerminated()) {
				codeFile.setStatus(8);
				if(monitor != null) {
					monitor.onTerminate(codeFile);
					mTerminateFlag = true;
				}
				if(fileInput != null){
					fileInput.close();
					fileInput = null;
				}

				if(outputStream != null){
					outputStream.close();
				}
				return isCompeleted;
			}
			
			outputStream.flush();
			// getResponseCode waits for the server's reply after the whole body is sent.
			int response = conn.getResponseCode();
			JeLog.i(TAG, "http response code: " + response);
			if(response == 200){
				try {
					InputStream inputStream = conn.getInputStream();
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int length = 0;
					while ((length = inputStream.read(buffer)) != -1) {
						byteArrayOutputStream.write(buffer, 0, length);
					}
					String jsonString = byteArrayOutputStream.toString();
					byteArrayOutputStream.close();
					inputStream.close();
					JeLog.d(TAG, "jsonString " + (TextUtils.isEmpty(jsonString) ? "null" : jsonString));
					// A JSON or read failure here is only logged, so the upload still counts as
					// complete. In that case the id and source URL keep their earlier values.
					JSONObject json = new JSONObject(jsonString);
					String fileId = json.getString("id");
					String downloadURL = json.getString("downloadURL");
					codeFile.setFileId(fileId);
					codeFile.setSrcUrl(downloadURL);
					if(monitor != null){
						monitor.onUpdate(codeFile);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}catch (IOException e) {

					e.printStackTrace();
				}
			}

			if(fileInput != null){
				fileInput.close();
				fileInput = null;
			}
			
			if(outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			
			// numRead is -1 only when the read loop reached end of file rather than breaking on
			// termination.
			if (numRead == -1 && response == 200) {
				Log.d(TAG, "Transfer complete");
				codeFile.setStatus(7);
				if(monitor != null) {
					JeLog.d(TAG, "upLoad onComplete, result get key");
					monitor.onComplete(codeFile);
				}
				isCompeleted = true;
				
			} else {
				codeFile.setStatus(9);
				if(monitor != null) {
					JeLog.d(TAG, "upLoad onError, numRead is not -1, transfer not complete");
					monitor.onError(codeFile);
				}
			}
		} catch (MalformedURLException e) {
			JeLog.stackTrace(TAG, e);
			codeFile.setStatus(9);
			if(monitor != null && !mTerminateFlag) {
				JeLog.d(TAG, "upLoad onError, MalformedURLException");
				monitor.onError(codeFile);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Log.getStackTraceString(e);
			JeLog.e(TAG, " monitor is null " + (monitor == null) + " mTerminateFlag: " + mTerminateFlag);
			JeLog.stackTrace(TAG, e);
			try {
				if(fileInput != null) {
					fileInput.close();
				}
				if(outputStream != null){
					outputStream.close();
				}
			} catch (IOException e1) {
				JeLog.d(TAG, "upLoad onError, stream close IOException");
			}
			codeFile.setStatus(9);
			if(monitor != null && !mTerminateFlag) {
				JeLog.d(TAG, "upLoad onError, SocketTimeoutException");
				monitor.onError(codeFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
			JeLog.d(TAG, "upLoad onError, IOException\n" + Log.getStackTraceString(e));
			try {
				if(fileInput != null) {
					fileInput.close();
				}
				if(outputStream != null){
					outputStream.close();
				}
			} catch (IOException e1) {
			}
			codeFile.setStatus(9);
			if(monitor != null && !mTerminateFlag) {
				JeLog.d(TAG, "upLoad onError, IOException");
				monitor.onError(codeFile);
			}
		}
		
		return isCompeleted;
	}
	
}
