package com.renlelia.qixin.service.aidl;

interface IContactUpdateListener {
    void onProcesses(int progress);
}
