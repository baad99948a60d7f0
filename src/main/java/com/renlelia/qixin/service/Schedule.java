/*
 * A plain mutable holder for one schedule entry, with a getter and setter for each field. It is
 * not Parcelable, so it stays within one process.
 */
package com.renlelia.qixin.service;

/**
 * A schedule entry: content, time, who made it and whom it names, and how its alarm goes off.
 */
public class Schedule {

    private String mId;
    private String mOperator; // jid of the creator
    private String mContent;
    private String mReceivers; // jids separated by ","
    private long mTime; // milliseconds
    /**
     * For example, with mTime at 3600000 and mAlarmTime at 600000, the alarm falls at 3000000, ten
     * minutes earlier.
     */
    private long mAlarmTime; // how long before mTime the alarm goes off
    /**
     * The three alarm flags are independent; nothing here ties ring or vibrate to mAlarmYes.
     */
    private boolean mAlarmYes;
    private boolean mAlarmRing;
    private boolean mAlarmVibrate;

    /**
     * Leaves every field at its default: null strings, zero times and false flags.
     */
    public Schedule() {
    }

    public Schedule(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getOperator() {
        return mOperator;
    }

    public void setOperator(String operator) {
        mOperator = operator;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getReceivers() {
        return mReceivers;
    }

    public void setReceivers(String receivers) {
        mReceivers = receivers;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public long getAlarmTime() {
        return mAlarmTime;
    }

    public void setAlarmTime(long alarmTime) {
        mAlarmTime = alarmTime;
    }

    public boolean isAlarmYes() {
        return mAlarmYes;
    }

    public void setAlarmYes(boolean alarmYes) {
        mAlarmYes = alarmYes;
    }

    public boolean isAlarmRing() {
        return mAlarmRing;
    }

    public void setAlarmRing(boolean alarmRing) {
        mAlarmRing = alarmRing;
    }

    public boolean isAlarmVibrate() {
        return mAlarmVibrate;
    }

    public void setAlarmVibrate(boolean alarmVibrate) {
        mAlarmVibrate = alarmVibrate;
    }
}
