/*
 * Keeps one process-wide registry of transfer records keyed by generated ids, and owns the thread
 * pool that transfer jobs run on. Callers get the single instance and register a record with one
 * of the createCache overloads. They later look it up by id or list all records. Download code
 * such as HttpDownload submits its work to getExecutorService, and stopExecutorService drops the
 * pool so the next request builds a fresh one.
 */
package com.renlelia.qixin.servercachetransfer;

import com.renlelia.qixin.service.JeLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheTransferManager {

	public static final String TAG = CacheTransferManager.class.getSimpleName();

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static CacheTransferManager mInstance;
	private static final String ID_PREFIX = "cache-";
	/**
	 * One generator shared by every id request.
	 */
	private static final Random randomGenerator = new Random();
	public static final int THREAD_POOL_SIZE = 5;

	private ExecutorService executorService;
	/**
	 * Wrapped by Collections.synchronizedMap in the constructor, so single get and put calls from
	 * pool threads lock the map. Entries stay until it is cleared, which happens only in the
	 * constructor.
	 */
	private Map<String, CacheFile> mCacheMap;

	public static CacheTransferManager getInstance() {
		if (mInstance == null) {
			mInstance = new CacheTransferManager();
		}
		return mInstance;
	}

	private CacheTransferManager() {
		mCacheMap = Collections.synchronizedMap(new HashMap<String, CacheFile>());
		initCacheFiles();
	}

	/**
	 * Called only from the constructor, so the registry always starts empty.
	 */
	private void initCacheFiles() {
		mCacheMap.clear();
	}

	/**
	 * Prefix plus the absolute value of a random long, for example "cache-4821903377412" when
	 * nextLong returns -4821903377412.
	 */
	private String getNextCacheID() {
		return ID_PREFIX + Math.abs(randomGenerator.nextLong());
	}

	/**
	 * 创建下载请求, 文件不定长
	 * 
	 * @param localFile
	 *            本地存储文件
	 * @param serverAddr
	 *            服务器存储文件
	 * @return
	 */
	public CacheFile createCache(final File localFile,
			final String serverAddr) {
		// Size comes from the local file as it is now, which File.length reports as 0 when the
		// file does not exist yet. The server address goes into both fileaddr and srcUrl.
		String id = getNextCacheID();
		CacheFile cache = new CacheFile(id);
		cache.setFilename(localFile.getName());
		cache.setFilepath(localFile.getAbsolutePath());
		cache.setFilesize(localFile.length());
		cache.setFileaddr(serverAddr);
		cache.setSrcUrl(serverAddr);
		mCacheMap.put(id, cache);
		return cache;
	}

	/**
	 * 创建下载请求, 定长文件
	 * 
	 * @param localFile
	 *            本地存储文件
	 * @param serverAddr
	 *            服务器存储文件
	 * @param size
	 *            文件的大小
	 * @return
	 */
	public CacheFile createCache(final File localFile,
			final String serverAddr, final long size) {
		// Same as the two-argument form, but the caller supplies the size instead of reading it
		// from disk.
		String id = getNextCacheID();
		CacheFile cache = new CacheFile(id);
		cache.setFilename(localFile.getName());
		cache.setFilepath(localFile.getAbsolutePath());
		cache.setFilesize(size);
		cache.setFileaddr(serverAddr);
		cache.setSrcUrl(serverAddr);
		mCacheMap.put(id, cache);
		return cache;
	}

	/**
	 * 创建下载请求, 文件不定长
	 * 
	 * @param localFile
	 *            本地存储文件
	 * @param serverAddr
	 *            服务器存储文件
	 * @return
	 */
	public CacheFile createCache(final File localFile,
			final String serverAddr, final String fileid) {
		// Like the two-argument form, and also records the given file id.
		String id = getNextCacheID();
		CacheFile cache = new CacheFile(id);
		cache.setFilename(localFile.getName());
		cache.setFilepath(localFile.getAbsolutePath());
		cache.setFilesize(localFile.length());
		cache.setFileaddr(serverAddr);
		cache.setFileId(fileid);
		cache.setSrcUrl(serverAddr);
		mCacheMap.put(id, cache);
		return cache;
	}

	/**
	 * 创建下载请求, 定长文件
	 * 
	 * @param localFile
	 *            本地存储文件
	 * @param serverAddr
	 *            服务器存储文件
	 * @param size
	 *            文件的大小
	 * @return
	 */
	public CacheFile createCache(final File localFile,
			final String serverAddr, final String fileid, final long size) {
		// Combines the explicit size with the file id.
		String id = getNextCacheID();
		CacheFile cache = new CacheFile(id);
		cache.setFilename(localFile.getName());
		cache.setFilepath(localFile.getAbsolutePath());
		cache.setFilesize(size);
		cache.setFileaddr(serverAddr);
		cache.setFileId(fileid);
		cache.setSrcUrl(serverAddr);
		mCacheMap.put(id, cache);
		return cache;
	}


	/**
	 * Returns null for an id that was never registered.
	 */
	public CacheFile getCache(String id) {
		return mCacheMap.get(id);
	}

	/**
	 * Builds a new list of the records in HashMap order, so the order is unspecified. Later
	 * additions to the map do not appear in the returned list.
	 */
	public List<CacheFile> getCaches() {
		List<CacheFile> list = new ArrayList<CacheFile>();
		Set<Entry<String, CacheFile>> set = mCacheMap.entrySet();
		Iterator<Map.Entry<String, CacheFile>> it = set.iterator();
		while (it.hasNext()) {
			Entry<String, CacheFile> entry = it.next();
			Object key = entry.getKey();
			Object val = entry.getValue();
			list.add((CacheFile) val);
		}
		return list;
	}

	/**
	 * The pool is created lazily with a fixed five threads, and jobs beyond that wait in its
	 * queue.
	 */
	public ExecutorService getExecutorService() {
		if (executorService == null) {
			JeLog.d(TAG, "init File-Transfer thread pool");
			executorService = Executors
					.newFixedThreadPool(CacheTransferManager.THREAD_POOL_SIZE);
		}
		return executorService;
	}

	/**
	 * shutdownNow interrupts running jobs and drops queued ones. Clearing the field makes the next
	 * getExecutorService call build a new pool.
	 */
	public void stopExecutorService() {
		if (executorService != null) {
			executorService.shutdownNow();
			executorService = null;
		}
	}

}
