package com.renlelia.qixin.service.aidl;

interface IContactSyncListener {
    void onDownloading(double schedule);
    void onDownloadError();
    void onCompleted();
}
