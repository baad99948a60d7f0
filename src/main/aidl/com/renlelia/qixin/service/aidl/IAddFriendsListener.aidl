package com.renlelia.qixin.service.aidl;

interface IAddFriendsListener {
    void onAddFriendSuccess(in List<String> userIds);
    void onCancelApplyFriendSuccess();
    void onCancelApplyFriendFailed(String failReason);
    void onAcceptFriendSuccess(String userId);
    void onAcceptFriendFailed(String failReason);
    void onRefuseFriendSuccess();
    void onRefuseFriendFailed(String failReason);
    void onDoAddFriendMsg(in List<String> userIds);
    void onDoCancelApplyMsg(String userId);
    void onDoAcceptFriendMsg(String userId);
    void onDoRefuseFriendMsg(String userId);
    void onReceivedApplyFriend(String userId);
    void onReceivedCancelApplyFriend(String userId);
    void onReceivedAcceptApplyFriend(String userId);
    void onReceivedRefuseApplyFriend(String userId);
}
