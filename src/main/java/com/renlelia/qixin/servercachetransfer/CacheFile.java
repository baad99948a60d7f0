package com.renlelia.qixin.servercachetransfer;

/**
 * One file transfer (upload or download) between a local file and a server address, with its
 * progress and state. Status codes used by the transfers: 2 address ready, 3 apply failed,
 * 4 connecting, 5 file opened, 6 writing, 7 done, 8 terminated, 9 failed, 10 not found.
 * Cache types: 1 file, 2 voice, 3 image, 4 offline file, 5 avatar.
 */
public class CacheFile {

    public static final int DOWN_SMALL_IMAGE = 1;
    public static final int DOWN_MID_IMAGE = 2;
    public static final int DOWN_LARGE_IMAGE = 3;

    private final String mId;
    private String mFileId;
    private String mFilename;
    private String mFilepath;
    private String mFileaddr;
    private String mSrcUrl;
    private String mSmallUrl;
    private String mOriginalURL;
    private String mDigest;
    private String mReceiver;
    private long mFilesize;
    private long mTransfersize;
    private long mEscapeTime;
    private double mProgress;
    private double mSpeed;
    private int mStatus;
    private int mCacheType;
    private int mDownType;
    private boolean mHighQuality;
    private volatile boolean mPaused;
    private volatile boolean mTerminated;

    public CacheFile(String id) {
        mId = id;
    }

    /**
     * The share of the file that size bytes make up, 0 to 1; 0 while the file size is unknown.
     */
    public double calcProgress(long size) {
        if (mFilesize <= 0) {
            return 0;
        }
        return Math.min(1.0d, size * 1.0d / mFilesize);
    }

    public String getId() {
        return mId;
    }

    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String fileId) {
        mFileId = fileId;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getFilepath() {
        return mFilepath;
    }

    public void setFilepath(String filepath) {
        mFilepath = filepath;
    }

    public String getFileaddr() {
        return mFileaddr;
    }

    public void setFileaddr(String fileaddr) {
        mFileaddr = fileaddr;
    }

    public String getSrcUrl() {
        return mSrcUrl;
    }

    public void setSrcUrl(String srcUrl) {
        mSrcUrl = srcUrl;
    }

    public void setSmallUrl(String smallUrl) {
        mSmallUrl = smallUrl;
    }

    public String getOriginalURL() {
        return mOriginalURL;
    }

    public void setOriginalURL(String originalURL) {
        mOriginalURL = originalURL;
    }

    public String getDigest() {
        return mDigest;
    }

    public void setDigest(String digest) {
        mDigest = digest;
    }

    public String getReceiver() {
        return mReceiver;
    }

    public void setReceiver(String receiver) {
        mReceiver = receiver;
    }

    public long getFilesize() {
        return mFilesize;
    }

    public void setFilesize(long filesize) {
        mFilesize = filesize;
    }

    public long getTransfersize() {
        return mTransfersize;
    }

    public void setTransfersize(long transfersize) {
        mTransfersize = transfersize;
    }

    public void setEscapeTime(long escapeTime) {
        mEscapeTime = escapeTime;
    }

    public double getProgress() {
        return mProgress;
    }

    public void setProgress(double progress) {
        mProgress = progress;
    }

    public void setSpeed(double speed) {
        mSpeed = speed;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getCacheType() {
        return mCacheType;
    }

    public void setCacheType(int cacheType) {
        mCacheType = cacheType;
    }

    public int getDownType() {
        return mDownType;
    }

    public void setDownType(int downType) {
        mDownType = downType;
    }

    public boolean isHighQuality() {
        return mHighQuality;
    }

    public void setHighQuality(boolean highQuality) {
        mHighQuality = highQuality;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
    }

    public boolean isTerminated() {
        return mTerminated;
    }

    public void setTerminated(boolean terminated) {
        mTerminated = terminated;
    }

    @Override
    public String toString() {
        return "CacheFile{id=" + mId + ", fileId=" + mFileId + ", path=" + mFilepath + ", addr=" + mFileaddr
                + ", status=" + mStatus + ", " + mTransfersize + "/" + mFilesize + ", speed=" + mSpeed
                + ", time=" + mEscapeTime + "}";
    }

    /**
     * Step-by-step events of the HttpURLConnection transfers.
     */
    public interface ITransferMonitor {
        void onConnecting(CacheFile cache);

        void onUpdate(CacheFile cache);

        void onWrite(CacheFile cache);

        void onComplete(CacheFile cache);

        void onPause(CacheFile cache);

        void onTerminate(CacheFile cache);

        void onError(CacheFile cache);

        void onNotFound(CacheFile cache);

        void onNotNeedUpload(CacheFile cache);
    }

    /**
     * Events of the async-http transfers; onError carries the HTTP status.
     */
    public interface ITransferMonitor2 {
        void onStart(CacheFile cache);

        void onLoading(CacheFile cache);

        void onSuccess(CacheFile cache);

        void onPause(CacheFile cache);

        void onError(CacheFile cache, int statusCode);

        void onNotNeedUpload(CacheFile cache);
    }
}
