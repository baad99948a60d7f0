/*
 * Holds one friend or organization verification message as a BaseMessage that can be passed
 * through an Android Parcel. Each instance carries an id made of the VALIDATE_MSG prefix plus a
 * UUID unless one is supplied, and the constructors and setValidateId keep the inherited bid equal
 * to that id. writeToParcel and the private Parcel constructor must handle the same fields in the
 * same order: id, participant, body, name, timestamp millis, state.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renlelia.qixin.utils.UUIDGenerator;

import java.util.Date;

/**
 * 好友验证信息
 */
public class ValidateMsg extends BaseMessage implements Parcelable{
	public static String VALIDATE_MSG = "validate_";
	private String validateId;
	private String body;
	private String name = "";
	private String operatorJid = "";
	private int validateState;
	private int validateType;
	/**
	 * Values for validateType; VALIDATE_DEFAULT and VALIDATE_FRIEND are both 0, so a message whose
	 * type was never set reads as a friend one.
	 */
	public static final int VALIDATE_ORG = 1;
	public static final int VALIDATE_FRIEND = 0;
	public static final int VALIDATE_DEFAULT = 0;
	public static final int VALIDATE_UNKNOW = -1; //初始状态
	public static final int VALIDATE_APPLY = 1; // 申请状态
	public static final int VALIDATE_ACCEPT = 2;// 添加好友
	public static final int VALIDATE_REFUSE = 3; //拒绝
	public static final int VALIDATE_REFUSED = 4; //已拒绝
	public static final int VALIDATE_WAIT = 5; //等待
	public static final int VALIDATE_DELETE = 6; //删除
	public static final int VALIDATE_CANCELED = 7; //已取消

	/**
	 * These pairs reuse 0 and 1, so a bare int cannot tell them apart from each other or from the
	 * validate constants.
	 */
	public static final int UNREAD = 0; //未读
	public static final int READED = 1; //已读
	public static final int SEND = 0; //发送
	public static final int RECIVE = 1; //接收

	public ValidateMsg(){
		// Generates a fresh id from VALIDATE_MSG plus a new UUID and mirrors it into bid so both
		// name the same message.
		validateId = VALIDATE_MSG + UUIDGenerator.getUUID();
		bid = validateId;
	}

	/**
	 * Restores fields in exactly the order writeToParcel wrote them; validateType and operatorJid
	 * are not in the parcel and come back as 0 and the empty string.
	 */
	private ValidateMsg(Parcel in) {
		validateId = in.readString();
		bid = validateId;
		participant = in.readString();
		this.body = in.readString();
		this.name = in.readString();
		this.timeStamp = new Date(in.readLong());
		this.validateState = in.readInt();
	}

	public ValidateMsg(String validateId){
		// A null or empty id falls back to a generated one, as in the no-argument constructor.
		if(TextUtils.isEmpty(validateId)){
			this.validateId = VALIDATE_MSG + UUIDGenerator.getUUID();
			this.bid = this.validateId;
		}else{
			this.bid = validateId;
			this.validateId = validateId;
		}
	}

	public static final Parcelable.Creator<ValidateMsg> CREATOR = new Parcelable.Creator<ValidateMsg>() {
		public ValidateMsg createFromParcel(Parcel in) {
			return new ValidateMsg(in);
		}

		public ValidateMsg[] newArray(int size) {
			return new ValidateMsg[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int outFlags) {
		dest.writeString(validateId);
		dest.writeString(this.participant);
		dest.writeString(this.body);
		dest.writeString(this.name);
		// Stores the Date as epoch milliseconds, so timeStamp has to be set before the message is
		// parcelled.
		dest.writeLong(this.timeStamp.getTime());
		dest.writeInt(this.validateState);
	}

	public void empty(){
		timeStamp = null;
	}

	public String getValidateId() {
		return validateId;
	}

	public void setValidateId(String validateId) {
		// Changing the id also updates bid so the two stay equal.
		this.validateId = validateId;
		this.bid = validateId;
	}

	public String getParticipant() {
		return participant;
	}

	public void setParticipant(String participant) {
		this.participant = participant;
	}


	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public int getDirection(){
		return this.direction;
	}
	
	public void setDirection(int direction){
		this.direction = direction;
	}

	public int getValidateState() {
		return validateState;
	}

	public void setValidateState(int validateState) {
		this.validateState = validateState;
	}

	public int getValidateType() {
		return validateType;
	}

	public void setValidateType(int validateType) {
		this.validateType = validateType;
	}

	public String getOperatorJid() {
		return operatorJid;
	}

	public void setOperatorJid(String operatorJid) {
		this.operatorJid = operatorJid;
	}
}
