package com.renlelia.qixin.service.aidl;

interface IMsgInviteUserListener {
    void onInviteUserMsg(String ownerId, String orgId, String orgName);
}
