package com.renlelia.qixin.service.aidl;

interface INewOrgListener {
    void onReceiveOrgRemove(String owner, String tenementId, String adminName, String tenementName, String errorMsg);
    void onCreateFailure();
    void onDoCreateTenement(String error);
    void onMsgCreateTenement(String tenementId, String tenementName, String errorMsg);
    void onDeleteTenement(String tenementID);
    void onDeleteTenementFailure(String errorId);
    void onExitTenement();
    void onExitTenementFailure(String errMessage);
    void onUpdateTenement(String errorMsg);
    void onAsAdmin(String errorMsg);
    void onLoseAdmin(String errorMsg);
    void onUserExitTenement(String uid, String errorMsg);
    void onOrgUpdated();
    void onReceiveOrgCancel(String owner, String orgName);
    void onAcceptOrgInviteSuccess(String owner, String orgName, String adminName);
    void onAcceptOrgInviteFailed(String errorMsg);
    void onRefuseOrgInviteSuccess(String owner, String orgName, String adminName);
    void onRefuseOrgInviteFailed(String errorMsg);
    void onCreateTenement(String errorMsg, String tenementId);
}
