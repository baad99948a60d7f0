package com.renlelia.qixin.service.aidl;

interface IDeleteFriendsListener {
    void onReceivedDeleteFriend(String userId);
    void onDoDeleteFriendMsg(in List<String> userIds);
}
