/*
 * Defines the contract for uploading a CacheFile to the server, reporting to a
 * CacheFile.ITransferMonitor. Codes 1..3 cover applying for an address, 4..10 the transfer itself,
 * and 11 marks an upload that is not needed. Implementations receive the XMPP connection and a
 * CacheTransferManager through setters.
 */
package com.renlelia.qixin.servercachetransfer;

import org.jivesoftware.smack.XMPPConnection;

public abstract class AbsUpload {
    private static final String TAG = AbsUpload.class.getSimpleName();
    /**
     * ApplyUploadFactory returns only UPLOAD_COMPLETE or UPLOAD_ERROR from its address requests.
     */
    public static final int UPLOAD_APPLYING = 1;
    public static final int UPLOAD_APPLIED = 2;
    public static final int UPLOAD_APPLY_ERROR = 3;
    public static final int UPLOAD_CONNECTING = 4;
    public static final int UPLOAD_CONNECTED = 5;
    public static final int UPLOAD_IN_PROGRESS = 6;
    public static final int UPLOAD_COMPLETE = 7;
    public static final int UPLOAD_TERMINATE = 8;
    public static final int UPLOAD_ERROR = 9;
    public static final int UPLOAD_OOM = 10;
    public static final int UPLOAD_NOT_NEED = 11;
    
    public abstract void setConnection(XMPPConnection connection);
    
    public abstract void setTransferManager(CacheTransferManager mTransferManager);
    
    public abstract void applyUploadAddr(final CacheFile cache, final CacheFile.ITransferMonitor monitor);
    
    public abstract void doUpload(final CacheFile cache, final CacheFile.ITransferMonitor monitor);
    public abstract boolean doUploadWithResult(final CacheFile cache, final CacheFile.ITransferMonitor monitor);
    public abstract boolean executeUploadWithRetry(final CacheFile cache, final CacheFile.ITransferMonitor monitor, final int retry);
}
