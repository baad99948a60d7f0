package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.aidl.IAppUpdateListener;

interface IAppManager {
    void addAppUpdateListener(IAppUpdateListener listener);
    void removeAppUpdateListener(IAppUpdateListener listener);
    void getApps();
    void getAllAppInfos();
    void readApps(String appId);
}
