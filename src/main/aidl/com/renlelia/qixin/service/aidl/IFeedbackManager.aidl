package com.renlelia.qixin.service.aidl;

interface IFeedbackManager {
    boolean sendFeedbackMessage(String content);
    void setTmpBody(String body);
    String getTmpBody();
}
