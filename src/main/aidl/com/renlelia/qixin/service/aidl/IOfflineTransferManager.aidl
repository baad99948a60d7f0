package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.aidl.IOfflineTransfer;
import com.renlelia.qixin.service.aidl.ISessionManager;

interface IOfflineTransferManager {
    IOfflineTransfer getTransfer(String peer);
    void destroyTransfer(String peer);
    void applyDonwloadToken();
    boolean getOfflineFiles(ISessionManager sessionManager, String peer, String timeStamp, int type);
    boolean getSharedOwnFiles(ISessionManager sessionManager, String timeStamp, String roomJid, int type);
    void getSharedFile(ISessionManager sessionManager, String peer);
    void ignoreOfflineFiles(in List<String> fileIds);
}
