/*
 * Holds the state shared by every chat message kind. Subclasses fill the protected fields
 * directly, for example while reading a Parcel, and the private fields are reached only through
 * the accessors. The message time has two sources, a Date and a raw millisecond count. getTime
 * merges them, so code that sorts or labels messages by time should call getTime rather than read
 * either field.
 */
package com.renlelia.qixin.service;

import java.util.Date;

/**
 * The part every chat message shares (text, non-text, offline file, system and validate
 * messages): its id, peer, direction, time and the flags the chat lists read. Each subclass is
 * Parcelable itself and writes the fields it needs.
 */
public abstract class BaseMessage {

    protected String bid; // message id

    protected int direction; // Constant.SEND_MESSAGE or the receive value

    protected String participant; // chat peer jid

    /**
     * Protected so subclasses can set it while unparcelling. It may be null, which getTime and the
     * Parcel code of subclasses treat as no stamp.
     */
    protected Date timeStamp;

    protected boolean isLocal;

    protected boolean isError;

    private String receiver;

    private String type; // "Text", "NonText", "OfflineFile", "System", "News": set by the chat lists

    /**
     * Zero means not set, and getTime then falls back to timeStamp.
     */
    private long time;

    private boolean unread;

    private boolean remindMe;

    private boolean showTimeStamp;

    private String accout; // own account that sent or received it

    public String getBid() {
        return bid;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getParticipant() {
        return participant;
    }

    public void setParticipant(String participant) {
        this.participant = participant;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Milliseconds of the message time: the value set by setTime, else that of getTimeStamp().
     */
    public long getTime() {
        Date stamp = getTimeStamp();
        // A non-zero time always wins. With time 0 the stamp is used, and with no stamp either the
        // result is 0. Example: time 0 with a stamp of 1500 ms gives 1500, while time 2000 with
        // the same stamp gives 2000.
        return time != 0 || stamp == null ? time : stamp.getTime();
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isRemindMe() {
        return remindMe;
    }

    public void setRemindMe(boolean remindMe) {
        this.remindMe = remindMe;
    }

    public boolean isShowTimeStamp() {
        return showTimeStamp;
    }

    public void setShowTimeStamp(boolean showTimeStamp) {
        this.showTimeStamp = showTimeStamp;
    }

    public void setAccout(String accout) {
        this.accout = accout;
    }
}
