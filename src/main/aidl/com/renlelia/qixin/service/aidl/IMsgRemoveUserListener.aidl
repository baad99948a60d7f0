package com.renlelia.qixin.service.aidl;

interface IMsgRemoveUserListener {
    void onRemoveUserMsg(String ownerId, String orgId, String orgName);
}
