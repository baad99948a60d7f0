/*
 * Sends one version query to the jeutils service and waits for the reply. It records in shared
 * preferences whether an upgrade is due, then returns the offered version for the caller to show.
 */
package com.renlelia.qixin.service;

import android.content.Context;

import com.renlelia.qixin.pktextension.VersionExtension;
import com.renlelia.qixin.service.aidl.IVersionManager;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.VersionUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the server for the newest Android client version.
 */
public class VersionManager extends IVersionManager.Stub {

    private final Context mContext;
    private final XMPPConnection mConnection;

    public VersionManager(Context context, XMPPConnection connection) {
        mContext = context;
        mConnection = connection;
    }

    /**
     * The newest version the server offers, or null when it gives no answer. Whether it differs
     * from this app's version is stored as the start's check stores it.
     */
    @Override
    public Version checkVersion() {
        VersionExtension request = new VersionExtension();
        request.setTo("jeutils." + mConnection.getServiceName());
        IQ reply = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 10000L);
        // A missing reply, a reply of another type or an error reply returns null before any
        // preference is written. In that case the stored flags keep their last values.
        if (!(reply instanceof VersionExtension) || reply.getType() == IQ.Type.ERROR) {
            return null;
        }
        VersionExtension v = (VersionExtension) reply;
        // needUpgrade compares the offered version string with this app's own version.
        boolean newer = VersionUtils.needUpgrade(mContext, v.getVersion());
        // The flag and the version are written together. When no upgrade is due, the stored
        // version is cleared to empty, so the two always agree.
        SharePrefUtils.setHasNewVersion(mContext, newer);
        SharePrefUtils.setNewVersion(mContext, newer ? v.getVersion() : "");
        return new Version(v.getVersion(), v.getDownloadUrl(), v.getUpdateType(), v.getUpdateItems());
    }
}
