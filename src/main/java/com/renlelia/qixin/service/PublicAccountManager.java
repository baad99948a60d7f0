/*
 * Keeps local public-account data and messages in step with the server over an XMPP connection,
 * and exposes this to other processes through an AIDL stub. The constructor registers a packet
 * listener whose filter passes only normal or chat messages from the public-service domain that
 * carry the public extension element. handlePublicAccountMessageRecv then dispatches on the
 * extension type to update account tables, delete accounts or store text messages. Remote callers
 * can also pull account lists, presences and subscribers with blocking IQ requests that wait up to
 * 10 seconds. Both notification kinds go to the same RemoteCallbackList of IPushMessageListener
 * callbacks.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.pktextension.ConsultRespEvent;
import com.renlelia.qixin.pktextension.GetPublicSubscribers;
import com.renlelia.qixin.pktextension.PubliAccountCompetenceEvent;
import com.renlelia.qixin.pktextension.PublicAccountDeleteEvent;
import com.renlelia.qixin.pktextension.PublicAccountEvent;
import com.renlelia.qixin.pktextension.PublicAccountGet;
import com.renlelia.qixin.pktextension.PublicAccountListGet;
import com.renlelia.qixin.pktextension.PublicAccountPresencesGet;
import com.renlelia.qixin.pktextension.PushMessageEvent;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.TopContactsHelper;
import com.renlelia.qixin.providers.UnreadHelper;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.aidl.IPublicAccountManager;
import com.renlelia.qixin.service.aidl.IPushMessageListener;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class PublicAccountManager extends IPublicAccountManager.Stub {

	private final static String TAG = PublicAccountManager.class
			.getSimpleName();

	private XMPPConnection mConnection;

	private Context mService;

	/**
	 * Shared by fireRecvListeners and firePublicAccountListeners. Both are synchronized because a
	 * RemoteCallbackList broadcast must not be started while another is still open.
	 */
	private final RemoteCallbackList<IPushMessageListener> mMsgListeners = new RemoteCallbackList<IPushMessageListener>();

	public PublicAccountManager(Context ctx, XMPPConnection connection) {
		mService = ctx;
		mConnection = connection;

		// A message passes only if three things hold: it is a Message, its type is normal or chat,
		// and it comes from the public service. It must also carry the extension element, so plain
		// chat text from these accounts never reaches this listener.
		PacketFilter filter = new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				if (packet instanceof Message) {
					Message message = (Message) packet;
					Message.Type messageType = message.getType();
					if ((messageType == Message.Type.normal
							|| messageType == Message.Type.chat)
							&& isFromPublicService(message)) {
						PacketExtension packertExtension = message.getExtension("jeEvent", "http://ejiahe.com/eim/public");
						if(packertExtension!=null){
							return true;
						}

					}
				}
				return false;
			}
		};
		
		/**
		 * 会话接收
		 */
		mConnection.addPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				// The cast holds because the filter accepts only Message instances.
				Message message = (Message) packet;
				
				handlePublicAccountMessageRecv(message);
			}

		}, filter);
	}

	/**
	 * Compares the domain part of the sender, ignoring case, with "jepublic." plus the
	 * connection's service name. With service name "im.local", a sender in domain
	 * "JEPUBLIC.im.local" matches and one in "im.local" does not. An empty sender is rejected
	 * before parsing.
	 */
	private boolean isFromPublicService(Message message) {
		String from = message.getFrom();
		if (TextUtils.isEmpty(from)) {
			return false;
		}
		String server = StringUtils.parseServer(from);
		return server != null
				&& server.equalsIgnoreCase("jepublic." + mConnection.getServiceName());
	}

	/**
	 * Dispatches on the concrete extension class. Any other extension type falls through and is
	 * ignored.
	 */
	protected void handlePublicAccountMessageRecv(Message message) {
		PacketExtension packertExtensionObj = message.getExtension("jeEvent", "http://ejiahe.com/eim/public");
		//更新平台帐号信息
		if(packertExtensionObj instanceof PublicAccountEvent){
			PublicAccountEvent manynessEvent = (PublicAccountEvent) packertExtensionObj;
			List<PublicAccount> publicAccounts = manynessEvent.getAccounts();
			
			// Rows are inserted first, so the existence check below normally succeeds. The session
			// name is rewritten only when it is empty or differs from the pushed name.
			PublicAccountHelper.getHelperInstance(mService).bulkInsert(publicAccounts);
			for(PublicAccount info : publicAccounts){
				TopContactsHelper.getHelperInstance(mService).addTopContact(info.getJid());
				if(!TextUtils.isEmpty(info.getJid()) && PublicAccountHelper.getHelperInstance(mService).isPublicAccountExit(info.getJid())){
					String toBeUpdateName = info.getName();
					String name = SessionHelper.getHelperInstance(mService).getSessionNameByJID(info.getJid());
					if(TextUtils.isEmpty(name) || !name.equals(toBeUpdateName)){
						SessionHelper.getHelperInstance(mService).updateParticipantName(info.getJid(), toBeUpdateName);
					}
				}
				
				// The exists check makes the repeated per-account call a no-op after the first
				// account.
				File file = new File(PathUtils.AVATAR_DIR);
		        if (!file.exists()) {  
		            file.mkdirs();  
		        }  
			}
			
			// Listeners receive the event's own type value. The delete branch below always passes
			// 3.
			firePublicAccountListeners(manynessEvent.getType());
		}else if(packertExtensionObj instanceof PubliAccountCompetenceEvent){
			// competence changes are ignored
		}else if(packertExtensionObj instanceof PublicAccountDeleteEvent){
			//删除平台帐号信息
			PublicAccountDeleteEvent publicAccountDeleteEvent = (PublicAccountDeleteEvent) packertExtensionObj;
			String jid = publicAccountDeleteEvent.getJid();
			deletePublicAccountData(jid);
			
			firePublicAccountListeners(3);
		}else if(packertExtensionObj instanceof PushMessageEvent){
			//接收普通Message消息
			handleRecvMessage(message, true);
		}else if(packertExtensionObj instanceof ConsultRespEvent){
			// Consult replies take the same path; handleRecvMessage itself drops those it should
			// not store.
			handleRecvMessage(message, true);
			
		}

	}
	

	/**
	 * Type 1 replaces the local list with the server's full list, and type 2 fetches only the
	 * given jids. Any other type does nothing. A timeout or error reply returns silently, leaving
	 * local data unchanged.
	 */
	@Override
	public void getPublicAccounts(List<String> jids, int type) throws RemoteException {
		if(type == 1){//全量下载
			PublicAccountListGet listGet = new PublicAccountListGet();
			listGet.setAccountsType("full");
			listGet.setTo("jepublic."+ mConnection.getServiceName());
			// Blocks the calling binder thread for up to 10000 ms.
			IQ iq = Utils.syncSendIQ(mConnection, listGet, IQ.Type.SET, 10000L); 
			if(iq == null || iq.getType() == IQ.Type.ERROR) {
				return;
			}
			listGet = (PublicAccountListGet)iq;
			List<PublicAccount> mAccountList = listGet.getAccounts();
			Map<String, Map<String, String>> accountsMap = listGet.getAccountsMap();
			//删除服务端没有推送的平台帐号
			List<String> jidsList = PublicAccountHelper.getHelperInstance(mService).getPublicAccountJids();
			// Every local jid missing from the server's map is deleted. Also, every jid not
			// containing "customerservice@jepublic" loses its top-contact entry. The next loop
			// re-adds top contacts for every account the server returned, so top contacts end up
			// matching the server list.
			for(String jid : jidsList){
				if(!accountsMap.containsKey(jid)){
					deletePublicAccountData(jid);
				}
				if(!jid.contains("customerservice@jepublic") && TopContactsHelper.getHelperInstance(mService).isTopContactExist(jid)){
					TopContactsHelper.getHelperInstance(mService).removeTopContact(jid);
				}
				
				
			}
			
			// Accounts are added one at a time. A name is written to the session only when a
			// session already exists and its stored name is empty or different.
			for(PublicAccount info : mAccountList){
				TopContactsHelper.getHelperInstance(mService).addTopContact(info.getJid());
				PublicAccountHelper.getHelperInstance(mService).addPublicAccount(info);
				if(!TextUtils.isEmpty(info.getJid()) && SessionHelper.getHelperInstance(mService).isSessionExist(info.getJid())){
					String toBeUpdateName = info.getName();
					String name = SessionHelper.getHelperInstance(mService).getSessionNameByJID(info.getJid());
					if(!TextUtils.isEmpty(name) && name.equals(toBeUpdateName)){
						continue;
					}
					SessionHelper.getHelperInstance(mService).updateParticipantName(info.getJid(), toBeUpdateName);
				}
			}
		}else if(type == 2){//局部下载
			PublicAccountGet publicAccountGet = new PublicAccountGet();
			publicAccountGet.setTo("jepublic."+ mConnection.getServiceName());
			// The partial path deletes nothing and leaves session names alone.
			publicAccountGet.setAccountJids(jids);
			publicAccountGet.setAccountsType("full");
			IQ iq = Utils.syncSendIQ(mConnection, publicAccountGet, IQ.Type.SET, 10000L); 
			if(iq == null || iq.getType() == IQ.Type.ERROR) {
				return;
			}
			List<PublicAccount> publicAccountList = ((PublicAccountGet)iq).getAccounts();
			PublicAccountHelper.getHelperInstance(mService).bulkInsert(publicAccountList);
			for(PublicAccount info : publicAccountList){
				TopContactsHelper.getHelperInstance(mService).addTopContact(info.getJid());
			}
		}
		
	}

	/**
	 * Each stored account is matched against the server's status map, and only changed statuses
	 * are written back. Example: map {a:1} with stored a at status 0 updates a to 1, while b,
	 * absent from the map, keeps its status.
	 */
	@Override
	public void getPublicAccountPresences(List<String> JIDList) throws RemoteException {
		PublicAccountPresencesGet presencesGet = new PublicAccountPresencesGet();
		presencesGet.setTo("jepublic."+ mConnection.getServiceName());
		presencesGet.setAccountJids(JIDList);
		IQ iq = Utils.syncSendIQ(mConnection, presencesGet, IQ.Type.SET, 10000L);
		if (iq == null || iq.getType() == IQ.Type.ERROR){
			return;
		}
		Map<String, Integer> statusMap = ((PublicAccountPresencesGet)iq).getStatusMap();
		// 在线状态变更，直接更新界面数据
		List<PublicAccount> publicAccounts = PublicAccountHelper.getHelperInstance(mService).getPublicAccounts();
		for (PublicAccount info : publicAccounts) {
			Set<String> statusKeySet = statusMap.keySet();
			Iterator<String> iterator = statusKeySet.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (info != null && info.getJid() != null && key != null
						&& info.getJid().equals(key)) {
					if (info.getStatus() != statusMap.get(key)) {
						info.setStatus(statusMap.get(key));
						PublicAccountHelper.getHelperInstance(mService).updateStatus(key, statusMap.get(key));
					}
					break;
				}
			}
		}
		// Empties the reply's map after use.
		statusMap.clear();
	}

	@Override
	public PublicAccount getPublicAccount(String jid) {
		return PublicAccountHelper.getHelperInstance(mService).getPublicAccount(jid);
	}

	/**
	 * The users, departments and tenements subscribed to the account, asked of the server; null
	 * when it does not answer.
	 */
	@Override
	public List<PublicSubscriber> getSubscribers(String jid) throws RemoteException {
		GetPublicSubscribers subscribersGet = new GetPublicSubscribers();
		subscribersGet.setJid(jid);
		subscribersGet.setTo("jepublic." + mConnection.getServiceName());
		IQ iq = Utils.syncSendIQ(mConnection, subscribersGet, IQ.Type.GET, 10000L);
		// The instanceof test also rejects a null reply from a timeout.
		if (!(iq instanceof GetPublicSubscribers) || iq.getType() == IQ.Type.ERROR) {
			return null;
		}
		return new ArrayList<PublicSubscriber>(((GetPublicSubscribers) iq).getPublicSubscribers());
	}
	

	/**
	 * Push events take their text from the extension. Consult replies are dropped if they already
	 * have a body, or after the body is set when flagged as consult. Duplicates by packet id and
	 * empty content are not stored. Passing false for isRefreshUI stores the message without
	 * touching the UI or listeners.
	 */
	public void handleRecvMessage(Message message, boolean isRefreshUI) {
		PacketExtension packertExtensionObj = message.getExtension("jeEvent", "http://ejiahe.com/eim/public");
		
		// Stays empty for any other extension type, which then fails the save condition below.
		String content = "";
		String from = message.getFrom();
		String paketID = message.getPacketID();
		if(packertExtensionObj instanceof PushMessageEvent){
			PushMessageEvent pushEvent = (PushMessageEvent) packertExtensionObj;
			content = pushEvent.getContent();
			message.setBody(pushEvent.getContent());
		}else if(packertExtensionObj instanceof ConsultRespEvent){
			if(!TextUtils.isEmpty(message.getBody())){
				Log.d(TAG, "handleRecvMessage " + message.getPacketID() + " " + message.getBody());
				return;
			}
			content = message.getContent();
			message.setBody(message.getContent());
			if(((ConsultRespEvent) packertExtensionObj).isConsult()){
				JeLog.d(TAG, "isConsult return");
				return;
			}
		}
		//把收到的消息保存在本地
		if (!MessageHelper.getHelperInstance(mService).isMessagePacketIdExist(message.getPacketID()) && !TextUtils.isEmpty(content)) {
			String text = content;
			// Smiley codes are converted before storing, so listeners and the database get the
			// converted text.
			if (message.isSmiley()) {
				text = Utils.parserSimleyMsg(mService, text);
			}

			TextMessage txtmsg = new TextMessage(paketID);
			txtmsg.setParticipant(from);
			txtmsg.setBody(text);
			txtmsg.setTimeStamp(message.getStamp());
			txtmsg.setLocal(false);

			txtmsg.setDirection(message.getDirection());
			// Synced messages are given send state 3.
			if (message.getDirection() == Constant.SYN_MESSAGE) {
				txtmsg.setSendState(3);
			}
			txtmsg.setError(false);

			txtmsg.setSenderId(null);
			txtmsg.setSenderName(null);

			//判断用户现在的聊天界面
			if (((CoreService) mService).mSessionManager.mCurrOpenChat == null
					|| (!((CoreService) mService).mSessionManager.mCurrOpenChat
							.equals(StringUtils.parseBareAddress(from)) && !txtmsg
							.isLocal())) {
				// 不在相关的会话界面，更新未读
				txtmsg.setUnread(!message.isProcessed());
				UnreadHelper.getHelperInstance(mService).updateUnRead(StringUtils.parseBareAddress(from),
						message.isProcessed() ? 0 : 1);
			} else if (((CoreService) mService).mSessionManager.mCurrOpenChat != null
					&& ((CoreService) mService).mSessionManager.mCurrOpenChat
							.equals(StringUtils.parseBareAddress(from))) {
				// 用户正处在该用户的会话界面，消除未读提示
				try {
					((CoreService) mService).mRichMessageManager
							.handleMessageStateById(StringUtils.parseBareAddress(from));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			//保存数据
			saveMessage(txtmsg);

			//刷新界面
			if (isRefreshUI) {
				((CoreService) mService).mSessionManager.handleIncommingMessage(message);
				
				fireRecvListeners(txtmsg);
			}
		}
	}

	/**
	 * Both inserts share one transaction on the writable database. An exception skips
	 * setTransactionSuccessful, so endTransaction rolls both back. The failure is only printed,
	 * and the caller still refreshes the UI.
	 */
	void saveMessage(TextMessage txtmsg) {
    	SQLiteDatabase db = UserDataProvider.getHelperInstance(mService).getWritableDatabase();
		try {
			db.beginTransaction();

			MessageHelper.getHelperInstance(mService).addMessage(txtmsg);
			BaseMessageHelper.getHelperInstance(mService).addMessage(txtmsg, txtmsg.getParticipant());
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally
		{
			db.endTransaction();		
		}
	}

	@Override
	public void addMessageListener(IPushMessageListener listen) {
		// Null callbacks are ignored in both register and unregister.
		if (listen != null) {
			mMsgListeners.register(listen);
		}
	}

	@Override
	public void removeMessageListener(IPushMessageListener listen) {
		if (listen != null) {
			mMsgListeners.unregister(listen);
		}
	}

	/**
	 * beginBroadcast must be paired with finishBroadcast. A RemoteException from one listener is
	 * printed and the loop moves on to the rest.
	 */
	synchronized void fireRecvListeners(TextMessage txtmsg) {
		final int N = mMsgListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
			IPushMessageListener listener;
			listener = mMsgListeners.getBroadcastItem(i);
			if (listener != null) {
				try {
					listener.onRecvMessage(txtmsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		mMsgListeners.finishBroadcast();
	}
	
	/**
	 * Same broadcast pattern, reporting an account change with the given type.
	 */
	private synchronized void firePublicAccountListeners(int type) {
		final int N = mMsgListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
			IPushMessageListener listener;
			listener = mMsgListeners.getBroadcastItem(i);
			if (listener != null) {
				try {
					listener.onPublicAccountChanged(type);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		mMsgListeners.finishBroadcast();

	}

	/**
	 * Removes only the account row and its top-contact entry; sessions and stored messages remain.
	 */
	public void deletePublicAccountData(String jid) {
		PublicAccountHelper.getHelperInstance(mService).removePublicAccount(jid);
		TopContactsHelper.getHelperInstance(mService).removeTopContact(jid);
	}

}
