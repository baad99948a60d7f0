package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.service.aidl.IOfflineTransferListener;

interface IOfflineTransfer {
    void addListener(IOfflineTransferListener listener);
    void removeListener(IOfflineTransferListener listener);
    void forwardFile(in OfflineFile orginFile, int ftype);
    void sendFile(String filePath, int ftype);
    void recvFile(String bid);
    void cancel(String bid);
    void pause(String bid);
    void resumeRecvPauseFile(String bid);
    void resumeRecvFile(String bid);
    void resumeSendFile(String bid, int reqType);
    OfflineFile getOfflineFile(String bid);
    void delMessages();
    void delMessageById(String baseId, String mPeer);
    void refuseOffineFile(in OfflineFile offlineFile);
    void fireSystemMessageListeners(in SystemMessage systemMessage);
}
