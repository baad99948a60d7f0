/*
 * Downloads a server file over HTTP into the local path of a CacheFile. When the server honours a
 * Range request, it resumes from the bytes already on disk. doDownload queues a job on the
 * manager's shared pool, and that job calls executeDownloadWithRetry, which repeats downloadTask
 * until it succeeds, gets a 404 or finds the transfer paused or terminated. downloadTask writes
 * progress, speed and a numeric status into the CacheFile and calls monitor callbacks as it goes.
 * The pause and terminate flags read from the same CacheFile let another thread stop the copy loop
 * between reads. After the retries, doDownload maps the final state to one monitor callback.
 */
package com.renlelia.qixin.servercachetransfer;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.PrefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionHelper;

public class HttpDownload extends AbsDownload {

    private static final String TAG = HttpDownload.class.getSimpleName();
    /**
     * Used only to read the download token from preferences.
     */
    private Context mContext;

    /**
     * Supplies the shared thread pool that doDownload submits to.
     */
    private CacheTransferManager mTransferManager;
    /**
     * Passed to XMPPConnectionHelper when a download fails, and set through setConnection.
     */
    private XMPPConnection mConnection;

    public HttpDownload(Context context, CacheTransferManager transferManager) {
        mTransferManager = transferManager;
        mContext = context;
    }

    @Override
    public void doDownload(final CacheFile cache,
                           final CacheFile.ITransferMonitor monitor) {
        // The whole retry sequence and the final callback run on a pool thread. doDownload returns
        // at once, and monitor callbacks arrive off the caller's thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // At most three attempts; executeDownloadWithRetry decides when to stop early.
                boolean result = executeDownloadWithRetry(cache, monitor, 3);
                // Any failure except status 8, which downloadTask sets for a 404, is reported as a
                // connection error, including pauses and terminations.
                if (!result && cache.getStatus() != 8) {
                    XMPPConnectionHelper.notifyConnectionError(mConnection, new Exception(
                            "Http doDownload error"));
                }
                // The branches are checked in order, so only one callback fires. A terminated
                // transfer wins over a paused one, and a 404 wins over other failures. A 401
                // (status 10) and any status 6 failure land in onError.
                if (null != monitor && !result && cache.isTerminated())
                    monitor.onTerminate(cache);
                else if (null != monitor && !result && cache.isPaused())
                    monitor.onPause(cache);
                else if (null != monitor
                        && !result
                        && cache.getStatus() == 8)
                    monitor.onNotFound(cache);
                else if (null != monitor && !result)
                    monitor.onError(cache);
                else if (null != monitor && result)
                    monitor.onComplete(cache);
            }
        };

        mTransferManager.getExecutorService().submit(runnable);
    }

    @Override
    public boolean doDownloadWithResult(CacheFile cache, CacheFile.ITransferMonitor monitor) {
        return false;
    }


    @Override
    public boolean executeDownloadWithRetry(CacheFile cache,
                                            CacheFile.ITransferMonitor monitor, int retryTimes) {
        // Holds the result of the latest attempt, so true is returned only when an attempt
        // completed.
        boolean response = false;
        int i = 0;
        // Each pass is one attempt. With retryTimes 3 and every attempt ending in status 6,
        // downloadTask runs three times and false is returned.
        while (i < retryTimes) {
            i++;
            try {
                response = downloadTask(cache, monitor);
                // Retrying stops on success, on a 404 (status 8), or once the transfer has been
                // paused or terminated.
                if (response || cache.getStatus() == 8
                        || cache.isTerminated() || cache.isPaused()) {
                    break;
                }
            } catch (Exception e) {
                // After an unexpected exception, the next attempt runs straight from this handler
                // within the same count. An exception thrown by that call leaves the method.
                if (i < retryTimes) {
                    response = downloadTask(cache, monitor);
                    if (response || cache.getStatus() == 8) {
                        break;
                    }
                } else {
                    // On the last allowed attempt an exception just yields false.
                    response = false;
                }
            }
        }

        return response;
    }

    private boolean downloadTask(CacheFile cache, CacheFile.ITransferMonitor monitor) {
        boolean isCompeleted = false;
        URL url;
        int numRead = 0;
        byte[] buf = new byte[1024 * 128];
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        RandomAccessFile randomAccessFile = null;
        long start = 0;
        long end = 0;
        String downloadUrl = "";

        // Status 1 marks the connecting phase, and each outcome below overwrites it.
        cache.setStatus(1);
        if (null != monitor)
            monitor.onConnecting(cache);

        downloadUrl = cache.getFileaddr();
        // 替换下载地址的域名
        if (!TextUtils.isEmpty(downloadUrl)) {
            // The address is rewritten onto the current server domain on every attempt, while the
            // CacheFile keeps the stored address unchanged.
            downloadUrl = JeApplication.mServerAddr.replaceUrlDomain(downloadUrl);
        }

        try {

            // 请求参数里加上token值，做下载鉴权

            String tokenStr = "token=" + PrefUtils.getDownloadToken(mContext);
            // The token is added as one more query parameter. An address that already has a query,
            // such as .../f?id=1, gets &token=..., and any other address gets ?token=... appended.
            if (downloadUrl.contains("?"))
                downloadUrl = downloadUrl + "&" + tokenStr;
            else
                downloadUrl = downloadUrl + "?" + tokenStr;

            // The token value is masked before the URL is logged.
            Log.d(TAG, "downloadTask, urlString " + downloadUrl.replace(tokenStr, "token=***"));
            url = new URL(downloadUrl);

            conn = (HttpURLConnection) url.openConnection();

            // Android 4.0 以上关闭 keep-alive
            if ((Build.VERSION.SDK != null)
                    && (Build.VERSION.SDK_INT > 13)) {
                // On SDK levels above 13, this asks the server to close the connection after this
                // response instead of keeping it for reuse.
                conn.setRequestProperty("Connection", "close");
            }

            conn.setRequestProperty("Content-Type", "");
            conn.setRequestMethod("GET");

            conn.setDoInput(true);

            // 读取和连接超时均为30秒
            conn.setReadTimeout(30 * 1000);
            conn.setConnectTimeout(30 * 1000);

            // Whether bytes are already in the local file decides between resuming and a fresh
            // download.
            File tmpFile = new File(cache.getFilepath());
            long startPos = 0;
            if (tmpFile.exists()) {
                startPos = tmpFile.length();
                // This is the resume request. With 300000 bytes on disk the header is
                // bytes=300000-, which asks for the rest of the file; the stored file size is left
                // as the caller set it.
                conn.setRequestProperty("Range", "bytes=" + startPos + "-");
            } else {
                // With no local file, the size comes from Content-Length, and this call sends the
                // request to obtain it. HttpURLConnection reports -1 when the header is absent.
                long length = conn.getContentLength();
                // 刷新服务端下发的长度
                cache.setFilesize(length);
            }

            // Codes below 400 all count as success, which covers both 200 and a 206 partial answer
            // to the Range request.
            int responseCode = conn.getResponseCode();
            JeLog.d(TAG, "http dowload responseCode " + responseCode);
            if (responseCode == 404) {
                // 404表示文件不存在
                cache.setStatus(8);
                return isCompeleted;
            } else if (responseCode == 401) {
                // 401 未授权
                cache.setStatus(10);
                return isCompeleted;
            } else if (responseCode >= 400 && responseCode < 700) {
                // 其余 4xx-6xx 视为错误
                cache.setStatus(6);
                return isCompeleted;
            } else {
                cache.setStatus(2);
                // A 200 to a Range request carries the whole file. Zeroing startPos sends the copy
                // into the FileOutputStream branch below, which truncates the file and rewrites it
                // from byte 0.
                if (startPos > 0 && responseCode == HttpURLConnection.HTTP_OK) {
                    // 服务端未按 Range 返回部分内容，从头重新写入
                    startPos = 0;
                }

                if (null != monitor)
                    monitor.onUpdate(cache);

                long numWritten = 0;
                start = System.currentTimeMillis();
                long prev = start;
                is = conn.getInputStream();
                // Resume branch: RandomAccessFile keeps the existing bytes and writes the new ones
                // after them.
                if (startPos > 0) {
                    randomAccessFile = new RandomAccessFile(tmpFile, "rw");
                    // The read happens before the termination check, so the loop ends either at
                    // end of stream, leaving numRead at -1, or once terminated. The checks after
                    // the try tell these apart.
                    while ((numRead = is.read(buf)) != -1
                            && !cache.isTerminated()) {

                        // A pause sets status 3 and sends one last onWrite. The status becomes 9
                        // after the streams are closed.
                        if (cache.isPaused()) {
                            // 被暂停
                            cache.setStatus(3);
                            if (null != monitor)
                                monitor.onWrite(cache);
                            break;
                        }

                        // startPos is both the write position and the running total, so progress
                        // includes the bytes kept from earlier attempts.
                        randomAccessFile.seek(startPos);
                        randomAccessFile.write(buf, 0, numRead);
                        startPos += numRead;
                        double tmpProgress = cache.calcProgress(startPos);

                        // Progress is stored and reported only after it grows by more than 0.05 or
                        // reaches 1.0. If 0.10 is stored, a new 0.14 is skipped and 0.16 is stored
                        // and passed to onWrite.
                        if (tmpProgress - cache.getProgress() > 0.05
                                || tmpProgress == 1.0) {
                            cache.setProgress(tmpProgress);
                            end = System.currentTimeMillis();
                            cache.setEscapeTime(end - start);
                            double tmpTime = (end - prev);
                            // Speed uses only the last chunk over the time since the previous
                            // report, in bytes/1000 per second. For example, 131072 bytes over 500
                            // ms gives 131.072 / 0.5 = 262.144.
                            double tmpSpeed = (double) numRead / 1000
                                    / (double) (tmpTime / 1000);
                            cache.setSpeed(tmpSpeed);
                            prev = end;

                            cache.setStatus(3);
                            if (null != monitor)
                                monitor.onWrite(cache);
                        }
                    }
                } else {
                    // Fresh branch: FileOutputStream creates or truncates the file, and numWritten
                    // counts from 0, so progress is measured against the whole file.
                    fos = new FileOutputStream(cache.getFilepath());
                    while ((numRead = is.read(buf)) != -1
                            && !cache.isTerminated()) {

                        if (cache.isPaused()) {
                            // 被暂停
                            cache.setStatus(3);
                            if (null != monitor)
                                monitor.onWrite(cache);
                            break;
                        }

                        fos.write(buf, 0, numRead);
                        numWritten += numRead;
                        double tmpProgress = cache.calcProgress(numWritten);
                        if (tmpProgress - cache.getProgress() > 0.05
                                || tmpProgress == 1.0) {
                            cache.setProgress(tmpProgress);
                            end = System.currentTimeMillis();
                            cache.setEscapeTime(end - start);
                            double tmpTime = (end - prev);
                            double tmpSpeed = (double) numRead / 1000
                                    / (double) (tmpTime / 1000);
                            cache.setSpeed(tmpSpeed);
                            prev = end;

                            cache.setStatus(3);
                            if (null != monitor)
                                monitor.onWrite(cache);
                        }
                    }
                }
            }

            // Streams are closed here on the normal path, and the status checks after the try run
            // only after this cleanup.
            if (null != fos) {
                fos.close();
                fos = null;
            }
            if (null != is) {
                is.close();
                is = null;
            }
            if (null != randomAccessFile) {
                randomAccessFile.close();
                randomAccessFile = null;
            }
        } catch (MalformedURLException e) {
            // Every caught failure sets status 6 and returns false. Status 6 does not stop
            // executeDownloadWithRetry, so the attempt repeats while tries remain.
            JeLog.d(TAG, "download onError, MalformedURLException");
            JeLog.stackTrace(TAG, e);
            cache.setStatus(6);
            return isCompeleted;
        } catch (SocketTimeoutException e) {
            // Streams opened before the timeout are closed here, and a failure while closing is
            // only logged.
            JeLog.stackTrace(TAG, e);
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } catch (IOException e1) {
                JeLog.d(TAG, "download onError, stream close IOException");
            }
            cache.setStatus(6);
            JeLog.d(TAG, "download onError, SocketTimeoutException");
            return isCompeleted;
        } catch (IOException e) {
            // Same cleanup as the timeout case, except that close failures are ignored.
            e.printStackTrace();
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } catch (IOException e1) {
            }
            cache.setStatus(6);
            JeLog.d(TAG, "download onError, IOException");
            return isCompeleted;
        }

        // Termination and pause are checked before completion, so a transfer stopped mid-stream
        // ends in status 5 or 9, not in 4 or 6.
        if (cache.isTerminated()) {
            // 调用了terminate停止
            cache.setStatus(5);
            return isCompeleted;
        } else if (cache.isPaused()) {
            // 暂停
            cache.setStatus(9);
            return isCompeleted;
        } else {
            try {
                JeLog.i(TAG, "http response code: " + conn.getResponseCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // numRead is -1 only when the last read reached end of stream. Any other value means
            // the loop left early, so the download is treated as incomplete with status 6.
            if (numRead == -1) {
                cache.setStatus(4);
                isCompeleted = true;
            } else {
                cache.setStatus(6);
                JeLog.d(TAG, "download onError, numRead is not -1, download not complete");
                return isCompeleted;
            }
        }

        return isCompeleted;
    }

    @Override
    public void setConnection(XMPPConnection connection) {
        mConnection = connection;
    }

}
