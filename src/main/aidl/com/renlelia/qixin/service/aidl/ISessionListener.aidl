package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.Session;

interface ISessionListener {
    void onProcessSession(in Session lastSession);
    void onQueryArchiveMsgError();
    void onFetchArchiveMessageFinished();
}
