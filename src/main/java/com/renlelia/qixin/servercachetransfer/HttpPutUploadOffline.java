/*
 * Uploads a local file to a file server as an HTTP PUT after asking the XMPP server for an upload
 * address. doUpload queues a task on the transfer manager's executor. That task sends a
 * SendFileUploadApply IQ through applyUploadAddr unless part of the file was already sent, then
 * streams the file with uploadTask if an address was stored or a resume is pending. Both steps
 * record their progress on the shared CacheFile as numeric status codes and report each change to
 * the optional monitor. The transfer manager and connection must be set, through the constructor
 * or the setters, before an upload starts.
 */
package com.renlelia.qixin.servercachetransfer;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.pktextension.SendFileUploadApply;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class HttpPutUploadOffline extends AbsUpload{

	private static final String TAG = HttpPutUploadOffline.class.getSimpleName();
	private CacheTransferManager mTransferManager;
	private XMPPConnection mConnection;
	/**
	 * Set when a terminated upload was reported to a monitor; while true, the exception handlers
	 * in uploadTask skip their onError call for this instance.
	 */
	private boolean mTerminateFlag = false;
	
	/**
	 * Leaves both collaborators null, so setTransferManager and setConnection must be called
	 * before doUpload or applyUploadAddr.
	 */
	public HttpPutUploadOffline() {
		
	}
	
	public HttpPutUploadOffline(CacheTransferManager mTransferManager, XMPPConnection mConnection) {
		this.mTransferManager = mTransferManager;
		this.mConnection = mConnection;
	}	
	
	@Override
	public void setTransferManager(CacheTransferManager transferManager) {
		this.mTransferManager = transferManager;
	}
	
	@Override
	public void setConnection(XMPPConnection connection) {
		this.mConnection = connection;
	}
	@Override
	public void doUpload(final CacheFile cache, final CacheFile.ITransferMonitor monitor) {
		// The task runs on the manager's executor, so doUpload returns at once and all results
		// arrive through the monitor.
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				try {
					// An interrupt during the short delay is only printed, and the task goes on.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A transfer size above zero marks a resume: the address stored on the cache
				// earlier is reused and no new apply request is sent.
				if (cache.getTransfersize()<=0) {
					applyUploadAddr(cache, monitor);
				}
				JeLog.d(TAG, "after applying upload address, status: "+cache.getStatus()+" transfersize "+cache.getTransfersize());
				// The upload runs for a resume or when applyUploadAddr set status 2. An apply
				// failure (3) or the not-needed case (7) ends the task here.
				if (cache.getTransfersize()>0 || cache.getStatus() == 2) {
					uploadTask(cache, monitor);
				}
			}
		};
		mTransferManager.getExecutorService().submit(task);
	}
	
	@Override
	public boolean doUploadWithResult(CacheFile cache, CacheFile.ITransferMonitor monitor) {
		return false;
	}
	
	@Override
	public void applyUploadAddr(final CacheFile cache, final CacheFile.ITransferMonitor monitor) {
		IQ response = null;
		SendFileUploadApply offlineUploadApply = new SendFileUploadApply();
		offlineUploadApply.setType(IQ.Type.GET);
		
		// Set file name
		String encodeFilename = Utils.encodeFileNameString(cache.getFilename());
		offlineUploadApply.setName(encodeFilename);
		
		// Set file size
		offlineUploadApply.setFilesize(cache.getFilesize());
		// Set from
		offlineUploadApply.setFrom(mConnection.getUser());
		// Set to
		offlineUploadApply.setTo("jeVFS." + mConnection.getServiceName());
		// Set receiver
		offlineUploadApply.setReceiver(cache.getReceiver());
		// Set upload url
		offlineUploadApply.setUploadUrl(cache.getOriginalURL());
		// Status 1 is reported before the request, so the monitor sees the apply step while the
		// blocking IQ call waits.
		cache.setStatus(1);
		if (monitor != null) {
			monitor.onUpdate(cache);
		}

		// Sending to one's own bare address takes one synchronous request with a 30-second
		// timeout. Any other receiver gets the digest and the retrying helper, passed 3 and 15000.
		if (mConnection != null && !TextUtils.isEmpty(cache.getReceiver()) && StringUtils.parseBareAddress(cache.getReceiver()).equals(StringUtils.parseBareAddress(mConnection.getUser()))) {
			offlineUploadApply.setDigest(""); // 发给自己时不需要传摘要
			response = Utils.syncSendIQ(mConnection, offlineUploadApply, IQ.Type.GET, 15000 * 2);
		} else {
			offlineUploadApply.setDigest(cache.getDigest());
			response = Utils.syncSendIQWithRetry(mConnection, offlineUploadApply, IQ.Type.GET, 3, 15000);
		}
		JeLog.v(TAG, offlineUploadApply.toXML());
		// No reply or an error reply sets status 3 and stops here. No upload follows, because
		// doUpload only uploads a fresh file after status 2.
		if (response == null || response.getType() == IQ.Type.ERROR) {
			JeLog.d(TAG, "ApplyUploadAddr iq response timeout");
			cache.setStatus(3);
			if (monitor != null) {
				monitor.onError(cache);
			}
			return;
		}
		// The reply comes back in the same extension type, carrying whether an upload is needed,
		// the file id and the address.
		offlineUploadApply = (SendFileUploadApply) response;
		JeLog.v(TAG, "isNeedUpload: "+offlineUploadApply.isNeedUpload());
		// When the server reports no upload is needed, the file id and the returned address are
		// stored without domain replacement, and the cache goes straight to status 7.
		if (!offlineUploadApply.isNeedUpload()) {
			cache.setStatus(7);
			cache.setFileId(offlineUploadApply.getFileid());
			cache.setFileaddr(offlineUploadApply.getUploadUrl());
			if (monitor != null) {
				monitor.onNotNeedUpload(cache);
			}
			return;
		}
		JeLog.v(TAG, "orig addr: "+offlineUploadApply.getUploadUrl());
		String tmpUrl = offlineUploadApply.getUploadUrl();
		if (tmpUrl != null) {
			// The server's address has its domain swapped by the application's server-address
			// helper before it is stored, so uploadTask connects to the rewritten host.
			String actUrl = JeApplication.mServerAddr.replaceUrlDomain(tmpUrl);
			JeLog.v(TAG, "actual addr: "+actUrl);
			cache.setFileaddr(actUrl);
			cache.setFileId(offlineUploadApply.getFileid());
			cache.setStatus(2);
			if (monitor != null) {
				monitor.onUpdate(cache);
			}
		} else {
			JeLog.d(TAG, "ApplyUploadAddr, url is null");
			cache.setStatus(3);
			if (monitor != null) {
				monitor.onError(cache);
			}
		}
	}

	/**
	 * Streams the file body to the stored address in one PUT request, resuming from the transfer
	 * size when it is above zero. It sets the final status: 7 on success, 8 on termination, 9 on
	 * any failure.
	 */
	void uploadTask(CacheFile mCacheFile, CacheFile.ITransferMonitor monitor) {
		FileInputStream fis = null;
		OutputStream os = null;
		RandomAccessFile randomAccessFile = null;
		 
		try {
			mCacheFile.setStatus(4);
			if (monitor != null) {
				monitor.onConnecting(mCacheFile);
			}
			URL url = new URL(mCacheFile.getFileaddr());
			byte dataBytes[] = new byte[128 * 1024];
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Content-Type", "");

			// 设置方法为PUT
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			mCacheFile.setStatus(5);
			
			long totalBytes = mCacheFile.getFilesize();
			// On API levels above 13, keep-alive is turned off so each upload uses its own
			// connection.
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
				conn.setRequestProperty("Connection", "close"); // disable keep-alive
			}
			// Only the unsent tail goes in the body. For a 1,000,000-byte file with 400,000 bytes
			// sent, Content-Length is 600,000 and the Range header below reads bytes=400000-.
			long sendBytes = mCacheFile.getTransfersize() > 0 ? totalBytes - mCacheFile.getTransfersize() : totalBytes;
			conn.setRequestProperty("Content-Length", String.valueOf(sendBytes));
			// Fixed-length streaming sends the body without buffering it in memory, so the number
			// of bytes written must match sendBytes.
			conn.setFixedLengthStreamingMode((int) sendBytes);
			
			long tranSize = mCacheFile.getTransfersize(), startPos = 0;
			Log.d(TAG, "uploadTask tranSize "+tranSize);
			if (tranSize > 0) {
				// resume from the bytes already transferred
				startPos = tranSize;
				conn.setRequestProperty("Range", new StringBuilder("bytes=").append(startPos).append("-").toString());
			}
			long curSize = 0;
			int dataLength = 0;
			double tmpProgress = 0;
			long start = System.currentTimeMillis(), end;
			long last = start, span;
			double tmpSpeed = 0;
			os = conn.getOutputStream();
			fis = new FileInputStream(mCacheFile.getFilepath());
			// For a resume, a RandomAccessFile seeks past the bytes already sent. startPos then
			// holds the absolute file position, so progress and transfer size stay relative to the
			// whole file.
			if (startPos > 0) {
				randomAccessFile = new RandomAccessFile(mCacheFile.getFilepath(), "r");
				randomAccessFile.seek(startPos);
				// Termination is checked after each read, so a chunk read after the flag is set is
				// dropped, not written.
				while ((dataLength = randomAccessFile.read(dataBytes)) != -1 && !mCacheFile.isTerminated()) {
					os.write(dataBytes, 0, dataLength);
					startPos += dataLength;
					tmpProgress = mCacheFile.calcProgress(startPos);
					if (tmpProgress - mCacheFile.getProgress() > 0.05 || tmpProgress == 1) {// report only in steps of more than 5% or on completion
						mCacheFile.setProgress(tmpProgress);
						// The transfer size is saved only at report points, so a later resume
						// restarts from the last reported position, not the last written byte.
						mCacheFile.setTransfersize(startPos);
						end = System.currentTimeMillis();
						mCacheFile.setEscapeTime(end - start);
						span = end - last;
						// Speed divides the last chunk's kilobytes by the seconds since the
						// previous report: a 131,072-byte chunk 500 ms after the last report gives
						// 131.072 / 0.5 = 262.144. A span of zero gives an infinite double, not an
						// exception.
						tmpSpeed = (double) dataLength / 1000 / ((double) span / 1000);
						mCacheFile.setSpeed(tmpSpeed);
						last = end;
						
						mCacheFile.setStatus(6);
						if (monitor != null) {
							monitor.onWrite(mCacheFile);
						}
					}
				}
			} else {
				// A fresh upload counts curSize from zero, which equals the file position because
				// reading starts at the first byte.
				while ((dataLength = fis.read(dataBytes)) != -1 && !mCacheFile.isTerminated()) {
					os.write(dataBytes, 0, dataLength);
					curSize += dataLength;
					tmpProgress = mCacheFile.calcProgress(curSize);
					if (tmpProgress - mCacheFile.getProgress() > 0.05 || tmpProgress == 1) {
						mCacheFile.setProgress(tmpProgress);
						mCacheFile.setTransfersize(curSize);
						end = System.currentTimeMillis();
						mCacheFile.setEscapeTime(end - start);
						span = end - last;
						tmpSpeed = (double) dataLength / 1000 / ((double) span / 1000);
						mCacheFile.setSpeed(tmpSpeed);
						last = end;
						
						mCacheFile.setStatus(6);
						if (monitor != null) {
							monitor.onWrite(mCacheFile);
						}
					}
				}
			}
			// A terminated upload never reads the response code, so the server's reply is not
			// awaited.
			if (mCacheFile.isTerminated()) {
				// terminate
				mCacheFile.setStatus(8);
				if (monitor != null) {
					monitor.onTerminate(mCacheFile);
					// The flag is set only when a monitor exists, and it keeps later exception
					// handlers from reporting an error after the termination.
					mTerminateFlag = true;
				}
				if (fis != null) {
					fis.close();
					fis = null;
				}
				if (os != null) {
					os.close();
				}
				return;
			}

			int responseCode = -1;
			try {
				// Reading the response code waits for the server to answer the finished body. A
				// failure here leaves the code at -1.
				responseCode = conn.getResponseCode();
				JeLog.i(TAG, "http response code: "+responseCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The streams are closed only after the response code is read. A failure while closing
			// jumps to the IOException handler below.
			if (fis != null) {
				fis.close();
				fis = null;
			}

			if (os != null) {
				os.close();
				os = null;
			}

			if (randomAccessFile != null) {
				randomAccessFile.close();
				randomAccessFile = null;
			}

			// Completion is judged by having read to the end of the file and by a successful
			// response code.
			if (dataLength == -1 && responseCode >= 200 && responseCode < 300) {// completed
				Log.d(TAG, "Transfer complete");
				mCacheFile.setStatus(7);
				if (monitor != null) {
					monitor.onComplete(mCacheFile);
				}
			} else {
				mCacheFile.setStatus(9);
				if (monitor != null) {
					JeLog.d(TAG, "upLoad onError, transfer not complete, response code " + responseCode);
					monitor.onError(mCacheFile);
				}
			}
		} catch (SocketTimeoutException e1) {
			// This handler must come before the IOException one because SocketTimeoutException is
			// a subclass. The 15-second connect and read timeouts both end up here.
			JeLog.e(TAG, " monitor is null "+(monitor == null)+" mTerminateFlag "+mTerminateFlag);
			JeLog.stackTrace(TAG, e1);

			try {
				if (fis != null) {
					fis.close();
				}
				if (os != null) {
					os.close();
				}
				if (randomAccessFile != null) {
					randomAccessFile.close();
				}
			} catch (IOException e2) {
				JeLog.d(TAG, "upLoad onError, stream close IOException");
			}
			mCacheFile.setStatus(9);
			if (monitor != null && mTerminateFlag == false) {
				JeLog.d(TAG, "upLoad onError, SocketTimeoutException");
				monitor.onError(mCacheFile);
			}
			return;
		} catch (MalformedURLException e) {
			// The URL constructor raises this before any stream is opened, so nothing needs
			// closing.
			JeLog.stackTrace(TAG, e);
			mCacheFile.setStatus(9);
			if (monitor != null && mTerminateFlag == false) {
				JeLog.d(TAG, "upLoad onError, MalformedURLException");
				monitor.onError(mCacheFile);
			}
			return;
		} catch (IOException e) {
			e.printStackTrace();
			// Errors while closing are swallowed so the status change and the error report below
			// still happen.
			try {
				if (fis != null) {
					fis.close();
				}
				if (os != null) {
					os.close();
				}
				if (randomAccessFile != null) {
					randomAccessFile.close();
				}
			} catch (IOException e2) {
				//do nothing
			}
			mCacheFile.setStatus(9);
			if (monitor != null && mTerminateFlag == false) {
				JeLog.d(TAG, "upLoad onError, IOException");
				monitor.onError(mCacheFile);
			}
			return;
		}
	}


	@Override
	public boolean executeUploadWithRetry(CacheFile cache,
			CacheFile.ITransferMonitor monitor, int retryTimes) {
		return false;
	}
	
	

}
