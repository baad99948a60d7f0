package com.renlelia.qixin.service.aidl;

interface INetworkChangedListener {
    void onNetworkStateChanged();
}
