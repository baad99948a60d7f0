/*
 * Binder-side app manager that keeps a local app store in step with an XMPP server and tells
 * registered remote listeners about changes. The constructor attaches a packet listener to the
 * connection. Server pushes that create, update or delete apps, or change notice or new state,
 * then pass through AppManagerEventListener into AppHelper, followed by a broadcast. Clients can
 * also call getAllAppInfos to replace the whole store from a server query, or readApps to clear
 * one app's new flag on the server and then locally. Both broadcast methods are synchronized, so
 * only one RemoteCallbackList broadcast runs at a time.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.renlelia.qixin.pktextension.CreateAppEvent;
import com.renlelia.qixin.pktextension.DeleteAppEvent;
import com.renlelia.qixin.pktextension.GetAllAppsRequest;
import com.renlelia.qixin.pktextension.ReadAppsRequest;
import com.renlelia.qixin.pktextension.UpdateAppEvent;
import com.renlelia.qixin.pktextension.UpdateNewStateEvent;
import com.renlelia.qixin.pktextension.UpdateNoticeEvent;
import com.renlelia.qixin.providers.AppHelper;
import com.renlelia.qixin.service.aidl.IAppManager;
import com.renlelia.qixin.service.aidl.IAppUpdateListener;
import com.renlelia.qixin.utils.Utils;

import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

public class AppManager extends IAppManager.Stub {
    private final static String TAG = AppManager.class.getSimpleName();
    private Context mService;
    private XMPPConnection mConnection;
    /**
     * RemoteCallbackList drops a listener once its hosting process dies, so a crashed client does
     * not stay registered.
     */
    private final RemoteCallbackList<IAppUpdateListener> mAppUpdateListeners = new RemoteCallbackList<>();  // 变更监听集合

    public AppManager(Context ctx, XMPPConnection connection) {
        mService = ctx;
        mConnection = connection;
        //监听应用推送消息
        mConnection.addPacketListener(new AppManagerEventListener(), new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                // Only normal-type messages that carry the jeEvent element in the je:eim:app
                // namespace pass. Chat messages, other message types and all IQs are left to other
                // listeners.
                if(packet instanceof org.jivesoftware.smack.packet.Message) {
                    Message message = (org.jivesoftware.smack.packet.Message)packet;
                    Message.Type messageType =((org.jivesoftware.smack.packet.Message) packet).getType();
                    if(messageType == Message.Type.normal && message.getExtension("jeEvent", "je:eim:app") != null) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
 
    @Override
    public void addAppUpdateListener(IAppUpdateListener listener) throws RemoteException {
        // Null listeners are skipped, so register and unregister never receive null.
        if(listener != null) {
            mAppUpdateListeners.register(listener);
        }
    }

    @Override
    public void removeAppUpdateListener(IAppUpdateListener listener) throws RemoteException {
        if(listener != null) {
            mAppUpdateListeners.unregister(listener);
        }
    }

    @Override
    public void getApps() throws RemoteException {
    }

    @Override
    public void getAllAppInfos() throws RemoteException {
        GetAllAppsRequest request = new GetAllAppsRequest();
        request.setType(IQ.Type.GET);
        request.setTo("jeapp." + mConnection.getServiceName());
        // Blocks the calling binder thread until Utils.syncSendIQ returns. A null result or an
        // ERROR reply leaves the local store untouched.
        IQ result = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 15000);
        if(result != null && result.getType() != IQ.Type.ERROR) {
            // The cast relies on the reply having been parsed into a GetAllAppsRequest.
            List<AppAgent> list = ((GetAllAppsRequest)result).getAppList();
            // All rows are deleted before the insert, so the store ends up matching the server
            // list and apps missing from the reply disappear locally. No listener is notified by
            // this method.
            AppHelper.getHelperInstance(mService).delAllApps();
            AppHelper.getHelperInstance(mService).bulkInsert(list);
        }
    }

    @Override
    public void readApps(String appId) throws RemoteException {
        ReadAppsRequest request = new ReadAppsRequest();
        request.setType(IQ.Type.SET);
        request.setTo("jeapp." + mConnection.getServiceName());
        request.addAppId(appId);
        IQ result = Utils.syncSendIQ(mConnection, request, IQ.Type.SET, 15000);
        // The local flag is cleared only after the server accepts the SET, so a failed request
        // leaves the app still marked new.
        if(result != null && result.getType() != IQ.Type.ERROR) {
            AppHelper.getHelperInstance(mService).updateNewState(appId, false);
            this.notifyAppNewStateChange(appId);
        }
    }
    
    /**
     * 应用通知监听类
     */
    private class AppManagerEventListener implements PacketListener {

        @Override
        public void processPacket(Packet packet) {
            // The filter has already required this extension. The instanceof chain picks a handler
            // by the parsed subclass, and an extension of any other class is ignored.
            PacketExtension pe = packet.getExtension("jeEvent", "je:eim:app");
            if(pe != null) {
                if(pe instanceof CreateAppEvent) { // 应用添加
                    CreateAppEvent createEvent = (CreateAppEvent)pe;
                    // New rows are added to the current store without deleting anything. One list
                    // broadcast follows the whole batch.
                    AppHelper.getHelperInstance(mService).bulkInsert(createEvent.getAppList());
                    AppManager.this.notifyAppListUpdate();
                } else if(pe instanceof UpdateAppEvent) { // 应用更新
                    UpdateAppEvent updateEvent = (UpdateAppEvent)pe;
                    List<AppAgent> updateList = updateEvent.getAppList();
                    // Each agent is written on its own, then one broadcast covers them all.
                    for(AppAgent agent : updateList) {
                        AppHelper.getHelperInstance(mService).updateApp(agent);
                    }
                    AppManager.this.notifyAppListUpdate();
                } else if(pe instanceof DeleteAppEvent) { // 应用删除
                    DeleteAppEvent deleteEvent = (DeleteAppEvent)pe;
                    List<AppAgent> deleteList = deleteEvent.getAppList();
                    for(AppAgent agent : deleteList) {
                        // Only the appId of each deleted agent is used.
                        AppHelper.getHelperInstance(mService).delApp(agent.getAppId());
                    }
                    AppManager.this.notifyAppListUpdate();
                } else if(pe instanceof UpdateNoticeEvent) { // 应用通知状态更新
                    UpdateNoticeEvent noticeEvent = (UpdateNoticeEvent)pe;
                    List<UpdateNoticeEvent.AppNotice> noticeList = noticeEvent.getNotices();
                    for(UpdateNoticeEvent.AppNotice notice : noticeList) {
                        AppHelper.getHelperInstance(mService).updateAppNotify(notice.getAppId(), notice.isNotify(), notice.getLabel());
                    }
                    // Notice changes are broadcast once after the loop, with an empty appId rather
                    // than any particular app's id.
                    AppManager.this.notifyAppNewStateChange("");
                } else if(pe instanceof UpdateNewStateEvent) {
                    UpdateNewStateEvent noticeEvent = (UpdateNewStateEvent)pe;
                    List<UpdateNewStateEvent.AppNewState> stateList = noticeEvent.getStates();
                    for(UpdateNewStateEvent.AppNewState state : stateList) {
                        // The store is updated first, then listeners are told with this appId.
                        AppHelper.getHelperInstance(mService).updateNewState(state.getAgentId(), state.isNew());
                        AppManager.this.notifyAppNewStateChange(state.getAgentId());
                    }
                }
            }
        }
    }

    /**
     * 通知应用新状态对象变更
     * @param agentId 对象变更的appId
     */
    private synchronized void notifyAppNewStateChange(String agentId) {
        // beginBroadcast returns the number of live listeners and must be paired with
        // finishBroadcast before the next beginBroadcast. The synchronized modifier stops two
        // event threads from overlapping here or with notifyAppListUpdate.
        final int n = mAppUpdateListeners.beginBroadcast();
        for(int i = 0; i < n; i++) {
            IAppUpdateListener listener = mAppUpdateListeners.getBroadcastItem(i);
            // A RemoteException from one listener is logged and the loop goes on, so the remaining
            // listeners are still called.
            try {
                listener.onAppNewStateChange(agentId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mAppUpdateListeners.finishBroadcast();
    }

    /**
     * 通知本地应用列表变更
     */
    private synchronized void notifyAppListUpdate() {
        // Uses the same begin/finish pairing, but signals only that the list changed and passes no
        // details of what changed.
        final int n = mAppUpdateListeners.beginBroadcast();
        for(int i = 0; i < n; i++) {
            IAppUpdateListener listener = mAppUpdateListeners.getBroadcastItem(i);
            try {
                listener.onAppListUpdate();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mAppUpdateListeners.finishBroadcast();
    }
    
    /**
     * 调试使用，打印本地所有应用
     */
    private void printAllApps(String tag) {
        List<AppAgent> list = AppHelper.getHelperInstance(mService).getAvailableApps();
        for(AppAgent app : list) {
        	Log.d(TAG + tag, app.toString());
        }
    }

}
