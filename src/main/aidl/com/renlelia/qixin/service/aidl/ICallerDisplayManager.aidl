package com.renlelia.qixin.service.aidl;

interface ICallerDisplayManager {
    void stopTelephoneListen();
    void setDisplayFlag(boolean isChecked);
    boolean getDisplayFlag();
}
