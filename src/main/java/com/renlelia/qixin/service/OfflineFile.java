package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;

/**
 * @brief 离线文件对象
 */
public class OfflineFile extends BaseMessage implements Parcelable
{
	/**
	 * 离线文件
	 */
	public static final int OFFLINE_FILE = 1;
	/**
	 * 共享文件
	 */
	public static final int SHARED_FILE = 2;
	/**
	 * 会话文件
	 */
	public static final int SESSION_FILE = 3;
	
	/**
	 * 激活状态
	 */
	public static final String FILE_STATUS_ACTIVE = "active";
	
	/**
	 * 拒绝状态
	 */
	public static final String FILE_STATUS_REFUSED = "refused";
	
	/**
	 * 死亡状态
	 */
	public static final String FILE_STATUS_DEAD = "dead";
	
	/**
	 * 已接收
	 */
	public static final String FILE_STATUS_RECV = "received";
	
	/**
	 * 忽略
	 */
	public static final String FILE_STATUS_IGNORE = "ignore";
	
	/**
	 * 传输初始化
	 */
	public final static int TRANSFER_INIT = 1;

	/**
	 * 开始传
	 */
	public final static int TRANSFER_START = 2;

	/**
	 * 正在传输
	 */
	public static final int TRANSFER_IN_PROGRESS = 3;

	/**
	 * 传输完成
	 */
	public static final int TRANSFER_COMPLETE = 4;

	/**
	 * 传输终止
	 */
	public static final int TRANSFER_CANCELLED = 5;

	/**
	 * 传输出错
	 */
	public static final int TRANSFER_ERROR = 6;

	/**
	 * 文件不存在于cache
	 */
	public final static int TRANSFER_NOT_EXIST = 7;

	/**
	 * 正在连接cache
	 */
	public final static int TRANSFER_CONNECTING = 8;
	
	/**
	 * 传输被打断
	 */
	
	public final static int TRANSFER_INTERTUPT_ERROR = 9;
	
	/**
	 * 传输暂停
	 */
	
	public final static int TRANSFER_PAUSE = 10;

	/**
	 * The random prefix keeps ids from different runs apart even though the counter restarts at 0
	 * in each process.
	 */
	private static String prefix = "offlinefile-"	+ StringUtils.randomString(6);
	private static long _id = 0;

	/*
	 * #annotation:离线文件的文件发送者
	 */
	private String senderId = "";
	/*
	 * #annotation:离线文件的文件发送者名字
	 */
	private String senderName = "";

	/**
	 * #annotation:离线文件的文件接收者
	 */
	private String receiver;
	/*
	 * #annotation:离线文件的对端
	 */
	private String peer;
	/*
	 * #annotation:离线文件的缓存Cache中的ID
	 */
	private String cacheId;
	/*
	 * #annotation:离线文件的文件传输ID,作为UUID来唯一标识文件的传输
	 */
	private String fileid;
	/*
	 * #annotation:离线文件的文件名
	 */
	private String filename;
	/*
	 * #annotation:离线文件缓存到本地的路径
	 */
	private String filepath;
	/*
	 * #annotation:离线文件上传到服务器的地址
	 */
	private String fileaddr;
	/*
	 * #annotation:离线文件的文件总大小
	 */
	private long filesize;
	/*
	 * #annotation:离线文件的附件传输进度
	 */
	private double progress;
	/*
	 * #annotation:离线文件的附件传输状态
	 */
	private int status;

	/*
	 * #annotation:离线文件的传输流向
	 */
	private int direction;
	/*
	 * #annotation:离线文件附件当前已传输的大小
	 */
	// ！注：不能区分上传时和下载时的文件大小
	private long transfersize;

	/*
	 * #annotation:离线文件的文件状态active、dead、received、refused、ignore
	 */
	private String filestatus = FILE_STATUS_ACTIVE;

	private String downLoadUrl;

	private boolean isProcessed;
	/*
	 * #annotation:离线文件的文件删除标志
	 */
	private boolean isDeleted;

	/**
	 * @brief 产生唯一标识码
	 * @return 唯一标识码
	 */
	private static synchronized String nextID()
	{
		// Synchronized on the class, so two threads creating files at once still get different
		// counters. For example, ids run "offlinefile-" plus six random characters followed by 0,
		// then 1, then 2.
		return prefix + Long.toString(_id++);
	}

	/**
	 * @brief 初创离线文件对象
	 */
	public OfflineFile()
	{
		// Only this constructor draws a new id. The bid and Parcel constructors reuse the id they
		// are given.
		bid = nextID();
	}

	/**
	 * @brief 初创离线文件对象
	 * @param in Parcel
	 */
	protected OfflineFile(Parcel in)
	{
		// Field order must mirror writeToParcel exactly: strings, then size, progress, status,
		// direction, filestatus, transfersize, url, bid, the timestamp as epoch milliseconds, and
		// finally the flags.
		cacheId = in.readString();
		peer = in.readString();
		receiver = in.readString();
		senderId = in.readString();
		senderName = in.readString();
		fileid = in.readString();
		filename = in.readString();
		filepath = in.readString();
		fileaddr = in.readString();
		filesize = in.readLong();
		progress = in.readDouble();
		status = in.readInt();
		direction = in.readInt();
		filestatus = in.readString();
		transfersize = in.readLong();
		downLoadUrl = in.readString();
		bid = in.readString();
		timeStamp = new Date(in.readLong());
		// The length must be 4 to match the writer, because Parcel.readBooleanArray throws when
		// the lengths differ. Index 0 is isLocal, 1 isError, 2 isProcessed, 3 isDeleted.
		boolean[] val = new boolean[4];
		in.readBooleanArray(val);
		isLocal = val[0];
		isError = val[1];
		isProcessed = val[2];
		isDeleted = val[3];
	}


	/**
	 * @brief 初创离线文件对象
	 * @param bid 唯一标识码
	 */
	public OfflineFile(String bid)
	{
		this.bid = bid;
	}
	
	@Override 
	public void writeToParcel(Parcel dest, int flags)
	{
		// Reordering or adding a field here needs the same change in the Parcel constructor, or
		// every later value is read into the wrong field.
		dest.writeString(cacheId);
		dest.writeString(peer); 
		dest.writeString(receiver);
		dest.writeString(senderId);
		dest.writeString(senderName);
		dest.writeString(fileid);
		dest.writeString(filename);
		dest.writeString(filepath);
		dest.writeString(fileaddr);
		dest.writeLong(filesize);
		dest.writeDouble(progress);
		dest.writeInt(status);
		dest.writeInt(direction);
		dest.writeString(filestatus);
		dest.writeLong(transfersize);
		dest.writeString(downLoadUrl);
		dest.writeString(bid);
		// timeStamp must be non-null before writing, since it is dereferenced here.
		dest.writeLong(timeStamp.getTime());
		dest.writeBooleanArray(new boolean[] { isLocal, isError, isProcessed, isDeleted});
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * @brief 获得该消息的缓存ID
	 * @return 该消息的缓存ID
	 */
	public String getCacheId()
	{
		return cacheId;
	}

	/**
	 * @brief 设置该消息的缓存ID
	 * @param cacheId 该消息的缓存ID
	 */
	public void setCacheId(String cacheId)
	{
		this.cacheId = cacheId;
	}

	/**
	 * @brief 获取文件ID
	 * @return 文件ID
	 */
	public String getFileId()
	{
		return fileid;
	}

	/**
	 * @brief 设置文件ID
	 * @param fileid 文件ID
	 */
	public void setFileId(String fileid)
	{
		this.fileid = fileid;
	}

	/**
	 * @brief 获取对端JID
	 * @return 对端JID
	 */
	public String getPeer()
	{
		return peer;
	}

	/**
	 * @brief 设置对端JID
	 * @param peer 对端JID
	 */
	public void setPeer(String peer)
	{
		this.peer = peer;
	}

	/**
	 * 接收者，可以看做是TO：
	 */
	@Override
	public String getReceiver()
	{
		// The receiver is kept apart from peer, which names the other party whatever the
		// direction.
		return receiver;
	}

	/**
	 * 接收者，可以看做是TO：
	 */
	@Override
	public void setReceiver(String receiver)
	{
		this.receiver = receiver;
	}

	/**
	 * @brief 获取发送者JID
	 * @return 发送者JID
	 */
	public String getSenderId()
	{
		return senderId;
	}

	/**
	 * @brief 设置发送者JID
	 * @param senderId 发送者JID
	 */
	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	/**
	 * @brief 获取发送者名字
	 * @return 发送者名字
	 */
	public String getSenderName()
	{
		return senderName;
	}

	/**
	 * @brief 设置：发送者名字
	 * @param fromName 发送者名字
	 */
	public void setSenderName(String fromName)
	{
		this.senderName = fromName;
	}

	/**
	 * @brief 获取文件名
	 * @return 文件名
	 */
	public String getFilename()
	{
		return filename;
	}

	/**
	 * @brief 设置文件名
	 * @param filename 文件名
	 */
	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	/**
	 * @brief 获取文件路径
	 * @return 文件路径
	 */
	public String getFilepath()
	{
		return filepath;
	}

	/**
	 * @brief 设置文件路径
	 * @param filepath 文件路径
	 */
	public void setFilepath(String filepath)
	{
		this.filepath = filepath;
	}

	/**
	 * @brief 获取文件地址
	 * @return 文件地址
	 */
	public String getFileaddr()
	{
		return fileaddr;
	}

	/**
	 * @brief 设置文件地址
	 * @param fileaddr 文件地址
	 */
	public void setFileaddr(String fileaddr)
	{
		this.fileaddr = fileaddr;
	}

	/**
	 * @brief 获取文件大小
	 * @return 文件大小
	 */
	public long getFilesize()
	{
		return filesize;
	}

	/**
	 * @brief 设置文件大小
	 * @param filesize 文件大小
	 */
	public void setFilesize(long filesize)
	{
		this.filesize = filesize;
	}

	/**
	 * @brief 获取传输进度
	 * @return 传输进度
	 */
	public double getProgress()
	{
		return progress;
	}

	/**
	 * @brief 设置传输进度
	 * @param progress 传输进度
	 */
	public void setProgress(double progress)
	{
		this.progress = progress;
	}

	/**
	 * @brief 获得当前状态
	 * @return 当前状态
	 */
	public int getStatus()
	{
		// This is the numeric TRANSFER_ code, separate from the string filestatus. Its numbering
		// differs from NonTextMessage: complete is 4 here but 2 there.
		return status;
	}

	/**
	 * @brief 设置当前状态
	 * @param status 当前状态
	 */
	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * @brief 获取文件当前大小
	 * @return 文件当前大小
	 */
	public long getTransfersize()
	{
		return transfersize;
	}

	/**
	 * @brief 设置文件当前大小
	 * @param transfersize 文件当前大小
	 */
	public void setTransfersize(long transfersize)
	{
		this.transfersize = transfersize;
	}

	/**
	 * @return 文件下载地址
	 */
	public String getDownLoadUrl()
	{
		return downLoadUrl;
	}

	/**
	 * @param downLoadUrl 下载地址
	 */
	public void setDownLoadUrl(String downLoadUrl)
	{
		this.downLoadUrl = downLoadUrl;
	}

	@Override
	public int getDirection()
	{
		// The direction is stored in this class rather than the base and crosses the parcel as an
		// int.
		return direction;
	}

	@Override
	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	/**
	 * 获得文件当前状态值
	 * @return FILE_STATUS_ACTIVE，FILE_STATUS_REFUSED，FILE_STATUS_DEAD，FILE_STATUS_RECV，FILE_STATUS_IGNORE
	 */
	public String getFilestatus()
	{
		// A new object starts as "active". One rebuilt from a parcel takes whatever string was
		// written, including null.
		return filestatus;
	}

	/**
	 * 设置文件当前状态值
	 * @param filestatus FILE_STATUS_ACTIVE，FILE_STATUS_REFUSED，FILE_STATUS_DEAD，FILE_STATUS_RECV，FILE_STATUS_IGNORE
	 */
	public void setFilestatus(String filestatus)
	{
		this.filestatus = filestatus;
	}

	public boolean isProcessed()
	{
		return isProcessed;
	}

	public void setProcessed(boolean isProcess)
	{
		this.isProcessed = isProcess;
	}

	public boolean isDeleted()
	{
		return isDeleted;
	}

	public void setDeleted(boolean isDel)
	{
		this.isDeleted = isDel;
	}

	/**
	 * @brief 可会话的参与者对象惯有的Creator
	 */
	public static final Parcelable.Creator<OfflineFile> CREATOR = new Parcelable.Creator<OfflineFile>()
	{
		@Override
		public OfflineFile createFromParcel(Parcel in)
		{
			return new OfflineFile(in);
		}

		@Override
		public OfflineFile[] newArray(int size)
		{
			return new OfflineFile[size];
		}
	};
}
