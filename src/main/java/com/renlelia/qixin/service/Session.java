/*
 * Carries one conversation entry across binder calls. The entry holds the bare participant
 * address, session id, message kind, last message with its owner and time, unread count, send
 * state, member count and display flags. The public constructor keeps only the bare address and
 * stamps the current time; the rest is filled in through setters. The private Parcel constructor
 * and writeToParcel share one field order.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;

public class Session implements Parcelable {

    public final static String SYSTEM_ID = "system_message";
    public final static String TENEMENT_ID = "tenement_message";
    public final static String VERIFICATION_ID = "verfication_message";
    /**
     * Values for mimetype, one per kind of last message.
     */
    public final static int MIME_TEXT = 1;
    public final static int MIME_IMAGE = 2;
    public final static int MIME_VOICE = 3;
    public final static int MIME_FILE = 4;
    public final static int MIME_ORG_UPDATE = 5;
    public final static int MIME_MSG_REMIND = 6;
    public final static int MIME_VERIFICATION_REMIND = 7;
    public final static int MIME_SYSTEM_REMIND = 8;
    public final static int MIME_NEWS = 9;
    /**
     * Values for sendState.
     */
    public static final int SENDING = 1;
	public static final int ACK_OR_RECV = 2;
	public static final int TIMEOUT = 3;
    /**
     * A bare JID; the constructor removes any resource.
     */
    private String participant;
    private int mimetype;
    private String sessionId;
    private String lastMessage;
    /**
     * Written to the parcel as milliseconds since the epoch.
     */
    private Date timeStamp;
    private int unRead;
    private String participantName;
    private String lastMessageOwner;
    /**
     * Defaults to an empty string. The parcel does not carry it, so a copy received from another
     * process holds the default.
     */
    private String senderId = "";
	private int sendState;
	/**
	 * The parcel does not carry it, so it is null on the receiving side.
	 */
	private String from;
	private int  memberCount;
	private int remindMeFlag;
	private int priority;
	private int showSessionFlag;
	private String topStamp =  "";
	
    public String getLastMessageOwner() {
        return lastMessageOwner;
    }

    public void setLastMessageOwner(String lastMessageOwner) {
        this.lastMessageOwner = lastMessageOwner;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {
            return new Session(source);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must be added at
     * the same place in both, or every later field is read shifted.
     */
    private Session(Parcel in) {
        participant = in.readString();
        sessionId = in.readString();
        mimetype = in.readInt();
        lastMessage = in.readString();
        timeStamp = new Date(in.readLong());
        unRead = in.readInt();
        participantName = in.readString();
        lastMessageOwner = in.readString();
        sendState = in.readInt();
        memberCount = in.readInt();
        remindMeFlag = in.readInt();
        priority = in.readInt();
        showSessionFlag = in.readInt();  
        topStamp = in.readString(); 
    }

    public Session(String participant) {
        this.participant = StringUtils.parseBareAddress(participant);
        timeStamp = new Date();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(participant);
        dest.writeString(sessionId);
        dest.writeInt(mimetype);
        dest.writeString(lastMessage);
        dest.writeLong(timeStamp.getTime());
        dest.writeInt(unRead);
        dest.writeString(participantName);
        dest.writeString(lastMessageOwner);
        dest.writeInt(sendState);
        dest.writeInt(memberCount);
        dest.writeInt(remindMeFlag);
        dest.writeInt(priority);
        dest.writeInt(showSessionFlag);
        dest.writeString(topStamp);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String id) {
        this.sessionId = id;
    }

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

    public String getParticipant() {
        return participant;
    }

    public int getMimeType() {
        return mimetype;
    }

    public void setMimeType(int mimetype) {
        this.mimetype = mimetype;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getUnRead() {
        return unRead;
    }

    public void setUnRead(int unRead) {
        this.unRead = unRead;
    }
    
    public int getMemberCount() {
        return memberCount;
    }
    
    public void setMemberCount(int count) {
    	this.memberCount = count;
    }

	/**
	 * Same as setUnRead(0).
	 */
	public void deleteUnRead() {
		unRead = 0;
	}

	public String getParticipantName() {
		return participantName;
	}

	public void setParticipantName(String sessionName) {
		this.participantName = sessionName;
	}
	public int getRemindMeFlag() {
		return remindMeFlag;
	}
	public void setRemindMeFlag(int remindMe){
		this.remindMeFlag = remindMe;
	}
	public int getPriority(){
		return priority;
	}
	public void setPriority(int priority){
		this.priority =priority;
	}
	
	public int getShowSessionFlag(){
		return showSessionFlag;
	}
	public void setShowSessionFlag(int showSession){
		this.showSessionFlag = showSession;
	}

	public String getTopStamp() {
		return topStamp;
	}

	public void setTopStamp(String topStamp) {
		this.topStamp = topStamp;
	}
    /**
     * Clears the last message, its time, the unread count, the remind flag and the priority. Every
     * other field is kept, including participant, session id, name, mimetype, send state, and the
     * show and top fields.
     */
    public void empty() {
        lastMessage = null;
        timeStamp = null;
        unRead = 0;
        this.remindMeFlag = 0;
        this.priority = 0;
    }

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}
}
