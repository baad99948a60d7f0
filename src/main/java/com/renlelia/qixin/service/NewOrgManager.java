/*
 * Bridges organization (tenement) events and requests between an XMPP connection and remote UI
 * clients. Normal messages carrying the jeEvent extension in the je:eim:org namespace reach
 * processMessage through a packet listener registered in the constructor. Each event updates local
 * provider tables through the helper classes and DepartOrganization, then notifies the registered
 * INewOrgListener clients. Binder calls from clients send IQ requests to the jeorganization
 * subdomain of the server and report outcomes through the same listener list. Organization data is
 * refreshed by asking for a download URL, downloading and decoding a file, and syncing the
 * database, usually on the shared executor via updateOrgTask.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.pktextension.AcceptInviteEvent;
import com.renlelia.qixin.pktextension.AcceptOrgRequest;
import com.renlelia.qixin.pktextension.AsAdminEvent;
import com.renlelia.qixin.pktextension.CancelInviteEvent;
import com.renlelia.qixin.pktextension.CreateTenementRequest;
import com.renlelia.qixin.pktextension.DORefuseInviteEvent;
import com.renlelia.qixin.pktextension.DeleteTenementEvent;
import com.renlelia.qixin.pktextension.DeleteTenementRequest;
import com.renlelia.qixin.pktextension.DoAcceptInviteEvent;
import com.renlelia.qixin.pktextension.DoCancelInviteEvent;
import com.renlelia.qixin.pktextension.DoCreateTenementEvent;
import com.renlelia.qixin.pktextension.DoExitTenementEvent;
import com.renlelia.qixin.pktextension.DoInviteMemberEvent;
import com.renlelia.qixin.pktextension.ExitTenementEvent;
import com.renlelia.qixin.pktextension.ExitTenementRequest;
import com.renlelia.qixin.pktextension.FullDepartmentRequest;
import com.renlelia.qixin.pktextension.InviteMemberEvent;
import com.renlelia.qixin.pktextension.LockUser;
import com.renlelia.qixin.pktextension.LoseAdminEvent;
import com.renlelia.qixin.pktextension.OrgDownLoadUrl;
import com.renlelia.qixin.pktextension.OrgInviteMembersRequest;
import com.renlelia.qixin.pktextension.RefuseInviteEvent;
import com.renlelia.qixin.pktextension.RefuseOrgRequest;
import com.renlelia.qixin.pktextension.RemoveMemberEvent;
import com.renlelia.qixin.pktextension.UpdateTenementEvent;
import com.renlelia.qixin.pktextension.VCardUpdatedEvent;
import com.renlelia.qixin.providers.DepartmentHelper;
import com.renlelia.qixin.providers.OrgUpdateListHelper;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.ValidateMessageHelper;
import com.renlelia.qixin.service.aidl.INewOrgListener;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

public class NewOrgManager extends INewOrgManager.Stub {
	private static final String TAG = NewOrgManager.class.getSimpleName();
	/**
	 * Separate log tag used only by the timing entries in updateOrganization and
	 * requireOrgDownLoadUrl, so those timings can be read apart from the general TAG output.
	 */
	private static final String ORGANALY_TAG = "OrgAnaly_" + TAG;
	/**
	 * Used both for the packet listener and for every IQ request. getUser() returns the full JID
	 * including the resource, so the code strips it with parseBareAddress wherever it compares
	 * against stored user IDs.
	 */
	private XMPPConnection mConnection;
	/**
	 * The code casts this context to CoreService to reach the SIP, session, app, vCard and
	 * connection-adapter managers, so it must be that service or those casts throw
	 * ClassCastException.
	 */
	private Context mService;
	private NewOrgManagerListener mNewOrgManagerListener = new NewOrgManagerListener();
	/**
	 * Remote clients added through addNewOrgListener. RemoteCallbackList drops entries whose
	 * process dies, and the items it hands out are valid only between beginBroadcast and
	 * finishBroadcast.
	 */
	private  final RemoteCallbackList<INewOrgListener> mNewOrgListener = new RemoteCallbackList<INewOrgListener>();
	/**
	 * Shared formatter for the timestamp part of downloaded file names, with second resolution;
	 * the ENGLISH locale keeps the digits ASCII whatever the device locale is.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.ENGLISH);
	
	 /**
	  * Expects a CoreService context and a live connection. The listener is attached here, so org
	  * events start arriving as soon as the manager is built.
	  */
	 public NewOrgManager(Context ctx, XMPPConnection connection) {
			mService = ctx;
			mConnection = connection;
			// The filter admits only normal-type messages that carry the org extension, which is
			// what lets processPacket cast every packet it gets to Message without a check.
			mConnection.addPacketListener(mNewOrgManagerListener, new PacketFilter() {
				   @Override
				   public boolean accept(Packet packet) {
				      if (packet instanceof Message) {
				    	  Message message = (Message)packet;		    	  
				    	  Message.Type messageType = message.getType();
				    	  // Chat, groupchat and other message types are rejected even when they
				    	  // carry the extension.
				    	  if(messageType == Message.Type.normal 
				    			  &&message.getExtension("jeEvent", "je:eim:org")!=null){
				    		  return true;
				    	  }		    	  
				      }
				     return false;
				   }
				});
	 }
	
	 @Override
	 public void addNewOrgListener(INewOrgListener listener)throws RemoteException{
		 // Null listeners are ignored. RemoteCallbackList keys entries by binder, so registering
		 // the same client twice does not add a second entry.
		 if (listener != null){
	    	 mNewOrgListener.register(listener);
	     }
	 }
	 @Override 
	 public void removeNewOrgListener(INewOrgListener listener) throws RemoteException {
		 if (listener != null){
	    	 mNewOrgListener.unregister(listener);
	     }
	 }
	 
	 /**
	  * Adapter from Smack's PacketListener to processMessage. It runs on whatever thread the
	  * connection uses to deliver packets, not on the main thread.
	  */
	 class NewOrgManagerListener implements PacketListener{

			@Override
			public void processPacket(Packet packet) {
				// The cast holds because the constructor's filter accepts only Message instances.
				processMessage((Message)packet);
			}
    	 
	 }
	 
	 /**
	  * Dispatches one org event by its extension class. Most branches act only when isRefreshUI is
	  * true, but InviteMemberEvent, DoInviteMemberEvent, DoCancelInviteEvent, DORefuseInviteEvent
	  * and VCardUpdatedEvent act regardless, and DoAcceptInviteEvent does part of its work
	  * regardless. Several event classes have empty branches and are just consumed. The early
	  * returns in two branches leave the whole method.
	  */
	 public void processMessage(Message message) {
			PacketExtension exten = message.getExtension("jeEvent", "je:eim:org");
			// Null only when the method is called directly; messages that come through the
			// listener have already passed the filter's extension check.
			if (exten != null){
				
				// The stamp is saved before dispatch, so it is recorded for every org event,
				// including types with empty branches and those skipped by isRefreshUI.
				handleOrgMsgTimeStamp(message);
				if (exten instanceof RemoveMemberEvent){
					RemoveMemberEvent removeMemberEvent = (RemoveMemberEvent) exten;
					// isRefreshUI skips messages whose notification has already been shown
			    	if(message.isRefreshUI()){
			    		// The name is read before the removal calls below change the local
			    		// tenement data, and is handed to listeners in the later
			    		// onReceiveOrgRemove broadcast.
			    		String tenementName = TenementHelper.getHelperInstance(mService).getTenementNameByTid(removeMemberEvent.getTenementId());
						 // Comparing against this account's bare JID tells removal of the local
						 // user apart from removal of a colleague; only the first drops the whole
						 // tenement.
						 if (removeMemberEvent.getUserId().equals(StringUtils.parseBareAddress(mConnection.getUser()))){
							 // 提出的员工是自己  需要同步数据  删除自己本地的此tenement
							 DepartOrganization.removeUserFromTenement(mService, removeMemberEvent.getTenementId(), removeMemberEvent.getUserId());
							 DepartOrganization.removeTenement(mService, removeMemberEvent.getTenementId());
							 //需要刷新UI
							 synchronized (mNewOrgListener) {
								 // Listeners first get onExitTenement, the same callback sent when
								 // the user leaves on their own, and afterwards onReceiveOrgRemove
								 // from the broadcast below.
								 int N = mNewOrgListener.beginBroadcast();
								 for (int i=0; i<N;i++){
										INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
										try {
											broadcastItem.onExitTenement();
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									}
									mNewOrgListener.finishBroadcast();
							 }
								// Only bring up MainActivity when not in a call
								if (!((CoreService)mService).mSipPhoneManager.isInCall()) {
									// FLAG_ACTIVITY_NEW_TASK is required to start an activity from
									// a service context; CLEAR_TOP drops any activities stacked
									// above an existing MainActivity.
									Intent intent = new Intent(mService, MainActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
							                 Intent.FLAG_ACTIVITY_CLEAR_TOP);
									mService.startActivity(intent);
								}
						 }else{
							 // For a colleague only their membership is removed and the contact
							 // table rebuilt; the tenement itself stays.
							 DepartOrganization.removeUserFromTenement(mService, removeMemberEvent.getTenementId(), removeMemberEvent.getUserId());
							//刷新通讯录
							 DepartOrganization.updateContactTable(mService);
						 }
						 // This is a second broadcast, opened only after the one above was
						 // finished. RemoteCallbackList allows one beginBroadcast at a time and
						 // throws if another is still open, so every begin must be paired with
						 // finishBroadcast before the next. Org events and the request methods
						 // broadcast from different threads, so each broadcast holds the list's lock.
						 synchronized (mNewOrgListener) {
							 int N = mNewOrgListener.beginBroadcast();
								for (int i=0; i<N;i++){
									INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
									if (broadcastItem != null){
										try {
											broadcastItem.onReceiveOrgRemove(removeMemberEvent.getUserId(), removeMemberEvent.getTenementId(),
													tenementName, removeMemberEvent.getAdminId(),removeMemberEvent.getAdminName());
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									}
								}
							 mNewOrgListener.finishBroadcast();
						 }
			    	}
		    	}
				else if (exten instanceof InviteMemberEvent){
					InviteMemberEvent inviteMemberEvent = (InviteMemberEvent) exten;
					// The invitation becomes a validation message keyed by the tenement ID as
					// participant. Its timestamp is the local receive time, not the message stamp.
					ValidateMsg invite = new ValidateMsg();
					invite.setValidateType(ValidateMsg.VALIDATE_ORG);
					invite.setParticipant(inviteMemberEvent.getTenementId());
					invite.setOperatorJid(inviteMemberEvent.getAdminJid());
					invite.setName(inviteMemberEvent.getAdminName());
					invite.setBody(mService.getString(R.string.validate_org_invite, inviteMemberEvent.getTenementName()));
					invite.setTimeStamp(new Date());
					// Stored first; the same object then backs the verification session created
					// next.
					ValidateMessageHelper.getHelperInstance(mService).addValidateMessage(invite);
					((CoreService)mService).mSessionManager.createVerificationSession(invite);
				}else if (exten instanceof DoInviteMemberEvent){
					DoInviteMemberEvent doInviteMemberEvent = (DoInviteMemberEvent) exten;
					//修改tenement表对应的org表示为需要更新
					TenementHelper
							.getHelperInstance(mService)
							.setTenementHasNewer(doInviteMemberEvent.getTenementId(), true);
				}else if (exten instanceof CancelInviteEvent){
				}else if (exten instanceof DoCancelInviteEvent){
					// Forwards the cancelled user and tenement to listeners without touching local
					// tables.
					DoCancelInviteEvent doCancelInviteEvent = (DoCancelInviteEvent) exten;
					 synchronized (mNewOrgListener) {
						 int N = mNewOrgListener.beginBroadcast();
							for (int i=0; i<N;i++){
								INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
								if (broadcastItem != null){
									try {
										broadcastItem.onReceiveOrgCancel(doCancelInviteEvent.getUserId(), doCancelInviteEvent.getTenementId());
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}
						 mNewOrgListener.finishBroadcast();
					 }
				}else if (exten instanceof AcceptInviteEvent){
				}
				else if (exten instanceof DoAcceptInviteEvent){
					DoAcceptInviteEvent doAcceptInviteEvent = (DoAcceptInviteEvent) exten;
					// The org refresh and the app list fetch run only when isRefreshUI is true;
					// the position update and broadcast below run for every DoAcceptInviteEvent.
					if (message.isRefreshUI()){
						// 后台更新组织结构
						updateOrgTask(doAcceptInviteEvent.getTenementId(), null);
						
						//获得对应的apps信息更新本地数据库
						try {
							((CoreService)mService).mAppManager.getAllAppInfos();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					//all joined user added to position table as joined
					PositionHelper.getHelperInstance(mService).updateStatus(doAcceptInviteEvent.getTenementId(), doAcceptInviteEvent.getOperatorJid(), "joined");
					//有新用户加入 需要刷新contact
					synchronized (mNewOrgListener) {
						int N = mNewOrgListener.beginBroadcast();
						for (int i=0; i<N;i++){
							INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
							if (broadcastItem != null){
								try {
									broadcastItem.onAcceptOrgInviteSuccess(doAcceptInviteEvent.getOperatorJid(), 
											doAcceptInviteEvent.getAdminJid(), 
											doAcceptInviteEvent.getTenementId());
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
						mNewOrgListener.finishBroadcast();
					}
					
				}else if (exten instanceof RefuseInviteEvent){
				}else if (exten instanceof DORefuseInviteEvent){
					// Informs listeners of the refusal; no local table is changed.
					DORefuseInviteEvent doRefuseInviteEvent = (DORefuseInviteEvent) exten;
					//需要刷新UI
					synchronized (mNewOrgListener) {
						int N = mNewOrgListener.beginBroadcast();
						for (int i=0; i<N;i++){
							INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
							if (broadcastItem != null){
								try {
									broadcastItem.onRefuseOrgInviteSuccess(doRefuseInviteEvent.getOperatorJid(),
											doRefuseInviteEvent.getAdminJid(), 
											doRefuseInviteEvent.getTenementId());
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
						mNewOrgListener.finishBroadcast();
					}
					
				}
				else if (exten instanceof AsAdminEvent){
					AsAdminEvent asAdminEvent = (AsAdminEvent) exten;
					if(message.isRefreshUI()){
						try {
							// The tenement is fetched again through the connection adapter and
							// overwrites the local row. A null result skips the write, but
							// listeners are still notified.
							Tenement tenementByTid = ((CoreService)mService).mXmppConnectionAdapter.getTenementByTid(asAdminEvent.getTenementId());
							if (tenementByTid != null){
								TenementHelper.getHelperInstance(mService).updateTenement(tenementByTid);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						//刷新通讯录
						synchronized (mNewOrgListener) {
							int N = mNewOrgListener.beginBroadcast();
							for (int i=0; i<N;i++){
								INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
								if (broadcastItem != null){
									try {
										broadcastItem.onAsAdmin(asAdminEvent.getTenementId());
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}
							mNewOrgListener.finishBroadcast();
						}
					}
					
				}else if (exten instanceof LoseAdminEvent){
					// Same steps as the AsAdminEvent branch, ending in onLoseAdmin instead.
					LoseAdminEvent loseAdminEvent = (LoseAdminEvent) exten;
					if(message.isRefreshUI()){
						try {
							Tenement tenementByTid = ((CoreService)mService).mXmppConnectionAdapter.getTenementByTid(loseAdminEvent.getTenementId());
							if (tenementByTid != null){
								TenementHelper.getHelperInstance(mService).updateTenement(tenementByTid);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						//刷新通讯录
						synchronized (mNewOrgListener) {
							int N = mNewOrgListener.beginBroadcast();
							for (int i=0; i<N;i++){
								INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
								if (broadcastItem != null){
									try {
										broadcastItem.onLoseAdmin(loseAdminEvent.getTenementId());
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}
							mNewOrgListener.finishBroadcast();
						}
					}
					
				}else if (exten instanceof LockUser){
				}else if (exten instanceof DoCreateTenementEvent){
					DoCreateTenementEvent doCreateTenementEvent = (DoCreateTenementEvent) exten;
					if(message.isRefreshUI()){
						// getUser() here is the full JID and is compared with the operator as is.
						// A match, or a missing operator, returns from processMessage with no
						// activity start, broadcast or org refresh.
						if (TextUtils.isEmpty(doCreateTenementEvent.getOperator()) || doCreateTenementEvent.getOperator().equals(mConnection.getUser())){
							return;
						}
						// Show MainActivity if current user is not the creator
						Intent intent = new Intent(mService, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
				                 Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mService.startActivity(intent);
						
						// Listeners hear of the new tenement before its refresh is queued below,
						// so they may query it before its departments are downloaded.
						synchronized (mNewOrgListener) {
							int N = mNewOrgListener.beginBroadcast();
							for (int i=0; i<N;i++){
								INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
								if (broadcastItem != null){
									try {
										JeLog.d(TAG, "receive CreateTenement message");
										broadcastItem.onMsgCreateTenement(doCreateTenementEvent.getTenementId(), doCreateTenementEvent.getOperator(), doCreateTenementEvent.getFrom());
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}
							mNewOrgListener.finishBroadcast();
						}
						updateOrgTask(doCreateTenementEvent.getTenementId(), null);
					}
				}else if (exten instanceof UpdateTenementEvent){
					UpdateTenementEvent updateTenementEvent = (UpdateTenementEvent) exten;
					if(message.isRefreshUI()){
						// Marks the tenement stale and tells listeners through onUpdateTenement;
						// the download is left to a later updateOrg call.
						TenementHelper
						.getHelperInstance(mService)
						.setTenementHasNewer(updateTenementEvent.getTenementId(), true);
						notifyOrgUpdated(updateTenementEvent.getTenementId());
					}
				}
				else if (exten instanceof ExitTenementEvent){
					ExitTenementEvent exitTenementEvent = (ExitTenementEvent) exten;
					
					if(message.isRefreshUI()){
						// A colleague left: only their membership is removed, the tenement is
						// kept, and listeners get the tenement and user IDs.
						DepartOrganization.removeUserFromTenement(mService, exitTenementEvent.getTenementId(), exitTenementEvent.getUserId());
						refreshUIOnUserExitTenementEvent(exitTenementEvent.getTenementId(), exitTenementEvent.getUserId());
					}
				}
				else if (exten instanceof DoExitTenementEvent){
					DoExitTenementEvent doExitTenementEvent = (DoExitTenementEvent) exten;
					if(message.isRefreshUI()){
						Log.e(TAG, "operator: " + doExitTenementEvent.getOperatorJid() + ", myself: " + mConnection.getUser());
						// The local user's bare JID is removed here, not the operator JID from the
						// event, then the whole tenement is dropped and listeners get
						// onExitTenement.
						DepartOrganization.removeUserFromTenement(mService, 
								doExitTenementEvent.getTenementId(), 
								StringUtils.parseBareAddress(mConnection.getUser()));
						DepartOrganization.removeTenement(mService, doExitTenementEvent.getTenementId());
						refreshUIOnExitTenementEvent();
					}
				}
				else if (exten instanceof DeleteTenementEvent){
					DeleteTenementEvent deleteTenementEvent = (DeleteTenementEvent) exten;
					if(message.isRefreshUI()){
						// Same operator check as the create branch: a missing operator or one
						// equal to the full local JID returns without any local change.
						if (TextUtils.isEmpty(deleteTenementEvent.getOperatorJid()) 
							||deleteTenementEvent.getOperatorJid().equals(mConnection.getUser())){
							return;
						}
						// if current user is admin of tenement or super admin, refresh UI after receiving delete event.
						List<String> admins = TenementHelper.getHelperInstance(mService).getAdminIdByTid(deleteTenementEvent.getTenementId());
						String superAdmin = TenementHelper.getHelperInstance(mService).getSupperAdminByTid(deleteTenementEvent.getTenementId());
						if (admins.contains(StringUtils.parseBareAddress(mConnection.getUser()))
								|| superAdmin.equals(StringUtils.parseBareAddress(mConnection.getUser()))) {
							refreshUIOnDeleteTenement(deleteTenementEvent.getTenementId());
						}
						
						DepartOrganization.removeTenement(mService, deleteTenementEvent.getTenementId());
					}
				}
				else if (exten instanceof VCardUpdatedEvent) {
					VCardUpdatedEvent vcardUpdateEvent = (VCardUpdatedEvent) exten;
					// Asks the vCard manager to fetch the changed contact's vCard again; no
					// listener is notified from this branch.
					try {
						((CoreService)mService).mVcardManager.getVcards(new JeMap(vcardUpdateEvent.getJid()), true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}	
		}
	
	 /**
	  * Saves when the last org notification arrived. A message with a delay stamp keeps it;
	  * otherwise local time is shifted by the stored offset, e.g. a local clock of 12:00:00.000
	  * with an offset of 1500 ms saves 12:00:01.500.
	  */
	 void handleOrgMsgTimeStamp(Message message){
    	Date stamp = message.getStamp();
    	 if (stamp == null){
    		 stamp = new Date(new Date().getTime() + PrefUtils.getTimeOffset(mService));
    	 }
    	 
    	 PrefUtils.saveLastRevNoticationMsgStampToPreferece(mService, stamp);
    }

	
	
	/**
	 * Sends the invite list and waits up to 15 seconds. Only a RESULT reply queues an org update
	 * for the tenement; a timeout or error reply ends without any listener callback.
	 */
	@Override
	public void inviteMembers(String tid, List<String> orgInviteList)
			throws RemoteException {
		OrgInviteMembersRequest oimRequest = new OrgInviteMembersRequest(mService);
		oimRequest.setTid(tid);
		oimRequest.setOrgInviteList(orgInviteList);
		oimRequest.setServiceName(mConnection.getServiceName());
		oimRequest.setType(IQ.Type.SET);
		oimRequest.setTo("jeorganization." + mConnection.getServiceName());
		IQ response= Utils.syncSendIQ(mConnection, oimRequest, IQ.Type.SET, 15000L);
		if(response != null) {
			if(response.getType() == IQ.Type.RESULT){
				updateOrgTask(tid, ((OrgInviteMembersRequest)response).getOrgInviteList());
			}
		}
	}

	/**
	 * Waits up to 5 seconds. A successful reply and a timeout both end here with no callback; only
	 * an ERROR reply is reported, through onRefuseOrgInviteFailed.
	 */
	@Override
	public void acceptOrgInvite(String adminId, String tenementId)throws RemoteException {
		AcceptOrgRequest aoRequest = new AcceptOrgRequest();
		aoRequest.setAdminId(adminId);
		aoRequest.setTenementId(tenementId);
		aoRequest.setType(IQ.Type.SET);
		aoRequest.setTo("jeorganization." + mConnection.getServiceName());
		IQ response= Utils.syncSendIQ(mConnection, aoRequest, IQ.Type.SET, 5000L);
		if(response != null) {
			if(response.getType() == IQ.Type.ERROR){
				synchronized (mNewOrgListener) {
					int N = mNewOrgListener.beginBroadcast();
					XMPPError error = response.getError();
					String errorMessage = "";
					// An error reply without an error element is reported with an empty message.
					if (error == null){
						errorMessage = "";
					}else{
						errorMessage = error.getMessage();
					}
					// The loop is not guarded per listener, so a RemoteException from one stops
					// the rest and leaves the method, while finally still closes the broadcast.
					try {
						for (int i=0; i<N;i++){
							INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
							broadcastItem.onRefuseOrgInviteFailed(errorMessage);
						}
					} finally {
						mNewOrgListener.finishBroadcast();
					}
				}
			}
		}
	}
	
	@Override
	public void refuseOrgInvite(String adminId, String tenementId)
			throws RemoteException {
		// Same flow as acceptOrgInvite with a RefuseOrgRequest: a 5 second wait, and only ERROR
		// replies reach listeners.
		RefuseOrgRequest roRequest = new RefuseOrgRequest();
		roRequest.setAdminId(adminId);
		roRequest.setTenementId(tenementId);
		roRequest.setType(IQ.Type.SET);
		roRequest.setTo("jeorganization." + mConnection.getServiceName());
		
		IQ response= Utils.syncSendIQ(mConnection, roRequest, IQ.Type.SET, 5000L);
		if(response != null) {
			if(response.getType() == IQ.Type.ERROR){
				synchronized (mNewOrgListener) {
					int N = mNewOrgListener.beginBroadcast();
					XMPPError error = response.getError();
					String errorMessage = "";
					if (error == null){
						errorMessage = "";
					}else{
						errorMessage = error.getMessage();
					}
					try {
						for (int i=0; i<N;i++){
							INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
							broadcastItem.onRefuseOrgInviteFailed(errorMessage);
						}
					} finally {
						mNewOrgListener.finishBroadcast();
					}
				}
			}
		}
	}
	
	//add for creating tenement
	@Override
	public void createTenement(String name) throws RemoteException {
		// The reply carries the created tenement; its ID queues a background org update before
		// listeners get onCreateTenement with its ID and name.
		CreateTenementRequest ctRequest = new CreateTenementRequest(name);
		ctRequest.setType(IQ.Type.SET);
		ctRequest.setTo("jeorganization." + mConnection.getServiceName());
		Log.d(TAG, "send createTenement Message to Server");
		
		IQ response= Utils.syncSendIQ(mConnection, ctRequest, IQ.Type.SET, 5000L);
		// Any reply other than ERROR counts as success and is cast back to CreateTenementRequest
		// to read the tenement.
		if(response != null && response.getType() != IQ.Type.ERROR) {
			Log.d(TAG, "get createTenement response from server");
			ctRequest = (CreateTenementRequest)response;
			updateOrgTask(ctRequest.getTenement().getTid(), null);
			synchronized (mNewOrgListener) {
				int N = mNewOrgListener.beginBroadcast();
				try {
					for (int i=0; i<N;i++){
						INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
						broadcastItem.onCreateTenement(ctRequest.getTenement().getTid(), ctRequest.getTenement().getName());
					}
				} finally {
					mNewOrgListener.finishBroadcast();
				}
			}
		}else if(response == null || response.getType() == IQ.Type.ERROR){
			Log.e(TAG, "get createTenement response from server, but type is ERROR");
			synchronized (mNewOrgListener) {
				int N = mNewOrgListener.beginBroadcast();
				try {
					for (int i=0; i<N;i++){
						INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
						broadcastItem.onCreateFailure();
					}
				} finally {
					mNewOrgListener.finishBroadcast();
				}
			}
		}
		
	}
	//add for deleting tenement
	@Override
	public void deleteTenement(String tenementId) throws RemoteException {
		// Waits up to 15 seconds. RESULT removes the local user and tenement and sends
		// onDeleteTenement. ERROR passes the error condition to onDeleteTenementFailure, and a
		// timeout passes an empty string. An ERROR without an error element, or any other reply
		// type, produces no callback.
		DeleteTenementRequest ctRequest = new DeleteTenementRequest(tenementId);
		ctRequest.setType(IQ.Type.SET);
		ctRequest.setTo("jeorganization." + mConnection.getServiceName());
		Log.d(TAG, "send deleteTenement Message to Server");
		
		IQ response= Utils.syncSendIQ(mConnection, ctRequest, IQ.Type.SET, 15000L);
		if (response != null) {
			if (response.getType() == IQ.Type.RESULT) {
				// Membership is removed before the tenement, the same order the
				// DoExitTenementEvent branch uses.
				DepartOrganization.removeUserFromTenement(mService, tenementId,
						StringUtils.parseBareAddress(mConnection.getUser()));
				DepartOrganization.removeTenement(mService, tenementId);
				refreshUIOnDeleteTenement(tenementId);
			}else if(response.getType() == IQ.Type.ERROR){
				XMPPError xmppError = response.getError();
				if (xmppError != null){
					synchronized (mNewOrgListener) {
						int N = mNewOrgListener.beginBroadcast();
						try {
							for (int i=0; i<N;i++){
								INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
								broadcastItem.onDeleteTenementFailure(xmppError.getCondition());
							}
						} finally {
							mNewOrgListener.finishBroadcast();
						}
					}
				}
			}
				
		} else {
			synchronized (mNewOrgListener) {
				int N = mNewOrgListener.beginBroadcast();
				try {
					for (int i=0; i<N;i++){
						INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
						broadcastItem.onDeleteTenementFailure("");
					}
				} finally {
					mNewOrgListener.finishBroadcast();
				}
			}
		}
		
	}
	//add for exiting tenement
	@Override
	public void exitTenement(String tenementId) throws RemoteException {
		// Mirrors deleteTenement with an ExitTenementRequest: success ends in onExitTenement and
		// failures in onExitTenementFailure, with the same empty-string case for a timeout.
		ExitTenementRequest ctRequest = new ExitTenementRequest(tenementId);
		ctRequest.setType(IQ.Type.SET);
		ctRequest.setTo("jeorganization." + mConnection.getServiceName());
		Log.d(TAG, "send exitTenement Request to Server");
		
		IQ response= Utils.syncSendIQ(mConnection, ctRequest, IQ.Type.SET, 15000L);
		if (response != null) {
			if (response.getType() == IQ.Type.RESULT) {
				DepartOrganization.removeUserFromTenement(mService, tenementId,
						StringUtils.parseBareAddress(mConnection.getUser()));
				DepartOrganization.removeTenement(mService, tenementId);
				refreshUIOnExitTenementEvent();
			}else if(response.getType() == IQ.Type.ERROR){
				XMPPError xmppError = response.getError();
				if (xmppError != null){
					synchronized (mNewOrgListener) {
						int N = mNewOrgListener.beginBroadcast();
						try {
							for (int i=0; i<N;i++){
								INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
								broadcastItem.onExitTenementFailure(xmppError.getCondition());
							}
						} finally {
							mNewOrgListener.finishBroadcast();
						}
					}
				}
			}
				
		} else {
			synchronized (mNewOrgListener) {
				int N = mNewOrgListener.beginBroadcast();
				try {
					for (int i=0; i<N;i++){
						INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
						broadcastItem.onExitTenementFailure("");
					}
				} finally {
					mNewOrgListener.finishBroadcast();
				}
			}
		}
	}

	/**
	 * An empty or null tid asks whether any tenement is flagged as having newer data; otherwise
	 * only that tenement's flag is read. The flags are set by the DoInviteMemberEvent and
	 * UpdateTenementEvent branches and cleared by updateOrg.
	 */
	@Override
	public boolean checkOrgVersion(String tid) {
		boolean hasAnyNewOrg = false;
		if (TextUtils.isEmpty(tid)){
			hasAnyNewOrg = TenementHelper.getHelperInstance(mService).hasAnyNewerOrg();
		}else{
			hasAnyNewOrg = TenementHelper.getHelperInstance(mService).hasNewerOrg(tid);
		}
		return hasAnyNewOrg;
	}

	/**
	 * Runs the whole refresh on the calling thread. It returns 0 for the no_available_version
	 * marker, -1 when the download or the parse fails, and 1 after DataBaseSync has synced and
	 * notified listeners.
	 */
	@Override
	public int updateOrganization(String tid, int type) {
		JeLog.d(ORGANALY_TAG, ">>> updateOrganization called");
		long start = System.currentTimeMillis();
		// 1. request for gziped json download URL;
		int ret = 1;
		String downloadUrl = requireOrgDownLoadUrl(tid, type);
		if (!TextUtils.isEmpty(downloadUrl)) {
			// The marker comes back from requireOrgDownLoadUrl when there are no department IDs to
			// ask for, and is handled before any download is tried.
			if (downloadUrl.equals("no_available_version")) {
				ret = 0;
			} else {
				// 2. download json.gz file & decompress to Json text
				String fullLocalFileName = downloadOrgFile(downloadUrl);
				// 3. parse json file to certain table
				// 4. sync database after json file parsed
				if (!TextUtils.isEmpty(fullLocalFileName)) {
					// decodeContactFile must return 3 for DataBaseSync to run; any other value
					// leaves the database untouched and yields -1.
					if (parseJsonFile(fullLocalFileName)) {
						DataBaseSync();
					} else {
						ret = -1;
					}
				} else {
					ret = -1;
				}
			}

		}
		long end = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "<<< updateOrganization, total time exhaust: "
				+ (end - start) + "ms");

		// 5. delete expired temp files.
		deleteOrgTempFiles(PathUtils.ORG_TEMP_DIR, 5);
		deleteOrgTempFiles(PathUtils.UPGRADE_FILE_DIR, 3);
		return ret;
	}

	// 删除过期的文件
	private void deleteOrgTempFiles(String path, final int expiredDay) {
		// Does nothing unless path is an existing directory. The deletion runs on the shared
		// executor, so updateOrganization returns without waiting for it.
		final File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					File orgTempFile = new File(file.getPath());
					FileManageUtil.deleteExpiredFiles(orgTempFile, expiredDay);
				}
			};
			ShareExecutorService.execute(r);
		}
	}

	// 向服务器请求组织结构下载URL
	@Override
	public String requireOrgDownLoadUrl(String tid, int type) {
		OrgDownLoadUrl orgExt = new OrgDownLoadUrl();
		// An empty local department table asks for everything. Otherwise only chosen departments
		// are asked for: type 1 lists the renewable departments of tid, and any other type lists
		// all of them.
		if (DepartmentHelper.getHelperInstance(mService).getCount() == 0) {
			orgExt.setDownloadType("all");
		} else {
			orgExt.setDownloadType("custom");
			
			List<String> departmentIds;
			if (type == 1) {
				departmentIds = OrgUpdateListHelper.getHelperInstance(mService)
						.getRenewableDepartmentIds(tid);
			} else {
				departmentIds = OrgUpdateListHelper.getHelperInstance(mService)
						.getAllDepartmentIds(tid);
			}
			JeLog.d(TAG, "Renewable: " + departmentIds);
			// With nothing to ask for, the marker is returned without contacting the server.
			if (departmentIds == null || departmentIds.isEmpty()) {
				return "no_available_version";
			}
			orgExt.setmDepartmentIdList(departmentIds);

		}
		
		orgExt.setGzip(true);
		orgExt.setTo("jeorganization." + mConnection.getServiceName());
		orgExt.setType(IQ.Type.GET);
		long start = System.currentTimeMillis();
		IQ response = Utils.syncSendIQWithRetry(mConnection, orgExt,
				IQ.Type.GET, 3, 20000);
		String downloadUrl = "";
		// A null reply, or one that is not an OrgDownLoadUrl, leaves the returned URL empty.
		if (response != null && response instanceof OrgDownLoadUrl) {
			long end = System.currentTimeMillis();
			JeLog.d(ORGANALY_TAG, "get Download URL success, time exhaust: "
					+ (end - start) + "ms");
			downloadUrl = ((OrgDownLoadUrl) response).getDownloadUrl();
		} else {
			long end = System.currentTimeMillis();
			JeLog.e(ORGANALY_TAG, "get Download URL failed, time exhaust: "
					+ (end - start) + "ms");
		}
		return downloadUrl;
	}

	// 下载、解压 ORG JSON文件 到SD卡
	@Override
	public String downloadOrgFile(String url) {
		// The domain for the file name comes from the URL the server supplied, while the download
		// itself goes to that URL with its domain replaced through JeApplication.mServerAddr.
		String domain = Utils.matchDomainFromURL(url);
		String downloadUrl = JeApplication.mServerAddr.replaceUrlDomain(url);
		JeLog.d(TAG, "downloadUrl in ext: " + url
				+ ", actual downloadUrl: " + downloadUrl);
		
		File path = new File(Environment.getExternalStorageDirectory(),
				"gzb/org_temp");
		if (!path.exists()) {
			path.mkdirs();
		}
		// Names join the formatted time and the domain, e.g. a download from a.example at 08:15:30
		// gets a name ending in _081530-a.example.
		String localFileName = dateFormat.format(new Date()) + "-" + domain;
		String fullLocalFileName = path + File.separator + localFileName;
		
		JeLog.d(TAG, "start to download&compress org json to sdcard, local file name: " 
				+ localFileName);
		// DepartOrganization.downloadOrgFile must return 1; any other result turns the name into
		// an empty string, which updateOrganization counts as a failure.
		if (1 != DepartOrganization
				.downloadOrgFile(mService, downloadUrl, fullLocalFileName)) {
			fullLocalFileName = "";
		}
		return fullLocalFileName;
	}

	@Override
	public boolean parseJsonFile(String fullFileName) {
		return (3 == DepartOrganization
				.decodeContactFile(mService, fullFileName));
	}

	@Override
	public void DataBaseSync() {
		// The sync finishes before listeners hear onOrgUpdated, so they read the new data. A
		// RemoteException from one listener is logged and the loop goes on to the next.
		DepartOrganization.dataBaseSync(mService);
		synchronized (mNewOrgListener) {
			int N = mNewOrgListener.beginBroadcast();
			for (int i=0; i<N;i++){
				INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
				try {
					broadcastItem.onOrgUpdated();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mNewOrgListener.finishBroadcast();
		}
	}

	@Override
	public synchronized boolean updateOrg(String tid) {
		boolean result = true;
		JeLog.v(TAG, "orgUpdate");
		long start = System.currentTimeMillis();
		switch (updateOrganization(tid, 1)) {
		case -1:
			result = false;
			break;
		case 0:
			break;
		case 1:
			TenementHelper.getHelperInstance(mService).setTenementHasNewer(tid,
					false);
			long end = System.currentTimeMillis();
			Log.d(TAG, "updateOrg, time exhaust: " + (end - start));
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	 @Override
	 public synchronized void notifyOrgUpdated(String tenementId) {
		 synchronized (mNewOrgListener) {
			 int N = mNewOrgListener.beginBroadcast();
				for (int i=0; i<N;i++){
					INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
					if (broadcastItem != null){
						try {
							broadcastItem.onUpdateTenement(tenementId);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			mNewOrgListener.finishBroadcast();
		 }
	}
	@Override
	public List<String> getFullDepartment(String tid, String jid) {
		// Asks the server for the departments of jid in tenement tid. A timeout or ERROR reply
		// yields Collections.emptyList, which is immutable, so callers must not add to the result.
		FullDepartmentRequest fdRequset = new FullDepartmentRequest(tid, jid);
		fdRequset.setTo("jeorganization." + mConnection.getServiceName());
		fdRequset.setType(IQ.Type.GET);
		IQ response= Utils.syncSendIQWithRetry(mConnection, fdRequset, IQ.Type.GET, 3 , 20000);
		if(response != null && response.getType() != IQ.Type.ERROR) {
			return ((FullDepartmentRequest)response).getDeparts();
		}
		return Collections.emptyList();
	}
	//广播刷新通讯录
	public synchronized void refreshUIOnDeleteTenement(String tenementId){
		synchronized (mNewOrgListener) {
			try{
				int N = mNewOrgListener.beginBroadcast();
				for (int i=0; i<N;i++){
					INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
					broadcastItem.onDeleteTenement(tenementId);
				}
			
			} catch(RemoteException error){
				error.printStackTrace();
			} finally {
				mNewOrgListener.finishBroadcast();
			}
		}
		
	}
	//广播刷新通讯录
	private synchronized void refreshUIOnUserExitTenementEvent(String tenementId, String userId) {
		synchronized (mNewOrgListener) {
			try{
				int N = mNewOrgListener.beginBroadcast();
				for (int i=0; i<N;i++){
					INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
					broadcastItem.onUserExitTenement(tenementId, userId);
				}
			
			} catch(RemoteException error){
				error.printStackTrace();
			} finally {
				mNewOrgListener.finishBroadcast();
			}
		}
		
		
	}
	//广播刷新通讯录
	private synchronized void refreshUIOnExitTenementEvent() {
		synchronized (mNewOrgListener) {
			try{
				int N = mNewOrgListener.beginBroadcast();
				for (int i=0; i<N;i++){
					INewOrgListener broadcastItem = mNewOrgListener.getBroadcastItem(i);
					broadcastItem.onExitTenement();
				}
			
			} catch(RemoteException error){
				error.printStackTrace();
			} finally {
				mNewOrgListener.finishBroadcast();
			}
		}
		
	}
	
	/**
	 * Queues an org refresh on the shared executor and returns at once. The task first calls
	 * getTenement on the connection adapter, then updateOrg; a RemoteException from getTenement
	 * skips updateOrg for that task. Because updateOrg is synchronized, overlapping tasks wait for
	 * each other.
	 */
	private void updateOrgTask(final String tid, List<String> jids) {
		Log.d(TAG, "updateOrgTask " + tid);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					((CoreService) mService).mXmppConnectionAdapter
							.getTenement(Tenement.TYPE_NOT_LOAD_DB);
					updateOrg(tid);
				} catch (RemoteException error) {
					error.printStackTrace();
				}
			}
		};

		ShareExecutorService.execute(r);
	}
	
}
