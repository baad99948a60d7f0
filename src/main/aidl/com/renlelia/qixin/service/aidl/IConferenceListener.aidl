package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.ConfMemberInfo;

interface IConferenceListener {
    void onConferenceStatusNotify(String confid, String timestamp, int status);
    void onConfMemberStatusNty(in ConfMemberInfo memberInfo, String confid, String timestamp);
    void onConferenceConnectNotify(int errorCode);
}
