/*
 * Tracks the file transfers of one chat peer and serves them to other processes over a binder
 * interface, keeping a map of OfflineFile records that mirrors the rows saved by the database
 * helpers. Send, forward and resume calls build a CacheFile through CacheTransferManager and start
 * an HTTP upload; receive and resume calls start an HttpDownload. Every transfer is given the one
 * TransferMonitor, whose callbacks find the record by cache id, change its status, persist it and
 * broadcast it to the registered remote listeners. The deliver methods turn incoming XMPP messages
 * and server records into new records and caches. Cancel, refuse, delete and completion paths send
 * IQ packets to server components only while the connection is authenticated.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.pktextension.ChatRoomSharedCreate;
import com.renlelia.qixin.pktextension.MessageReceipts;
import com.renlelia.qixin.pktextension.OfflineEvent;
import com.renlelia.qixin.pktextension.OfflineFileDelete;
import com.renlelia.qixin.pktextension.OfflineFileDeleteChatRoom;
import com.renlelia.qixin.pktextension.OfflineFileReceivedExt;
import com.renlelia.qixin.pktextension.OfflineFileRefuse;
import com.renlelia.qixin.pktextension.SessionFileExt;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.SystemMessageHelper;
import com.renlelia.qixin.providers.UnreadHelper;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.servercachetransfer.AbsUpload;
import com.renlelia.qixin.servercachetransfer.CacheFile;
import com.renlelia.qixin.servercachetransfer.CacheTransferManager;
import com.renlelia.qixin.servercachetransfer.HttpDownload;
import com.renlelia.qixin.servercachetransfer.HttpTransportFactory;
import com.renlelia.qixin.service.aidl.IOfflineTransfer;
import com.renlelia.qixin.service.aidl.IOfflineTransferListener;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.FileHashUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

public class OfflineTransfer extends IOfflineTransfer.Stub {
	/**
	 * Passed to the helper together with an offset of 0 when the constructor loads this peer's
	 * earlier records.
	 */
	private static final int HISTORY_MAX_SIZE = 10;
	/**
	 * Cast to CoreService in many methods below, so the Context given to the constructor must be a
	 * CoreService or those casts throw ClassCastException.
	 */
	private Context mService;
	private String mPeer;
	private CacheTransferManager mTransferManager;
	private XMPPConnection mConnection;
	/**
	 * One monitor is shared by all uploads and downloads this instance starts; it tells transfers
	 * apart only by the cache id each callback carries.
	 */
	private TransferMonitor mMonitor = new TransferMonitor();
	/**
	 * Keyed by record bid. The constructor overwrites this initial ConcurrentHashMap with the map
	 * the helper returns, so the map actually used is that one.
	 */
	private Map<String, OfflineFile> mOfflineFileMap = new ConcurrentHashMap<String, OfflineFile>();
	private static final String TAG = OfflineTransfer.class.getSimpleName();

	/**
	 * RemoteCallbackList drops listeners whose process dies and allows only one broadcast at a
	 * time, which is why every broadcast method below is synchronized.
	 */
	private final RemoteCallbackList<IOfflineTransferListener> mOfflineTransferListeners = new RemoteCallbackList<IOfflineTransferListener>();

	public OfflineTransfer(Context service, XMPPConnection connection,
			CacheTransferManager transferManager, String mPeer) {
		super();
		this.mService = service;
		this.mPeer = mPeer;
		this.mTransferManager = transferManager;
		this.mConnection = connection;
		// Replaces the field's initial map with the records already stored for this peer.
		mOfflineFileMap = OfflineFileHelper.getHelperInstance(mService)
				.getOfflineFileMap(mPeer, HISTORY_MAX_SIZE, 0);
	}

	@Override
	public void addListener(IOfflineTransferListener listener)
			throws RemoteException {
		// Null listeners are ignored; registering the same listener binder twice leaves it called
		// only once per broadcast.
		if (listener != null)
			mOfflineTransferListeners.register(listener);
	}

	@Override
	public void removeListener(IOfflineTransferListener listener)
			throws RemoteException {
		if (listener != null)
			mOfflineTransferListeners.unregister(listener);
	}

	/**
	 * After kill the list unregisters everything and ignores later register calls, so this
	 * instance can no longer get new listeners.
	 */
	public void killAllListeners() {
		mOfflineTransferListeners.kill();
	}

	/**
	 * Re-sends the file of an existing record to this peer as a brand-new record. When the
	 * original's local file is gone, the record is marked SYN_MESSAGE, its digest is empty and its
	 * progress is 0; in both cases the original's size and server address are copied onto the new
	 * cache before the upload starts.
	 */
	@Override
	public void forwardFile(OfflineFile orginFile, int ftype) throws RemoteException {
		File file = new File(orginFile.getFilepath());
		OfflineFile offlineFile = new OfflineFile();
		// The new record's bid is also passed to createCache as the id, linking the cache to this
		// record.
		String id = offlineFile.getBid();
		offlineFile.setPeer(mPeer);
		offlineFile.setStatus(1);
		offlineFile.setLocal(true);
		offlineFile.setDirection(file.exists() ? Constant.SEND_MESSAGE
				: Constant.SYN_MESSAGE);
		// Device time shifted by the offset kept in PrefUtils; for example a clock reading 1000000
		// ms with an offset of -500 stores 999500.
		offlineFile.setTimeStamp(new Date(new Date().getTime()
				+ PrefUtils.getTimeOffset(mService)));
		CacheFile cacheFile = mTransferManager.createCache(file, null, id);
		String digest;
		if (!file.exists()) {
			digest = "";
		} else {
			digest = FileHashUtils.digestFileSHA256(orginFile.getFilepath(),
					"SHA-256");
		}
		cacheFile.setDigest(digest);
	
		// ftype 3 gives cache type 4; any other ftype gives cache type 1.
		cacheFile.setCacheType(ftype == 3 ? 4 : 1);
		cacheFile.setReceiver(mPeer);
		cacheFile.setFilesize(orginFile.getFilesize());
		cacheFile.setOriginalURL(orginFile.getFileaddr());
		offlineFile.setCacheId(cacheFile.getId());
		offlineFile.setFileId(cacheFile.getFileId());
		offlineFile.setFilename(cacheFile.getFilename());
		offlineFile.setFilepath(cacheFile.getFilepath());
		offlineFile.setFileaddr(cacheFile.getFileaddr());
		offlineFile.setFilesize(orginFile.getFilesize());
		if (!file.exists()) {
			offlineFile.setProgress(0d);
		}
		// The record must be in the map before the upload begins, because monitor callbacks find
		// it only there by cache id and ignore transfers they cannot match.
		saveOfflineFile(offlineFile);
		((CoreService) mService).mSessionManager
				.handleOfflineFileSend(offlineFile);
		// Session send state is set to 3 while disconnected and to 2 while connected.
		if (!mConnection.isConnected()) {
			SessionHelper.getHelperInstance(mService).updateSendState(mPeer, 3);
		} else {
			SessionHelper.getHelperInstance(mService).updateSendState(mPeer, 2);
		}
		// upload request type depends on the file type
		int requestID = 0;
		// Trace: ftype 1 selects request 22, ftype 3 selects 55, and anything else, such as 2,
		// selects 33.
		if (ftype == 1) {
			requestID = 22;
		} else if (ftype == 3) {
			requestID = 55;
		} else {
			requestID = 33;
		}
		// The receive directory is made before the upload even though this path only sends.
		File fileDir = new File(PathUtils.FILE_RECV_PATH);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		AbsUpload putUpload = HttpTransportFactory
				.getPutUploadInstance(requestID);
		putUpload.setConnection(mConnection);
		putUpload.setTransferManager(mTransferManager);
		putUpload.doUpload(cacheFile, mMonitor);
	}

	/**
	 * Starts a fresh upload of a local file. Unlike forwardFile it always hashes the file and
	 * marks it SEND_MESSAGE, copies no size or address from an earlier record, does not touch the
	 * session send state, and broadcasts the new record before the upload begins.
	 */
	@Override
	public void sendFile(String filePath, int ftype) throws RemoteException {
		OfflineFile offlineFile = new OfflineFile();
		String id = offlineFile.getBid();
		offlineFile.setPeer(mPeer);
		offlineFile.setStatus(1);
		offlineFile.setLocal(true);
		offlineFile.setDirection(Constant.SEND_MESSAGE);
		offlineFile.setTimeStamp(new Date(new Date().getTime()
				+ PrefUtils.getTimeOffset(mService)));
		File file = new File(filePath);
		CacheFile cacheFile = mTransferManager.createCache(file, null, id);
		// Hashing reads the whole file, so it runs before the upload, and its result travels with
		// the cache as the digest.
		String digest = FileHashUtils.digestFileSHA256(filePath, "SHA-256");
		cacheFile.setDigest(digest);
		cacheFile.setCacheType(ftype == 3 ? 4 : 1);
		cacheFile.setReceiver(mPeer);
		offlineFile.setCacheId(cacheFile.getId());
		offlineFile.setFileId(cacheFile.getFileId());
		offlineFile.setFilename(cacheFile.getFilename());
		offlineFile.setFilepath(cacheFile.getFilepath());
		offlineFile.setFileaddr(cacheFile.getFileaddr());
		saveOfflineFile(offlineFile);
		((CoreService) mService).mSessionManager
				.handleOfflineFileSend(offlineFile);
		// Listeners see the record before any monitor callback for it can arrive.
		fireListeners(offlineFile);
		int requestID = 0;
		if (ftype == 1) {
			requestID = 22;
		} else if (ftype == 3) {
			requestID = 55;
		} else {
			requestID = 33;
		}
		AbsUpload putUpload = HttpTransportFactory
				.getPutUploadInstance(requestID);
		putUpload.setConnection(mConnection);
		putUpload.setTransferManager(mTransferManager);
		putUpload.doUpload(cacheFile, mMonitor);
	}

	/**
	 * Starts a download for a record found by bid. An unknown bid does nothing beyond creating the
	 * receive directory. A record that already has a cache id reuses that cache, renamed to a free
	 * name, and nothing starts if the manager no longer holds it; a record without a cache id gets
	 * a new cache, is marked RECV_MESSAGE and is saved again.
	 */
	@Override
	public void recvFile(String bid) throws RemoteException {
		OfflineFile offlineFile = mOfflineFileMap.get(bid);
		String fileDir = PathUtils.FILE_RECV_PATH;
		File filePath = new File(fileDir);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		if (offlineFile != null) {
			String cacheId = offlineFile.getCacheId();
			if (cacheId != null) {
				CacheFile cacheFile = mTransferManager.getCache(cacheId);
				if (cacheFile != null) {
					// The stored name is encoded, split into base and extension, and made unique
					// inside the receive directory so an existing file there is not overwritten.
					String uniqueFilename = FileManageUtil.getFileNameNoEx(Utils.encodeFileNameString2(offlineFile.getFilename()));
					String fileformat = FileManageUtil.getExtensionName(Utils.encodeFileNameString2(offlineFile.getFilename()));
					uniqueFilename = FileManageUtil.getUniqueFilename(fileDir, uniqueFilename,fileformat);
					offlineFile.setFilename(uniqueFilename);
					offlineFile.setFilepath(fileDir + uniqueFilename);
					// Record and cache get the same new name and path so the download writes where
					// the record points.
					cacheFile.setFilename(uniqueFilename);
					cacheFile.setFilepath(fileDir + uniqueFilename);
					// Only name and path are written here, matched by bid.
					OfflineFileHelper
							.getHelperInstance(mService)
							.updateOfflineFile(offlineFile.getFilename(),
									offlineFile.getFilepath(),
									offlineFile.getBid());
					fireListeners(offlineFile);
					HttpDownload httpdown = new HttpDownload(mService,mTransferManager);
					httpdown.setConnection(mConnection);
					httpdown.doDownload(cacheFile, mMonitor);
				}
			} else {
				// No cache yet: one is built from the record's server address and file id, and the
				// cache's id and paths are copied back onto the record before saving.
				String actUrl = offlineFile.getFileaddr();
				String fileid = offlineFile.getFileId();
				String uniqueFilename = FileManageUtil
						.getFileNameNoEx(Utils
								.encodeFileNameString2((offlineFile.getFilename())));
				String fileformat = FileManageUtil
						.getExtensionName(Utils.encodeFileNameString2((offlineFile
								.getFilename())));
				uniqueFilename = FileManageUtil.getUniqueFilename(fileDir,
						uniqueFilename, fileformat);
				File file = new File(fileDir + uniqueFilename);
				CacheFile cacheFile = mTransferManager.createCache(file,
						actUrl, fileid);
				offlineFile.setCacheId(cacheFile.getId());
				offlineFile.setFileId(cacheFile.getFileId());
				offlineFile.setFilename(uniqueFilename);
				offlineFile.setFilepath(cacheFile.getFilepath());
				offlineFile.setFileaddr(cacheFile.getFileaddr());
				offlineFile.setDirection(Constant.RECV_MESSAGE);
				// Goes through saveOfflineFile, which inserts both the offline-file row and the
				// message row again for this bid; no broadcast is made on this path before the
				// download.
				saveOfflineFile(offlineFile);
				HttpDownload httpdown = new HttpDownload(mService,mTransferManager);
				httpdown.setConnection(mConnection);
				httpdown.doDownload(cacheFile, mMonitor);
			}
		}
	}
 
	/**
	 * Terminates a transfer by bid. Nothing happens unless the bid is in the map, has a cache id
	 * and the manager still holds that cache. Otherwise the cache is flagged terminated, the
	 * record gets status 5 in the database, the server gets a refuse IQ for the file id, and
	 * listeners are told.
	 */
	@Override
	public void cancel(String bid) throws RemoteException {
		OfflineFile offlineFile = mOfflineFileMap.get(bid);
		if (offlineFile != null) {
			String cacheId = offlineFile.getCacheId();
			if (cacheId != null) {
				CacheFile cacheFile = mTransferManager.getCache(cacheId);
				if (cacheFile != null) {
					// This only sets a flag on the cache; the method does not wait for the
					// transfer to stop.
					cacheFile.setTerminated(true);
					if(offlineFile!=null){
						offlineFile.setStatus(5);
						updateOfflineFile(offlineFile);
						// The send state is changed only when this record is the one the session
						// table holds for the peer, so cancelling an older file leaves a newer
						// file's send state alone.
						if(offlineFile.getDirection()==Constant.SEND_MESSAGE 
								&& offlineFile.getBid().equals(SessionHelper.getHelperInstance(mService).getSessionId(offlineFile.getPeer()))){
							SessionHelper.getHelperInstance(
									mService).updateSendState(offlineFile.getPeer(),
									3);
						}
						OfflineFileRefuse refuse = new OfflineFileRefuse();
						refuse.setType(IQ.Type.SET);
						refuse.setFrom(mConnection.getUser());
						refuse.setTo("jeVFS." + mConnection.getServiceName());
						refuse.setFileid(offlineFile.getFileId());
						// When not authenticated the IQ is skipped; a failed send is logged. In
						// both cases the local status change still stands.
						try {
							if (mConnection.isAuthenticated()) {
								mConnection.sendPacket(refuse);
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
						
					}
					fireListeners(offlineFile);
				}
			} 
		}
	}

	/**
	 * Only sets the paused flag on the cache; the record's status is left for the monitor's
	 * onPause to change.
	 */
	@Override
	public void pause(String bid) throws RemoteException {

		OfflineFile offlineFile = mOfflineFileMap.get(bid);
		if (offlineFile != null) {
			String cacheId = offlineFile.getCacheId();
			if (cacheId != null) {
				CacheFile cacheFile = mTransferManager.getCache(cacheId);
				if (cacheFile != null) {
					cacheFile.setPaused(true);
				}
			}
		}
	}

	/**
	 * Counterpart of pause for downloads: sets status 3, clears the error flag, persists and
	 * broadcasts, then clears the paused flag and downloads again. The record is updated even when
	 * the manager no longer holds the cache, and then no download starts.
	 */
	@Override
	public void resumeRecvPauseFile(String bid) throws RemoteException {


		OfflineFile offlineFile = mOfflineFileMap.get(bid);
		if (offlineFile != null) {
			String cacheId = offlineFile.getCacheId();
			if (cacheId != null) {
				CacheFile cacheFile = mTransferManager.getCache(cacheId);
				offlineFile.setStatus(3);
				offlineFile.setError(false);
				updateOfflineFile(offlineFile);
				fireListeners(offlineFile);
				if (cacheFile != null) {
					cacheFile.setPaused(false);
					HttpDownload httpdown = new HttpDownload(mService,mTransferManager);
					httpdown.setConnection(mConnection);
					httpdown.doDownload(cacheFile, mMonitor);
				}
			} else {
				String filePath = offlineFile.getFilepath();
				String actUrl = offlineFile.getFileaddr();
				String fileid = offlineFile.getFileId();
				File file = new File(filePath);
				// Uses the four-argument createCache that also takes the known size; the new cache
				// id is then stored through updateOfflineFile.
				CacheFile cacheFile = mTransferManager.createCache(file,actUrl, fileid,offlineFile.getFilesize());
				offlineFile.setStatus(3);
				offlineFile.setError(false);
				offlineFile.setCacheId(cacheFile.getId());
				updateOfflineFile(offlineFile);
				fireListeners(offlineFile);
				HttpDownload httpdown = new HttpDownload(mService,mTransferManager);
				httpdown.setConnection(mConnection);
				httpdown.doDownload(cacheFile, mMonitor);
			}
		}
	
	}

	/**
	 * Counterpart of cancel and onTerminate for downloads: same steps as resumeRecvPauseFile
	 * except that the terminated flag, not the paused flag, is cleared on a cache that already
	 * exists.
	 */
	@Override
	public void resumeRecvFile(String bid) throws RemoteException {
		OfflineFile offlineFile = mOfflineFileMap.get(bid);
		if (offlineFile != null) {
			String cacheId = offlineFile.getCacheId();
			Log.d(TAG, "offlineFile.getFilepath " + offlineFile.getFilepath());
			if (cacheId != null) {
				Log.d(TAG, "cacheId 1");
				CacheFile cacheFile = mTransferManager.getCache(cacheId);
				offlineFile.setStatus(3);
				offlineFile.setError(false);
				updateOfflineFile(offlineFile);
				fireListeners(offlineFile);
				if (cacheFile != null) {
					cacheFile.setTerminated(false);
					HttpDownload httpdown = new HttpDownload(mService,mTransferManager);
					httpdown.setConnection(mConnection);
					httpdown.doDownload(cacheFile, mMonitor);
				}
			} else {
				Log.d(TAG, "cacheId 2");
				String filePath = offlineFile.getFilepath();
				String actUrl = offlineFile.getFileaddr();
				String fileid = offlineFile.getFileId();
				File file = new File(filePath);
				CacheFile cacheFile = mTransferManager.createCache(file,actUrl, fileid,offlineFile.getFilesize());
				offlineFile.setStatus(3);
				offlineFile.setError(false);
				offlineFile.setCacheId(cacheFile.getId());
				updateOfflineFile(offlineFile);
				fireListeners(offlineFile);
				HttpDownload httpdown = new HttpDownload(mService,mTransferManager);
				httpdown.setConnection(mConnection);
				httpdown.doDownload(cacheFile, mMonitor);
			}
		}
	}

	/**
	 * Restarts an upload by bid, marking the record status 1 with no error before starting.
	 * reqType 1 selects request 22 and any other value selects 33; for example reqType 3 selects
	 * 33 here.
	 */
	@Override
	public void resumeSendFile(String bid, int reqType)
			throws RemoteException {
		OfflineFile offlineFile = mOfflineFileMap.get(bid);
		if (offlineFile != null) {
			String cacheId = offlineFile.getCacheId();
			if (cacheId != null) {
				CacheFile cacheFile = mTransferManager.getCache(cacheId);
				offlineFile.setStatus(1);
				offlineFile.setError(false);
				updateOfflineFile(offlineFile);
				fireListeners(offlineFile);
				if (cacheFile != null) {
					cacheFile.setTerminated(false);

					int requestID = 0;
					if (reqType == 1) {
						requestID = 22;
					} else {
						requestID = 33;
					}

					AbsUpload putUpload = HttpTransportFactory.getPutUploadInstance(requestID);
					putUpload.setConnection(mConnection);
					putUpload.setTransferManager(mTransferManager);
					putUpload.doUpload(cacheFile, mMonitor);
				}
			} else {
				String filePath = offlineFile.getFilepath();
				String actUrl = offlineFile.getFileaddr();
				String fileid = offlineFile.getFileId();
				File file = new File(filePath);
				CacheFile cacheFile = mTransferManager.createCache(file,actUrl, fileid,offlineFile.getFilesize());
				// A rebuilt cache gets the bytes already sent and the receiver copied from the
				// record, while a cache that still exists keeps its own values.
				cacheFile.setTransfersize(offlineFile.getTransfersize());
				cacheFile.setReceiver(offlineFile.getPeer());
				offlineFile.setStatus(1);
				offlineFile.setError(false);
				offlineFile.setCacheId(cacheFile.getId());
				updateOfflineFile(offlineFile);
				fireListeners(offlineFile);
				int requestID = 0;
				if (reqType == 1) {
					requestID = 22;
				} else {
					requestID = 33;
				}
				AbsUpload putUpload = HttpTransportFactory
						.getPutUploadInstance(requestID);
				putUpload.setConnection(mConnection);
				putUpload.setTransferManager(mTransferManager);
				putUpload.doUpload(cacheFile, mMonitor);
			}
		}
	}

	/**
	 * Scans every record and compares bids instead of using the map key; returns the first match
	 * or null.
	 */
	@Override
	public OfflineFile getOfflineFile(String bid) throws RemoteException {
		for (Map.Entry<String, OfflineFile> entry : mOfflineFileMap.entrySet()) {
			OfflineFile offlineFile = entry.getValue();
			if (offlineFile.getBid().equals(bid)) {
				return offlineFile;
			}
		}
		return null;
	}

	/**
	 * Scans the map for the record whose cache id equals the given id; null when none matches.
	 */
	public OfflineFile getOfflineFileByTransferid(String tansferId) {
		for (Map.Entry<String, OfflineFile> entry : mOfflineFileMap.entrySet()) {
			OfflineFile offlineFile = entry.getValue();
			if (offlineFile.getCacheId().equals(tansferId)) {
				return offlineFile;
			}
		}
		return null;
	}

	/**
	 * Turns a message carrying the filesystem "jeEvent" extension into a new received-file record.
	 * It returns early when the extension is missing, when the file id is already stored, or when
	 * no domain can be matched in the remote URL. The URL's domain is swapped for the configured
	 * server address, and the cache is created under the receive directory.
	 */
	void deliverOfflineFile(Message messageItem, boolean shouldBeNotified) {
		
		OfflineEvent offlineEvent = (OfflineEvent) messageItem
				.getExtension("jeEvent","http://ejiahe.com/eim/filesystem");
		if (offlineEvent == null) {
			return;
		}
		boolean exist = OfflineFileHelper.getHelperInstance(mService)
				.isFileidExist(offlineEvent.getFileid());
		if (exist) {
			return;
		}
		OfflineFile offlineFile = new OfflineFile();
		String From = "";
		offlineFile.setSenderId(From);
		String senderName = VcardHelper.getHelperInstance(mService)
				.getNickNameByJid(From);
		if (!TextUtils.isEmpty(senderName)) {
			offlineFile.setSenderName(senderName);
		} else {
			offlineFile.setSenderName(StringUtils.parseName(From));
		}
		offlineFile.setPeer(mPeer);
		offlineFile.setStatus(1);
		offlineFile.setLocal(messageItem.isLocal());
		offlineFile.setDirection(messageItem.getDirection());
		offlineFile.setTimeStamp(messageItem.getStamp());
		offlineFile.setFilestatus(offlineEvent.getFilestatus());
		String fileid = offlineEvent.getFileid();
		// Strips any path parts from the name sent by the peer so the file lands directly inside
		// the receive directory, as traced at getBaseFilename below.
		String filename = getBaseFilename(offlineEvent.getName());
		JeLog.d(TAG,"recv offline file, fileid: " + fileid + ", peer: "+ mPeer);
		String tmpUrl = offlineEvent.getRemoteurl();
		String domainFromURL = Utils.matchDomainFromURL(tmpUrl);
		if (TextUtils.isEmpty(domainFromURL)) {
			JeLog.d(TAG, "deliver domainFromURL is null ");
			return;
		}

		// The domain in the received URL is replaced with the app's configured server address,
		// which is why a URL with no matchable domain was rejected above.
		String actUrl = JeApplication.mServerAddr.replaceUrlDomain(tmpUrl);
		String fileDir = PathUtils.FILE_RECV_PATH;
		String filePath = fileDir + filename;
		File file = new File(filePath);
		long fileSize = offlineEvent.getFilesize();
		offlineFile.setFilesize(fileSize);
		CacheFile cacheFile = mTransferManager.createCache(file, actUrl,fileid);
		offlineFile.setCacheId(cacheFile.getId());
		offlineFile.setFileId(cacheFile.getFileId());
		offlineFile.setFilename(cacheFile.getFilename());
		offlineFile.setFilepath(cacheFile.getFilepath());
		offlineFile.setFileaddr(cacheFile.getFileaddr());
		try{
			// If this peer's chat is open, the file is marked "ignore", the transfer manager is
			// told to ignore its id and message state is refreshed. If the chat is not open but
			// the message is local, nothing changes. Otherwise only an "active" file becomes
			// unread and adds 1 to the peer's unread count.
			if (((((CoreService) mService).mSessionManager.mCurrOpenChat!=null && ((CoreService) mService).mSessionManager.mCurrOpenChat
					.equals(mPeer))
					|| messageItem.isLocal())) {
				if(((CoreService) mService).mSessionManager.mCurrOpenChat!=null && ((CoreService) mService).mSessionManager.mCurrOpenChat
						.equals(mPeer)){
					offlineFile.setFilestatus("ignore");
					((CoreService) mService).mOfflineTransferManager
					.ignoreOfflineFiles(fileid);
					((CoreService) mService).mRichMessageManager
							.handleMessageStateById(mPeer);
				}
			
			} else {
				if (offlineEvent.getFilestatus().equals("active")) {
					offlineFile.setUnread(true);
					UnreadHelper.getHelperInstance(mService).updateUnRead(mPeer,
							1);

				}
			} 
		}catch (RemoteException e) {
			e.printStackTrace();
		}
		// Runs whichever branch ran above, including when a RemoteException left the try block
		// early.
		saveOfflineFile(offlineFile);
		// With shouldBeNotified false the record is stored silently, with no session update and no
		// broadcast.
		if (shouldBeNotified) {
			((CoreService) mService).mSessionManager
					.handleIncommingMessage(messageItem);
			fireListeners(offlineFile);
		}
	}

	/**
	 * Same flow as deliverOfflineFile for the chatRoom "jeEvent" extension, with three
	 * differences: the uploader is the sender, an unprocessed message rather than an "active"
	 * status makes it unread, and after saving the room is fetched if it is not yet stored
	 * locally.
	 */
	void deliverSharedFile(Message messageItem, boolean shouldBeNotified) {

		ChatRoomSharedCreate sharedEvent = (ChatRoomSharedCreate) messageItem
				.getExtension("jeEvent","http://ejiahe.com/eim/chatRoom");
		if (sharedEvent == null) {
			return;
		}
		boolean exist = OfflineFileHelper.getHelperInstance(mService)
				.isFileidExist(sharedEvent.getFileid());
		
		if (exist) {
			return;
		}
		OfflineFile offlineFile = new OfflineFile();
		String From = sharedEvent.getUploader();
		offlineFile.setSenderId(From);
		String senderName = VcardHelper.getHelperInstance(mService)
				.getNickNameByJid(From);
		if (!TextUtils.isEmpty(senderName)) {
			offlineFile.setSenderName(senderName);
		} else {
			offlineFile.setSenderName(StringUtils.parseName(From));
		}
		offlineFile.setPeer(mPeer);
		offlineFile.setStatus(1);
		offlineFile.setLocal(messageItem.isLocal());
		offlineFile.setDirection(messageItem.getDirection());
		offlineFile.setTimeStamp(messageItem.getStamp());
		String fileid = sharedEvent.getFileid();
		String filename = getBaseFilename(sharedEvent.getName());
		String tmpUrl = sharedEvent.getRemoteurl();
		String domainFromURL = Utils.matchDomainFromURL(tmpUrl);
		if (TextUtils.isEmpty(domainFromURL)) {
			JeLog.d(TAG,"deliver domainFromURL is null ");
			return;
		}
		String actUrl = JeApplication.mServerAddr.replaceUrlDomain(tmpUrl);
		String fileDir = PathUtils.FILE_RECV_PATH;
		String filePath = fileDir + filename;
		File file = new File(filePath);
		long fileSize = sharedEvent.getFilesize();
		offlineFile.setFilesize(fileSize);
		CacheFile cacheFile = mTransferManager.createCache(file, actUrl,fileid);
		offlineFile.setCacheId(cacheFile.getId());
		offlineFile.setFileId(cacheFile.getFileId());
		offlineFile.setFilename(cacheFile.getFilename());
		offlineFile.setFilepath(cacheFile.getFilepath());
		offlineFile.setFileaddr(cacheFile.getFileaddr());
		// && binds tighter than ||, so this reads as: (current chat is this peer) or the record is
		// local.
		if (((CoreService) mService).mSessionManager.mCurrOpenChat != null
				&& ((CoreService) mService).mSessionManager.mCurrOpenChat
						.equals(mPeer) || offlineFile.isLocal()) {
			if (((CoreService) mService).mSessionManager.mCurrOpenChat != null
					&& ((CoreService) mService).mSessionManager.mCurrOpenChat
							.equals(mPeer)) {
				try {
					((CoreService) mService).mRichMessageManager
							.handleMessageStateById(mPeer);
				} catch (RemoteException e) {
					
					e.printStackTrace();
				}
			}

		} else {
			if (!messageItem.isProcessed()) {
				offlineFile.setUnread(true);
				UnreadHelper.getHelperInstance(mService).updateUnRead(mPeer, 1);
			}
		}
		saveOfflineFile(offlineFile);
		if (shouldBeNotified) {
			((CoreService) mService).mSessionManager
					.handleIncommingMessage(messageItem);
			fireListeners(offlineFile);
		}
		// Asks the chat room manager to fetch the room when ChatRoomHelper has no stored entry for
		// this peer id.
		if(!ChatRoomHelper.getHelperInstance(mService).isChatRoomIdExit(mPeer)){
			try {
				((CoreService)mService).mChatRoomManager.getChatRoomByJid(mPeer);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void deliverOfflineFiles(OfflineFile offlineFile){
		boolean exist = OfflineFileHelper.getHelperInstance(mService).isFileidExist(offlineFile.getFileId());
		if (exist) {
			return;
		}
		offlineFile.setAccout(mConnection.getUser());
		offlineFile.setStatus(1);
		String tmpUrl = offlineFile.getFileaddr();
		String domainFromURL = Utils.matchDomainFromURL(tmpUrl);
		if (TextUtils.isEmpty(domainFromURL)) {
			
			JeLog.d(TAG, "deliverOfflineFiles domainFromURL is null");
			return;
		}
		String actUrl = JeApplication.mServerAddr.replaceUrlDomain(tmpUrl);
		if(offlineFile.getPeer().contains("@jeconference")){
			String From = offlineFile.getSenderId();
			String senderName = VcardHelper.getHelperInstance(mService).getNickNameByJid(From);
			// Uses the vCard nickname when there is one, otherwise the name part of the sender
			// JID.
			if (!TextUtils.isEmpty(senderName)) {
				offlineFile.setSenderName(senderName);
			}else {
				offlineFile.setSenderName(StringUtils.parseName(From));
			}
		}
		String filename = getBaseFilename(offlineFile.getFilename());
		String fileDir = PathUtils.FILE_RECV_PATH;
		String filePath = fileDir + filename;
		File file = null;
		File file2 = new File(filePath);
		// A file already at that path makes getUniqueFilename choose another name in the same
		// directory, so the existing file is kept.
		if(file2!=null && file2.exists()){
			try{
				String fileName = FileManageUtil.getFileNameNoEx(filename);
				String fileformat = FileManageUtil.getExtensionName(filename);
				fileName = FileManageUtil.getUniqueFilename(fileDir,fileName, fileformat);
				filePath = fileDir + fileName;
			
				file = new File(filePath);
				}catch(Exception e){
					e.printStackTrace();
				}
		}else{
			file = new File(filePath);
		}
		long fileSize = offlineFile.getFilesize();
		offlineFile.setFilesize(fileSize);
		CacheFile cacheFile = mTransferManager.createCache(file, actUrl,offlineFile.getFileId());
		offlineFile.setCacheId(cacheFile.getId());
		offlineFile.setFileId(cacheFile.getFileId());
		offlineFile.setFilename(cacheFile.getFilename());
		offlineFile.setFilepath(cacheFile.getFilepath());
		offlineFile.setFileaddr(cacheFile.getFileaddr());
		saveOfflineFile(offlineFile);
		// For group peers, fetches the room when it is not stored locally, as deliverSharedFile
		// does.
		if(mPeer!=null && mPeer.contains("@jeconference")){
			if(!ChatRoomHelper.getHelperInstance(mService).isChatRoomIdExit(mPeer)){
				try{
					((CoreService)mService).mChatRoomManager.getChatRoomByJid(mPeer);
				}catch(RemoteException e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same flow as deliverOfflineFile for a session-file extension passed in by the caller, using
	 * its id, name, download URL and size. Notification goes through handleSessionFileRecv instead
	 * of handleIncommingMessage.
	 */
	void deliverSessionFile(Message messageItem, SessionFileExt sessionFile , boolean shouldBeNotified) {
		if (sessionFile == null) {
			return;
		}
		boolean exist = OfflineFileHelper.getHelperInstance(mService)
				.isFileidExist(sessionFile.getId());
		if (exist) {
			return;
		}
		OfflineFile offlineFile = new OfflineFile();
		String From = "";
		offlineFile.setSenderId(From);
		String senderName = VcardHelper.getHelperInstance(mService)
				.getNickNameByJid(From);
		if (!TextUtils.isEmpty(senderName)) {
			offlineFile.setSenderName(senderName);
		} else {
			offlineFile.setSenderName(StringUtils.parseName(From));
		}
		offlineFile.setPeer(mPeer);
		offlineFile.setStatus(1);
		offlineFile.setLocal(messageItem.isLocal());
		offlineFile.setDirection(messageItem.getDirection());
		offlineFile.setTimeStamp(messageItem.getStamp());
		String fileid = sessionFile.getId();
		String filename = getBaseFilename(sessionFile.getName());
		String tmpUrl = sessionFile.getDownloadURL();
		String domainFromURL = Utils.matchDomainFromURL(tmpUrl);
		if (TextUtils.isEmpty(domainFromURL)) {
			JeLog.d(TAG,"deliver domainFromURL is null ");
			return;
		}
		String actUrl = JeApplication.mServerAddr.replaceUrlDomain(tmpUrl);
		String fileDir = PathUtils.FILE_RECV_PATH;
		String filePath = fileDir + filename;
		File file = new File(filePath);
		long fileSize = sessionFile.getFileSize();
		offlineFile.setFilesize(fileSize);
		CacheFile cacheFile = mTransferManager.createCache(file, actUrl, fileid);
		offlineFile.setCacheId(cacheFile.getId());
		offlineFile.setFileId(cacheFile.getFileId());
		offlineFile.setFilename(cacheFile.getFilename());
		offlineFile.setFilepath(cacheFile.getFilepath());
		offlineFile.setFileaddr(cacheFile.getFileaddr());
		if (((CoreService) mService).mSessionManager.mCurrOpenChat != null
				&& ((CoreService) mService).mSessionManager.mCurrOpenChat.equals(mPeer) 
				|| messageItem.isLocal()) {
			if (((CoreService) mService).mSessionManager.mCurrOpenChat != null
					&& ((CoreService) mService).mSessionManager.mCurrOpenChat.equals(mPeer)) {
				try {
					((CoreService) mService).mRichMessageManager.handleMessageStateById(mPeer);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		} else {
			// A processed message is stored read and adds 0 to the unread count; an unprocessed
			// one is unread and adds 1.
			offlineFile.setUnread(messageItem.isProcessed() ? false : true);
			UnreadHelper.getHelperInstance(mService).updateUnRead(mPeer, messageItem.isProcessed() ? 0 : 1);
		}
		saveOfflineFile(offlineFile);
		if (shouldBeNotified) {
			((CoreService) mService).mSessionManager.handleSessionFileRecv(messageItem, sessionFile);
			fireListeners(offlineFile);
		}
	}

	/**
	 * Puts the record into the map, then adds both the offline-file row and the message row inside
	 * one transaction on UserDataProvider's writable database. If either insert throws, the
	 * exception is logged and the transaction ends without being marked successful, but the map
	 * entry stays. Synchronized on this instance, like updateOfflineFile and the broadcasts.
	 */
	private synchronized void saveOfflineFile(OfflineFile offlineFile) {
		mOfflineFileMap.put(offlineFile.getBid(), offlineFile);
		SQLiteDatabase db = UserDataProvider.getHelperInstance(mService)
				.getWritableDatabase();
		try {
			db.beginTransaction();
			OfflineFileHelper.getHelperInstance(mService)
					.addOfflineFile(offlineFile);
			BaseMessageHelper.getHelperInstance(mService).addMessage(
					offlineFile, offlineFile.getPeer());
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Writes the record to the database only. Callers change the object already held in the map,
	 * so the map needs no separate update.
	 */
	public synchronized void updateOfflineFile(OfflineFile offlineFile) {
		OfflineFileHelper.getHelperInstance(mService).updateOfflineFile(
				offlineFile);
	}

	/**
	 * Clears the map and the peer's stored rows; it sends nothing to the server and notifies no
	 * listener.
	 */
	@Override
	public void delMessages() throws RemoteException {
		mOfflineFileMap.clear();
		OfflineFileHelper.getHelperInstance(mService).delMessages(mPeer);
	}

	/**
	 * The mPeer parameter hides the field. The file id is looked up from the stored row before
	 * delMessageById removes that row, so this order must be kept. Group peers get a chat-room
	 * delete IQ to the "jeconference." service and others get one to "jeVFS."; either is skipped
	 * while unauthenticated, while the local rows are always deleted and listeners notified.
	 */
	@Override
	public void delMessageById(String baseId, String mPeer)
			throws RemoteException {
		mOfflineFileMap.remove(baseId);
		if(mPeer.contains("@jeconference")){
			OfflineFileDeleteChatRoom fileDelete = new OfflineFileDeleteChatRoom(mPeer);
			fileDelete.setType(IQ.Type.SET);
			fileDelete.addFileId(OfflineFileHelper.getHelperInstance(mService).getFileidById(baseId));
			fileDelete.setFrom(mConnection.getUser());
			fileDelete.setTo("jeconference." + mConnection.getServiceName());
			try {
				if (mConnection.isAuthenticated()) {
					mConnection.sendPacket(fileDelete);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}else{
			OfflineFileDelete fileDelete = new OfflineFileDelete();
			fileDelete.setType(IQ.Type.SET);
			fileDelete.addFileId(OfflineFileHelper.getHelperInstance(mService).getFileidById(baseId));
			fileDelete.setFrom(mConnection.getUser());
			fileDelete.setTo("jeVFS." + mConnection.getServiceName());
			try {
				if (mConnection.isAuthenticated()) {
					mConnection.sendPacket(fileDelete);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		OfflineFileHelper.getHelperInstance(mService).delMessageById(baseId);
		BaseMessageHelper.getHelperInstance(mService).delMessagesByMessageId(baseId,mPeer);
		fireOfflineFileChanged();
	}

	/**
	 * Sends the record to every live listener. A listener that throws RemoteException is logged
	 * and the loop moves on; finishBroadcast must follow every beginBroadcast, and the
	 * synchronized keyword keeps two broadcasts from overlapping on this list.
	 */
	public synchronized void fireListeners(OfflineFile offlineFile) {
		int len = mOfflineTransferListeners.beginBroadcast();
		for (int i = 0; i < len; i++) {
			IOfflineTransferListener listener = mOfflineTransferListeners
					.getBroadcastItem(i);
			if (listener != null) {
				try {
					listener.onProcessTransfer(offlineFile);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		mOfflineTransferListeners.finishBroadcast();
	}

	/**
	 * Same broadcast pattern as fireListeners, but carries no record: listeners are only told that
	 * records changed.
	 */
	public synchronized void fireOfflineFileChanged() {
		int len = mOfflineTransferListeners.beginBroadcast();
		for (int i = 0; i < len; i++) {
			IOfflineTransferListener listener = mOfflineTransferListeners
					.getBroadcastItem(i);
			if (listener != null) {
				try {
					listener.notifyOfflineFileChanged();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		mOfflineTransferListeners.finishBroadcast();
	}

	/**
	 * Receives progress callbacks from transfers and maps each back to its record through
	 * getOfflineFileByCacheId; callbacks for caches with no matching record are ignored. Status
	 * values set here: connecting 8, writing 3, complete 4, terminated 5, error 6, not found 7,
	 * paused 10.
	 */
	public class TransferMonitor implements CacheFile.ITransferMonitor {

		public TransferMonitor() {
		}

		/**
		 * Copies the server-side id, size, address and source URL from the cache onto the record,
		 * persists it and broadcasts.
		 */
		@Override
		public void onUpdate(CacheFile cache) {
			String cacheId = cache.getId();
			OfflineFile offlineFile = getOfflineFileByCacheId(cacheId);
			if (offlineFile != null) {
				offlineFile.setFileId(cache.getFileId());
				offlineFile.setFilesize(cache.getFilesize());
				offlineFile.setFileaddr(cache.getFileaddr());
				offlineFile.setDownLoadUrl(cache.getSrcUrl());
				updateOfflineFile(offlineFile);
				fireListeners(offlineFile);
			}
		}

		/**
		 * Status 8 is broadcast but not written to the database.
		 */
		@Override
		public void onConnecting(CacheFile cache) {
			String cacheId = cache.getId();
			OfflineFile offlineFile = getOfflineFileByCacheId(cacheId);
			if (offlineFile != null) {
				offlineFile.setStatus(8);
				fireListeners(offlineFile);
			}
		}

		/**
		 * Persists progress, transferred size and status 3 on every callback, then broadcasts.
		 */
		@Override
		public void onWrite(CacheFile cache) {
			String cacheId = cache.getId();
			double progress = cache.getProgress();
			OfflineFile offlineFile = getOfflineFileByCacheId(cacheId);
			if (offlineFile != null) {
				offlineFile.setProgress(progress);
				offlineFile.setTransfersize(cache.getTransfersize());
				offlineFile.setStatus(3);
				updateOfflineFile(offlineFile);
				fireListeners(offlineFile);
			}
		}

		@Override
		public void onComplete(CacheFile cache) {
			String cacheId = cache.getId();
			OfflineFile offlineFile = getOfflineFileByCacheId(cacheId);
			if (offlineFile != null) {
				offlineFile.setStatus(4);
				updateOfflineFile(offlineFile);
				if(offlineFile.getDirection()==Constant.SEND_MESSAGE){
					SessionHelper.getHelperInstance(mService).updateSendState(offlineFile.getPeer(), 2);
				}
				if (offlineFile.getPeer().contains("@jepublic")
						&& offlineFile.getDirection() == Constant.SEND_MESSAGE) {
					Message msg2public = new Message(offlineFile.getPeer());
					msg2public.setType(Message.Type.chat);
					msg2public.setFrom(mConnection.getUser());
					SessionFileExt fileExt = new SessionFileExt();
					fileExt.setId(cache.getFileId());
					fileExt.setName(Utils.encodeFileNameString(cache.getFilename()));
					fileExt.setType("sessionFile");
					fileExt.setDigest(cache.getDigest());
					fileExt.setDownloadURL(cache.getSrcUrl());
					fileExt.setFileSize(offlineFile.getFilesize());
					msg2public.setBody(fileExt.getName());
					msg2public.addExtension(fileExt);
					MessageReceipts receiptsExt = new MessageReceipts();
					msg2public.addExtension(receiptsExt);
					mConnection.sendPacket(msg2public);
				}
				if (!offlineFile.isLocal()) {
					OfflineFileReceivedExt receivedOfflineFileExtension = new OfflineFileReceivedExt(
							offlineFile.getFileId());
					receivedOfflineFileExtension.setType(IQ.Type.SET);
					receivedOfflineFileExtension.setFrom(mConnection.getUser());
					receivedOfflineFileExtension.setTo("jeVFS." + mConnection.getServiceName());

					try {
						if (mConnection.isAuthenticated()) {
							mConnection.sendPacket(receivedOfflineFileExtension);
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
				fireListeners(offlineFile);
			}
		}

		/**
		 * Does the server side of a cancel: status 5, send state 3 when this record is the peer's
		 * session entry and is being sent, and a refuse IQ for the file id.
		 */
		@Override
		public void onTerminate(CacheFile cache) {

			String cacheId = cache.getId();
			OfflineFile offlineFile = getOfflineFileByCacheId(cacheId);
			if (offlineFile != null) {
				offlineFile.setStatus(5);
				updateOfflineFile(offlineFile);
				if(offlineFile.getDirection()==Constant.SEND_MESSAGE 
						&& offlineFile.getBid().equals(SessionHelper.getHelperInstance(mService).getSessionId(offlineFile.getPeer()))){
					SessionHelper.getHelperInstance(
							mService).updateSendState(offlineFile.getPeer(),
							3);
				}
				OfflineFileRefuse refuse = new OfflineFileRefuse();
				refuse.setType(IQ.Type.SET);
				refuse.setFrom(mConnection.getUser());
				refuse.setTo("jeVFS." + mConnection.getServiceName());
				refuse.setFileid(offlineFile.getFileId());
				try {
					if (mConnection.isAuthenticated()) {
						mConnection.sendPacket(refuse);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				fireListeners(offlineFile);
			}
		}

		/**
		 * Status 6 with the error flag set, and send state 3 on the same condition used in
		 * onTerminate.
		 */
		@Override
		public void onError(CacheFile cache) {
			String cacheId = cache.getId();
			OfflineFile offlineFile = getOfflineFileByCacheId(cacheId);
			if (offlineFile != null) {
				offlineFile.setStatus(6);
				offlineFile.setError(true);
				updateOfflineFile(offlineFile);
				if(offlineFile.getDirection()==Constant.SEND_MESSAGE 
						&& offlineFile.getBid().equals(SessionHelper.getHelperInstance(mService).getSessionId(offlineFile.getPeer()))){
					SessionHelper.getHelperInstance(
							mService).updateSendState(offlineFile.getPeer(),
							3);
				}
				fireListeners(offlineFile);
			}
			// the download token was rejected, request a new one
			if(cache.getStatus() == 10)
			{
				JeLog.d(TAG, "downloadFile token error" );
				try {
					((CoreService)mService).mOfflineTransferManager.applyDonwloadToken();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Status 7 with the error flag set; the session send state is left alone.
		 */
		@Override
		public void onNotFound(CacheFile cache) {
			String cacheId = cache.getId();
			OfflineFile offlineFile = getOfflineFileByCacheId(cacheId);
			if (offlineFile != null) {
				offlineFile.setStatus(7);
				offlineFile.setError(true);
				updateOfflineFile(offlineFile);
				fireListeners(offlineFile);
			}
		}

		/**
		 * Status 10 is persisted; send state 3 on the same session condition used in onTerminate.
		 */
		@Override
		public void onPause(CacheFile cache) {
			String cacheId = cache.getId();
			OfflineFile offlineFile = getOfflineFileByCacheId(cacheId);
			if (offlineFile != null) {
				offlineFile.setStatus(10);
				updateOfflineFile(offlineFile);
				if(offlineFile.getDirection()==Constant.SEND_MESSAGE 
						&& offlineFile.getBid().equals(SessionHelper.getHelperInstance(mService).getSessionId(offlineFile.getPeer()))){
					SessionHelper.getHelperInstance(
							mService).updateSendState(offlineFile.getPeer(),
							3);
				}
				fireListeners(offlineFile);
			}
		}

		@Override
		public void onNotNeedUpload(CacheFile cache) {
			String cacheId = cache.getId();
			OfflineFile offlineFile = getOfflineFileByCacheId(cacheId);
			if (offlineFile != null) {
				offlineFile.setStatus(TextUtils.isEmpty(cache.getDigest()) ? 1
						: 4);
				offlineFile.setFileaddr(cache.getFileaddr());
				offlineFile.setFileId(cache.getFileId());
				offlineFile.setError(false);
				offlineFile.setProgress(1.0);
				offlineFile.setTransfersize(offlineFile.getFilesize());
				updateOfflineFile(offlineFile);
				if(offlineFile.getDirection()==Constant.SEND_MESSAGE){
					SessionHelper.getHelperInstance(mService).updateSendState(offlineFile.getPeer(), 2);
				}
				if (offlineFile.getPeer().contains("@jepublic")
						&& offlineFile.getDirection() == Constant.SEND_MESSAGE) {
					Message msg2public = new Message(offlineFile.getPeer());
					msg2public.setType(Message.Type.chat);
					msg2public.setFrom(mConnection.getUser());
					SessionFileExt fileExt = new SessionFileExt();
					fileExt.setId(cache.getFileId());
					fileExt.setName(Utils.encodeFileNameString(cache.getFilename()));
					fileExt.setType("sessionFile");
					fileExt.setDigest(cache.getDigest());
					fileExt.setDownloadURL(cache.getSrcUrl());
					fileExt.setFileSize(offlineFile.getFilesize());
					msg2public.setBody(fileExt.getName());
					msg2public.addExtension(fileExt);
					MessageReceipts receiptsExt = new MessageReceipts();
					msg2public.addExtension(receiptsExt);
					mConnection.sendPacket(msg2public);
				}
				fireListeners(offlineFile);
			}
		}
	}

	/**
	 * Returns only the last path part, treating backslashes as separators. For example
	 * "..\\x\\a.txt" becomes "../x/a.txt" and then "a.txt"; a name of "." or ".." becomes "_";
	 * null stays null.
	 */
	private static String getBaseFilename(String filename) {
		if (filename == null) {
			return null;
		}
		String name = new File(filename.replace('\\', '/')).getName();
		if (name.equals(".") || name.equals("..")) {
			return "_";
		}
		return name;
	}

	/**
	 * Linear scan that skips records without a cache id; returns the first match or null.
	 */
	private OfflineFile getOfflineFileByCacheId(String cacheId) {
		for (Map.Entry<String, OfflineFile> entry : mOfflineFileMap.entrySet()) {
			OfflineFile offlineFile = entry.getValue();
			if (offlineFile.getCacheId()!= null && offlineFile.getCacheId().equals(cacheId)) {
				return offlineFile;
			}
		}
		return null;
	}

	/**
	 * Works on the object passed in rather than a map lookup: status 5, send state 3 on the
	 * session condition, a refuse IQ, then cancel by bid. When the map's record for that bid has a
	 * live cache, cancel sets the terminated flag and repeats the status update and refuse IQ for
	 * that record.
	 */
	@Override
	public void refuseOffineFile(OfflineFile offlineFile)
			throws RemoteException {
		if(offlineFile!=null){
			offlineFile.setStatus(5);
			updateOfflineFile(offlineFile);
			if(offlineFile.getDirection()==Constant.SEND_MESSAGE 
					&& offlineFile.getBid().equals(SessionHelper.getHelperInstance(mService).getSessionId(offlineFile.getPeer()))){
				SessionHelper.getHelperInstance(
						mService).updateSendState(offlineFile.getPeer(),
						3);
			}
			OfflineFileRefuse refuse = new OfflineFileRefuse();
			refuse.setType(IQ.Type.SET);
			refuse.setFrom(mConnection.getUser());
			refuse.setTo("jeVFS." + mConnection.getServiceName());
			refuse.setFileid(offlineFile.getFileId());
			try {
				if (mConnection.isAuthenticated()) {
					mConnection.sendPacket(refuse);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			cancel(offlineFile.getBid());
			fireListeners(offlineFile);
		}
		
	}

	/**
	 * Stores the message in the system-message table and in the base message table under its
	 * sender, with no shared transaction, then broadcasts it.
	 */
	public void handleSystemMessage(SystemMessage systemMessage) {
		SystemMessageHelper.getHelperInstance(mService).addMessage(
				systemMessage);
		BaseMessageHelper.getHelperInstance(mService).addMessage(
				systemMessage, systemMessage.getSender());
		fireSystemMessageListeners(systemMessage);
	}

	/**
	 * Same broadcast pattern as fireListeners, calling onSystemMessage on each live listener.
	 */
	@Override
	public synchronized void fireSystemMessageListeners(
			SystemMessage systemMessage) {
		int len = mOfflineTransferListeners.beginBroadcast();
		for (int i = 0; i < len; i++) {
			IOfflineTransferListener listener = mOfflineTransferListeners.getBroadcastItem(i);
			if (listener != null) {
				try {
					listener.onSystemMessage(systemMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		mOfflineTransferListeners.finishBroadcast();
	}
}
