/*
 * Carries the settings of a conference (type, call and notify policy, password, media type, times
 * and members) and passes them between Android components as a Parcelable. Integer fields take the
 * codes declared as constants here, but the setters store any int unchecked. Only some fields
 * travel in the parcel, and the Parcel constructor and writeToParcel must keep the same order.
 * Fields outside that order, such as call type, result, chairman number, jid and mobile, come back
 * at their defaults after a round trip. toString gives a one-line dump of the main settings.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ConferenceProperty implements Parcelable {
    /**
     * Log tag passed to JeLog by the no-argument constructor.
     */
    private String TAG = "ConferenceProperty";
    // Conference type: 0-immediate conference / 1-convened conference dedicated / 2- discussions convened / 3-recurring conference / 5 appointment conference
    public static final int CONFERENCE_TYPE_IMMEDIATELY = 0;
    // Call type: 0-no call / 1-server call
    public static final int CALL_TYPE_NO = 0;
    //通知策略：0-不通知 / 1-立即通知 / 2-邮件
    public static final int NOTIFY_NO = 0;
    // Remind: 0-off / 1-on
    public static final int REMIND_ON = 1;
    public static final int REMIND_OFF = 0;
    // Video Type: 0-audio / 1-video / 2-Multivideo
    public static final int MEDIA_TYPE_AUDIO = 0;
    /**
     * Further conference type codes, following the numbering in the comment above
     * CONFERENCE_TYPE_IMMEDIATELY; no constant here has the value 4.
     */
    public static final int CONFERENCE_TYPE_SPEECH = 1;
    public static final int CONFERENCE_TYPE_DISCUSS = 2;
    public static final int CONFERENCE_TYPE_CYCLE = 3;
    public static final int CONFERENCE_TYPE_APPOINT = 5;
    /**
     * Non-zero counterparts of the call, notify and media codes whose zero values are declared
     * above.
     */
    public static final int CALL_TYPE_SERVER_CALL = 1;
    public static final int NOTIFY_IMMEDIATELY = 1;
    public static final int NOTIFY_MAIL = 2;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_MULTI = 2;
    // Password: 0-none / 1-required
    public static final int PASSWORD_NO= 0;
    public static final int PASSWORD_NEED = 1;

    /**
     * Refresh flag values 1 and 0, kept as plain ints like the other codes.
     */
    public static final int NEED_TO_REFRESH = 1;
    public static final int NOT_NEED_TO_REFRESH = 0;
    /**
     * Starts at -1 and is carried through the parcel. A value of -1 after unparcelling means
     * setVersion was never called on the sending side.
     */
    private int mVersion = -1;

    // Not written to the parcel
    private String mConfId;
    /**
     * Android looks this up by this exact name to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<ConferenceProperty> CREATOR = new Creator<ConferenceProperty>() {
        @Override
        public ConferenceProperty createFromParcel(Parcel source) {
            return new ConferenceProperty(source);
        }

        @Override
        public ConferenceProperty[] newArray(int size) {
            return new ConferenceProperty[size];
        }
    };
    private String mConfSerial;
    private String mLocalConfSerial;
    private int mConfType;//conf type
    private int mCallType;//call type
    private String mConfTitle;
    private String mStartTime;
    private String mEndTime;
    private long mHowLong;
    private int mCallMember;
    private int mNotify;
    /**
     * Reminders default to on. The parcel carries the value, so the receiving side sees whatever
     * the sender had set.
     */
    private int mRemind=REMIND_ON;
    private int mEncrypt;
    private String mPassword;
    private int mRecord;
    private int mMediaType;
    private String mEimGroup;
    private int mMemberCount;
    private String mMemberNames;
    private int mResult;//处理结果
    private String mAvatarId;
    private String mStartNowTime;
    private String mConfWireNum;
    private String mChairMan;
    private List<ConfMemberInfo> mListMemberInfo;
    /**
     * mChairManNum, mOnlineMember, mChairManActive and mActivePassword are not parcelled, like
     * mCallType and mResult. On the receiving side they read null or 0.
     */
    private String mChairManNum;
    private String mOnlineMember;
    private int mChairManActive;//chairman has active the conference
    private String mActivePassword;

    /**
     * Set and read in memory only; neither is written to the parcel.
     */
    private String mJid;
    private String mMobile;

    private int mStatus;

    /**
     * Leaves every field at its declared default: mVersion -1, mRemind on, and null or 0 for the
     * rest.
     */
    public ConferenceProperty() {
        JeLog.v(TAG,"init ConferenceItem");
    }

    /**
     * Reads in exactly the order writeToParcel writes. mVersion comes last on both sides, so any
     * new parcelled field must be added to both methods at the same position.
     */
    private ConferenceProperty(Parcel in) {
        mConfSerial = in.readString();
        mConfType = in.readInt();
        mConfTitle = in.readString();
        mStartTime = in.readString();
        mEndTime = in.readString();
        mHowLong = in.readLong();
        mCallMember = in.readInt();
        mNotify = in.readInt();
        mEncrypt = in.readInt();
        mPassword = in.readString();
        mRecord = in.readInt();
        mMediaType = in.readInt();
        mEimGroup = in.readString();
        mMemberCount = in.readInt();
        mMemberNames = in.readString();
        mRemind=in.readInt();
        // readArrayList needs ConfMemberInfo's class loader to rebuild the elements. A null list
        // written by writeList comes back as null.
        mListMemberInfo = in.readArrayList(ConfMemberInfo.class.getClassLoader());
        mLocalConfSerial= in.readString();
        mAvatarId = in.readString();
        mStartNowTime = in.readString();
        mStatus = in.readInt();
        mConfWireNum = in.readString();
        mChairMan = in.readString();
        mVersion=in.readInt();
    }


    /**
     * Lists the settings from mConfSerial through mMemberNames for logging. Fields from mRemind
     * onward are not included.
     */
    public String toString() {
        return "mConfCode:" + mConfSerial + " mConfType" + mConfType + " mConfTitle:" + mConfTitle + " mStartTime:" + mStartTime
                + " mHowLong:" + mHowLong + " mCallMember:" + mCallMember + " mNotify:" + mNotify + " mEncrypt:" + mEncrypt + " mPassword:" + mPassword + " mRecord:" + mRecord
                + " mMediaType:" + mMediaType + " mEimGroup:" + mEimGroup + " mMemberCount:" + mMemberCount + " mMemberNames:" + mMemberNames;
    }

    /**
     * Nothing special such as a file descriptor is written, so the content bitmask is 0.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mConfSerial);
        dest.writeInt(mConfType);
        dest.writeString(mConfTitle);
        dest.writeString(mStartTime);
        dest.writeString(mEndTime);
        dest.writeLong(mHowLong);
        dest.writeInt(mCallMember);
        dest.writeInt(mNotify);
        dest.writeInt(mEncrypt);
        dest.writeString(mPassword);
        dest.writeInt(mRecord);
        dest.writeInt(mMediaType);
        dest.writeString(mEimGroup);
        dest.writeInt(mMemberCount);
        dest.writeString(mMemberNames);
        dest.writeInt(mRemind);
        // Each element must be of a type Parcel.writeList can write, or writing fails at run time.
        dest.writeList(mListMemberInfo);
        dest.writeString(mLocalConfSerial);
        dest.writeString(mAvatarId);
        dest.writeString(mStartNowTime);
        dest.writeInt(mStatus);
        dest.writeString(mConfWireNum);
        dest.writeString(mChairMan);
        dest.writeInt(mVersion);
    }

    public String getAvatarId() {
        return this.mAvatarId;
    }

    public void setAvatarId(String confId) {
        this.mAvatarId = confId;
    }

    public String getEndTime() {
        return this.mEndTime;
    }

    public void setEndTime(String endtime) {
        this.mEndTime = endtime;
    }


    public String getMemberNames() {
        return this.mMemberNames;
    }

    /**
     * Stores the names as one string, which getMemberNames returns unchanged. No list is built
     * from it.
     */
    public void setMemberNameList(String memberNames) {
    	this.mMemberNames=memberNames;
    }


    public String getConfSerial() {
        return this.mConfSerial;
    }

    public void setConfSerial(String confCode) {
        this.mConfSerial = confCode;
    }


    public int getConfType() {
        return this.mConfType;
    }

    public void setConfType(int conftype) {
        this.mConfType = conftype;
    }

    public int getCallType() {
        return this.mCallType;
    }

    public void setCallType(int callType) {
        this.mCallType = callType;
    }

    public String getConfTitle() {
        return this.mConfTitle;
    }

    public void setConfTitle(String conftitle) {
        this.mConfTitle = conftitle;
    }


    public int getCallMember() {
        return this.mCallMember;
    }

    public void setCallMember(int callmember) {
        this.mCallMember = callmember;
    }

    public int getNotify() {
        return this.mNotify;
    }

    public void setNotify(int notify) {
        this.mNotify = notify;
    }

    public int getEncrypt() {
        return this.mEncrypt;
    }

    public void setEncrypt(int encrypt) {
        this.mEncrypt = encrypt;
    }

    public String getPassword() {
        return this.mPassword;
    }

    public void setPassword(String pwd) {
        this.mPassword = pwd;
    }

    public int getRecord() {
        return this.mRecord;
    }

    public void setRecord(int record) {
    	this.mRecord=record;
    }

    public int getMediaType() {
        return this.mMediaType;
    }

    public void setMediaType(int media_type) {
    this.mMediaType=media_type;
    }

    public String getEimGroup() {
        return this.mEimGroup;
    }

    public void setEimGroup(String eimgroup) {
        this.mEimGroup = eimgroup;
    }

    public int getMemberCount() {
        return this.mMemberCount;
    }

    public void setMemberCount(int member_count) {
        this.mMemberCount = member_count;
    }


    public String getStartTime() {
        return this.mStartTime;
    }

    public void setStartTime(String start_time) {
        this.mStartTime = start_time;
    }

    public long getHowLong() {
        return this.mHowLong;
    }

    public void setHowLong(long howlong) {
        this.mHowLong = howlong;
    }

	public void setRemind(int remind){
		this.mRemind=remind;
	}
	
	
	public int getRemind(){
		return this.mRemind;
	}

	/**
	 * Keeps the caller's list reference, and writeToParcel writes that same list.
	 */
	public void setListMemberInfo(List<ConfMemberInfo> member_info){
		this.mListMemberInfo=member_info;
	}
	
	
	public List<ConfMemberInfo> getListMemberInfo(){
		return this.mListMemberInfo;
	}

	public void setOnlineMember(String member_info){
		this.mOnlineMember=member_info;
	}
	
	public String getOnlineMember(){
		return this.mOnlineMember;
	}

	public void setChairManActive(int active){
		this.mChairManActive=active;
	}
	
	public int getChairManActive(){
		return this.mChairManActive;
	}

	public void setActivePassword(String pwd){
		this.mActivePassword=pwd;
	}
	
	
	public String getActivePassword(){
		return this.mActivePassword;
	}

	public void setChairMan(String chariman){
		this.mChairMan=chariman;
	}
	
	public String getChairMan(){
		return this.mChairMan;
	}

	public String getChairManNum(){
		return mChairManNum;
	}
	
	public void setChairManNum(String chairmannum){
		this.mChairManNum=chairmannum;
	}
	
	public void setResult(int result){
		this.mResult=result;
	}
	
	
	public int getResult(){
		return this.mResult;
	}

	public String getLocalConfSerial() {
        return this.mLocalConfSerial;
    }

    public void setLocalConfSerial(String localConfSerial) {
        this.mLocalConfSerial = localConfSerial;
    }
    
    public String getStartNowTime() {
        return this.mStartNowTime;
    }

    public void setStartNowTime(String startNowTime) {
        this.mStartNowTime = startNowTime;
    }
    
    
    public int getStatus() {
        return this.mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public String getConfId() {
        return this.mConfId;
    }

    public void setConfId(String confId) {
        this.mConfId = confId;
    }

    public String getConfWireNum() {
        return this.mConfWireNum;
    }

    /**
     * The setter says Number while the getter says Num; both use mConfWireNum, which is parcelled.
     */
    public void setConfWireNumber(String confWireNumber) {
        this.mConfWireNum = confWireNumber;
    }
    
    public String getmJid() {
        return mJid;
    }

    public void setJid(String jid) {
        this.mJid = jid;
    }
    
    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }

    public int getVersion() {
        return this.mVersion;
    }

    /**
     * Written last by writeToParcel and read last by the Parcel constructor.
     */
    public void setVersion(int version) {
        this.mVersion = version;
    }
}
