/*
 * Keeps the user's top contact list in step with a server component over XMPP and serves it to
 * remote clients through AIDL. The constructor listens for pushed add and delete events; it writes
 * them into TopContactsHelper and the per-JID flags in PrefUtils, then stamps a new version.
 * loadTopContacts compares the server's version with the stored one and replaces the whole local
 * list only when they don't match. addTopContacts and deleteTopContacts send synchronous IQ SETs
 * and, on success, notify remote listeners. The version string in PrefUtils is the shared state:
 * it is set to a local timestamp after each change, or to the server's version after a full
 * reload.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.pktextension.TopContactVersionQuery;
import com.renlelia.qixin.pktextension.TopContactsAdd;
import com.renlelia.qixin.pktextension.TopContactsAddEvent;
import com.renlelia.qixin.pktextension.TopContactsDelete;
import com.renlelia.qixin.pktextension.TopContactsDeleteEvent;
import com.renlelia.qixin.pktextension.TopContactsQuery;
import com.renlelia.qixin.providers.TopContactsHelper;
import com.renlelia.qixin.service.aidl.ITopContactManager;
import com.renlelia.qixin.service.aidl.ITopContactsListener;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

public class TopContactManager extends ITopContactManager.Stub {
    private static final String TAG = TopContactManager.class.getSimpleName();

    @SuppressWarnings("unused")
    private Context mService;    
    private XMPPConnection mConnection;
    /**
     * Remote listeners told of top contact changes. RemoteCallbackList drops entries whose process
     * has died.
     */
    private final RemoteCallbackList<ITopContactsListener> mTopContactListeners = new RemoteCallbackList<ITopContactsListener>();

    public TopContactManager(Context ctx, XMPPConnection connection) {
        mService = ctx;
        mConnection = connection;

        /**
         * Register a listener for topContact
         */
        PacketFilter filter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                // Only normal-type Messages that carry the topContact event extension pass. The
                // listener below casts to Message because nothing else gets through.
                if (packet instanceof Message) {
                    Message message = (Message) packet;
                    org.jivesoftware.smack.packet.Message.Type type = message
                            .getType();
                    Object ext = message.getExtension("jeEvent", "http://ejiahe.com/eim/topContact");
                    if (type == Message.Type.normal && ext != null) {
                        return true;
                    }
                }
                return false;
            }
        };

        mConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Message message = (Message) packet;
                handleTopContactMessage(message);
            }
        }, filter);
    }

    @Override
    public void addTopContactListener(ITopContactsListener listener)
            throws RemoteException {
        // Null listeners are ignored in both register and unregister.
        if (listener != null) {
            mTopContactListeners.register(listener);
        }
    }
    
    @Override
    public void removeTopContactListener(ITopContactsListener listener)
            throws RemoteException {
        if (listener != null) {
            mTopContactListeners.unregister(listener);
        }
    }

    /**
     * Reacts to server-pushed changes. Only extensions parsed as TopContactsAddEvent or
     * TopContactsDeleteEvent act; any other payload under the same element is dropped without
     * effect.
     */
    private void handleTopContactMessage(Message message) {
        PacketExtension extension = message.getExtension("jeEvent", "http://ejiahe.com/eim/topContact");
        List<String> jids = new ArrayList<String>();
        if (extension instanceof TopContactsAddEvent) {
            TopContactsAddEvent addTopContactsEvent = (TopContactsAddEvent) extension;
            jids = addTopContactsEvent.getJids();
            for (String jid : jids) {
                // Each added JID goes into the local store and gets its top-contact flag set to
                // true.
                TopContactsHelper.getHelperInstance(mService).addTopContact(jid);
                PrefUtils.setTopContactFlag(mService, jid, true);
            }
            // Stamping the current time in millis as the version means the next loadTopContacts
            // compares the server's version with this timestamp rather than with the last server
            // version.
            PrefUtils.setTopContactVersion(mService, String.valueOf(System.currentTimeMillis()));
        } else if (extension instanceof TopContactsDeleteEvent) {
            TopContactsDeleteEvent deleteTopContactsEvent = (TopContactsDeleteEvent) extension;
            jids = deleteTopContactsEvent.getJids();
            for (String jid : jids) {
                // Removal mirrors the add branch: the JID leaves the store and its flag is
                // cleared.
                TopContactsHelper.getHelperInstance(mService).removeTopContact(jid);
                PrefUtils.setTopContactFlag(mService, jid, false);
            }
            PrefUtils.setTopContactVersion(mService, String.valueOf(System.currentTimeMillis()));
        }
    }

    @Override
    public List<TopContact> getTopContacts() throws RemoteException {
        return null;
    }

    @Override
    public TopContact getTopContact(String jid) throws RemoteException {
        return null;
    }

    @Override
    public void loadTopContacts() throws RemoteException {
        // Runs in two synchronous steps: a version query, then the full list query only if the
        // version check does not return early. If either reply is missing or is an error, the
        // method returns and leaves local data as it was.
        JeLog.d(TAG, "Login process, loadTopContacts called");
        TopContactVersionQuery queryTopContactVersion = new TopContactVersionQuery();
        queryTopContactVersion.setTo("jeprivatecontact." + mConnection.getServiceName());
        IQ response1 = Utils.syncSendIQ(mConnection,
                queryTopContactVersion, IQ.Type.GET, 5000);
        // A null reply from syncSendIQ is treated the same as an error reply.
        if (response1 == null || response1.getType() == IQ.Type.ERROR) {
            JeLog.d(TAG, "queryTopContactVersion but response is null");
            return;
        }
        String newVersion = ((TopContactVersionQuery) response1).getVersion();
        String oldVersion = PrefUtils.getTopContactVersion(mService);
        JeLog.d(TAG, "TopContact version oldVersion " + oldVersion + " newVersion " + newVersion);
                
        boolean saveVersion = false;
        // Returns early only when both versions are non-empty and equal. The version is saved only
        // when both are non-empty and differ. For example, old "5" and new "7" reload the list and
        // store "7". An empty old version still reloads the list but stores nothing.
        if (!TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(oldVersion) && oldVersion.equals(newVersion)) {
            return;
        } else if (!TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(oldVersion) && !oldVersion.equals(newVersion)) {
            saveVersion = true;
        }
        TopContactsQuery queryTopContacts = new TopContactsQuery();
        queryTopContacts.setTo("jeprivatecontact." + mConnection.getServiceName());
        IQ response2 = Utils.syncSendIQ(mConnection,
                queryTopContacts, IQ.Type.GET, 10000);
        if (response2 == null || response2.getType() == IQ.Type.ERROR) {
            JeLog.d(TAG, "queryTopContacts but response is null");
            return;
        }
        queryTopContacts = (TopContactsQuery) response2;
        
        List<String> topContactFromServer = queryTopContacts.getJids();
        // The local store is cleared and refilled from the server list, so it ends up exactly
        // matching the server. Each server JID gets its flag set to true first.
        TopContactsHelper.getHelperInstance(mService).deleteAll();
        for (String jid : topContactFromServer) {
            PrefUtils.setTopContactFlag(mService, jid, true);
        }
        TopContactsHelper.getHelperInstance(mService).bulkInsert(topContactFromServer);
        // The new version is written only after the store has been refilled, so a failed list
        // query leaves the old version in place.
        if (saveVersion) {
            PrefUtils.setTopContactVersion(mService, newVersion);
        }
    }

    @Override
    public boolean addTopContacts(String jid) throws RemoteException {
        boolean result = true;
        TopContactsAdd packet = new TopContactsAdd();
        packet.setTo("jeprivatecontact." + mConnection.getServiceName());
        packet.setJid(jid);
        IQ response = Utils.syncSendIQWithRetry(mConnection, packet, IQ.Type.SET, 3, 10000);
        if (response == null || response.getType() == IQ.Type.ERROR) {
            result = false;
        } else {
            PrefUtils.setTopContactVersion(mService, String.valueOf(System.currentTimeMillis()));
            // beginBroadcast must always be paired with finishBroadcast. A RemoteException from
            // one listener is caught inside the loop, so the other listeners are still called.
            final int N = mTopContactListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    ITopContactsListener listener = mTopContactListeners
                            .getBroadcastItem(i);
                    try {
                        listener.onTopContactChanged();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            mTopContactListeners.finishBroadcast();
        }      
        return result;
    }

    @Override
    public boolean deleteTopContacts(String jid) throws RemoteException {
        // Result starts false and turns true only on a reply that is present and not an error.
        // Only then are the version and this JID's flag updated and listeners notified.
        boolean result = false;
        TopContactsDelete packet = new TopContactsDelete();
        packet.setTo("jeprivatecontact." + mConnection.getServiceName());
        packet.setJid(jid);
        IQ response = Utils.syncSendIQ(mConnection, packet, IQ.Type.SET, 30000);
        if (response != null && response.getType() != IQ.Type.ERROR) {
            PrefUtils.setTopContactVersion(mService, String.valueOf(System.currentTimeMillis()));
            PrefUtils.setTopContactFlag(mService, jid, false);
            result = true;

            // Same broadcast pattern as addTopContacts: each listener failure is caught
            // separately, and finishBroadcast closes the broadcast.
            final int N = mTopContactListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                ITopContactsListener listener = mTopContactListeners.getBroadcastItem(i);
                try {
                    listener.onTopContactChanged();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mTopContactListeners.finishBroadcast();
        }
        return result;
    }
}
