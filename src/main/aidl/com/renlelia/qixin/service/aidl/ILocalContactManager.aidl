package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.LocalContact;
import com.renlelia.qixin.service.LocalGroup;
import com.renlelia.qixin.service.LocalVcard;
import com.renlelia.qixin.service.aidl.IContactSyncListener;
import com.renlelia.qixin.service.aidl.ILocalUpdateListener;

interface ILocalContactManager {
    List<LocalContact> getContacts();
    List<LocalGroup> getGroups();
    List<LocalVcard> getVcards();
    LocalGroup getGroupId(String _name);
    LocalContact getContactById(String _id);
    void save2DB();
    LocalVcard getLocalVcard(String jid);
    List<LocalContact> getContactsByGroupId(long _id);
    int getLocalCount();
    int getServerCount();
    void sendSyncFinishMessage();
    void addLocalListener(ILocalUpdateListener listen);
    void removeLocalListener(ILocalUpdateListener listen);
    void loadFromDB();
    void addContactSyncListener(IContactSyncListener listener);
    void removeContactSyncListener(IContactSyncListener listener);
    boolean generateCSV(boolean isBackup);
    boolean upLoadCSV();
    boolean downLoadCSV();
    boolean decompress(String unCompressedFlieName);
    boolean processUploadedContacts();
    String queryDownloadUri();
    String queryUploadUri();
    void fireContactSyncListener(double schedule);
    void fireContactSyncErrorListener();
    void fireContactSyncCompletedListener();
    void fireContactsSyncFinish();
}
