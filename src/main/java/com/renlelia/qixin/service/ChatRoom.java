/*
 * Holds a group chat's details and carries part of them across processes as a Parcelable. The
 * details are the JID, subject, description, owner, avatar, permission flags, dates and member
 * lists. Seven fields cross a parcel, written and read in the same order: JID, subject,
 * description, admin, user list, update flag and avatar URL. Every other field of a rebuilt room
 * holds its initial value. The user and member lists are handed out live, so callers that add to
 * them change the room itself.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组Bean
 */
public class ChatRoom implements Parcelable {
    private String mChatRoomJid;
    private String mSubject;
    private String mDescription;
    private int mMemberCount;
    private String mPinyin;
    private String mShortPinyin;
    private String mCreatorJid = "";
    /**
     * Read and written through setNeedToUpdateInfoFlag and getNeedToUpdateInfoFlag, and starts at
     * 1 for a new room.
     */
    private int mNeedToChangeAvatarFlag = 1;
    private boolean mMemberInviteFlag; //成员能否邀请标记
    private boolean mMemberExitFlag;  //成员能否退出群
    private boolean mCreateConfEnabled;  //成员能否发起会议
    private boolean mApplyAdmin;
    private String mAdmin = "";            //群主
    private String mCreationDate = "";    //创建日期
    private String mModificationDate = "";  //修改日期
    private String mAvatarUrl = "";        //头像url
    /**
     * Plain user strings, searched by getUser. They are kept apart from mChatRoomMembers, which
     * holds member objects and is never parcelled.
     */
    private List<String> mUsers = new ArrayList<>();    //所有用户列表
    private List<ChatRoomMember> mChatRoomMembers = new ArrayList<>();    //所有成员列表


    /**
     * Reads must follow writeToParcel's order exactly; one read out of step shifts every later
     * field.
     */
    public ChatRoom(Parcel in) {
        mChatRoomJid = in.readString();

        mSubject = in.readString();
        mDescription = in.readString();
        mAdmin = in.readString();
        // Fills the list that already exists in mUsers in place.
        in.readStringList(mUsers);
        mNeedToChangeAvatarFlag = in.readInt();
        mAvatarUrl = in.readString();

    }

    /**
     * Only the JID is set. Strings without an initial value, such as subject and description, stay
     * null until their setters run.
     */
    public ChatRoom(String chatRoomName) {
        mChatRoomJid = chatRoomName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mChatRoomJid);
        dest.writeString(mSubject);
        dest.writeString(mDescription);
        dest.writeString(mAdmin);
        dest.writeStringList(mUsers);
        dest.writeInt(mNeedToChangeAvatarFlag);
        dest.writeString(mAvatarUrl);
    }

    public String getCreatorJid() {
        return mCreatorJid;
    }

    public void setCreatorJid(String mCreatorJid) {
        this.mCreatorJid = mCreatorJid;
    }

    public int getMemberCount() {
        return mMemberCount;
    }

    public void setMemberCount(int mMemberCount) {
        this.mMemberCount = mMemberCount;
    }


    public String getPinyin() {
        return mPinyin;
    }

    public void setPinyin(String mPinyin) {
        this.mPinyin = mPinyin;
    }

    public String getShortPinyin() {
        return mShortPinyin;
    }

    public void setShortPinyin(String mShortPinyin) {
        this.mShortPinyin = mShortPinyin;
    }

    public String getChatRoomJid() {
        return mChatRoomJid;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * 获取群主
     *
     * @return
     */
    public String getAdmin() {
        return mAdmin;
    }

    /**
     * 设置群JID
     *
     * @param mChatRoomJid
     */
    public void setChatRoomJid(String mChatRoomJid) {
        this.mChatRoomJid = mChatRoomJid;
    }

    /**
     * 设置主题
     *
     * @param mSubject
     */
    public void setSubject(String mSubject) {
        this.mSubject = mSubject;
    }

    /**
     * 设置群简介
     *
     * @param mDescription
     */
    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    /**
     * 设置群主
     *
     * @param mAdmin
     */
    public void setAdmin(String mAdmin) {
        this.mAdmin = mAdmin;
    }

    /**
     * 设置是否需要更新资料信息
     *
     * @param needToUpdateFlag
     */
    public void setNeedToUpdateInfoFlag(int needToUpdateFlag) {
        this.mNeedToChangeAvatarFlag = needToUpdateFlag;
    }

    /**
     * 获取是否需要更新资料信息
     *
     * @return
     */
    public int getNeedToUpdateInfoFlag() {
        return this.mNeedToChangeAvatarFlag;
    }

    /**
     * 设置成员能否邀请标记
     *
     * @param flag
     */
    public void setMemberInviteFlag(boolean flag) {
        this.mMemberInviteFlag = flag;
    }

    public boolean getMemberInviteFlag() {
        return mMemberInviteFlag;
    }

    /**
     * 设置成员是否可以主动退群
     *
     * @param isAllowed
     */
    public void setMemberExitFlag(boolean isAllowed) {
        mMemberExitFlag = isAllowed;
    }

    public boolean getMemberExitFlag() {
        return mMemberExitFlag;
    }

    public boolean isCreateConfEnabled() {
        return mCreateConfEnabled;
    }

    public void setCreateConfEnabled(boolean mCreateConfEnabled) {
        this.mCreateConfEnabled = mCreateConfEnabled;
    }

    public boolean isApplyAdmin() {
        return mApplyAdmin;
    }

    public void setApplyAdmin(boolean flage) {
        this.mApplyAdmin = flage;
    }

    public void setCreationDate(String mCreationDate) {
        this.mCreationDate = mCreationDate;
    }

    public String getCreationDate() {
        return mCreationDate;
    }

    public void setModificationDate(String mModificationDate) {
        this.mModificationDate = mModificationDate;
    }

    public String getModificationDate() {
        return mModificationDate;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes show in the room and in its next
     * parcel.
     */
    public List<String> getUsers() {
        return mUsers;
    }

    /**
     * 获取群成员列表
     *
     * @return
     */
    public List<ChatRoomMember> getChatRoomMembers() {
        return mChatRoomMembers;
    }

    /**
     * 添加成员
     *
     * @param member
     */
    public void addChatRoomMember(ChatRoomMember member) {
        mChatRoomMembers.add(member);
    }

    /**
     * Linear scan calling equals on each stored entry. It returns false for an empty list or a
     * null argument, and needs every stored entry to be non-null.
     */
    public boolean getUser(String user) {
        boolean contain = false;
        for (String s : mUsers) {
            if (s.equals(user)) {
                contain = true;
                break;
            }
        }
        return contain;
    }


    public void addUser(String user) {
        // No duplicate check: adding a user already present lists it twice, and getUser still just
        // returns true.
        mUsers.add(user);
    }

    public void addAllUser(List<String> users) {
        mUsers.addAll(users);
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String mAvatarUrl) {
        this.mAvatarUrl = mAvatarUrl;
    }

    /**
     * Parcelable requires this creator; it rebuilds a room through the Parcel constructor.
     */
    public static final Parcelable.Creator<ChatRoom> CREATOR
            = new Parcelable.Creator<ChatRoom>() {

        @Override
        public ChatRoom createFromParcel(Parcel in) {
            return new ChatRoom(in);
        }

        @Override
        public ChatRoom[] newArray(int size) {
            return new ChatRoom[size];
        }
    };
}
