package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.NonTextImage;
import com.renlelia.qixin.service.NonTextMessage;
import com.renlelia.qixin.service.aidl.INonTextMessageListener;

interface INonTextChat {
    void addMessageListener(INonTextMessageListener listener);
    void removeMessageListener(INonTextMessageListener listener);
    void forwardImageMessage(in NonTextMessage msg);
    void sendImageMessage(String path, boolean isHighQuality);
    void forwardVoiceMessage(in NonTextMessage msg);
    void sendVoiceMessage(String path, long voiceLength);
    void recvMimeFile(String id);
    void resumeRecvMimeImage(String id);
    void delMessages();
    void delMessageById(String id, String participant);
    void cancel(String id);
    String asynDownload(in NonTextImage image, int type);
}
