/*
 * Describes one image, voice or file message in a chat together with the state of its attachment
 * transfer, on top of BaseMessage. It declares the transfer status codes kept in status and the
 * content kinds kept in mimeType. Each new message gets a bid from a per-process prefix and
 * counter, and a subset of the fields is flattened into a Parcel so the message can pass between
 * processes. Apart from bid generation and parcelling, its members are plain accessors with no
 * checks.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;

/**
 * @brief 非文本消息
 */
public class NonTextMessage extends BaseMessage implements Parcelable
{
	/*
	 * #annotation:会话传输Cache中附件传输的进度
	 */
	/**
	 * 正在传输
	 */
	public static final int TRANSFER_IN_PROGRESS = 1;

	/**
	 * 传输完成
	 */
	public static final int TRANSFER_COMPLETE = 2;
	/**
	 * 传输失败
	 */
	public static final int TRANSFER_ERROR = 3;
	/**
	 * 传输终止
	 */
	public static final int TRANSFER_CANCELLED = 4;

	/**
	 * 传输初始化
	 */
	public final static int TRANSFER_INIT = 5;
	
	/**
	 * 传输被打断
	 */
	
	public final static int TRANSFER_INTERTUPT_ERROR = 6;
	/**
	 *流转失败
	 */
	public final static int TRANSFER_FORWARD_ERROR = 7;
	
	/**
	 * 连接Cache中
	 */
	
	public final static int TRANSFER_CONNECTING = 8;
	
	/**
	 * 文件不存在
	 */
	
	public final static int TRANSFER_NOT_EXIST = 9;
	
	/**
	 * 开始传输
	 */
	public final static int TRANSFER_START = 10;
	
	/*
	 * #annotation:会话传输Cache中的内容类型
	 */
	/**
	 * 图片类型
	 */
	public static final int MIME_IMAGE = 1;
	/**
	 * 语音类型
	 */
	public static final int MIME_VOICE = 2;

	/**
	 * 文件类型
	 */
	public static final int MIME_FILE = 3;
	/**
	 * Chosen once when the class loads: a fixed text plus six random characters, so bids made in
	 * different runs differ even though the counter restarts at zero.
	 */
	private static String prefix = "nontext-"+ StringUtils.randomString(6);
	private static long _id = 0;
	/*
	 * #annotation: 会话传输Cache中的md5
	 */
	private String cacheId;
	/*
	 * #annotation: 会话传输Cache中的packet id
	 */
	private String packetId;
	/*
	 * #annotation: 会话传输Cache中的内容类型(即:是语音消息、图片消息、或者是文件)
	 */
	private int mimeType;
	/*
	 * #annotation: 会话传输时的对端
	 */
	private String participant;
	/*
	 * #annotation: 会话传输Cache中的发送者ID
	 */
	private String senderId;
	/*
	 * #annotation: 会话传输Cache中的发送者名字
	 */
	private String senderName;
	/*
	 * #annotation: 会话传输Cache中的缩略图地址
	 */
	private String smallUrl = "";
	/*
	 * #annotation:会话传输Cache中的原始图片地址
	 */
	private String srcUrl = "";
	/*
	 * #annotation:会话传输Cache中的附件本地存储地址
	 */
	private String filepath;
	/*
	 * #annotation:会话传输Cache中的附件服务器地址
	 */
	private String fileaddr;
	
	/*
	 * #annotation:会话传输Cache中的附件传输进度
	 */
	private double progress;
	/*
	 * #annotation:会话传输Cache中的Status信息，1：表示正在传输，2:表示传输完毕
	 */
	private int status;
	/*
	 * #annotation:附件传输中语音文件的长度
	 */
	private long voiceLength = -1;
	/*
	 * #annotation:附件传输中的文件大小
	 */
	private long fileLength = -1;
		
	/*
	 * #annotation:附件的文件名字
	 */
	private String fileName;
	/*
	 * #annotation:附件在服务器的附件ID
	 */
	private String fileId;
	
	/**
	 * Not written to the Parcel; like cacheId, packetId, isForward and isHighQuality, it reads
	 * back as its default (0, null or false) after crossing processes.
	 */
	private long transfersize;	
	
	private boolean isForward;
	
	/**
	 * Parcelled as the third element of the boolean array.
	 */
	private boolean isVoiceUnread;
	
	private boolean isHighQuality ;
	
	
	/**
	 * @return 近似唯一性标识码
	 */
	public static String nextID() {
		// Post-increment: the first call returns the prefix followed by 0, the next the prefix
		// followed by 1, and so on.
		return prefix + Long.toString(_id++);
	}
	/**
	 * @brief 初创一个非文本消息，指派其bid
	 */
	public NonTextMessage()
	{
		// Only this constructor generates a bid; the String constructor takes the caller's bid,
		// e.g. to recreate a stored message, and the Parcel constructor reads it.
		bid = nextID();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a new parcelled field must be
	 * added at the same position on both sides.
	 */
	private NonTextMessage(final Parcel in)
	{
		mimeType = in.readInt(); 
		participant = in.readString();
		filepath = in.readString(); 
		fileaddr = in.readString();
		progress = in.readDouble();
		status = in.readInt();
		voiceLength = in.readLong();
		fileLength = in.readLong();
		senderId = in.readString();
		senderName = in.readString();
		fileName = in.readString();
		bid = in.readString();
		// The timestamp travels as epoch milliseconds.
		timeStamp = new Date(in.readLong());
		// The three flags arrive as one array, whose length must equal the written array's or
		// Parcel.readBooleanArray throws.
		boolean[] isLocalAndError = new boolean[3];
		in.readBooleanArray(isLocalAndError);
		isLocal = isLocalAndError[0];
		isError = isLocalAndError[1];
		this.isVoiceUnread = isLocalAndError[2]; 
		// smallUrl and srcUrl lose their empty-string defaults here and become null if null was
		// written.
		smallUrl = in.readString();
		srcUrl = in.readString();
		fileId = in.readString();
	}
	/**
	 * @brief 通过一个bid初创一个非文本消息保证唯一性
	 * @param bid 近似唯一性标识码
	 */
	public NonTextMessage(final String bid)
	{
		this.bid = bid;
	}

	public static final Parcelable.Creator<NonTextMessage> CREATOR = new Creator<NonTextMessage>()
	{
		@Override
		public NonTextMessage createFromParcel(final Parcel in) {
			return new NonTextMessage(in);
		}

		@Override
		public NonTextMessage[] newArray(final int size) {
			return new NonTextMessage[size];
		}
		
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(mimeType);
		dest.writeString(participant);
		dest.writeString(filepath);
		dest.writeString(fileaddr);
		dest.writeDouble(progress);
		dest.writeInt(status);
		dest.writeLong(voiceLength);
		dest.writeLong(fileLength); 
		dest.writeString(senderId);
		dest.writeString(senderName);
		dest.writeString(fileName);
		dest.writeString(bid);
		// timeStamp must be non-null by now, otherwise getTime throws NullPointerException.
		dest.writeLong(timeStamp.getTime());
		// Flag order isLocal, isError, isVoiceUnread must match how the Parcel constructor unpacks
		// the array.
		dest.writeBooleanArray(new boolean[] { isLocal, isError,isVoiceUnread });
		dest.writeString(smallUrl);
		dest.writeString(srcUrl);
		dest.writeString(fileId);
	}

	/**
	 * @brief 获得该消息的缓存ID
	 * @return 该消息的缓存ID
	 */
	public String getCacheId() {
		return cacheId;
	}

	/**
	 * @brief 设置该消息的缓存ID
	 * @param cacheId 该消息的缓存ID
	 */
	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public String getPacketId() {
		return packetId;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public int getMimeType() {
		return mimeType;
	}

	public void setMimeType(int mimeType) {
		// Expects MIME_IMAGE (1), MIME_VOICE (2) or MIME_FILE (3), unchecked; these numbers
		// overlap the TRANSFER codes, so the two fields must not be mixed.
		this.mimeType = mimeType;
	}

	/**
	 * @brief 获得对端
	 * @return 对端标识
	 */
	@Override
	public String getParticipant() {
		return participant;
	}

	/**
	 * @brief 设置对端
	 * @param participant 对端标识
	 */
	@Override
	public void setParticipant(String participant) {
		// Overrides the base accessor and keeps the value in this class's participant field, the
		// one that is parcelled.
		this.participant = participant;
	}

	/**
	 * @brief 获取消息发送者JID
	 * @return 消息发送者JID
	 */
	public String getSenderId() {
		return senderId;
	}

	/**
	 * @brief 设置消息发送者JID
	 * @param senderId 消息发送者JID
	 */
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	/**
	 * @brief 获取消息发送者名字
	 * @return 消息发送者名字
	 */
	public String getSenderName() {
		return senderName;
	}

	/**
	 * @brief 设置消息发送者名字
	 * @param fromName 消息发送者名字
	 */
	public void setSenderName(String fromName) {
		this.senderName = fromName;
	}


	/**
	 * @brief 获取文件路径
	 * @return 文件路径
	 */
	public String getFilepath() {
		return filepath;
	}

	/**
	 * @brief 设置文件路径
	 * @param fpath 文件路径
	 */
	public void setFilepath(String fpath) {
		this.filepath = fpath;
	}

	/**
	 * @brief 获取文件地址
	 * @return 文件地址
	 */
	public String getFileaddr() {
		return fileaddr;
	}

	/**
	 * @brief 设置文件地址
	 * @param faddr 文件地址
	 */
	public void setFileaddr(String faddr) {
		this.fileaddr = faddr;
	}

	/**
	 * @brief 获取文件传输进度
	 * @return 文件传输进度
	 */
	public double getProgress() {
		return progress;
	}

	/**
	 * @brief 设置文件传输进度
	 * @param progress 文件传输进度
	 */
	public void setProgress(double progress) {
		// Stored unchecked as a double; no range is enforced.
		this.progress = progress;
	}

	/**
	 * @brief 获取状态
	 * @return 状态
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @brief 状态
	 * @param status 状态
	 */
	public void setStatus(int status) {
		// Expects one of this class's TRANSFER codes 1 to 10, unchecked; they differ from
		// OfflineFile's, where complete is 4 rather than 2, so codes must not be compared across
		// the two classes.
		this.status = status;
	}
	/**
	 * @brief 获取语音长度
	 * @return 语音长度
	 */
	public long getVoiceLength() {
		return voiceLength;
	}
	/**
	 * @brief 设置语音长度
	 * @param voiceLength 语音长度
	 */
	public void setVoiceLength(long voiceLength) {
		// Defaults to -1 until set or read from a parcel; fileLength does too.
		this.voiceLength = voiceLength;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	
	public String getSmallUrl() {
		return smallUrl;
	}
	public void setSmallUrl(String smallUrl) {
		this.smallUrl = smallUrl;
	}
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	public String getSrcUrl() {
		return srcUrl;
	}
	public void setSrcUrl(String srcUrl) {
		this.srcUrl = srcUrl;
	}
	public long getTransfersize() {
		return transfersize;
	}
	public void setTransfersize(long transfersize) {
		this.transfersize = transfersize;
	}
	
	public boolean isHighQuality()
	{
		return isHighQuality;
	}

	public void setHighQuality(boolean isHighQuality)
	{
		this.isHighQuality = isHighQuality;
	}
	public boolean isVoiceUnread() {
		return isVoiceUnread;
	}
	public void setVoiceUnread(boolean isVoiceUnread) {
		this.isVoiceUnread = isVoiceUnread;
	}
	public boolean isForward() {
		return isForward;
	}
	public void setForward(boolean isForward) {
		this.isForward = isForward;
	}
}
