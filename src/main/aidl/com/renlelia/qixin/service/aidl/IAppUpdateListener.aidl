package com.renlelia.qixin.service.aidl;

interface IAppUpdateListener {
    void onAppListUpdate();
    void onAppNewStateChange(String appId);
}
