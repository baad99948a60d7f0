/*
 * Describes one group member (its room JID, own JID, name and role number) and passes it between
 * processes as a Parcelable, writing and reading the four fields in the same order.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ChatRoom 成员Bean
 */
public class ChatRoomMember implements Parcelable {


    private String mChatRoomJid;   //成员所属群jid

    private String mMemberJid;      //成员jid

    private String mMemberName;      //成员名

    /**
     * Defaults to 0 and crosses the parcel as a plain int.
     */
    private int mRole = 0;          //成员角色

    /**
     * Leaves both JIDs and the name null until their setters run.
     */
    public ChatRoomMember() {
    }

    public int describeContents() {
        return 0;
    }

    public String getChatRoomJid() {
        return mChatRoomJid;
    }

    public void setChatRoomJid(String chatRoomJid) {
        this.mChatRoomJid = chatRoomJid;
    }

    public String getMemberJid() {
        return mMemberJid;
    }

    public void setMemberJid(String memberJid) {
        this.mMemberJid = memberJid;
    }

    public void setRole(int role) {
        this.mRole = role;
    }

    public int getRole() {
        return mRole;
    }

    public String getMemberName() {
        return mMemberName;
    }

    public void setMemberName(String mMemberName) {
        this.mMemberName = mMemberName;
    }

    /**
     * Private, so only CREATOR builds members from a parcel. Its read order must mirror
     * writeToParcel.
     */
    private ChatRoomMember(Parcel in) {
        mChatRoomJid = in.readString();
        mMemberJid = in.readString();
        mMemberName = in.readString();
        mRole = in.readInt();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mChatRoomJid);
        dest.writeString(mMemberJid);
        dest.writeString(mMemberName);
        dest.writeInt(mRole);
    }

    public static final Parcelable.Creator<ChatRoomMember> CREATOR
            = new Parcelable.Creator<ChatRoomMember>() {

        @Override
        public ChatRoomMember createFromParcel(Parcel in) {
            return new ChatRoomMember(in);
        }

        @Override
        public ChatRoomMember[] newArray(int size) {
            return new ChatRoomMember[size];
        }
    };


}
