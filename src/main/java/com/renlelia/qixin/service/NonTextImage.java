/*
 * Holds one image in a chat as a Parcelable value: an id, its local, original-size, middle-size
 * and cache paths, the peer, a formatted time, a server URL, and flags for high quality and
 * direction. Apart from the Parcel round trip, which carries eight of the string fields in a fixed
 * order shared by writeToParcel and the Parcel constructor, its members are plain accessors.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @brief 图片交互对象
 */
public class NonTextImage implements Parcelable
{
	/*
	 * #annotation:图片对象近似唯一性标识码
	 */
    private String mId = "";
    /*
	 * #annotation:图片名称
	 */
    private String mName = "";
    /*
	 * #annotation:图片位于本地磁盘的路径
	 */
    private String mPath = "";
    /*
	 * #annotation:图片对应于原图的路径
	 */
    private String mLargePath = "";
    /*
	 * #annotation:图片对应于中等清晰度的路径
	 */
    private String mMiddlePath = "";
    /*
	 * #annotation:图片在服务缓存时所对应的路径
	 */
    private String mFilePath = "";
    /*
	 * #annotation:收取或发送图片的对端
	 */
    private String mParticipant = "";
    /*
	 * #annotation:图片发送或接收时的时间格式化表示
	 */
    private String mTime;
    /*
	 * #annotation:图片发送的服务器路径
	 */
    private String mUrl;
    
    /*
     * 是否为高清图片
     */
    private boolean isHighQuality ;
    
    /*
	 * #annotation:该图片是否为发送，true为发送，false为对方发送
	 */
    private boolean isSend;

    /**
     * @brief 通过ID和路径产生一个图片对象
     * @param id 图片ID
     * @param path 图片位于本地磁盘的路径
     */
    public NonTextImage(String id, String path)
    {
        this.mId = id;
        this.mPath = path;
    }

    /**
     * @brief 通过ID产生一个图片对象
     * @param id 图片ID
     */
    public NonTextImage(String id)
    {
        // Leaves mPath as the empty string; mTime and mUrl stay null because, unlike the other
        // strings, they have no initializer.
        this.mId = id;
    }

    /**
     * @return 图片近似唯一性标识码
     */
    public String getId()
    {
        return mId;
    }

    /**
     * @param id 图片ID
     */
    public void setId(String id)
    {
        this.mId = id;
    }

    /**
     * @return 图片名称
     */
    public String getName()
    {
        return mName;
    }

    /**
     * @param name 图片名称
     */
    public void setName(String name)
    {
        this.mName = name;
    }

    /**
     * @return 图片位于本地磁盘的路径
     */
    public String getPath()
    {
        return mPath;
    }

    /**
     * @param path 图片位于本地磁盘的路径
     */
    public void setPath(String path)
    {
        this.mPath = path;
    }

    /**
     * @return 对端标识
     */
    public String getParticipant()
    {
        return mParticipant;
    }

    /**
     * @param participant 对端标识
     */
    public void setParticipant(String participant)
    {
        this.mParticipant = participant;
    }

    /**
     * @return 图片发送或接收的时间格式化表示
     */
    public String getTime()
    {
        return mTime;
    }

    /**
     * @param time 图片发送或接收的时间格式化表示
     */
    public void setTime(String time)
    {
        this.mTime = time;
    }

    /**
     * 返回图片是否为高品质图片
     */
    public boolean isHighQuality()
    {
    	return isHighQuality;
    }
    
    /**
     * 设置图片是否为高品质图片
     */
    public void setHighQuality(boolean isHighQuality)
    {
    	this.isHighQuality = isHighQuality;
    }
    
    public String getLargePath()
    {
        return mLargePath;
    }
    
    public void setLargePath(String largePath)
    {
        this.mLargePath = largePath;
    }
    
    public String getMiddlePath()
    {
        return mMiddlePath;
    }
    
    public void setMiddlePath(String middlePath)
    {
        this.mMiddlePath = middlePath;
    }
    
    public String getFilePath()
    {
        return mFilePath;
    }
    
    public void setFilePath(String filePath)
    {
        this.mFilePath = filePath;
    }
    
    public String getUrl()
    {
        return mUrl;
    }
    
    public void setUrl(String url)
    {
        this.mUrl = url;
    }
    
    public boolean isSend()
    {
        return isSend;
    }
    
    public void setSend(boolean isSend)
    {
        this.isSend = isSend;
    }
    /**
     * ----------------------------下面是Parcelable要实现的方法------------------------------------
     */
    public static final Parcelable.Creator<NonTextImage> CREATOR = new Parcelable.Creator<NonTextImage>()
    {
        @Override
        public NonTextImage createFromParcel(Parcel source)
        {
            // Delegates to the Parcel constructor; Android finds this CREATOR field by name when
            // unmarshalling.
            return new NonTextImage(source);
        }

        @Override
        public NonTextImage[] newArray(int size)
        {
            return new NonTextImage[size];
        }
    };

    /**
     * Reads the strings in the same order writeToParcel writes them (id, participant, name, path,
     * large, middle, url, time); changing one side without the other shifts every later field.
     * mFilePath, isHighQuality and isSend are not in the parcel, so a rebuilt copy has the empty
     * string and false for them.
     */
    public NonTextImage(Parcel in)
    {
        mId = in.readString();
        mParticipant = in.readString();
        mName = in.readString();
        mPath = in.readString();
        mLargePath = in.readString();
        mMiddlePath = in.readString();
        mUrl = in.readString();
        mTime = in.readString();
    }

    @Override
    public int describeContents()
    {
        // Zero because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // mTime and mUrl may still be null here; Parcel.writeString accepts null and readString
        // gives it back as null.
        dest.writeString(mId);
        dest.writeString(mParticipant);
        dest.writeString(mName);
        dest.writeString(mPath);
        dest.writeString(mLargePath);
        dest.writeString(mMiddlePath);
        dest.writeString(mUrl);
        dest.writeString(mTime);
    }
}
