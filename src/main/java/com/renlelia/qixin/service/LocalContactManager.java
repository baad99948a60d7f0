/*
 * Exposes the user's private contacts to other processes through an AIDL stub and keeps cached
 * lists of contacts, groups and vcards loaded through the provider helpers. It talks to a server
 * component addressed as "jeprivatecontact." plus the XMPP service name. The add, remove, delete,
 * update and count requests are IQ packets that block until a reply or a timeout. Uploading is a
 * fixed sequence: queryUploadUri stores mUploadUri and mFileId, upLoadCSV sends the compressed CSV
 * to that URI, and processUploadedContacts reports mFileId and then sends the sync-finish message.
 * Downloading hands a cache file to HttpDownload, and the inner TransferMonitor relays its
 * progress, error and completion to the registered IContactSyncListener callbacks.
 */
package com.renlelia.qixin.service;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.pktextension.ContactCountQueryExtension;
import com.renlelia.qixin.pktextension.ContactOrGroupAddExtension;
import com.renlelia.qixin.pktextension.LocalContactDelExtension;
import com.renlelia.qixin.pktextension.LocalContactUploadUriQuery;
import com.renlelia.qixin.pktextension.LocalVcardUpdateExtension;
import com.renlelia.qixin.pktextension.PrivateContactsQuery;
import com.renlelia.qixin.pktextension.PrivateContactsUploadedExt;
import com.renlelia.qixin.pktextension.SynFinishMessageExtension;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.LocalVcardHelper;
import com.renlelia.qixin.servercachetransfer.CacheFile;
import com.renlelia.qixin.servercachetransfer.CacheTransferManager;
import com.renlelia.qixin.servercachetransfer.HttpDownload;
import com.renlelia.qixin.service.aidl.IContactSyncListener;
import com.renlelia.qixin.service.aidl.ILocalContactManager;
import com.renlelia.qixin.service.aidl.ILocalUpdateListener;
import com.renlelia.qixin.utils.LogReportUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;

/**
 * Extends the generated AIDL stub, so the overridden methods can run on Binder threads. Within one
 * process the getters hand out the field lists themselves, so a caller holding one sees later
 * clearLists() calls on it.
 */
public class LocalContactManager extends ILocalContactManager.Stub {

	private static final String TAG = "LocalContactManager";
	// local && server info
	private final int ERROR = -1;
	/**
	 * Group cache; getGroupId scans it, but no method shown here fills it.
	 */
	private List<LocalGroup> mLocalGroups = new ArrayList<LocalGroup>();
	private List<LocalContact> mLocalContacts = new ArrayList<LocalContact>();
	/**
	 * getVcards reloads this from the vcard helper when it is null, and loadFromDB reloads it when
	 * it is empty.
	 */
	private List<LocalVcard> mLocalVcards = new ArrayList<LocalVcard>();
	private Context mService = null;
	private XMPPConnection mConnection;
	/**
	 * Written by queryContactCountExtension only on a typed reply and read by getServerCount
	 * straight after, so a failed query leaves the previous count in place.
	 */
	private int mServerReturnCount;
	/**
	 * Shared transfer manager; downLoadCSV creates its cache entries through it.
	 */
	private CacheTransferManager mTransferManager;
	private ContentResolver mContentResolver;
	/**
	 * A single monitor instance serves every download started by downLoadCSV, so all downloads
	 * report to the same listener list.
	 */
	private TransferMonitor mMonitor = new TransferMonitor();

	// remote listener
	private final RemoteCallbackList<ILocalUpdateListener> mLocalListeners = new RemoteCallbackList<ILocalUpdateListener>();
	/**
	 * Receives download progress, error and completion from TransferMonitor, while mLocalListeners
	 * receives loadFinish from fireContactsSyncFinish.
	 */
	private final RemoteCallbackList<IContactSyncListener> mContactSyncListeners = new RemoteCallbackList<IContactSyncListener>();

	/**
	 * The connection must already be logged in, because the request builders read getUser() and
	 * getServiceName() from it on every call.
	 */
	public LocalContactManager(Context mService, XMPPConnection mConnection) {
		this.mService = mService;
		this.mConnection = mConnection;
		mTransferManager = CacheTransferManager.getInstance();
		mContentResolver = mService.getContentResolver();
	}

	/**
	 * Empties the caches in place rather than replacing them, so the next loadFromDB sees size 0
	 * and reloads both contacts and vcards.
	 */
	public void clearLists() {
		mLocalGroups.clear();
		mLocalContacts.clear();
		if (mLocalVcards != null) {
			mLocalVcards.clear();
		}
	}

	@Override
	public List<LocalContact> getContacts() throws RemoteException {
		return mLocalContacts;
	}

	@Override
	public List<LocalGroup> getGroups() throws RemoteException {
		return mLocalGroups;
	}
	
	@Override
	public List<LocalVcard> getVcards() throws RemoteException {
		
		// Lazy load: a null list is filled with every vcard from the helper before it is returned.
		if (mLocalVcards == null)
		{
			mLocalVcards = LocalVcardHelper.getHelperInstance(mService)
					.getAllContactsVcard();
		}
		return mLocalVcards;
	}

	/**
	 * Linear scan that keeps the last group whose name matches, so with duplicate names the later
	 * entry wins; it returns null when nothing matches or _name is null.
	 */
	@Override
	public LocalGroup getGroupId(String _name) throws RemoteException {
		LocalGroup _tmp = null;
		for (LocalGroup group : mLocalGroups) {
			if (group.getName().equals(_name))
				_tmp = group;
		}

		return _tmp;
	}

	/**
	 * Returns the first contact whose jid equals _id, or null when none does.
	 */
	@Override
	public LocalContact getContactById(String _id) throws RemoteException {

		for (LocalContact c : mLocalContacts) {
			if (c.getJid().equals(_id)) {
				return c;
			}
		}
		return null;
	}

	@Override
	public void save2DB() throws RemoteException {

		Runnable r = new Runnable() {

			@Override
			public void run() {

			}
		};
		ShareExecutorService.execute(r);
	}

	/**
	 * Reads straight from the vcard helper each time and does not consult mLocalVcards.
	 */
	@Override
	public LocalVcard getLocalVcard(String jid) throws RemoteException {
		return LocalVcardHelper.getHelperInstance(mService)
				.getLocalVcard(jid);
	}
	
	
	@Override
	public List<LocalContact> getContactsByGroupId(long _id)
			throws RemoteException {

		return null;
	}
	
	/**
	 * Sends the jids to delete as a SET IQ, with seqNo and total_seq_no passed unchanged into the
	 * packet. It returns true for any reply at all and false only on a timeout.
	 */
	public boolean deleteContactExtension(final List<String> deleteContactList, 
			int seqNo, int total_seq_no) {
		boolean bRet = false;
		LocalContactDelExtension delContactExt = 
				new LocalContactDelExtension(deleteContactList,seqNo, total_seq_no);
		delContactExt.setType(IQ.Type.SET);
		delContactExt.setFrom(mConnection.getUser());
		delContactExt.setTo("jeprivatecontact."
				+ mConnection.getServiceName());
		JeLog.d(TAG, delContactExt.toXML());
		// The collector is created before sending so that a reply arriving at once is not missed.
		PacketCollector col = mConnection.createPacketCollector(
				new PacketIDFilter(delContactExt.getPacketID()));
		// A send that throws IllegalStateException is only logged; the wait below then runs out
		// and the method returns false.
		try {
			mConnection.sendPacket(delContactExt);
		} catch (IllegalStateException e) {
			JeLog.d(TAG, "sendPacked:" + e);
		}
		// Blocks the calling thread for up to the Smack reply timeout.
		IQ response = (IQ) col.nextResult(SmackConfiguration
				.getPacketReplyTimeout());

		// Cancelling stops the collector from queuing later packets with this id.
		col.cancel();

		if (response == null) {
			JeLog.d(TAG, "LocalOrgExtension iq response timeout");
		} else {
				bRet = true;
		}

		return bRet;
	}
	/**
	 * Reuses the add packet with an empty vcard list and the jids to remove, so the server tells
	 * the two apart by which list holds entries.
	 */
	public boolean removeContactExtension(final ArrayList<String> removeContactsList, 
			final String groupName, int seqNo, int total_seq_no) {
		boolean bRet = false;
		ContactOrGroupAddExtension addContactExt = 
				new ContactOrGroupAddExtension(new ArrayList<LocalVcard>(), 
						removeContactsList, groupName,
						mConnection.getUser(), seqNo, total_seq_no);
		addContactExt.setType(IQ.Type.SET);
		addContactExt.setFrom(mConnection.getUser());
		addContactExt.setTo("jeprivatecontact."
				+ mConnection.getServiceName());
		JeLog.d(TAG, addContactExt.toXML());
		PacketCollector col = mConnection.createPacketCollector(
				new PacketIDFilter(addContactExt.getPacketID()));
		try {
			mConnection.sendPacket(addContactExt);
		} catch (IllegalStateException e) {
			JeLog.d(TAG, "sendPacked:" + e);
		}
		IQ response = (IQ) col.nextResult(SmackConfiguration
				.getPacketReplyTimeout());

		col.cancel();

		if (response == null) {
			JeLog.d(TAG, "LocalOrgExtension iq response timeout");
		} else if (response instanceof ContactOrGroupAddExtension) {
			ContactOrGroupAddExtension responseExt = (ContactOrGroupAddExtension) response;

				bRet = true;
		}

		return bRet;
	}
	/**
	 * Mirror of removeContactExtension: the vcards go in the add list and the removal list is
	 * empty.
	 */
	public boolean addContactExtension(final ArrayList<LocalVcard> vcardList, 
			final String groupName, int seqNo, int total_seq_no) {
		boolean bRet = false;
		ContactOrGroupAddExtension addContactExt = 
				new ContactOrGroupAddExtension(vcardList, 
						new ArrayList<String>(), groupName,
						mConnection.getUser(), seqNo, total_seq_no);
		addContactExt.setType(IQ.Type.SET);
		addContactExt.setFrom(mConnection.getUser());
		addContactExt.setTo("jeprivatecontact."
				+ mConnection.getServiceName());
		JeLog.d(TAG, addContactExt.toXML());
		PacketCollector col = mConnection.createPacketCollector(
				new PacketIDFilter(addContactExt.getPacketID()));
		try {
			mConnection.sendPacket(addContactExt);
		} catch (IllegalStateException e) {
			JeLog.d(TAG, "sendPacked:" + e);
		}
		IQ response = (IQ) col.nextResult(SmackConfiguration
				.getPacketReplyTimeout());

		col.cancel();

		if (response == null) {
			JeLog.d(TAG, "LocalOrgExtension iq response timeout");
		} else {
			// Both branches set true, so an error-type reply also returns true and only a timeout
			// returns false.
			if (response.getType().toString().equals("error")) {
				bRet = true;
			} else {
				bRet = true;
			}
		}

		return bRet;
	}
	
	
	/**
	 * Converts server timestamps to epoch milliseconds in the device's default time zone, after
	 * replacing every 'T' with a space.
	 */
	@SuppressLint("SimpleDateFormat")
	public ArrayList<Long> formatDate( List<String> dateList ) {
		
		ArrayList<Long> formatedDateList = new ArrayList<Long>();
		// Built per call because SimpleDateFormat is not thread-safe. "S" reads the fraction as a
		// count of milliseconds, so ".5" gives 5 ms, not 500 ms.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S"); 
		for ( String s : dateList ) {
			String temp = s.replace('T', ' ');
			// An unparseable entry is skipped, so the result can be shorter than dateList and its
			// indexes then no longer line up with the input.
			try {
				formatedDateList.add( df.parse(temp).getTime() );
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		
		return formatedDateList;
	}
	

	/**
	 * Sends the changed vcards as a SET IQ and succeeds only when the reply is parsed as
	 * LocalVcardUpdateExtension.
	 */
	public boolean updateVcardExtension(final ArrayList<LocalVcard> updateContactList, int seqNo, int total_seq_no) {
		boolean bRet = false;
		LocalVcardUpdateExtension updateVcardContactExt = 
				new LocalVcardUpdateExtension(updateContactList, seqNo, total_seq_no);
		updateVcardContactExt.setType(IQ.Type.SET);
		updateVcardContactExt.setFrom(mConnection.getUser());
		updateVcardContactExt.setTo("jeprivatecontact."
				+ mConnection.getServiceName());
		JeLog.d(TAG, updateVcardContactExt.toXML());
		PacketCollector col = mConnection.createPacketCollector(
				new PacketIDFilter(updateVcardContactExt.getPacketID()));
		try {
			mConnection.sendPacket(updateVcardContactExt);
		} catch (IllegalStateException e) {
			JeLog.d(TAG, "sendPacked:" + e);
		}
		IQ response = (IQ) col.nextResult(SmackConfiguration
				.getPacketReplyTimeout());

		col.cancel();

		if (response == null) {
			JeLog.d(TAG, "LocalOrgExtension iq response timeout");
		} else {
			JeLog.d(TAG, "class: " + response.getClass().toString());
			if (response instanceof LocalVcardUpdateExtension) {
				LocalVcardUpdateExtension responseExt = (LocalVcardUpdateExtension) response;
				bRet = true;
			}
		}
		return bRet;
	}
	
	/**
	 * Asks the server for its stored contact count with a GET IQ. On a typed reply the count is
	 * saved in mServerReturnCount for getServerCount.
	 */
	public boolean queryContactCountExtension() {
		boolean bRet = false;
		
		ContactCountQueryExtension queryContactCountExtension =  new ContactCountQueryExtension();
		
		queryContactCountExtension.setType(IQ.Type.GET);
		queryContactCountExtension.setFrom(mConnection.getUser());
		queryContactCountExtension.setTo("jeprivatecontact."
				+ mConnection.getServiceName());
		JeLog.d(TAG, queryContactCountExtension.toXML());
		PacketCollector col = mConnection.createPacketCollector(
				new PacketIDFilter(queryContactCountExtension.getPacketID())); 
		try {
			mConnection.sendPacket(queryContactCountExtension);
		} catch (IllegalStateException e) {
			JeLog.d(TAG, "sendPacked:" + e);
		}
		IQ response = (IQ) col.nextResult(SmackConfiguration
				.getPacketReplyTimeout());

		col.cancel();

		if (response == null) {
			
		} else if (response instanceof ContactCountQueryExtension) {
			mServerReturnCount = ((ContactCountQueryExtension) response).getCount();
			bRet = true;
		}
		
		return bRet;
	}	

	/**
	 * Rereads every vcard from the database, not the cache, and lets the helper group the entries
	 * it considers the same.
	 */
	public ArrayList<ArrayList<LocalVcard>> getSameContacts() {
		ArrayList<LocalVcard> allLocalVcardList = LocalVcardHelper
				.getHelperInstance(mService).getAllContactsVcard();
		ArrayList<ArrayList<LocalVcard>> result = LocalVcardHelper
				.getHelperInstance(mService).getSameContacts(allLocalVcardList);
		return result;
	}
	
	
	@Override
	public int getLocalCount() throws RemoteException {
	    // Counts through the contact helper rather than the size of mLocalContacts.
	    return LocalContactHelper.getHelperInstance(mService).getLocalCount()  ;
	}
	
	/**
	 * Worked case: if the count query times out the result is -1; if the server answers 120, the
	 * result is 120.
	 */
	@Override
	public int getServerCount() throws RemoteException {
	    int result = ERROR;
		if (queryContactCountExtension()) {
			result = mServerReturnCount;
		} else {
			JeLog.e(TAG, "can not get the count");
		}
		return result;
	}
	
	/**
	 * Fire-and-forget message: no reply is awaited, and a send failure is only printed.
	 */
	@Override
	public void sendSyncFinishMessage() {
		Message finishMessage = new SynFinishMessageExtension ();
		finishMessage.setTo("jeprivatecontact." + mConnection.getServiceName());
		finishMessage.setFrom(mConnection.getUser());
		finishMessage.setType(Message.Type.normal);
		JeLog.d(TAG, "send message:" + finishMessage.toXML());
		try {
			mConnection.sendPacket(finishMessage);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null listeners are ignored. RemoteCallbackList keys entries by the listener's binder and
	 * drops them when that process dies.
	 */
	@Override
	public void addLocalListener(ILocalUpdateListener listen)
			throws RemoteException {
		if (listen != null) {
			mLocalListeners.register(listen);
		}

	}

	@Override
	public void removeLocalListener(ILocalUpdateListener listen)
			throws RemoteException {
		if (listen != null) {
			mLocalListeners.unregister(listen);
		}
	}
	
	/**
	 * Synchronized so that two callers cannot load at once. Only lists that are empty are
	 * reloaded, so a populated cache is kept until clearLists is called.
	 */
	@Override
	public synchronized void  loadFromDB() {

		long t = System.currentTimeMillis();
		
		if (mLocalContacts.size() == 0) {
			mLocalContacts = LocalContactHelper.getHelperInstance(mService)
					.getContacts();
		}
		if (mLocalVcards.size() == 0) {
			mLocalVcards = LocalVcardHelper.getHelperInstance(mService)
					.getAllContactsVcard();
		}

		long t2 = System.currentTimeMillis();
		// The size logged is that of mLocalContacts.
		JeLog.d(
				TAG,
				"loadLocalContactFromDB, total time exhaust: " + (t2 - t)
						+ "ms mLocalVcards size " + mLocalContacts.size());
	}
	
	@Override
	public void addContactSyncListener(IContactSyncListener listener)
			throws RemoteException {
		// Listeners registered here receive onDownloading, onDownloadError and onCompleted during
		// a CSV download.
		mContactSyncListeners.register(listener);
	}

	@Override
	public void removeContactSyncListener(IContactSyncListener listener)
			throws RemoteException {
		mContactSyncListeners.unregister(listener);
	}
	

	@Override
	public boolean generateCSV(boolean isBackup) {
		boolean ret = true;
		
		return ret;
		
	}
	
	/**
	 * Compresses the CSV at SYNC_CONTACTS_FILE_PATH, then uploads the file at
	 * SYNC_CONTACTS_FILE_GZIP_PATH to mUploadUri. mUploadUri is empty unless queryUploadUri has
	 * succeeded beforehand.
	 */
	@Override
	public boolean upLoadCSV() {
		FileManageUtil.doCompressFile(PathUtils.SYNC_CONTACTS_FILE_PATH);
		File sourceFile = new File (PathUtils.SYNC_CONTACTS_FILE_PATH);
		File uploadGZip = new File (PathUtils.SYNC_CONTACTS_FILE_GZIP_PATH);
		boolean ret = LogReportUtils.upload2Srv(mService, uploadGZip, 4, mUploadUri);
		// Both files are deleted only after a successful upload, so after a failure they remain
		// for a retry.
		if(ret) {
			sourceFile.delete();
			uploadGZip.delete();
		}
		return ret;
	}
	
	/**
	 * Returns true once the download has been handed to HttpDownload; its progress and result
	 * arrive later through mMonitor, not through this return value.
	 */
	@Override
	public boolean downLoadCSV() {
		
		String uri = queryDownloadUri();
		boolean bRet = false;
		// queryDownloadUri returns "" on a timeout or an unexpected reply, so an empty string
		// means nothing is downloaded.
		if (uri != null && !"".equals(uri)) {
			File downloadFile = new File(PathUtils.SYNC_CONTACTS_FILE_PATH_DOWN);
			CacheFile cache = mTransferManager.createCache(downloadFile, uri);
			cache.setCacheType(2);
			HttpDownload doownload=new HttpDownload(mService,mTransferManager);
			doownload.setConnection(mConnection);
			doownload.doDownload( cache,mMonitor);
			bRet = true;
		} else {
			JeLog.d(TAG, "query download uri fialed, will return!");
		}
		return bRet;
	}
	
	
	@Override
	public boolean decompress(String unCompressedFlieName) {
		boolean ret = true;
		
		return ret;
		
	}

	
	/**
	 * Builds one device contact from a split CSV row that needs at least 18 fields. The fields
	 * used are 1 jid, 2 nickname, 3 sex, 5 to 7 organisation, unit and title, 9 and 10 work and
	 * home email, 11 to 16 phones and 17 signature. A shorter row throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void processVcard( String[] tmp, String groupName ) {
		String gid = "";
		String jid = tmp[1];
		String nickname = tmp[2];
		String signatrue = tmp[17];
		
		LocalVcard vcard = new LocalVcard(jid);
		vcard.setNickName(nickname);
		vcard.setOrgName(tmp[5]);
		vcard.setOrgUnit(tmp[6]);
		vcard.setSex(tmp[3]);
		vcard.setTitle(tmp[7]);
		vcard.setCompanyEmail(tmp[9]);
		vcard.setHomeEmail(tmp[10]);


		// A phone field is used only when it is neither the literal "null" nor blank. A value such
		// as "a;b" is stored whole as the work cell but adds two phone-list entries, "a" and "b",
		// with the same type code.
		if (!tmp[11].equals("null") && !tmp[11].trim().equals("")) {
			PhoneNum workCell = new PhoneNum(tmp[11], 1);
			vcard.setWorkCell(workCell);
			if(workCell.getPhoneNum().contains(";")) {
				String[] phones = workCell.getPhoneNum().split(";");
				for(String p : phones) {
					PhoneNum m_workCell = new PhoneNum(p, 1);
					vcard.addPhoneList(m_workCell);
				}
			} else {
				vcard.addPhoneList(workCell);
			}
		} 

		if (!tmp[12].equals("null") && !tmp[12].trim().equals("")) {
			PhoneNum workVoice = new PhoneNum(tmp[12], 3);
			vcard.setWorkVoice(workVoice);
			if(workVoice.getPhoneNum().contains(";")) {
				String[] phones = workVoice.getPhoneNum().split(";");
				for(String p : phones) {
					PhoneNum m_workVoice = new PhoneNum(p, 3);
					vcard.addPhoneList(m_workVoice);
				}
			} else {
				vcard.addPhoneList(workVoice);
			}
		} 

		if (!tmp[13].equals("null") && !tmp[13].trim().equals("")) {
			PhoneNum workPager = new PhoneNum(tmp[13], 0);
			vcard.setSipAccount(workPager);
			if(workPager.getPhoneNum().contains(";")) {
				String[] phones = workPager.getPhoneNum().split(";");
				for(String p : phones) {
					PhoneNum m_workPager = new PhoneNum(p, 0);
					vcard.addPhoneList(m_workPager);
				}
			} else {
				vcard.addPhoneList(workPager);
			}
		} 
		
		if (!tmp[14].equals("null") && !tmp[14].trim().equals("")) {
			PhoneNum workFax = new PhoneNum(tmp[14], 4);
			vcard.setWorkFax(workFax);
			if(workFax.getPhoneNum().contains(";")) {
				String[] phones = workFax.getPhoneNum().split(";");
				for(String p : phones) {
					PhoneNum m_workFax = new PhoneNum(p, 4);
					vcard.addPhoneList(m_workFax);
				}
			} else {
				vcard.addPhoneList(workFax);
			}
		} 
		
		if (!tmp[15].equals("null") && !tmp[15].trim().equals("")) {
			PhoneNum homeCell = new PhoneNum(tmp[15], 5);
			vcard.setHomeCell(homeCell);
			if(homeCell.getPhoneNum().contains(";")) {
				String[] phones = homeCell.getPhoneNum().split(";");
				for(String p : phones) {
					PhoneNum m_homeCell = new PhoneNum(p, 5);
					vcard.addPhoneList(m_homeCell);
				}
			} else {
				vcard.addPhoneList(homeCell);
			}
		} 
		
		if (!tmp[16].equals("null") && !tmp[16].trim().equals("")) {
			PhoneNum homeVoice = new PhoneNum(tmp[16], 6);
			vcard.setHomeVoice(homeVoice);
			if(homeVoice.getPhoneNum().contains(";")) {
				String[] phones = homeVoice.getPhoneNum().split(";");
				for(String p : phones) {
					PhoneNum m_homeVoice = new PhoneNum(p, 6);
					vcard.addPhoneList(m_homeVoice);
				}
			} else {
				vcard.addPhoneList(homeVoice);
			}
		} 	
		
		vcard.setSignatrue(signatrue);
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Inserts the raw contact with no account. Every later row back-references operation index
		// 0 for its raw contact id, so this operation must stay first in the list.
		ContentProviderOperation operation = ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue("account_type", null).withValue("account_name", null)
				.build();
		operations.add(operation);
		// 添加姓名
		operation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						0)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						vcard.getNickName()).build();
		operations.add(operation);
		// 添加电话号码
		
	
		for ( PhoneNum phoneNum : vcard.getPhoneList() ) {
			// Maps type codes to Android phone types: 5 and 6 become TYPE_HOME, 3 becomes
			// TYPE_WORK, 0 becomes TYPE_WORK_PAGER, 4 becomes TYPE_FAX_WORK, and anything else
			// (here 1) becomes TYPE_WORK_MOBILE.
			if (phoneNum.getType() == 5	|| phoneNum.getType() == 6) {
				operation = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
								0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								phoneNum.getPhoneNum()).build();
				operations.add(operation);
			} else {
				if(phoneNum.getType() == 3) {
					operation = ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
									0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.TYPE,
									ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.NUMBER,
									phoneNum.getPhoneNum()).build();
					operations.add(operation);
				} else {
					if (phoneNum.getType() == 0){
						operation = ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(
										ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
										0)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
								.withValue(
										ContactsContract.CommonDataKinds.Phone.TYPE,
										ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER)
								.withValue(
										ContactsContract.CommonDataKinds.Phone.NUMBER,
										phoneNum.getPhoneNum()).build();
						operations.add(operation);
					}else {
						if(phoneNum.getType() == 4){
							operation = ContentProviderOperation
									.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
											0)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
									.withValue(
											ContactsContract.CommonDataKinds.Phone.TYPE,
											ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
									.withValue(
											ContactsContract.CommonDataKinds.Phone.NUMBER,
											phoneNum.getPhoneNum()).build();
							operations.add(operation);
						}
						else{
							operation = ContentProviderOperation
									.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
											0)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
									.withValue(
											ContactsContract.CommonDataKinds.Phone.TYPE,
											ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
									.withValue(
											ContactsContract.CommonDataKinds.Phone.NUMBER,
											phoneNum.getPhoneNum()).build();
							operations.add(operation);
						}
					}
					
				}
			} 
		}

		// 添加邮件地址
		operation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
						ContactsContract.CommonDataKinds.Email.TYPE_HOME)
				.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS,
						vcard.getHomeEmail()).build();
		// Both email rows are added whatever the values, including empty ones.
		operations.add(operation);
		
		operation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
						ContactsContract.CommonDataKinds.Email.TYPE_WORK)
				.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS,
						vcard.getCompanyEmail()).build();
		operations.add(operation);
		
		//Add group
		if(!"".equals(groupName)) {
			// Looks up the group by title. If several groups share the title, the id from the last
			// row wins; if none does, gid stays "".
			Cursor c = mContentResolver.query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID}, 
					ContactsContract.Groups.TITLE + "=?",new String[] {groupName} , null);
			while(c.moveToNext()) { 
					gid = String.valueOf(c.getInt(c.getColumnIndex(ContactsContract.Groups._ID)));
			} 
			c.close(); 
			// A membership row is added only when a matching group was found.
			if(!"".equals(gid)) {
				operation = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0)
						.withValue(ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
								gid).build();
				operations.add(operation);
			}
		} 
		 
		ContentResolver resolver = mService.getContentResolver();
		try {
			// Applied as one batch under the contacts authority, so the raw contact and its data
			// rows are inserted together. A failure is only printed and no contact is added.
			resolver.applyBatch("com.android.contacts", operations);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

	}
	
	
	
	/**
	 * Adapts CacheFile transfer callbacks to the sync listeners. Only onWrite, onError and
	 * onComplete reach listeners; the other callbacks log or do nothing.
	 */
	public class TransferMonitor implements CacheFile.ITransferMonitor {

		@Override
		public void onUpdate(CacheFile cache) {

		}

		@Override
		public void onWrite(CacheFile cache) {
			// Forwards the cache's current progress as the schedule value passed to onDownloading.
			try {
				LocalContactManager.this.fireContactSyncListener(cache
						.getProgress());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onNotFound(CacheFile cache) {
			JeLog.d(TAG, "onNotFound");
		}

		@Override
		public void onError(CacheFile cache) {
			JeLog.d(TAG, "onError");
			try {
				LocalContactManager.this.fireContactSyncErrorListener();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onConnecting(CacheFile cache) {
			JeLog.d(TAG, "onConnecting");
		}

		@Override
		public void onComplete(CacheFile cache) {
			JeLog.d(TAG, "onComplete");
			try {
				LocalContactManager.this.fireContactSyncCompletedListener();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onTerminate(CacheFile cache) {
			JeLog.d(TAG, "onTerminate");

		}

		@Override
		public void onNotNeedUpload(CacheFile cache) {
		}

		@Override
		public void onPause(CacheFile cache) {

		}

	}
	
	/**
	 * Reports mFileId, which comes from the last successful queryUploadUri, with a GET IQ that
	 * waits up to 25000 ms. Any reply that is not an error also triggers sendSyncFinishMessage, so
	 * it belongs after upLoadCSV.
	 */
	@Override
	public boolean processUploadedContacts() {
		boolean bRet = false;
		
		PrivateContactsUploadedExt processUploadContactsExtension =  new PrivateContactsUploadedExt ();
		
		processUploadContactsExtension.setTo("jeprivatecontact."
				+ mConnection.getServiceName());
		processUploadContactsExtension.setFileId(mFileId);
		
		IQ response = Utils.syncSendIQ(mConnection, 
				processUploadContactsExtension, IQ.Type.GET, 25000L);
		JeLog.d(TAG, processUploadContactsExtension.toXML());
		if (response == null) {
			JeLog.d(TAG, "processUploadContactsExtension iq response timeout");
		} else {
			 if (response.getType().toString().equals("error")) {
				 JeLog.d(TAG, "processUploadContactsExtension iq response error");
			 } else {
				 bRet = true;
				 sendSyncFinishMessage();
			 }
		}
		
		return bRet;
	}
	
	@Override
	public String queryDownloadUri() {
		String actualDownloadUrl = "";
		PrivateContactsQuery DownLoadExt = new PrivateContactsQuery();
		DownLoadExt.setTo("jeprivatecontact."
				+ mConnection.getServiceName());
		IQ response = Utils.syncSendIQ(mConnection, DownLoadExt, IQ.Type.GET);
		if (response == null) {
			JeLog.d(TAG,
					"DownLoadPrivateContactsExtension iq response timeout");
		} else {
			if (response instanceof PrivateContactsQuery) {
				String tmpUrl = ((PrivateContactsQuery) response).getDownloadUrl();
				
				actualDownloadUrl = JeApplication.mServerAddr.replaceUrlDomain(tmpUrl);
				
				JeLog.d(TAG, "actual downloadUrl: " + actualDownloadUrl);
			}
		}
	
		return actualDownloadUrl;
	}
	
	
	@Override
	public String queryUploadUri() {
		// Reset first so that a failed query cannot leave an earlier URI for upLoadCSV. mFileId is
		// overwritten only on success and otherwise keeps its previous value.
		mUploadUri = "";
		LocalContactUploadUriQuery queryUriExtension = new LocalContactUploadUriQuery();
		queryUriExtension.setTo("jeprivatecontact."
				+ mConnection.getServiceName());
		IQ response = Utils.syncSendIQ(mConnection, queryUriExtension, IQ.Type.GET);
		JeLog.d(TAG, queryUriExtension.toXML());
		if (response == null) {
			JeLog.d(TAG, "queryUriExtension iq response timeout");
		} else {
			 if (response.getType().toString().equals("error")) {
				 JeLog.d(TAG, "queryUriExtension iq response error");
			 } else {
				 if (response instanceof LocalContactUploadUriQuery) {
					 String tmpUrl = ((LocalContactUploadUriQuery) response).getUploadUri();
					 mUploadUri = JeApplication.mServerAddr.replaceUrlDomain(tmpUrl);
					 mFileId = ((LocalContactUploadUriQuery) response).getFileId();
					 JeLog.d(TAG, "queryUriExtension iq response succ and actual uri is " + mUploadUri);
				 }
			 }
		}
		
		return mUploadUri;
		
	}
	/**
	 * Written by queryUploadUri and read by upLoadCSV and processUploadedContacts; this shared
	 * state is what ties the upload steps to their order.
	 */
	private String mUploadUri = "", mFileId = "";
	@Override
	public void fireContactSyncListener(double schedule) throws RemoteException {
		// beginBroadcast must always be paired with finishBroadcast, and a second broadcast on the
		// same list cannot begin until then. A RemoteException from one listener is caught, so the
		// remaining listeners are still called.
		int N = mContactSyncListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
			IContactSyncListener l = mContactSyncListeners.getBroadcastItem(i);
			if (l != null) {
				try {
					l.onDownloading(schedule);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		mContactSyncListeners.finishBroadcast();
		
	}
	
	@Override
	public void fireContactSyncErrorListener() throws RemoteException {
		// Same broadcast pattern, calling onDownloadError on each live listener.
		int N = mContactSyncListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
			IContactSyncListener l = mContactSyncListeners.getBroadcastItem(i);
			if (l != null) {
				try {
					l.onDownloadError();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		mContactSyncListeners.finishBroadcast();
		
	}

	@Override
	public void fireContactSyncCompletedListener() throws RemoteException {
		// Same broadcast pattern, calling onCompleted on each live listener.
		int N = mContactSyncListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
			IContactSyncListener l = mContactSyncListeners.getBroadcastItem(i);
			if (l != null) {
				try {
					l.onCompleted();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		mContactSyncListeners.finishBroadcast();	
	}
	
	@Override
	public void fireContactsSyncFinish() throws RemoteException {
		// The contact cache is reloaded before notifying, so listeners that call getContacts from
		// loadFinish see the refreshed list; vcards and groups are not reloaded here.
		mLocalContacts = LocalContactHelper.getHelperInstance(mService)	.getContacts();
		int N = mLocalListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
			ILocalUpdateListener l = mLocalListeners.getBroadcastItem(i);
			try {
				l.loadFinish();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mLocalListeners.finishBroadcast();
	}
}
