package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.aidl.IAddFriendsListener;
import com.renlelia.qixin.service.aidl.IDeleteFriendsListener;

interface IFriendManager {
    void addFriends(in List<String> jids);
    void addNotQiXinUser(in List<String> phoneNums);
    void delFriends(in List<String> jids);
    void acceptFriend(String jid);
    void refuseFriend(String jid);
    void getFriends(int startIndex, int maxNumber);
    void getFriendApplyList(String timeStamp, String status);
    void addAddFriendsListener(IAddFriendsListener listener);
    void removeAddFriendsListener(IAddFriendsListener listener);
    void addDeleteFriendsListener(IDeleteFriendsListener listener);
    void removeDeleteFriendsListener(IDeleteFriendsListener listener);
}
