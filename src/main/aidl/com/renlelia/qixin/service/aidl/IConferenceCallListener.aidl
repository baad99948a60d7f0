package com.renlelia.qixin.service.aidl;

interface IConferenceCallListener {
    void onConferenceCall(int audioCall, int videoCall);
    void onConferenceReject();
}
