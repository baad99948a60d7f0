package com.renlelia.qixin.service;

import com.renlelia.qixin.pktextension.VersionExtension;
import com.renlelia.qixin.service.aidl.IVersionManager;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the server for the newest Android client version.
 */
public class VersionManager extends IVersionManager.Stub {

    private final XMPPConnection mConnection;

    public VersionManager(XMPPConnection connection) {
        mConnection = connection;
    }

    /**
     * The newest version the server offers, or null when it gives no answer.
     */
    @Override
    public Version checkVersion() {
        VersionExtension request = new VersionExtension();
        request.setTo("jeutils." + mConnection.getServiceName());
        IQ reply = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 10000L);
        if (!(reply instanceof VersionExtension) || reply.getType() == IQ.Type.ERROR) {
            return null;
        }
        VersionExtension v = (VersionExtension) reply;
        return new Version(v.getVersion(), v.getDownloadUrl(), v.getUpdateType(), v.getUpdateItems());
    }
}
