package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.aidl.INewOrgListener;

interface INewOrgManager {
    void addNewOrgListener(INewOrgListener listener);
    void removeNewOrgListener(INewOrgListener listener);
    void inviteMembers(String tid, in List<String> orgInviteList);
    void acceptOrgInvite(String adminId, String tenementId);
    void refuseOrgInvite(String adminId, String tenementId);
    void createTenement(String name);
    void deleteTenement(String tenementId);
    void exitTenement(String tenementId);
    boolean checkOrgVersion(String tid);
    int updateOrganization(String tid, int type);
    String requireOrgDownLoadUrl(String tid, int type);
    String downloadOrgFile(String url);
    boolean parseJsonFile(String fullFileName);
    void DataBaseSync();
    boolean updateOrg(String tid);
    void notifyOrgUpdated(String tenementId);
    List<String> getFullDepartment(String tid, String jid);
}
