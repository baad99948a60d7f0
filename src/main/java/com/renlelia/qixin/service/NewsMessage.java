/*
 * Holds one news message and its articles and moves them across processes as a Parcelable. The
 * packet id and bid start out equal, but each has its own setter. The Parcel carries the protected
 * BaseMessage fields along with this class's own.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A news message: one or more articles sent by an app or a public account. Its packet id is
 * also its bid.
 */
public class NewsMessage extends BaseMessage implements Parcelable {

    public static final Parcelable.Creator<NewsMessage> CREATOR = new Parcelable.Creator<NewsMessage>() {
        public NewsMessage createFromParcel(Parcel source) {
            return new NewsMessage(source);
        }

        public NewsMessage[] newArray(int size) {
            return new NewsMessage[size];
        }
    };

    private String mPacketId;
    private String mSenderId;
    private String mSenderName;
    private int mStatus;
    /**
     * Never null: it is initialised here, and setArticles replaces null with an empty list.
     * getArticles hands out this live list, so changes made through it change the message.
     */
    private List<Article> mArticles = new ArrayList<Article>();

    public NewsMessage(String packetId) {
        mPacketId = packetId;
        // bid is the protected base id, so getBid returns the packet id until setBid changes it.
        this.bid = packetId;
    }

    private NewsMessage(Parcel in) {
        mPacketId = in.readString();
        this.bid = in.readString();
        this.participant = in.readString();
        mSenderId = in.readString();
        mSenderName = in.readString();
        mStatus = in.readInt();
        this.direction = in.readInt();
        long time = in.readLong();
        // -1 marks a missing stamp, matching writeToParcel; any other value becomes a Date.
        this.timeStamp = time == -1 ? null : new Date(time);
        this.isLocal = in.readInt() != 0;
        this.isError = in.readInt() != 0;
        // Reads into the list created by the field initialiser, using Article.CREATOR for each
        // item.
        in.readTypedList(mArticles, Article.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPacketId);
        // The field order must match the Parcel constructor exactly: packet id, bid, participant,
        // sender id and name, status, direction, time, the two flags as 1 or 0, then the articles.
        dest.writeString(this.bid);
        dest.writeString(this.participant);
        dest.writeString(mSenderId);
        dest.writeString(mSenderName);
        dest.writeInt(mStatus);
        dest.writeInt(this.direction);
        dest.writeLong(this.timeStamp == null ? -1 : this.timeStamp.getTime());
        dest.writeInt(this.isLocal ? 1 : 0);
        dest.writeInt(this.isError ? 1 : 0);
        dest.writeTypedList(mArticles);
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public String getPacketId() {
        return mPacketId;
    }

    public void setPacketId(String packetId) {
        mPacketId = packetId;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public void setSenderId(String senderId) {
        mSenderId = senderId;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public void setSenderName(String senderName) {
        mSenderName = senderName;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public List<Article> getArticles() {
        return mArticles;
    }

    public void setArticles(List<Article> articles) {
        mArticles = articles != null ? articles : new ArrayList<Article>();
    }

    public void addArticle(Article article) {
        mArticles.add(article);
    }
}
