/*
 * Asks the server where to upload a CacheFile and records the answer on it. getApplyUploadResult
 * picks a request by cache type, and each request fills an IQ extension with the encoded file
 * name, size and sender, then sends it synchronously. Every request uses retries, except an
 * offline file whose receiver is the user. A reply either says no upload is needed, and then the
 * existing file id and URL are stored. Otherwise the upload URL is stored after
 * JeApplication.mServerAddr.replaceUrlDomain rewrites it. Results are AbsUpload.UPLOAD_COMPLETE or
 * AbsUpload.UPLOAD_ERROR; everything else goes through the CacheFile's setters.
 */
package com.renlelia.qixin.servercachetransfer;

import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.pktextension.SendChatRoomSharedApply;
import com.renlelia.qixin.pktextension.SendFileUploadApply;
import com.renlelia.qixin.pktextension.TempFileUploadApply;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * ApplyUpload工厂类
 * 
 */
public class ApplyUploadFactory {
    private static final String TAG = ApplyUploadFactory.class.getSimpleName();

    /**
     * Type 1 goes to applyUploadOfflineFile, 2 and 3 to applyUploadTmpAddr, 33 to
     * applyUploadChatRoomShared and 5 to applyUploadAddr; any other type sends nothing and returns
     * UPLOAD_COMPLETE.
     */
    public static int getApplyUploadResult(CacheFile mCacheFile,
            XMPPConnection mConnection) {
        int mResultState = AbsUpload.UPLOAD_COMPLETE;

        switch (mCacheFile.getCacheType()) {
            case 1:
                mResultState = applyUploadOfflineFile(mCacheFile, mConnection);
                break;
            case 2:
            case 3:
                mResultState = applyUploadTmpAddr(mCacheFile, mConnection);
                break;
            case 33:
                mResultState = applyUploadChatRoomShared(mCacheFile,
                        mConnection);
                break;
            case 5:
                mResultState = applyUploadAddr(mCacheFile, mConnection);
                break;
            default:
                break;
        }
        return mResultState;
    }

    /**
     * Sets cache type, high-quality flag and digest, then a MIME type by cache type: image/ plus
     * the encoded name's extension for 3, audio/amr for 2, application/octet-stream for 4, none
     * otherwise.
     */
    public static int applyUploadTmpAddr(CacheFile mCacheFile,
            XMPPConnection mConnection) {
        int mResultState = AbsUpload.UPLOAD_COMPLETE;
        TempFileUploadApply addrExt = new TempFileUploadApply();
        addrExt.setType(IQ.Type.GET);
        addrExt.seCacheType(mCacheFile.getCacheType());
        addrExt.setName(Utils.encodeFileNameString(mCacheFile.getFilename()));
        addrExt.setFilesize(mCacheFile.getFilesize());
        addrExt.setFrom(mConnection.getUser());
        // Addressed to the jeVFS subdomain of the connected service, e.g. jeVFS.example.com for
        // service example.com.
        addrExt.setTo("jeVFS." + mConnection.getServiceName());
        addrExt.setHighQuality(mCacheFile.isHighQuality());
        addrExt.setDigest(mCacheFile.getDigest());
        if (mCacheFile.getCacheType() == 3) {
            addrExt.setDigest(mCacheFile.getDigest());
            addrExt.setMimeType("image/"
                    + FileManageUtil.getExtensionNameNoDot(addrExt.getName()));
        } else if (mCacheFile.getCacheType() == 2) {
            addrExt.setMimeType("audio/amr");
        } else if (mCacheFile.getCacheType() == 4) {
            addrExt.setMimeType("application/octet-stream");
        }

        JeLog.v(TAG, addrExt.toXML());
        IQ response = Utils.syncSendIQWithRetry(mConnection, addrExt,
                IQ.Type.GET, 3, 10000);
        // A null reply or an IQ of type ERROR returns UPLOAD_ERROR before mCacheFile is changed.
        if ((response == null) || (response.getType() == IQ.Type.ERROR)) {
            JeLog.d(TAG, "ApplyUploadAddr iq response timeout");
            mResultState = AbsUpload.UPLOAD_ERROR;
            return mResultState;

        } else {
            // The reply must be the same extension type, or the cast throws ClassCastException.
            addrExt = (TempFileUploadApply) response;
            // File already on the server: the returned URL is stored, unrewritten, as both the
            // file address and the source URL.
            if (!addrExt.isNeedUpload()) {
                mCacheFile.setFileId(addrExt.getFileid());
                mCacheFile.setFileaddr(addrExt.getUploadUrl());
                mCacheFile.setSrcUrl(addrExt.getUploadUrl());
            } else {
                String tmpUrl = addrExt.getUploadUrl();
                if (tmpUrl != null) {
                    // Only the upload URL goes through replaceUrlDomain, and the file id is stored
                    // only when a URL came back; a missing URL gives UPLOAD_ERROR.
                    String actUrl = JeApplication.mServerAddr
                            .replaceUrlDomain(tmpUrl);
                    JeLog.v(TAG, "actual addr: " + actUrl);
                    mCacheFile.setFileaddr(actUrl);
                    mCacheFile.setFileId(addrExt.getFileid());
                } else {
                    mResultState = AbsUpload.UPLOAD_ERROR;
                }
            }
            return mResultState;
        }
    }

    /**
     * Follows the same reply handling as applyUploadTmpAddr, but always sends an image MIME type
     * and no digest or quality flag.
     */
    public static int applyUploadAddr(CacheFile mCacheFile,
            XMPPConnection mConnection) {
        int mResultState = AbsUpload.UPLOAD_COMPLETE;
        TempFileUploadApply addrExt = new TempFileUploadApply();
        addrExt.setType(IQ.Type.GET);
        addrExt.setName(Utils.encodeFileNameString(mCacheFile.getFilename()));
        addrExt.setFilesize(mCacheFile.getFilesize());
        addrExt.setFrom(mConnection.getUser());
        addrExt.setTo("jeVFS." + mConnection.getServiceName());
        addrExt.setMimeType("image/"
                + FileManageUtil.getExtensionNameNoDot(addrExt.getName()));
        addrExt.seCacheType(mCacheFile.getCacheType());

        JeLog.v(TAG, addrExt.toXML());
        IQ response = Utils.syncSendIQWithRetry(mConnection, addrExt,
                IQ.Type.GET, 3, 10000);
        if ((response == null) || (response.getType() == IQ.Type.ERROR)) {
            JeLog.d(TAG, "ApplyUploadAddr iq response timeout");
            mResultState = AbsUpload.UPLOAD_ERROR;
            return mResultState;
        } else {
            addrExt = (TempFileUploadApply) response;
            JeLog.v(TAG, "isNeedUpload: " + addrExt.isNeedUpload());
            if (!addrExt.isNeedUpload()) {
                mCacheFile.setFileId(addrExt.getFileid());
                mCacheFile.setFileaddr(addrExt.getUploadUrl());
                mCacheFile.setSrcUrl(addrExt.getUploadUrl());
            } else {
                String tmpUrl = addrExt.getUploadUrl();
                if (tmpUrl != null) {
                    String actUrl = JeApplication.mServerAddr
                            .replaceUrlDomain(tmpUrl);
                    mCacheFile.setFileaddr(actUrl);
                    mCacheFile.setFileId(addrExt.getFileid());

                } else {
                    mResultState = AbsUpload.UPLOAD_ERROR;
                }
            }
            return mResultState;
        }
    }

    /**
     * Addressed to the jeconference subdomain and names the chat room by the file's receiver; no
     * MIME type or cache type is sent.
     */
    public static int applyUploadChatRoomShared(CacheFile mCacheFile,
            XMPPConnection mConnection) {
        int mResultState = AbsUpload.UPLOAD_COMPLETE;
        SendChatRoomSharedApply addrExt = new SendChatRoomSharedApply();
        addrExt.setType(IQ.Type.GET);
        addrExt.setChatRoomJid(mCacheFile.getReceiver());
        addrExt.setName(Utils.encodeFileNameString(mCacheFile.getFilename()));
        addrExt.setFilesize(mCacheFile.getFilesize());
        addrExt.setFrom(mConnection.getUser());
        addrExt.setTo("jeconference." + mConnection.getServiceName());
        addrExt.setDigest(mCacheFile.getDigest());
        JeLog.v(TAG, addrExt.toXML());
        IQ response = Utils.syncSendIQWithRetry(mConnection, addrExt,
                IQ.Type.GET, 3, 10000);
        if ((response == null) || (response.getType() == IQ.Type.ERROR)) {
            JeLog.d(TAG, "ApplyUploadAddr iq response timeout");
            mResultState = AbsUpload.UPLOAD_ERROR;
            return mResultState;

        } else {
            addrExt = (SendChatRoomSharedApply) response;
            if (!addrExt.isNeedUpload()) {
                mCacheFile.setFileId(addrExt.getFileid());
                mCacheFile.setFileaddr(addrExt.getUploadUrl());
                mCacheFile.setSrcUrl(addrExt.getUploadUrl());
            } else {
                String tmpUrl = addrExt.getUploadUrl();
                if (tmpUrl != null) {
                    String actUrl = JeApplication.mServerAddr
                            .replaceUrlDomain(tmpUrl);
                    JeLog.v(TAG, "actual addr: " + actUrl);
                    mCacheFile.setFileaddr(actUrl);
                    mCacheFile.setFileId(addrExt.getFileid());
                } else {
                    mResultState = AbsUpload.UPLOAD_ERROR;
                }
            }
            return mResultState;
        }
    }

    /**
     * Sends the receiver and the file's original URL along with the name and size.
     */
    public static int applyUploadOfflineFile(final CacheFile mCacheFile,
            XMPPConnection mConnection) {
        int mResultState = AbsUpload.UPLOAD_COMPLETE;
        SendFileUploadApply addrExt = new SendFileUploadApply();

        addrExt.setType(IQ.Type.GET);
        addrExt.setName(Utils.encodeFileNameString(mCacheFile.getFilename()));
        addrExt.setFilesize(mCacheFile.getFilesize());
        addrExt.setFrom(mConnection.getUser());
        addrExt.setTo("jeVFS." + mConnection.getServiceName());
        addrExt.setReceiver(mCacheFile.getReceiver());
        addrExt.setUploadUrl(mCacheFile.getOriginalURL());

        IQ response = null;
        // When the receiver's bare address equals the user's (resources stripped, so a@x/phone
        // matches a@x/pc), the digest is emptied and the IQ goes out once with a 30000 ms timeout;
        // otherwise the real digest is sent through syncSendIQWithRetry with 3 and 15000.
        if (mConnection != null
                && !TextUtils.isEmpty(mCacheFile.getReceiver())
                && StringUtils.parseBareAddress(mCacheFile.getReceiver())
                        .equals(
                                StringUtils.parseBareAddress(mConnection
                                        .getUser()))) {
            addrExt.setDigest("");
            response = Utils.syncSendIQ(mConnection, addrExt, IQ.Type.GET, 30000L);
        } else {
            addrExt.setDigest(mCacheFile.getDigest());
            response = Utils.syncSendIQWithRetry(mConnection, addrExt,
                    IQ.Type.GET, 3, 15000);
        }
        // Logged after sending, so the output shows the digest that was actually used.
        JeLog.v(TAG, addrExt.toXML());
        if ((response == null) || (response.getType() == IQ.Type.ERROR)) {
            JeLog.d(TAG, "ApplyUploadAddr iq response timeout");
            mResultState = AbsUpload.UPLOAD_ERROR;
            return mResultState;
        } else {
            addrExt = (SendFileUploadApply) response;

            // The reply is handled as in the other request methods: stored URL when no upload is
            // needed, rewritten address otherwise.
            if (!addrExt.isNeedUpload()) {
                mCacheFile.setFileId(addrExt.getFileid());
                mCacheFile.setFileaddr(addrExt.getUploadUrl());
                mCacheFile.setSrcUrl(addrExt.getUploadUrl());
            } else {
                String tmpUrl = addrExt.getUploadUrl();
                if (tmpUrl != null) {
                    String actUrl = JeApplication.mServerAddr
                            .replaceUrlDomain(tmpUrl);
                    mCacheFile.setFileaddr(actUrl);
                    mCacheFile.setFileId(addrExt.getFileid());
                } else {
                    mResultState = AbsUpload.UPLOAD_ERROR;
                }
            }
            return mResultState;
        }
    }
}
