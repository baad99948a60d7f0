/*
 * Carries one chat session's data as public fields that callers fill and read directly, with
 * toString as the only behavior, producing a single-line debug text of the fields.
 */
package com.renlelia.qixin.model.entity;

/**
 * There is no explicit constructor, so a new instance has every long and int field at 0 and every
 * String field at null until a caller assigns it.
 */
public class SessionBaseInfo {

    /**
     * session主键ID
     */
    public long mRowId;

    /**
     * 会话参与者
     */
    public String mParticipant;

    /**
     * 会话参与者名称
     */
    public String mParticipantName;

    /**
     * 会话上次消息内容
     */
    public String mLastMessage;

    /**
     * 会话更新时间
     */
    public String mTimeStamp;

    /**
     * session是否已读标识
     */
    @Deprecated
    public int mIsUnRead;

    /**
     * 会话上次消息发送者名称
     */
    public String mSenderName;

    /**
     * 会话上次消息属主
     */
    @Deprecated
    public String mLastmessageOwner;

    /**
     * 会话的发送状态
     */
    public int mSendState;

    /**
     * 会话mimeType, IM会话类型
     */
    public int mMimeType;

    /**
     * 会话优先级
     */
    public int mPriority;

    /**
     * Like mIsUnRead, mLastmessageOwner, mIsPresenced, mPublicAccountStatus and mContactStatus,
     * this field is marked deprecated, yet toString still prints it.
     */
    @Deprecated
    /**
     * 会话显示标记
     */
    public int mShowSessionFlag;

    /**
     * 会话id
     */
    public String mSessionId;

    /**
     * 会话阅读标记, 广播消息阅读标记
     */
    public int mUnreadFlag;

    /**
     * 头像url
     */
    public String mAvatarUrl;

    /**
     * 会话成员数量
     */
    public int mMemberCount;

    /**
     * 隐藏会话
     */
    public int mRemindmeFlag;

    /**
     * 群组所在聊天室, 针对多人群组会话
     */
    public String mExistChatroom;

    /**
     * 群组所在租户, 针对多人群组会话
     */
    public String mExistTenement;

    /**
     * 群组所在租户名称, 针对多人群组会话
     */
    public String mTenementName;

    /**
     * Unlike the other deprecated fields it carries no description; toString prints it as a bare
     * number.
     */
    @Deprecated
    public int mIsPresenced;

    /**
     * 公共账号签约状态
     */
    @Deprecated
    public int mPublicAccountStatus;

    /**
     * 参与者信息签约状态
     */
    @Deprecated
    public int mContactStatus;

    /**
     * 参与者性别
     */
    public int mContactSex;

    /**
     * 个人备注名
     */
    public String mPersonalname;

    /**
     * 公共账号名称
     */
    public String mPublicAccountName;

    /**
     * Lists every field except mPublicAccountName, in declaration order.
     */
    @Override
    public String toString() {
        // mRowId and most String fields are wrapped in single quotes, while int fields and
        // mSessionId are printed bare; a null String is appended as the text null, so mRowId 7
        // with mSessionId null yields mRowId='7', mSessionId=null.
        return "SessionBaseInfo{" +
                "mRowId='" + mRowId + '\'' +
                ", mParticipant='" + mParticipant + '\'' +
                ", mParticipantName='" + mParticipantName + '\'' +
                ", mLastMessage='" + mLastMessage + '\'' +
                ", mTimeStamp='" + mTimeStamp + '\'' +
                ", mIsUnRead=" + mIsUnRead +
                ", mSenderName='" + mSenderName + '\'' +
                ", mLastmessageOwner='" + mLastmessageOwner + '\'' +
                ", mSendState=" + mSendState +
                ", mMimeType=" + mMimeType +
                ", mPriority=" + mPriority +
                ", mShowSessionFlag=" + mShowSessionFlag +
                ", mSessionId=" + mSessionId +
                ", mUnreadFlag=" + mUnreadFlag +
                ", mAvatarUrl='" + mAvatarUrl + '\'' +
                ", mMemberCount=" + mMemberCount +
                ", mRemindmeFlag=" + mRemindmeFlag +
                ", mExistChatroom='" + mExistChatroom + '\'' +
                ", mExistTenement='" + mExistTenement + '\'' +
                ", mTenementName='" + mTenementName + '\'' +
                ", mIsPresenced=" + mIsPresenced +
                ", mPublicAccountStatus=" + mPublicAccountStatus +
                ", mContactStatus=" + mContactStatus +
                ", mContactSex=" + mContactSex +
                ", mPersonalname='" + mPersonalname + '\'' +
                '}';
    }
}
