package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.ArchiveMessage;
import com.renlelia.qixin.service.aidl.IRichMessageListener;

interface IRichMessageManager {
    void handleMessageState();
    void handleMessageStateById(String msgid);
    void addRichMessageListener(IRichMessageListener listener);
    void removeRichMessageListener(IRichMessageListener listener);
    void delSingleArchiveMessage(in ArchiveMessage archiveMessage);
    void delSingleArchiveMessageList(in List<ArchiveMessage> archiveMessageist);
    void pullNoficationMsg(int type, String timeStamp);
}
