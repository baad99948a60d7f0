/*
 * Represents a system notice in a group, with its id, group and operator JIDs, sender, body,
 * content and time, and carries it across process boundaries as a Parcelable. Ids are made at
 * construction, either from the caller's id or as a prefix plus a UUID. The same value is stored
 * both as the inherited bid and as the system message id.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renlelia.qixin.utils.UUIDGenerator;

import java.util.Date;

public class SystemMessage extends BaseMessage implements Parcelable {
    private final static String TAG = SystemMessage.class.getSimpleName();

    /**
     * Prefix for generated ids, so a generated id reads "system_" followed by the UUID.
     */
    public static String SYS_MSG_PREFIX = "system_";
    public static int _id = 0;

    // message id
    private String mSystemMsgId ;
    // group jid
    private String mGroupJid ;
    // operator jid
    private String mOperatorJid ;
    // sender
    private String mSender ;
    // body
    private String mBody ;
    // content
    private String mContent ;
    // timestamp
    private Date mTimeStamp ;

    /**
     * Reads in the write order, including body before sender. A timestamp of -1 marks a null Date
     * and becomes null again here.
     */
    private SystemMessage(Parcel in) {
        this.mSystemMsgId = in.readString();
        this.mGroupJid = in.readString();
        this.mOperatorJid = in.readString();
        this.mBody = in.readString();
        this.mSender = in.readString();
        this.mContent = in.readString();
        long ts = in.readLong();
        this.mTimeStamp = ts == -1 ? null : new Date(ts);
        this.bid = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSystemMsgId);
        dest.writeString(mGroupJid);
        dest.writeString(mOperatorJid);
        dest.writeString(mBody);
        dest.writeString(mSender);
        dest.writeString(mContent);
        // A null Date is encoded as -1 because writeLong cannot carry null. The reader maps -1
        // back to null.
        dest.writeLong(mTimeStamp != null ? mTimeStamp.getTime() : -1);
        dest.writeString(bid);
    }

    public String getSysMsgId() {
        return mSystemMsgId;
    }

    public void setSysMsgId(String systemMsgId) {
        this.mSystemMsgId = systemMsgId;
    }

    public String getGroupJid() {
        return mGroupJid;
    }

    public void setGroupJid(String groupJid) {
        this.mGroupJid = groupJid;
    }

    public String getOperatorJid() {
        return mOperatorJid;
    }

    public void setOperatorJid(String operatorJid) {
        this.mOperatorJid = operatorJid;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        this.mSender = sender;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date timestamp) {
        this.mTimeStamp = timestamp;
    }

    // uses the given id as message id, or generates one if it is empty
    public SystemMessage(String id) {
        if (TextUtils.isEmpty(id)) {
            bid = SYS_MSG_PREFIX + UUIDGenerator.getUUID();
            mSystemMsgId = bid;
        } else {
            bid = id;
            mSystemMsgId = id;
        }
    }

    /**
     * Always generates a fresh prefixed id, the same as passing an empty id to the other
     * constructor.
     */
    public SystemMessage() {
        bid = SYS_MSG_PREFIX + UUIDGenerator.getUUID();
        mSystemMsgId = bid;
    }

    public static final Creator<SystemMessage> CREATOR = new Creator<SystemMessage>() {
        public SystemMessage createFromParcel(Parcel source) {
            return new SystemMessage(source);
        }

        public SystemMessage[] newArray(int size) {
            return new SystemMessage[size];
        }
    };
}
