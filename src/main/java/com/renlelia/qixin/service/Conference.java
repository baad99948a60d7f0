/*
 * Holds one conference's descriptive data as string and int fields and passes it between Android
 * components as a Parcelable. Start and end times are kept as strings of epoch milliseconds. The
 * timestamp getters parse them into a Date, cache it in mDate, and derive a yyyy-MM-dd section
 * string. getSection and getTime then read those cached values, so their results depend on which
 * timestamp getter ran last. Members can also be collected in an in-memory list that is not part
 * of the parcel.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Conference information: title, start and end time, chairman, members and current status.
 */
public class Conference implements Parcelable {
    // Conference status information
    public static class Status {
        /**
         * Codes stored in mStatus through setStatus. They are plain ints, so setStatus accepts any
         * value, including ones outside 0 to 11, without a check.
         */
        public static final int DISMISS = 0;
        public static final int LOCK = 1;
        public static final int UNLOCK = 2;
        public static final int MUTE = 3;
        public static final int UNMUTE = 4;
        public static final int CREATE = 5;
        public static final int ADVANCE_NOTICE = 6;
        public static final int INVITE = 7;
        public static final int CANCEL_INVITE = 8;
        public static final int MODIFY_PARAM = 9;
        public static final int APPOINT_MEET_START = 10;
        public static final int APPOINT_MEET_CANCEL = 11;
    }

    public static final int OFF = 0;
    public static final int ON = 1;

    // Conference ID
    private String mConfId;
    private String mLocalConfSerial;
    /**
     * Defaults to an empty string, while mLocalConfSerial and mConfId start as null. A parcel
     * round trip keeps whichever value was set, including null.
     */
    private String mConfSerial = "";

    private String mConfTitle;
    private String mConfWireNumber;
    private int mType;
 	// Organiser, chairman
    private String mChairMan;
	// Current conference status, see the definition of Status
    private int mStatus;

    // Chairman screen name
	private String mChairManName;
	// Conference duration
	private int mDuration;
	// Conference start time (epoch milliseconds)
    private String mStartTime;
	// End time of the conference (epoch milliseconds)
    private String mEndTime;
	// Date section (yyyy-MM-dd) of the last parsed timestamp
    private String mSection;
    private String mConfMembers;
    /**
     * Holds the last Date parsed by getStartTimeStamp or getEndTimeStamp. getTime formats it, so
     * it stays null until one of those methods, or getSection, has run.
     */
    private Date mDate;
    private String mAvatarId = "";

    /**
     * Filled only through addConfMember and not written by writeToParcel, so an unparcelled copy
     * starts with an empty list.
     */
    private List<ConfMemberInfo> mMemberList = new ArrayList<>();

    // Online state
    private String mOnlineState;
    public Conference() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added or reordered on
     * one side must change on the other too, or strings and ints shift into the wrong fields.
     */
    private Conference(Parcel in) {
        mConfTitle = in.readString();
        mStartTime = in.readString();
        mChairMan = in.readString();
        mConfSerial = in.readString();
        mEndTime = in.readString();
        mConfMembers = in.readString();
        mAvatarId = in.readString();
        mType = in.readInt();
        mStatus = in.readInt();
        mDuration = in.readInt();
        mConfId = in.readString();
        mLocalConfSerial = in.readString();
        mConfWireNumber = in.readString();

        mChairManName = in.readString();
        mOnlineState = in.readString();
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so the content bitmask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mConfTitle);
        dest.writeString(mStartTime);
        dest.writeString(mChairMan);
        dest.writeString(mConfSerial);
        dest.writeString(mEndTime);
        dest.writeString(mConfMembers);
        dest.writeString(mAvatarId);
        dest.writeInt(mType);
        dest.writeInt(mStatus);
        dest.writeInt(mDuration);
        dest.writeString(mConfId);
        dest.writeString(mLocalConfSerial);
        dest.writeString(mConfWireNumber);

        dest.writeString(mChairManName);
        dest.writeString(mOnlineState);
    }

    /**
     * Required by the Parcelable contract. Android looks it up by this exact name to rebuild
     * single instances and arrays.
     */
    public static final Creator<Conference> CREATOR = new Creator<Conference>() {
        @Override
        public Conference createFromParcel(Parcel source) {
            return new Conference(source);
        }

        @Override
        public Conference[] newArray(int size) {
            return new Conference[size];
        }
    };

    public String getAvatarId() {
        return mAvatarId;
    }

    public void setAvatarId(String avatarId) {
        this.mAvatarId = avatarId;
    }

    public String getConfMembers() {
        return mConfMembers;
    }

    public void setConfMembers(String members) {
        this.mConfMembers = members;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String endTime) {
        this.mEndTime = endTime;
    }

    public String getConfTitle() {
        return mConfTitle;
    }

    public void setConfTitle(String confTitle) {
        this.mConfTitle = confTitle;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        this.mStartTime = startTime;
    }

    public String getChairMan() {
        return mChairMan;
    }

    public void setChairMan(String chairMan) {
        this.mChairMan = chairMan;
    }

    public String getConfSerial() {
        return mConfSerial;
    }

    public void setConfSerial(String mConfSerial) {
        this.mConfSerial = mConfSerial;
    }

    public String getLocalConfSerial() {
        return mLocalConfSerial;
    }

    public void setLocalConfSerial(String mLocalConfSerial) {
        this.mLocalConfSerial = mLocalConfSerial;
    }

    public Date getTimeStamp() {
        return getStartTimeStamp();
    }

    /**
     * Parses mStartTime as epoch milliseconds, stores the result in mDate and derives mSection
     * from it. Long.parseLong throws NumberFormatException when the string is null or not numeric.
     * SimpleDateFormat uses the default time zone, so the section is the local calendar day.
     */
    public Date getStartTimeStamp() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");//设置日期格式
        mDate = new Date(Long.parseLong(this.mStartTime));
        String date = df.format(mDate);

        // Takes characters 0 to 3, 5 to 6 and 8 to 9 of the formatted text, which are year, month
        // and day. For text shaped yyyy-MM-dd HH:mm:ss.S, this rebuilds the leading yyyy-MM-dd
        // part.
        mSection = date.substring(0, 4) + "-" + date.substring(5, 7) + "-" + date.substring(8, 10);
        return mDate;
    }

    /**
     * Works like getStartTimeStamp but reads mEndTime. It overwrites both mDate and mSection, so a
     * later getSection or getTime reports the end day and time.
     */
    public Date getEndTimeStamp() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");//设置日期格式
        mDate = new Date(Long.parseLong(this.mEndTime));
        String date = df.format(mDate);

        mSection = date.substring(0, 4) + "-" + date.substring(5, 7) + "-" + date.substring(8, 10);
        return mDate;
    }

    /**
     * Derives the section from the start time only when none exists yet. After any timestamp
     * getter has run, the value cached by that call is returned as is.
     */
    public String getSection() {
        if (mSection == null) {
            mDate = getStartTimeStamp();
        }
        return mSection;
    }

    /**
     * Returns HH:mm of the cached mDate by taking characters 11 to 12 and 14 to 15 of the
     * formatted text. For a time of 09:05:30.0 it yields 09:05. A timestamp getter or getSection
     * must run first so that mDate is set.
     */
    public String getTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        String time = df.format(mDate);
        return time.substring(11, 13) + ":" + time.substring(14, 16);
    }

    /**
     * Returns the current moment shifted by day_plugs calendar days, keeping the time of day.
     * Negative values move back, so -1 gives this time yesterday. No instance field is read or
     * changed.
     */
    public Date getWeekday(int day_plugs) {
        GregorianCalendar currentDate = new GregorianCalendar();
        currentDate.add(GregorianCalendar.DATE, day_plugs);
        Date date = currentDate.getTime();
        DateFormat df = DateFormat.getDateInstance();
        df.format(date);
        return date;
    }

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public void addConfMember(ConfMemberInfo info) {
        mMemberList.add(info);
    }

    /**
     * Returns the backing list itself, so changes made by the caller show up in this object.
     */
    public List<ConfMemberInfo> getConfMemberList() {
        return mMemberList;
    }

    public String getConfId() {
        return mConfId;
    }

    public void setConfId(String mConfId) {
        this.mConfId = mConfId;
    }

    public String getConfWireNumber() {
        return mConfWireNumber;
    }

    public void setConfWireNumber(String mConfWireNumber) {
        this.mConfWireNumber = mConfWireNumber;
    }

    public String getChairManName() {
        return mChairManName;
    }

    public void setChairManName(String chairManName) {
        this.mChairManName = chairManName;
    }


    public String getOnlineState() {
        return mOnlineState;
    }

    public void setOnlineState(String onlineState) {
        this.mOnlineState = onlineState;
    }

}
