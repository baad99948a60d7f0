/*
 * Models one chat text message plus its outgoing delivery state: the peer, sender, body, an
 * attached Smack Message, a send state, a remaining-send count and a time value, all reached
 * through accessors. The delivery fields use synchronized getters and setters on the instance, so
 * one thread can update them while another reads. Only the identity and content fields, the
 * timestamp and two flags go into a Parcel. Send state, counters, the reconnect flag and the Smack
 * message do not.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;

public class TextMessage extends BaseMessage implements Parcelable {
    protected final static String TAG = "TextMessage";

    /**
     * Values for sendState. A new object starts at 0, which matches none of them.
     */
    public static final int SENDING = 1; // sending

    public static final int SENT = 2;

	public static final int ACKED = 3;

	public static final int TIMEOUT = 4; //超时，可重发

	public static final int SENDING_ERROR = 5; // sending error

	public static final int SENT_ERROR = 6;

	private Message smackMessage;// save message object

	private String participant; // chat friend strJid

	private String senderId; // message sender id

	private String senderName; // message sender name

	private String body; // message content

	private int sendState; // message state

	/**
	 * Starts at 3 and is lowered by one on each call to descRemainSendCount.
	 */
	private int remainSendCount=3;

	private long expendTime=0;

	private boolean hasReconn=false;

	/**
	 * Reads back in write order. The rebuilt copy has sendState 0, remainSendCount 3, expendTime
	 * 0, hasReconn false and no Smack message.
	 */
	private TextMessage(Parcel in) {
	    this.participant = in.readString();
	    this.senderId = in.readString();
	    this.senderName = in.readString();
	    this.body = in.readString();
	    this.bid = in.readString();
	    this.timeStamp = new Date(in.readLong());
	    // The array length of 2 must equal what writeToParcel writes, which is isLocal and then
	    // isError.
	    boolean[] array = new boolean[2];
	    in.readBooleanArray(array);
	    this.isLocal = array[0];
	    this.isError = array[1];
	}

	@Override
	public int describeContents() {
	    return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(participant);
	    dest.writeString(senderId);
	    dest.writeString(senderName);
	    dest.writeString(body);
	    dest.writeString(bid);
	    // The timestamp is sent as epoch milliseconds and read back into a new Date.
	    dest.writeLong(this.timeStamp.getTime());
	    dest.writeBooleanArray(new boolean[] { this.isLocal, this.isError });
	}

	public TextMessage(String id) {
		this.bid = id;
	}

	public Message getSmackMessage() {
		return smackMessage;
	}

	public void setSmackMessage(Message smackMessage) {
		this.smackMessage = smackMessage;
	}

	public String getParticipant() {
		return this.participant;
	}

	public void setParticipant(String participant) {
		this.participant = participant;
	}

	public String getSenderId() {
		return this.senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return this.senderName;
	}

	public void setSenderName(String fromName) {
		this.senderName = fromName;
	}

	public String getBody() {
		return this.body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public synchronized int getSendState() {
		return sendState;
	}

	public synchronized void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public synchronized int getRemainSendCount() {
		return remainSendCount;
	}

	public synchronized void setRemainSendCount(int remainSendCount) {
		this.remainSendCount = remainSendCount;
	}
	
	/**
	 * The read, subtract and store all happen under the instance lock, so two threads calling this
	 * lose no decrement.
	 */
	public synchronized void descRemainSendCount() {
		this.remainSendCount --;
	}

	public synchronized long getExpendTime() {
		return expendTime;
	}

	public synchronized void setExpendTime(long expendTime) {
		this.expendTime = expendTime;
	}

	public synchronized boolean getReconn() {
		return hasReconn;
	}

	public synchronized void setReconn(boolean hasReconn) {
		this.hasReconn = hasReconn;
	}

	public static final Creator<TextMessage> CREATOR = new Creator<TextMessage>() {
        @Override
        public TextMessage createFromParcel(Parcel source) {
            return new TextMessage(source);
        }

        @Override
        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };
}
