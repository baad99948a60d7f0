/*
 * Exposes contacts, presence and organisation events to clients through the IContactManager binder
 * interface, built on a Smack XMPP connection. The constructor attaches packet listeners that turn
 * incoming presence stanzas, head-image IQs, status-map pushes and organisation messages into
 * contact-database writes through ContactHelper and callbacks to RemoteCallbackList listener sets.
 * Outgoing requests are IQ extensions addressed to "jesubscribe." or "jeutils." plus the service
 * name; most wait for a reply with a timeout and pass the result to listeners instead of returning
 * it. A second part keeps in-memory cards and a room pick list that older screens mark while
 * choosing room or conference members.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.pktextension.GetHeadImgExtension;
import com.renlelia.qixin.pktextension.GetUsersWithAuthKeyQuery;
import com.renlelia.qixin.pktextension.GroupSubscribe;
import com.renlelia.qixin.pktextension.InvitePeopleQuery;
import com.renlelia.qixin.pktextension.InvitePeopleRequest;
import com.renlelia.qixin.pktextension.InviteUserEvent;
import com.renlelia.qixin.pktextension.InviteUsersRequest;
import com.renlelia.qixin.pktextension.OrgUpdateEvent;
import com.renlelia.qixin.pktextension.PresenceQueryByUsernameExt;
import com.renlelia.qixin.pktextension.PromotionPlatform;
import com.renlelia.qixin.pktextension.RemoveUserEvent;
import com.renlelia.qixin.pktextension.SearchFriendsRequest;
import com.renlelia.qixin.pktextension.UnSubscribe;
import com.renlelia.qixin.pktextension.UserRoleChanged;
import com.renlelia.qixin.pktextension.UserStatusChanged;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.aidl.IContactFieldListener;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.IContactUpdateListener;
import com.renlelia.qixin.service.aidl.IHeadImgListener;
import com.renlelia.qixin.service.aidl.IInvitePeopleListener;
import com.renlelia.qixin.service.aidl.IMsgInviteUserListener;
import com.renlelia.qixin.service.aidl.IMsgRemoveUserListener;
import com.renlelia.qixin.service.aidl.IOrgListener;
import com.renlelia.qixin.service.aidl.IPresenceListener;
import com.renlelia.qixin.service.aidl.IUserInfoListener;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.utils.ChineseHelper;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionHelper;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Apart from getPromotionItem and the database lookups, server answers reach clients only through
 * the registered listener lists, so a client must register before it calls a query method.
 */
public class ContactManager extends IContactManager.Stub {
	private static final String TAG = ContactManager.class.getSimpleName();
	/**
	 * Several methods cast this to CoreService to reach its managers, so the context passed in
	 * must be a CoreService for loadFromDB, updateOrganization, getPickVcard, setCheckedVcard and
	 * addMember to work.
	 */
	private Context mService;
	private PickList mPickList = new PickList();
	/**
	 * The cards the older screens pick and check (organisation members, loaded from the database
	 * as they are asked for, and outside numbers added to a conference); a pick or check marks the
	 * card itself. mRoomPickList holds the members a room already has while more are picked.
	 */
	private final List<Vcard> mVcardList = new CopyOnWriteArrayList<Vcard>();
	/**
	 * Set by loadFromDB and read by getVcards to load the cards on first use; nothing in this
	 * class sets it back to false.
	 */
	private boolean mVcardsLoaded = false;
	/**
	 * Plain ArrayList with no locking; setRoomPickVcard keeps it free of nulls and duplicates.
	 */
	private final List<String> mRoomPickList = new ArrayList<String>();
	private XMPPConnection mConnection;
	private PresencePacketListener mPresencePacketListener = new PresencePacketListener();
	private HeadImgPacketListener mHeadImgPacketListener = new HeadImgPacketListener();
	private GroupSubscribeListener mGroupSubscribeListener = new GroupSubscribeListener();
	/**
	 * Each RemoteCallbackList drops clients whose process died, but allows only one broadcast at a
	 * time, and every beginBroadcast must be matched by finishBroadcast.
	 */
	private final RemoteCallbackList<IPresenceListener> mPresenceListeners = new RemoteCallbackList<IPresenceListener>();
	private final RemoteCallbackList<IHeadImgListener> mHeadImgListeners = new RemoteCallbackList<IHeadImgListener>();
	private final RemoteCallbackList<IContactFieldListener> mContactFieldListeners = new RemoteCallbackList<IContactFieldListener>();
	private final RemoteCallbackList<IOrgListener> mOrgListeners = new RemoteCallbackList<IOrgListener>();
	private final RemoteCallbackList<IContactUpdateListener> mContactUpdateListeners = new RemoteCallbackList<IContactUpdateListener>();
	private final RemoteCallbackList<IInvitePeopleListener> mInvitePeopleListeners = new RemoteCallbackList<IInvitePeopleListener>();
	private final RemoteCallbackList<IUserInfoListener> mUserInfoListeners = new RemoteCallbackList<IUserInfoListener>();
	private final RemoteCallbackList<IMsgInviteUserListener> mInviteUserListeners = new RemoteCallbackList<IMsgInviteUserListener>();
	private final RemoteCallbackList<IMsgRemoveUserListener> mRemoveUserListeners = new RemoteCallbackList<IMsgRemoveUserListener>();
	
	
	
	/**
	 * Registers four packet listeners that stay for the connection's lifetime, since this class
	 * never removes them; the connection must be non-null.
	 */
	public ContactManager(Context ctx, XMPPConnection connection){
		mService = ctx;
		mConnection = connection;

		// Accepts every Presence, so presence from senders that are not stored contacts still
		// reaches the listeners.
		PacketFilter presencefileter = new PacketFilter(){
			@Override
			public boolean accept(Packet packet) {
				if(packet instanceof Presence){
					return true;
				}
				return false;
			}
		};
		connection.addPacketListener(mPresencePacketListener, presencefileter);
		
		// Only SET-type head-image IQs pass, so RESULT or GET packets of the same class never
		// reach HeadImgPacketListener.
		PacketFilter getHeadImgfileter = new PacketFilter(){
			@Override
			public boolean accept(Packet packet) {
				if(packet instanceof GetHeadImgExtension){
					GetHeadImgExtension x =(GetHeadImgExtension)packet;
					if(x.getType()==IQ.Type.SET){
						return true;
					}
				}
				return false;
			}
		};	
		connection.addPacketListener(mHeadImgPacketListener, getHeadImgfileter);
		
		// Both classes are routed to GroupSubscribeListener, but that listener acts only on
		// PresenceQueryByUsernameExt.
		PacketFilter groupSubscribeFileter = new PacketFilter(){
			@Override
			public boolean accept(Packet packet) {
				if(packet instanceof GroupSubscribe || packet instanceof PresenceQueryByUsernameExt){
					return true;
				}
				return false;
			}
		};
		connection.addPacketListener(mGroupSubscribeListener, groupSubscribeFileter);
		
		// Compares the full sender address, so a sender such as "jeorganization.<service>/res"
		// with a resource is rejected here, even though the listener below checks the bare
		// address.
		PacketFilter orgFilter = new PacketFilter(){
			@Override
			public boolean accept(Packet packet) {
				if(packet instanceof Message && packet.getFrom().equals("jeorganization."+mConnection.getServiceName()))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		};
		
		mConnection.addPacketListener(new PacketListener(){
			@Override
			public void processPacket(Packet packet) {
				String fromBare = StringUtils.parseBareAddress(packet.getFrom());
				if (fromBare.equals("jeorganization." + mConnection.getServiceName())) {
					// A missing extension or one of another type matches no branch, and the
					// message is dropped.
					PacketExtension extension = packet.getExtension("jeEvent", "http://ejiahe.com/eim/organization");
					if (extension instanceof OrgUpdateEvent) 
					{
						final OrgUpdateEvent ext = (OrgUpdateEvent)extension;
						// Acts only when the event carries a non-empty version, a version is
						// already stored, and the two differ; for example stored "3" and incoming
						// "4" queues the task, while no stored version does nothing.
						if (ext != null && ext.getVersion() != null && !ext.getVersion().equals("")) {
							String prefVersion = PrefUtils.getOrgVersion(mService);
							if (prefVersion != null && !prefVersion.equals(ext.getVersion())) {
								Runnable r = new Runnable(){
									@Override
									public void run() {
										// wait the delay given by the update event
										try {
											Thread.sleep(ext.getDelayTime());
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								};
								// Running the wait on the shared executor keeps the packet-reading
								// thread free.
								ShareExecutorService.execute(r);
							}
						}
					}
					else if(extension instanceof UserStatusChanged)
					{
						UserStatusChanged statusChanged = (UserStatusChanged)extension;
						
						// A RemoteException from one listener is logged and the loop goes on to
						// the others; finishBroadcast runs after the loop.
						int n = mUserInfoListeners.beginBroadcast();
						for(int i=0; i<n; i++){
							IUserInfoListener listener = mUserInfoListeners.getBroadcastItem(i);
							if(listener!=null){
								try {
									JeLog.d(TAG, "user status changed");
									listener.onUserStatusChanged(statusChanged.getOldStatus(), statusChanged.getNewStatus());
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
						mUserInfoListeners.finishBroadcast();
					}
					else if(extension instanceof UserRoleChanged)
					{
						UserRoleChanged roleChanged = (UserRoleChanged)extension;
						
						int n = mUserInfoListeners.beginBroadcast();
						for(int i=0; i<n; i++){
							IUserInfoListener listener = mUserInfoListeners.getBroadcastItem(i);
							if(listener!=null){
								try {
									JeLog.d(TAG, "user role changed");
									listener.onUserRoleChanged(roleChanged.getOldRole(), roleChanged.getNewRole());
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
						mUserInfoListeners.finishBroadcast();
					}
					else if(extension instanceof InviteUserEvent)
					{
						InviteUserEvent inviteUser = (InviteUserEvent)extension;

						// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
						// non-activity context, and CLEAR_TOP finishes any activities above an
						// existing MainActivity before the listeners are told.
						Intent intent = new Intent(mService, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mService.startActivity(intent);
						
						int n = mInviteUserListeners.beginBroadcast();
						for(int i=0; i<n; i++){
							IMsgInviteUserListener listener = mInviteUserListeners.getBroadcastItem(i);
							if(listener!=null){
								try {
									listener.onInviteUserMsg(inviteUser.getTenementId(), 
											inviteUser.getTenementName(), inviteUser.getAdminName());
									JeLog.d(TAG, "receive invite message");
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
						mInviteUserListeners.finishBroadcast();
					}
					else if(extension instanceof RemoveUserEvent)
					{
						RemoveUserEvent removeUser = (RemoveUserEvent)extension;

						// Same pattern as the invite event: MainActivity is brought forward before
						// the remove-user listeners are called.
						Intent intent = new Intent(mService, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mService.startActivity(intent);
						
						int n = mRemoveUserListeners.beginBroadcast();
						for(int i=0; i<n; i++){
							IMsgRemoveUserListener listener = mRemoveUserListeners.getBroadcastItem(i);
							if(listener!=null){
								try {
									listener.onRemoveUserMsg(removeUser.getTenementId(), 
											removeUser.getTenementName(), removeUser.getAdminName());
									JeLog.d(TAG, "receive remove user message");
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
						mRemoveUserListeners.finishBroadcast();
					}
				}
			}
		}, orgFilter);
	}

	@Override
	public void updateMyStatus(int status) {
		JeLog.d(TAG, "Login process, updateMyStatus called");
		ContactHelper.getHelperInstance(mService).updateStatus(StringUtils.parseBareAddress(mConnection.getUser()), status);
	}

	@Override
	public void addPresenceListener(IPresenceListener listener)throws RemoteException {
		if(listener!=null)
			mPresenceListeners.register(listener);
	}

	@Override
	public void removePresenceListener(IPresenceListener listen)throws RemoteException {
		if(listen!=null){
			mPresenceListeners.unregister(listen);
		}
	}

	@Override
	public void addHeadImgListener(IHeadImgListener listener)throws RemoteException {
		if(listener!=null)
			mHeadImgListeners.register(listener);
	}

	@Override
	public void removeHeadImgListener(IHeadImgListener listen)throws RemoteException {
		if(listen!=null){
			mHeadImgListeners.unregister(listen);
		}
	}

	@Override
	public void addOrgListener(IOrgListener listen)throws RemoteException {
		if(listen!=null)
			mOrgListeners.register(listen);
	}

	@Override
	public void removeOrgListener(IOrgListener listen)throws RemoteException {
		if(listen!=null){
			mOrgListeners.unregister(listen);
		}
	}

	@Override
	public void addContactUpdateListener(IContactUpdateListener listen)throws RemoteException {
		if(listen!=null)
			mContactUpdateListeners.register(listen);
	}

	@Override
	public void removeContactUpdateListener(IContactUpdateListener listen)throws RemoteException {
		if(listen!=null){
			mContactUpdateListeners.unregister(listen);
		}
	}


	@Override
	public void addContactFieldListener(IContactFieldListener listener) throws RemoteException {
		if(listener!=null){
			mContactFieldListeners.register(listener);
		}
		
	}

	@Override
	public void removeContactFieldListener(IContactFieldListener listen)throws RemoteException {
		if(listen!=null){
			mContactFieldListeners.unregister(listen);
		}
	}
	
	@Override
	public void addInvitePeopleListener(IInvitePeopleListener listener) throws RemoteException {
		if (listener != null) {
			mInvitePeopleListeners.register(listener);
		}
	}

	@Override
	public void removeInvitePeopleListener(IInvitePeopleListener listener) throws RemoteException {
		if (listener != null) {
			mInvitePeopleListeners.unregister(listener);
		}		
	}
	
	@Override
	public void addUserStatusChanged(IUserInfoListener listener) throws RemoteException {
		if(listener != null){
			mUserInfoListeners.register(listener);
		}
	}

	@Override
	public void removeUserStatusChanged(IUserInfoListener listener) throws RemoteException {
		if(listener != null){
			mUserInfoListeners.unregister(listener);
		}
	}

	@Override
	public void addMsgInviteUserListener(IMsgInviteUserListener listener) throws RemoteException {
		if(listener != null){
			mInviteUserListeners.register(listener);
		}
	}

	@Override
	public void removeMsgInviteUserListener(IMsgInviteUserListener listener) throws RemoteException {
		if(listener != null){
			mInviteUserListeners.unregister(listener);
		}		
	}

	@Override
	public void addMsgRemoveUserListener(IMsgRemoveUserListener listener) throws RemoteException {
		if(listener != null){
			mRemoveUserListeners.register(listener);
		}
	}

	@Override
	public void removeMsgRemoveUserListener(IMsgRemoveUserListener listener) throws RemoteException {
		if(listener != null){
			mRemoveUserListeners.unregister(listener);
		}
	}

	/**
	 * Synchronized so the packet thread and the subscribe methods cannot overlap broadcasts on
	 * mPresenceListeners. A RemoteException from one listener ends the loop for the rest, while
	 * the inner finally still closes the broadcast.
	 */
	synchronized
	void firePresenceListeners(PresenceAdapter p){
		try{
			final int n = mPresenceListeners.beginBroadcast();
			  try {
			  for (int i=0; i<n; i++) {
				  IPresenceListener listener = mPresenceListeners.getBroadcastItem(i);
				  listener.onPresenceChanged(p);
			  }
			  } finally {
			  mPresenceListeners.finishBroadcast();
			  }
		}catch(RemoteException e){
			e.printStackTrace();
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Not synchronized, unlike the other fire methods; a RemoteException skips only the failing
	 * listener.
	 */
	void fireAvatarRecvListeners(Avatar avatar){
		 final int n = mHeadImgListeners.beginBroadcast();
		  for (int i=0; i<n; i++) {
			  IHeadImgListener listener = mHeadImgListeners.getBroadcastItem(i);
			  try {
				listener.onReciveResult(avatar);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		  }
		  mHeadImgListeners.finishBroadcast();
	}
	/**
	 * Forwards the avatar carried by a server-pushed SET IQ to the head-image listeners; it stores
	 * nothing and sends no reply.
	 */
	private class HeadImgPacketListener implements PacketListener{

		@Override
		public void processPacket(Packet packet) {
			if(packet instanceof GetHeadImgExtension){
				GetHeadImgExtension x = (GetHeadImgExtension)packet;
				Avatar avatar = x.getAvatar();
				fireAvatarRecvListeners(avatar);
			}
		}
		
	}
	/**
	 * The database is updated only for JIDs already stored as contacts and uses the bare address
	 * as the key. Listeners get every presence with the full sender address, resource included.
	 */
	private class PresencePacketListener implements PacketListener{

		@Override
		public void processPacket(Packet packet) {
			if(packet instanceof Presence){
				Presence presence = (Presence)packet;
				String jid = StringUtils.parseBareAddress(presence.getFrom());
				
				if(ContactHelper.getHelperInstance(mService).isContactExist(jid)){
					ContactHelper.getHelperInstance(mService).updateStatus(jid, Utils.getStatusFromPresence(presence));
				}
				
				PresenceAdapter p = new PresenceAdapter(presence.getFrom(), Utils.getStatusFromPresence(presence));
				firePresenceListeners(p);

			}
			
		}
		
	}
	
	/**
	 * Stores the pinyin form of the nickname as the contact name when the contact exists, and
	 * notifies the field listeners in either case.
	 */
	void updateContactName(Vcard vcard){
		if(ContactHelper.getHelperInstance(mService).isContactExist(vcard.getJid())){
			ContactHelper.getHelperInstance(mService).updateName(vcard.getJid(),ChineseHelper.hanziToPinyin(vcard.getNickName()));
		}
		fireContactFieldListeners(vcard);
	}

	/**
	 * Synchronized for the same one-broadcast-at-a-time reason as firePresenceListeners.
	 */
	synchronized
	void fireContactFieldListeners(Vcard vcard){
		final int n = mContactFieldListeners.beginBroadcast();
		for (int i=0; i<n; i++) {
			IContactFieldListener listener = mContactFieldListeners.getBroadcastItem(i);
			try {
				listener.onContactFieldChange(vcard);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mContactFieldListeners.finishBroadcast();
	}
	
	/**
	 * Handles status maps pushed by the subscription service. With more than one entry, each
	 * stored contact other than the user gets its status time stamped and a presence callback, but
	 * its status is not written to the database. With exactly one entry, the status is written
	 * only if it differs from the stored one. An empty map is ignored. The packet's map is cleared
	 * afterwards.
	 */
	private class GroupSubscribeListener implements PacketListener
	{
		@Override
		public void processPacket(final Packet packet) 
		{
			if(packet instanceof PresenceQueryByUsernameExt ){
				PresenceQueryByUsernameExt getSpecifiedContactStatusExt = (PresenceQueryByUsernameExt)packet;
					Map<String,Integer> map = getSpecifiedContactStatusExt.getContactStatusMap();
					if(map.size()>1){
						Set<String> keySet = map.keySet();
						Iterator<String> iterator = keySet.iterator();
						while(iterator.hasNext())
						{
							String key = iterator.next();
							// For example, with {a:1, b:2} where only a is a stored contact, a is
							// stamped and announced with status 1 and b is skipped.
							if(ContactHelper.getHelperInstance(mService).isContactExist(key)&&!key.equals(StringUtils.parseBareAddress(mConnection.getUser()))){
								try {
									updateStatusTime(key);
								}catch(RemoteException e){
									e.printStackTrace();
								}
								PresenceAdapter p = new PresenceAdapter(key, map.get(key));
								firePresenceListeners(p);
							}
						}
						map.clear();
					}else if( map.size()==0){}
					else{
					Set<String> keySet = map.keySet();
					Iterator<String> iterator = keySet.iterator();
					while(iterator.hasNext())
					{
						String key = iterator.next();
						// Unboxes the map value, so a null status for the key would throw here.
						// updateStatus runs before the existence check, so it is called even for
						// keys that are not stored contacts.
						if(ContactHelper.getHelperInstance(mService).getStatus(key)!=map.get(key).intValue()){
							ContactHelper.getHelperInstance(mService).updateStatus(key, map.get(key));
							if(ContactHelper.getHelperInstance(mService).isContactExist(key)&&!key.equals(StringUtils.parseBareAddress(mConnection.getUser()))){
								try {
									updateStatusTime(key);
								}catch(RemoteException e){
									e.printStackTrace();
								}
								PresenceAdapter p = new PresenceAdapter(key, map.get(key));
								firePresenceListeners(p);
							}
						}
					}
					map.clear();
				}
			}
		}
	}

	@Override
	public void subscribeSingleContactStatus(String jid,int type){
		GroupSubscribe groupSubscribeExt = new GroupSubscribe();
		groupSubscribeExt.setSubscribeType(type);
		groupSubscribeExt.addJidItem(jid);
		groupSubscribeExt.setFrom(mConnection.getUser());
		groupSubscribeExt.setTo("jesubscribe."+mConnection.getServiceName());
		groupSubscribeExt.setType(IQ.Type.SET);
		
		IQ response = Utils.syncSendIQ(mConnection, groupSubscribeExt, IQ.Type.SET, 10000L);
		if(response == null ||response.getType() == IQ.Type.ERROR)
		{
			return;
		}
		
		groupSubscribeExt = (GroupSubscribe)response;
		Map<String,Integer> map = groupSubscribeExt.getContactStatusMap();
		if(map.size()<1){
			firePresenceListeners(new PresenceAdapter(jid, 0));
		}else{
			Set<String> keySet = map.keySet();
			Iterator<String> i = keySet.iterator();
			
			while(i.hasNext())
			{
				String key = i.next();
				
				PresenceAdapter p = new PresenceAdapter(key, map.get(key));
				firePresenceListeners(p);
			}
		}
		map.clear();
	}
	
	@Override
	public void subscribeMultipleContactStatus(List<String> list,int type) {
		long start = System.currentTimeMillis();
		GroupSubscribe groupSubscribeExt = new GroupSubscribe();
		groupSubscribeExt.setSubscribeType(type);
		groupSubscribeExt.addAllJidItem(list);
		groupSubscribeExt.setFrom(mConnection.getUser());
		groupSubscribeExt.setTo("jesubscribe."+mConnection.getServiceName());
		groupSubscribeExt.setType(IQ.Type.SET);
		
		mConnection.sendPacket(groupSubscribeExt);

		long end = System.currentTimeMillis();
		JeLog.d(TAG, "subscribeContactStatus, total time exhaust: " + (end-start) + "ms");
	}

	@Override
	public synchronized void subscribeAllGroups() {
		long start = System.currentTimeMillis();
		GroupSubscribe groupSubscribeExt = new GroupSubscribe();
		groupSubscribeExt.setFrom(mConnection.getUser());
		groupSubscribeExt.setTo("jesubscribe."+mConnection.getServiceName());
		groupSubscribeExt.setType(IQ.Type.SET);
		
		IQ response = Utils.syncSendIQWithRetry(mConnection, groupSubscribeExt, IQ.Type.SET, 3, 5000);
		if(response == null || response.getType() == IQ.Type.ERROR)
		{
			XMPPConnectionHelper.notifyConnectionError(mConnection, new Exception("subscribeAllGroups error"));
		} else {
			groupSubscribeExt = (GroupSubscribe)response;
			Map<String,Integer> map = groupSubscribeExt.getContactStatusMap();
			map.clear();
		}
		
		long end = System.currentTimeMillis();
		JeLog.d(TAG, "subscribeAllGroups, total time exhaust: " + (end-start) + "ms");
	}
	
	@Override
	public synchronized PickList getPickList() {
		return mPickList;
	}
	
	@Override
	public void isAuthKeyRegistered(List<ContactPerson> arrary)
			throws RemoteException {
		InvitePeopleQuery request = new InvitePeopleQuery();
		request.setQueryNums(arrary);
		request.setType(IQ.Type.GET);
		request.setTo("jeutils."+mConnection.getServiceName());
		
		IQ response = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 10000L);
		if(response == null ||response.getType() == IQ.Type.ERROR)
		{
			return;
		}
		
		List<ContactPerson> rets = ((InvitePeopleQuery)response).getRets();
		int n = mInvitePeopleListeners.beginBroadcast();
		try {
			for (int i = 0; i < n; i++) {
				IInvitePeopleListener listener = mInvitePeopleListeners.getBroadcastItem(i);
				listener.onIsAuthKeyRegistered(rets);
			}
		} finally {
			mInvitePeopleListeners.finishBroadcast();
		}
		
		return;
	}
	
	@Override
	public void sendInviteRequest(List<ContactPerson> personList)
			throws RemoteException {
		InvitePeopleRequest request = new InvitePeopleRequest();
		request.setPersonList(personList);
		request.setType(IQ.Type.SET);
		request.setTo("jeutils."+mConnection.getServiceName());
		
		IQ response = Utils.syncSendIQWithRetry(mConnection, request, IQ.Type.SET, 3, 5000);
		if ((response == null || response.getType() == IQ.Type.ERROR)) {
			return;
		}
		
		String password = ((InvitePeopleRequest)response).getPassword();
		List<ContactPerson> list = ((InvitePeopleRequest)response).getPersonList();
		int n = mInvitePeopleListeners.beginBroadcast();
		try {
			for (int i = 0; i < n; i++) {
				IInvitePeopleListener listener = mInvitePeopleListeners.getBroadcastItem(i);
				listener.setPassword(password);
				listener.onCreateUsers(list);
			}
		} finally {
			mInvitePeopleListeners.finishBroadcast();
		}
		
		return;
	}

	@Override
	public void getUsersWithAuthKey(List<ContactPerson> personList) throws RemoteException {
		GetUsersWithAuthKeyQuery request = new GetUsersWithAuthKeyQuery();
		request.setQueryNums(personList);
		request.setType(IQ.Type.GET);
		request.setTo("jeutils."+mConnection.getServiceName());
		Log.d(TAG, "send getUsersWithAuthKey request to server");
		IQ response = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 10000L);
		if(response == null ||response.getType() == IQ.Type.ERROR)
		{
			return;
		}		
		Log.d(TAG, "get getUsersWithAuthKey respone to server");
		List<ContactPerson> rets = ((GetUsersWithAuthKeyQuery)response).getRets();
		int n = mInvitePeopleListeners.beginBroadcast();
		try {
			for (int i = 0; i < n; i++) {
				IInvitePeopleListener listener = mInvitePeopleListeners.getBroadcastItem(i);
				listener.onGetUsersWithAuthKey(rets);
			}
		} finally {
			mInvitePeopleListeners.finishBroadcast();
		}
	}

	@Override
	public void getUsersWithPhoneNum(List<String> phoneNums) throws RemoteException {
		GetUsersWithAuthKeyQuery request = new GetUsersWithAuthKeyQuery();
		request.setQueryPhoneNums(phoneNums);
		request.setType(IQ.Type.GET);
		request.setTo("jeutils."+mConnection.getServiceName());
		Log.d(TAG, "send getUsersWithAuthKey request to server");
		IQ response = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 10000L);
		if(response == null ||response.getType() == IQ.Type.ERROR)
		{
			return;
		}		
		Log.d(TAG, "get getUsersWithAuthKey respone to server");
		List<ContactPerson> rets = ((GetUsersWithAuthKeyQuery)response).getRets();
		try {
			int n = mInvitePeopleListeners.beginBroadcast();
			for (int i = 0; i < n; i++) {
				IInvitePeopleListener listener = mInvitePeopleListeners.getBroadcastItem(i);
				listener.onGetUsersWithAuthKey(rets);
			}
			mInvitePeopleListeners.finishBroadcast();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				mInvitePeopleListeners.finishBroadcast();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return;
	}
	
	@Override
	public List<Promotion> getPromotionItem(int startIndex, int maxNumber) throws RemoteException {
		PromotionPlatform request = new PromotionPlatform();
		request.setStartIndex(startIndex);
		request.setMaxNumber(maxNumber);
		request.setType(IQ.Type.GET);
		request.setTo("jeutils."+mConnection.getServiceName());
		Log.d(TAG, "send getPromotion request to server");
		IQ response = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 10000L);
		List<Promotion> rets = new ArrayList<Promotion>();
		if(response == null ||response.getType() == IQ.Type.ERROR)
		{
			return rets;
		}
		rets = ((PromotionPlatform)response).getPromotionList();
		return rets;
	}

	@Override
	public void getSingleContactStatus(final String jid) throws RemoteException {
		if( mConnection == null 
		 || mConnection.isConnected() == false 
		 || TextUtils.isEmpty(jid) 
		 || jid.contains("@jeconference")) {
			return;
		}
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try {
					Contact contact = ContactHelper.getHelperInstance(mService).getSimpleContact(jid);
					if( contact != null 
							&& ( TextUtils.isEmpty(contact.getStatusUpdateTime()) // no updated before
								|| (new Date().getTime() - Long.valueOf(contact.getStatusUpdateTime())) > 2* 60 * 1000) ) {
						updateStatusTime(jid);
						PresenceQueryByUsernameExt getSpecifiedContactStatusExt = new PresenceQueryByUsernameExt();
						getSpecifiedContactStatusExt.setSubscribeType(11);
						// Only the local part of the JID goes into the query; the answer comes
						// back through GroupSubscribeListener.
						getSpecifiedContactStatusExt.addUsername(StringUtils.parseName(jid));
						getSpecifiedContactStatusExt.setTo("jesubscribe."+mConnection.getServiceName());
						mConnection.sendPacket(getSpecifiedContactStatusExt);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};	
		ShareExecutorService.execute(r);
		
	}
	
	@Override
	public void getMultipleContactStatus(String jid) throws RemoteException {
		if(mService==null){
			return;
		}
		PresenceQueryByUsernameExt getSpecifiedContactStatusExt = new PresenceQueryByUsernameExt();
		getSpecifiedContactStatusExt.setSubscribeType(22);
		getSpecifiedContactStatusExt.addUsername(jid);
		getSpecifiedContactStatusExt.setTo("jesubscribe."+mConnection.getServiceName());
		mConnection.sendPacket(getSpecifiedContactStatusExt);
		
	}

	@Override
	public Contact getContactFromDb(String jid) {
		if(TextUtils.isEmpty(jid) || jid.contains("@jeconference")) {
			return null;
		}
		Contact contact = ContactHelper.getHelperInstance(mService).getContact(jid);
		if(contact == null)
		{
			contact = FriendHelper.getHelperInstance(mService).getFriend(jid);
		}
		return contact;
	}
	@Override
	public Contact getSimpleContactFromDb(String jid) {
		Contact contact = ContactHelper.getHelperInstance(mService).getSimpleContact(jid);
		return contact;
	}

	@Override
	public void updateStatusTime(String jid) throws RemoteException {
		ContactHelper.getHelperInstance(mService).updateStatusTime(jid);
	}
	@Override
	public void unSubscribe(String jid) throws RemoteException {
		UnSubscribe unSubscribe = new UnSubscribe();
		unSubscribe.addJid(jid);
	
		unSubscribe.setFrom(mConnection.getUser());
		unSubscribe.setTo("jesubscribe."+mConnection.getServiceName());
		unSubscribe.setType(IQ.Type.SET);
		mConnection.sendPacket(unSubscribe);
	}
	

	// ------------------------------------------------------------ older screens

	@Override
	public Contact getContact(String jid) {
		// Strips the resource first, so "a@host/phone" is looked up as "a@host".
		return getContactFromDb(StringUtils.parseBareAddress(jid));
	}

	/** Reloads every organisation card from the database; the outside numbers stay. */
	@Override
	public synchronized void loadFromDB() throws RemoteException {
		// The new list is built aside and then swapped in with clear and addAll. Outside-number
		// cards keep their objects and marks, while every organisation card becomes a fresh
		// object, so earlier picks and checks on them are lost.
		List<Vcard> vcards = new ArrayList<Vcard>();
		for (Vcard v : mVcardList) {
			if (v.getJid().startsWith(Constant.PREFIX_OUT_PHONE)) {
				vcards.add(v);
			}
		}
		for (String jid : VcardHelper.getHelperInstance(mService).getAllJids()) {
			Vcard vcard = ((CoreService) mService).mVcardManager.getVcardFromDB(jid);
			if (vcard != null) {
				vcards.add(vcard);
			}
		}
		mVcardList.clear();
		mVcardList.addAll(vcards);
		mVcardsLoaded = true;
	}

	@Override
	public boolean updateOrg() {
		// A null tenement means all tenements, and the request uses type 1.
		return updateOrganization(null, 1);
	}

	/** Downloads the organisation of tid (all tenements when null); false when that failed. */
	@Override
	public boolean updateOrganization(String tid, int type) {
		// The org manager returns -1 on failure; any other value counts as success.
		return ((CoreService) mService).mNewOrgManager.updateOrganization(tid, type) != -1;
	}

	/** Invites the persons by their phones; the invite-people listeners hear onInviteUsers. */
	@Override
	public void inviteUsers(List<ContactPerson> persons) throws RemoteException {
		// Waits for the SET reply with the same retry arguments as sendInviteRequest. Listeners
		// receive the persons that were passed in, not data from the reply.
		InviteUsersRequest request = new InviteUsersRequest();
		request.setPersonList(persons);
		request.setTo("jeutils." + mConnection.getServiceName());
		IQ response = Utils.syncSendIQWithRetry(mConnection, request, IQ.Type.SET, 3, 5000);
		if (response == null || response.getType() == IQ.Type.ERROR) {
			return;
		}
		int n = mInvitePeopleListeners.beginBroadcast();
		try {
			for (int i = 0; i < n; i++) {
				mInvitePeopleListeners.getBroadcastItem(i).onInviteUsers(persons);
			}
		} finally {
			mInvitePeopleListeners.finishBroadcast();
		}
	}

	/** Searches users by key; the invite-people listeners hear onQueryUserBaseInfo. */
	@Override
	public void queryUserBaseInfo(String key, int startIndex, int maxNumber) throws RemoteException {
		SearchFriendsRequest request = new SearchFriendsRequest();
		request.setKey(key);
		request.setStartIndex(startIndex);
		request.setMaxNumber(maxNumber);
		request.setTo("jeutils." + mConnection.getServiceName());
		IQ response = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 10000L);
		// The instanceof test also rejects a null response and a reply of another class.
		if (!(response instanceof SearchFriendsRequest) || response.getType() == IQ.Type.ERROR) {
			return;
		}
		SearchFriendsRequest result = (SearchFriendsRequest) response;
		int n = mInvitePeopleListeners.beginBroadcast();
		try {
			for (int i = 0; i < n; i++) {
				mInvitePeopleListeners.getBroadcastItem(i).onQueryUserBaseInfo(result.getSearchList(), result.getTotalNumber());
			}
		} finally {
			mInvitePeopleListeners.finishBroadcast();
		}
	}

	/**
	 * Loads the cards on the first call. In-process callers get the live list itself, so picks
	 * made on its cards are seen by every later caller.
	 */
	@Override
	public List<Vcard> getVcards() throws RemoteException {
		if (!mVcardsLoaded) {
			loadFromDB();
		}
		return mVcardList;
	}

	@Override
	public List<Vcard> getVcardList() throws RemoteException {
		return getVcards();
	}

	@Override
	public List<Vcard> getCheckList() throws RemoteException {
		return getVcards();
	}

	/** The card of jid that picks and checks mark, read from the database the first time. */
	@Override
	public synchronized Vcard getPickVcard(String jid) throws RemoteException {
		// Searches by exact JID. On a miss, the card is read through the vcard manager and added
		// to the list, so later picks mark that same object. A null result is not cached, so each
		// later miss reads the database again.
		for (Vcard v : mVcardList) {
			if (v.getJid().equals(jid)) {
				return v;
			}
		}
		Vcard vcard = ((CoreService) mService).mVcardManager.getVcardFromDB(jid);
		if (vcard != null) {
			mVcardList.add(vcard);
		}
		return vcard;
	}

	@Override
	public Vcard getCheckedVcard(String jid) throws RemoteException {
		return getPickVcard(jid);
	}

	/** A card for an outside number, checked for the conference, as the conference screen makes them. */
	@Override
	public Vcard addTempPhoneNum(String phoneNum) {
		// The stored counter is advanced before the card is built, so each call gets a new JID;
		// for example, a counter of 5 gives PREFIX_OUT_PHONE + 5 and stores 6. The number and the
		// card start checked for the conference.
		long id = PrefUtils.getOutlinePhoneId(mService);
		PrefUtils.saveOutlinePhoneIdToPreference(mService, id + 1);
		Vcard v = new Vcard(Constant.PREFIX_OUT_PHONE + id);
		v.setNickName(mService.getString(R.string.stranger));
		v.setWorkPager(new PhoneNum(phoneNum, true, 1));
		v.getWorkPager().setCheck(true);
		v.setCheckInConference(true);
		addOutPhone(v);
		return v;
	}

	/**
	 * Appends without checking for duplicates.
	 */
	@Override
	public void addOutPhone(Vcard vcard) {
		mVcardList.add(vcard);
	}

	/** Drops the outside numbers and every conference check. */
	@Override
	public void clearPickConference() {
		// Removing while looping is allowed here because a CopyOnWriteArrayList iterator walks a
		// snapshot. The remaining organisation cards then lose their conference checks.
		for (Vcard v : mVcardList) {
			if (v.getJid().startsWith(Constant.PREFIX_OUT_PHONE)) {
				mVcardList.remove(v);
			}
		}
		clearCheckInConference();
	}

	@Override
	public void clearCheckInConference() {
		// Clears both the card-level flag and the per-number conference checks.
		for (Vcard v : mVcardList) {
			v.setCheckInConference(false);
			v.reSetCheckedInConference();
		}
	}

	@Override
	public void clearCheckInRoom() {
		// Only the room flag is cleared; conference checks stay.
		for (Vcard v : mVcardList) {
			v.setCheckInRoom(false);
		}
	}

	/** Whether one of the cards has the number. */
	@Override
	public boolean isInCheckList(String phoneNum) {
		// Matches the exact string against each card's phone list, with no normalisation. It does
		// not load cards, so only cards already in memory are searched.
		for (Vcard v : mVcardList) {
			if (v.getPhoneNumList().contains(phoneNum)) {
				return true;
			}
		}
		return false;
	}

	/** Checks the admin and members of the chat room roomJid. */
	@Override
	public void setCheckedVcard(String roomJid) throws RemoteException {
		// The admin is added to the member list. getPickVcard loads any card not yet in memory,
		// and JIDs with no card are skipped. An unknown room changes nothing.
		ChatRoom room = ((CoreService) mService).mChatRoomManager.getChatRoom(roomJid);
		if (room == null) {
			return;
		}
		List<String> jids = new ArrayList<String>(room.getUsers());
		jids.add(room.getAdmin());
		for (String jid : jids) {
			Vcard v = getPickVcard(jid);
			if (v != null) {
				v.setCheckInRoom(true);
			}
		}
	}

	/** Adds the checked cards that are not yet in the chat room roomJid to it. */
	@Override
	public boolean addMember(String roomJid) throws RemoteException {
		// When the room is unknown, every checked card is collected. With nothing to add, it
		// returns false without calling the chat-room manager.
		ChatRoom room = ((CoreService) mService).mChatRoomManager.getChatRoom(roomJid);
		List<String> jids = new ArrayList<String>();
		for (Vcard v : mVcardList) {
			if (v.isCheckInRoom() && (room == null || !room.getUsers().contains(v.getJid()))) {
				jids.add(v.getJid());
			}
		}
		return !jids.isEmpty() && ((CoreService) mService).mChatRoomManager.addMember(roomJid, jids);
	}

	@Override
	public List<String> getRoomPickList() {
		// Returns the live list, so callers see and share later changes.
		return mRoomPickList;
	}

	@Override
	public void setRoomPickVcard(String[] jids) {
		// Keeps the first-seen order and skips nulls and JIDs already present; for example,
		// picking [a, b] and then [b, c] gives [a, b, c].
		for (String jid : jids) {
			if (jid != null && !mRoomPickList.contains(jid)) {
				mRoomPickList.add(jid);
			}
		}
	}

	@Override
	public void clearPickInRoom() {
		mRoomPickList.clear();
	}
}
