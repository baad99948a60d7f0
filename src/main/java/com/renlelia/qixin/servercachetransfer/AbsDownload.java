/*
 * Defines the contract for downloading a CacheFile from the server, with progress reported through
 * a CacheFile.ITransferMonitor. It fixes the status codes 1..10 and the URL query fragments
 * implementations share. The connection comes in through setConnection, and the three download
 * methods differ in whether they return a result and take a retry count.
 */
package com.renlelia.qixin.servercachetransfer;

import org.jivesoftware.smack.XMPPConnection;

public abstract class AbsDownload {
    private static final String TAG = AbsDownload.class.getSimpleName();

    public static final int DOWNLOAD_CONNECTING = 1;
    public static final int DOWNLOAD_CONNECTED = 2;
    public static final int DOWNLOAD_IN_PROGRESS = 3;
    public static final int DOWNLOAD_COMPLETE = 4;
    public static final int DOWNLOAD_TERMINATE = 5;
    public static final int DOWNLOAD_ERROR = 6;
    public static final int DOWNLOAD_OOM = 7;
    public static final int DOWNLOAD_NOT_EXIST = 8;
    public static final int DOWNLOAD_PAUSE = 9;
    public static final int DOWNLOAD_TOKEN_ERROR = 10;


    /**
     * Query-string fragments; TOKEN_PARAM is followed by the token value.
     */
    public static final String LARGE_PARAM = "thumbnail=large";
    public static final String MIDDLIE_PARAM = "thumbnail=middle";
    public static final String SMALL_PARAM = "thumbnail=small";
    public static final String TOKEN_PARAM = "token=";

    public abstract void setConnection(XMPPConnection connection);
    
    /**
     * Package-private, so only classes in this package can call or implement these methods.
     */
    abstract void doDownload(final CacheFile cache, final CacheFile.ITransferMonitor monitor);
    abstract boolean doDownloadWithResult(final CacheFile cache, final CacheFile.ITransferMonitor monitor);
    abstract boolean executeDownloadWithRetry(final CacheFile cache, final CacheFile.ITransferMonitor monitor, final int retry);
}
