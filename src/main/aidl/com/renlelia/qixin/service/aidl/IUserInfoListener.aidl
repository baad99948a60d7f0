package com.renlelia.qixin.service.aidl;

interface IUserInfoListener {
    void onUserStatusChanged(String oldStatus, String newStatus);
    void onUserRoleChanged(String oldMemo, String newMemo);
}
