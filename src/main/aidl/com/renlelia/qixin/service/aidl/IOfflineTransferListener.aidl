package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.SystemMessage;

interface IOfflineTransferListener {
    void onProcessTransfer(in OfflineFile transfer);
    void onSystemMessage(in SystemMessage message);
    void notifyOfflineFileChanged();
}
