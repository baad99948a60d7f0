package com.renlelia.qixin.service.aidl;

interface ISipPhoneListener {
    void onRegStateChanged(int errorcode);
    void onIncomingCall(int callId);
    void onCallOut(int callId);
    void onCalleeRinging(int callId);
    void onCalleeRejected(int callId);
    void onCallerRequestTerminated(int callId, int callRole);
    void onCallerRequestTimeout(int callId);
    void onCalleeTemporarilyUnavailable(int callId);
    void onCallConnected(int callId, long startTime);
    void onCallEnd(int callId);
    void onCallDisconnElse(int callId);
    void onAnswerFail(int errcode);
    void onHangupFail(int errcode);
    void onPlayFileDone(int playSlot);
}
