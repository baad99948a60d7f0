/*
 * Uploads a local cached file to a chat room in two stages: an XMPP IQ GET to the conference
 * service asks for an upload address, then the file is streamed to that address with an HTTP PUT.
 * doUpload submits both stages to the transfer manager's executor, so they run off the caller's
 * thread. The address stage runs only while no bytes have been sent, and the PUT stage runs for a
 * resumed upload or when the address stage left status 2. All progress, status, speed and error
 * state is written onto the CacheFile and reported through the optional monitor. The transfer
 * manager and connection must be set, by constructor or setters, before doUpload is called.
 */
package com.renlelia.qixin.servercachetransfer;

import android.os.Build;
import android.util.Log;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.pktextension.SendChatRoomSharedApply;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

public class HttpPutUploadShared extends AbsUpload {
    private final static String TAG = HttpPutUploadShared.class.getSimpleName();

    /**
     * Set true only when a terminated upload had a monitor and cleared at the start of each
     * uploadTask; the catch blocks check it so onError never follows onTerminate for the same run.
     */
    private boolean mTerminateFlag = false;
    private CacheTransferManager mTransferManager;
    private XMPPConnection mConnection;

    /**
     * Leaves the manager and connection null, so setTransferManager and setConnection must be
     * called before doUpload, which dereferences both.
     */
    public HttpPutUploadShared() {
    }
    
    public HttpPutUploadShared(CacheTransferManager transferManager,
            XMPPConnection connection) {
        super();
        this.mTransferManager = transferManager;
        this.mConnection = connection;
    }
    
    @Override
    public void setTransferManager(CacheTransferManager transferManager) {
        mTransferManager = transferManager;
    }
    
    @Override
    public void setConnection(XMPPConnection connection) {
        mConnection = connection;
    }
    
    @Override
    public void doUpload(final CacheFile cache,
            final CacheFile.ITransferMonitor monitor) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt during this 100 ms pause is only printed; the upload still goes
                    // ahead.
                    Thread.sleep(100); 
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A transfersize above zero means bytes were already sent, so the address request
                // is skipped and the upload resumes with the address already on the cache.
                if (cache.getTransfersize() <= 0) {
                    applyUploadAddr(cache, monitor);
                }
                JeLog.d(TAG, "after applying upload address, status: "
                        + cache.getStatus());
                // Status 2 is set by applyUploadAddr only after it stores an upload URL; its other
                // outcomes (3 on error, 7 when no upload is needed) leave transfersize at 0 and
                // skip the PUT.
                if (cache.getTransfersize() > 0 || cache.getStatus() == 2) {
                    uploadTask(cache, monitor);
                }
            }
        };
        // The returned Future is discarded, so an exception thrown inside run is never reported to
        // the caller.
        mTransferManager.getExecutorService().submit(runnable);
    }

    @Override
    public boolean doUploadWithResult(CacheFile cache,
            CacheFile.ITransferMonitor monitor) {
        return false;
    }

    @Override
    public boolean executeUploadWithRetry(CacheFile cache,
            CacheFile.ITransferMonitor monitor, int maxRetry) {
        return false;
    }
    
    @Override
    public void applyUploadAddr(CacheFile cache, CacheFile.ITransferMonitor monitor) {
        // Send Apply Upload Address Request
        SendChatRoomSharedApply addrExt = new SendChatRoomSharedApply();
        // The request carries the room JID, encoded file name, size and digest, and goes to
        // "jeconference." plus the connection's service name.
        addrExt.setType(IQ.Type.GET);
        addrExt.setChatRoomJid(cache.getReceiver());
        addrExt.setName(Utils.encodeFileNameString(cache.getFilename()));
        addrExt.setFilesize(cache.getFilesize());
        addrExt.setFrom(mConnection.getUser());
        addrExt.setTo("jeconference." + mConnection.getServiceName());
        addrExt.setDigest(cache.getDigest());
        JeLog.v(TAG, addrExt.toXML());
        // Status 1 and onUpdate happen before the blocking send, so the monitor can show the
        // request in flight while this executor thread waits.
        cache.setStatus(1);

        if (monitor != null) monitor.onUpdate(cache);

        IQ response = Utils.syncSendIQWithRetry(mConnection, addrExt, IQ.Type.GET, 3, 10000);

        // A null reply and an IQ error reply are handled the same way: status 3 and onError.
        if (response != null && response.getType() != IQ.Type.ERROR) {
            // The cast assumes the reply is a SendChatRoomSharedApply; any other IQ class would
            // throw ClassCastException inside the executor task.
            addrExt = (SendChatRoomSharedApply)response;
            JeLog.v(TAG, "isNeedUpload: " + addrExt.isNeedUpload());
            // When the server reports no upload is needed, the cache gets status 7 and the
            // server's URL as given, without the domain replacement used in the upload branch.
            if (!addrExt.isNeedUpload()) {
                cache.setStatus(7);
                cache.setFileId(addrExt.getFileid());
                cache.setFileaddr(addrExt.getUploadUrl());
                if (monitor != null) monitor.onNotNeedUpload(cache);
            } else {
                JeLog.v(TAG, "orig addr: " + addrExt.getUploadUrl());
                String tmpUrl = addrExt.getUploadUrl();
                if (tmpUrl != null) {
                    // Only this rewritten URL is stored, and it is what uploadTask later opens.
                    String actUrl = JeApplication.mServerAddr.replaceUrlDomain(tmpUrl);
                    JeLog.v(TAG, "actual addr: " + actUrl);
                    cache.setFileaddr(actUrl);
                    cache.setFileId(addrExt.getFileid());
                    cache.setStatus(2);
                    if (monitor != null) monitor.onUpdate(cache);
                } else {
                    JeLog.d(TAG, "ApplyUploadAddr, url is null");
                    cache.setStatus(3);
                    if (monitor != null) monitor.onError(cache);
                }
            }
        } else {
            JeLog.d(TAG, "ApplyUploadAddr iq response timeout");
            cache.setStatus(3);
            if (monitor != null) monitor.onError(cache);
        }
    }

    void uploadTask(CacheFile cache, CacheFile.ITransferMonitor monitor) {
        URL url;
        byte[] buf;
        int numRead = 0;
        InputStream fis = null;
        RandomAccessFile randomAccessFile = null;
        OutputStream os = null;
        try {
            // Prepare the HttpURLConnection
            mTerminateFlag = false;
            cache.setStatus(4);

            if (monitor != null)  monitor.onConnecting(cache);

            url = new URL(cache.getFileaddr());
            buf = new byte[1024 * 128]; // 128K

            // Open a HTTP connection to the URL
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "");
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setReadTimeout(15 * 1000);
            conn.setConnectTimeout(15 * 1000);

            // send the file
            cache.setStatus(5);

            // For a resume the body holds only the remaining bytes: filesize 1,000,000 with
            // transfersize 400,000 gives 600,000, matching the slice read from offset 400,000
            // below.
            long contentLength = cache.getTransfersize() > 0
                    ? cache.getFilesize() - cache.getTransfersize() : cache.getFilesize();

            // set 'Connection: close' in header for Android API > 13
            if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
                conn.setRequestProperty("Connection", "close");
            }

            conn.setRequestProperty("Content-Length",
                    String.valueOf(contentLength));
            // The int cast keeps only lengths up to Integer.MAX_VALUE intact.
            conn.setFixedLengthStreamingMode((int) contentLength);


            long tranSize = cache.getTransfersize();
            long totalSize = 0;

            if (tranSize > 0) {
                totalSize = tranSize;
                // For the example above the header reads "bytes=400000-".
                conn.setRequestProperty("Range", "bytes=" + totalSize + "-");
            }

            double tmpProgress;
            double tmpSpeed;
            long startTime = System.currentTimeMillis();
            // Marks the time of the last progress report, so each speed figure covers only the
            // interval since that report.
            long startTimePerCache = startTime;
            long endTime = 0;

            os = conn.getOutputStream();
            fis = new FileInputStream(cache.getFilepath());

            // A fresh upload reads from the start through fis; a resume seeks a RandomAccessFile
            // instead, though fis is opened in both cases.
            if (totalSize <= 0) {
                // The terminate check runs after each read, so a loop stopped by termination
                // leaves numRead at 0 or more, never -1.
                while ((numRead = fis.read(buf)) != -1 && !cache.isTerminated()) {
                    os.write(buf, 0, numRead);
                    totalSize += numRead;
                    tmpProgress = cache.calcProgress(totalSize);

                    // Reports only when progress grows by more than 0.05 or reaches 1; with 128K
                    // chunks of a 10 MB file each chunk adds about 1.25%, so roughly every fifth
                    // chunk is reported.
                    if (tmpProgress - cache.getProgress() > 0.05 || tmpProgress == 1) {
                        cache.setProgress(tmpProgress);
                        cache.setTransfersize(totalSize);
                        endTime = System.currentTimeMillis();
                        cache.setEscapeTime(endTime - startTime);
                        // Speed divides only the latest chunk's bytes, in thousands, by seconds
                        // since the last report: 131,072 bytes over 500 ms gives 131.072 / 0.5 =
                        // 262.144; equal timestamps give Infinity.
                        tmpSpeed = ((double) numRead / 1000) /
                                ((double) (endTime - startTimePerCache) / 1000);
                        cache.setSpeed(tmpSpeed);
                        startTimePerCache = endTime;
                        cache.setStatus(6);

                        if (monitor != null) monitor.onWrite(cache);
                    }
                }
            } else {
                randomAccessFile = new RandomAccessFile(cache.getFilepath(), "r");
                // Skips exactly the bytes sent before, so the body starts where the earlier upload
                // stopped.
                randomAccessFile.seek(totalSize);

                while ((numRead = randomAccessFile.read(buf)) != -1 && !cache.isTerminated()) {
                    os.write(buf, 0, numRead);
                    totalSize += numRead;
                    tmpProgress = cache.calcProgress(totalSize);

                    if (tmpProgress - cache.getProgress() > 0.05 || tmpProgress == 1) {
                        cache.setProgress(tmpProgress);
                        cache.setTransfersize(totalSize);
                        endTime = System.currentTimeMillis();
                        cache.setEscapeTime(endTime - startTime);
                        tmpSpeed = ((double) numRead / 1000) /
                                ((double) (endTime - startTimePerCache) / 1000);
                        cache.setSpeed(tmpSpeed);
                        startTimePerCache = endTime;
                        cache.setStatus(6);

                        if (monitor != null) monitor.onWrite(cache);
                    }
                }
            }

            // A terminated upload returns here with status 8 and never reads the HTTP response, so
            // neither onComplete nor onError is called.
            if (cache.isTerminated()) {
                cache.setStatus(8);

                if (monitor != null) {
                    monitor.onTerminate(cache);
                    mTerminateFlag = true;
                }
                if (fis != null) {
                    fis.close();
                    fis = null;
                }
                if (os != null) {
                    os.close();
                    os = null;
                }
                return;
            }

            // Reading the response code completes the PUT exchange. A non-2xx code or a failure
            // here makes the upload count as failed.
            boolean responseOk = false;
            try {
                // Log the HTTP response code
                int responseCode = conn.getResponseCode();
                JeLog.i(TAG, "http response code: " + responseCode);
                responseOk = responseCode >= 200 && responseCode < 300;
            } catch (Exception x) {
                x.printStackTrace();
            }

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
            // numRead is -1 only when the whole file has been read
            if (numRead == -1 && responseOk) {
                Log.d(TAG, "Transfer complete");
                cache.setStatus(7);

                if (monitor != null)
                    monitor.onComplete(cache);
            } else {
                // The loop stopped before end of file without a terminate, or the server did not
                // accept the PUT, so the upload counts as failed.
                cache.setStatus(9);

                // With no monitor the failure shows only as status 9, without a log line.
                if (monitor != null) {
                    JeLog.d(TAG,
                            "upLoad onError, numRead is not -1, transfer not complete");
                    monitor.onError(cache);
                }
            }
        } catch (MalformedURLException e) {
            // Only new URL throws this, before any stream is opened, so there is nothing to close
            // here.
            JeLog.stackTrace(TAG, e);
            cache.setStatus(9);

            // mTerminateFlag is set only by a terminate that had a monitor, and it is cleared
            // when each upload starts.
            if (monitor != null && !mTerminateFlag) {
                JeLog.d(TAG, "upLoad onError, MalformedURLException");
                monitor.onError(cache);
            }
        } catch (SocketTimeoutException e) {
            // Raised by the 15-second connect or read timeouts; it extends IOException, so this
            // catch must stay ahead of the general one.
            JeLog.e(TAG, "monitor is null " + (monitor == null) + " mTerminateFlag " + mTerminateFlag);
            JeLog.stackTrace(TAG, e);
            // Streams already closed on the normal path were set to null and are skipped here.
            try {
                if (fis != null)
                    fis.close();
                if (os != null)
                    os.close();
                if (randomAccessFile != null)
                    randomAccessFile.close();
            } catch (IOException e1) {
                JeLog.d(TAG, "upLoad onError, stream close IOException");
            }
            cache.setStatus(9);

            if (monitor != null && !mTerminateFlag) {
                JeLog.d(TAG, "upLoad onError, SocketTimeoutException");
                monitor.onError(cache);
            }
        } catch (IOException e) {
            // Covers other I/O failures, such as a missing file at the FileInputStream
            // constructor; errors while closing are ignored.
            e.printStackTrace();
            try {
                if (fis != null)
                    fis.close();
                if (os != null)
                    os.close();
                if (randomAccessFile != null)
                    randomAccessFile.close();
            } catch (IOException e1) {
            }
            cache.setStatus(9);

            // If os.close throws in the terminate path, the flag is already true, so this catch
            // sets status 9 but does not call onError after onTerminate.
            if (monitor != null && !mTerminateFlag) {
                JeLog.d(TAG, "upLoad onError, IOException");
                monitor.onError(cache);
            }
        }

    }

}
