/*
 * Wraps a Smack XMPPConnection behind the IXmppConnection Binder stub, so clients in other
 * processes can connect, log in, register listeners and send queries to server components. Smack
 * connection events go through the inner ConnectionListenerAdapter, which turns stream errors into
 * the CONNECTION_CLOSE_ON_* codes, sets flags in shared preferences and broadcasts the code to
 * every registered IConnectionListener. connect must succeed before login. login authenticates
 * with credentials held by the connection, then fetches system properties, including the client
 * key, before it opens the per-user database. startLoginInBackground repeats connect and login
 * with a countdown between tries, then runs the time, ack-feature and tenement queries.
 * getTenement compares server department versions with local ones and writes the result into the
 * OrgUpdateList table.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.pktextension.GetSystemPropertyRequest;
import com.renlelia.qixin.pktextension.IsFirstLoginExt;
import com.renlelia.qixin.pktextension.IsForcePwdChangeExt;
import com.renlelia.qixin.pktextension.MessageAckFeature;
import com.renlelia.qixin.pktextension.OfflineMsgDisable;
import com.renlelia.qixin.pktextension.PasswordModifyExt;
import com.renlelia.qixin.pktextension.SrvTimeQueryExtension;
import com.renlelia.qixin.pktextension.TenementGet;
import com.renlelia.qixin.providers.DepartmentHelper;
import com.renlelia.qixin.providers.OrgUpdateListHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IConnectionListener;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ILoginListener;
import com.renlelia.qixin.service.aidl.IRoomManager;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.smack.ping.PingExtension;
import com.renlelia.qixin.ui.task.ChangeStatusTask;
import com.renlelia.qixin.ui.task.DownLoadTokenTask;
import com.renlelia.qixin.ui.task.GetChatRoomsTask;
import com.renlelia.qixin.utils.DepartmentTree;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionHelper;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;

/**
 * Every public override is reachable through Binder from other processes. mService must be a
 * CoreService, because the manager getters and startModulesBaseOnLogined cast it.
 */
public class XmppConnectionAdapter extends IXmppConnection.Stub {
    //return value for local using
    public static final int LOGIN_SUCC = 1;
    /**
     * login returns this only when the XMPPException message equals NOT_AUTHORIZED exactly. Every
     * other login failure gives LOGIN_FAIL_UNKNOWN.
     */
    public static final int LOGIN_FAIL_AUTH_FAILED = -1;
    public static final int LOGIN_FAIL_UNKNOWN = -2;

    /**
     * These codes go to IConnectionListener.connectionClosedOnError. A reason of 0 is sent when an
     * XMPPException has no stream error, or has a code or policy reason that none of the branches
     * match.
     */
    public static final int CONNECTION_CLOSE_ON_SERVER_CLOSE = 1;
    public static final int CONNECTION_CLOSE_ON_NETWORK_ERROR = 2;
    public static final int CONNECTION_CLOSE_ON_ACCOUNT_CONFLICT = 3;
    public static final int CONNECTION_CLOSE_ON_PASSWORD_BEEN_MODIFY = 4;
    public static final int CONNECTION_CLOSE_ON_ACCOUNT_DELETED = 5;
    public static final int CONNECTION_CLOSE_ON_ACCOUNT_STATUS_LIMITED = 6;
    public static final int CONNECTION_CLOSE_ON_COMPANY_DELETED = 7;
    public static final int CONNECTION_CLOSE_ON_COMPANY_STATUS_LIMITED = 8;
    public static final int CONNECTION_CLOSE_ON_RESOURCE_DELETED = 9;

    /**
     * This is compared with equals against the whole exception message, so any change in the
     * library's wording moves auth failures to LOGIN_FAIL_UNKNOWN.
     */
    private final String NOT_AUTHORIZED = "SASL authentication DIGEST-MD5 failed: not-authorized";

    /**
     * This is the XEP-0013 node whose disco#info form carries the count that
     * queryOfflineMessagesCount reads.
     */
    private static final String namespace = "http://jabber.org/protocol/offline";

    private static final String TAG = XmppConnectionAdapter.class.getSimpleName();

    private static final String ORGANALY_TAG = "OrgAnaly_" + TAG;

    /**
     * RemoteCallbackList drops a listener when its process dies. Every broadcast must be bracketed
     * by beginBroadcast and finishBroadcast, and starting a second broadcast on the same list
     * while one is open throws IllegalStateException.
     */
    private final RemoteCallbackList<IConnectionListener> mConnListeners =
            new RemoteCallbackList<>();
    private final RemoteCallbackList<ILoginListener> mLoginListeners =
            new RemoteCallbackList<>();

    private final Context mService;
    private final XMPPConnection mAdaptee;
    /**
     * login fills these three from the connection helper on each attempt that gets past its early
     * return.
     */
    private String mLoginUsername;
    private String mPassword;
    private String mResource;
    /**
     * This is the seconds countdown between background login attempts. The loop resets it to 6
     * after each wait, and offlineLoginImmediately sets it to 0 to cut the current wait short.
     */
    private int mOfflineLoginRemindSeconds = 6;
    /**
     * terminateOfflineLogin sets this to true and nothing in this class sets it back. After that,
     * the background loop stops at its next check, and any later startLoginInBackground call on
     * the same adapter returns without trying.
     */
    private boolean mIsTerminateOfflineLogin = false;

    /**
     * The constructor does no network work. Smack listeners are attached later, by connect and
     * login.
     */
    public XmppConnectionAdapter(Context service, XMPPConnection adaptee) {
        mAdaptee = adaptee;
        mService = service;
    }

    @Override
    public void addConnectionListener(IConnectionListener listen) throws RemoteException {
        // A null listener is ignored here and in the three methods below, so callers can pass null
        // without an exception.
        if (listen != null) {
            mConnListeners.register(listen);
        }
    }

    @Override
    public void removeConnectionListener(IConnectionListener listen) throws RemoteException {
        if (listen != null) {
            mConnListeners.unregister(listen);
        }
    }

    @Override
    public void addLoginListener(ILoginListener listen) throws RemoteException {
        if (listen != null) {
            mLoginListeners.register(listen);
        }
    }

    @Override
    public void removeLoginListener(ILoginListener listen) throws RemoteException {
        if (listen != null) {
            mLoginListeners.unregister(listen);
        }
    }

    @Override
    public void cleanupConnection() {
        JeLog.d(TAG, "Login process, cleanupConnection called");
        // This does nothing when the connection is not connected.
        if (mAdaptee.isConnected()) {
            XMPPConnectionHelper.cleanupConnection(mAdaptee);
        }
    }

    @Override
    public boolean disconnect() {
        // Listeners get didDisconnect even if the connection was already down, because the
        // broadcast does not depend on this check.
        if (mAdaptee.isConnected()) {
            mAdaptee.disconnect();
        }

        // This locks the adapter itself. The synchronized methods of ConnectionListenerAdapter
        // lock the inner object, so this block does not exclude them.
        synchronized (this) {
            JeLog.d(TAG, "didDisconnect");
            final int N = mConnListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IConnectionListener listener = mConnListeners.getBroadcastItem(i);
                if (listener != null) {
                    try {
                        listener.didDisconnect();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            mConnListeners.finishBroadcast();
        }

        // Every listener of both lists is dropped after a disconnect, so clients must register
        // again before they can receive later events. Unregistering inside the loop works because
        // getBroadcastItem reads the snapshot taken by beginBroadcast.
        int N = mConnListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            mConnListeners.unregister(mConnListeners.getBroadcastItem(i));
        }
        mConnListeners.finishBroadcast();
        N = mLoginListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            mLoginListeners.unregister(mLoginListeners.getBroadcastItem(i));
        }
        mLoginListeners.finishBroadcast();
        return true;
    }

    @Override
    public String getXmppUser() throws RemoteException {
        // Smack returns the full JID with its resource, or null when not logged in.
        return mAdaptee.getUser();
    }

    @Override
    public String getBareXmppUser() throws RemoteException {
        return StringUtils.parseBareAddress(mAdaptee.getUser());
    }

    @Override
    public String getServiceName() throws RemoteException {
        return mAdaptee.getServiceName();
    }

    @Override
    public boolean isConnected() {
        return mAdaptee.isConnected();
    }

    @Override
    public boolean isAuthentificated() {
        return mAdaptee.isAuthenticated();
    }

    @Override
    public void terminateOfflineLogin() {
        mIsTerminateOfflineLogin = true;
    }

    @Override
    public boolean connect(int pingIntervall) throws RemoteException {
        // An early return here skips adding a ConnectionListenerAdapter. Each fresh successful
        // connect adds one new adapter to the connection.
        if (mAdaptee.isConnected()) {
            JeLog.d(TAG, "Already connected, return true directly!");
            return true;
        }

        try {
            // The interval is passed to the helper unchanged. The background login loop passes -1.
            XMPPConnectionHelper.connect(mAdaptee, pingIntervall);
            if (isConnected()) {
                // The Smack listener is added only when the helper leaves the connection
                // connected.
                mAdaptee.addConnectionListener(new ConnectionListenerAdapter());
            }
        } catch (XMPPException e) {
            if (e != null && e.getXMPPError() != null
                    && e.getXMPPError().getCondition() != null) {
                JeLog.e(TAG, "Error while connecting: " + e.getXMPPError().getCondition());
            }

            // Both an XMPPException and an IllegalStateException end with false. The error
            // condition is logged only when the exception carries one.
            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public int login() throws RemoteException {
        // If the connection is already authenticated, this returns 1, which equals LOGIN_SUCC,
        // without running any login step and without notifying listeners.
        if (mAdaptee.isConnected() && mAdaptee.isAuthenticated()) {
            JeLog.d(TAG, "Already authenticated, return true directly!");
            return 1;
        }

        // Disco features and the ping reply listener are registered before authenticating, so they
        // are in place for the new session.
        initFeatures();

        PacketFilter pingFilter = new PacketTypeFilter(PingExtension.class);
        mAdaptee.addPacketListener(new PingListener(), pingFilter);

        try {
            // The credentials and resource come from the connection helper, not from the caller,
            // so they must have been set there before login is called.
            mLoginUsername = XMPPConnectionHelper.getUsername(mAdaptee);
            mPassword = XMPPConnectionHelper.getPassword(mAdaptee);
            mResource = XMPPConnectionHelper.getResource(mAdaptee);
            JeLog.d(TAG, "Login process, try to login, username:" + this.mLoginUsername
                    + ", pwd:" + Utils.logPrintText(mPassword) + ", res:" + mResource);
            mAdaptee.login(mLoginUsername, mPassword , mResource);
            // The full JID is saved right after authentication succeeds.
            SharePrefUtils.saveXMPPUserToPreference(mService, mAdaptee.getUser());

            String username = StringUtils.parseName(mAdaptee.getUser());
            String domain = StringUtils.parseServer(mAdaptee.getUser());
            String userDataIdentification = username + "_" + domain;

            PrefUtils.createUserPref(mService, userDataIdentification);

            Log.d(TAG, "Xmpp called");

            // This must run before createUserDB, because it sets JeApplication.mClientKey, which
            // is passed as the database key. If the property query fails, mClientKey keeps
            // whatever value it held before.
            getClientKey();

            // The XMPP session is already authenticated at this point. A database failure still
            // returns LOGIN_FAIL_UNKNOWN and leaves listeners without a logined call.
            if (!UserDataProvider.createUserDB(mService, userDataIdentification, JeApplication.mClientKey)) {
                return LOGIN_FAIL_UNKNOWN;
            }
            // The last-login time is recorded only after both authentication and database creation
            // have succeeded.
            PrefUtils.saveLastLoginTime(mService, new Date().getTime());
        } catch (XMPPException e) {
            e.printStackTrace();
            JeLog.e(TAG, "login fail, ex msg: " + Log.getStackTraceString(e));
            // Only an exact NOT_AUTHORIZED message notifies listeners, with authFailed. Every
            // other XMPPException returns silently.
            if (e != null && e.getMessage() != null
                    && e.getMessage().equals(NOT_AUTHORIZED)) {
                final int N = mLoginListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    ILoginListener listener = mLoginListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.authFailed();
                        } catch (RemoteException re) {
                            e.printStackTrace();
                        }
                    }
                }
                mLoginListeners.finishBroadcast();
                return LOGIN_FAIL_AUTH_FAILED;
            } else {
                return LOGIN_FAIL_UNKNOWN;
            }
        }

        // Listeners receive logined here. When login runs from startLoginInBackground,
        // fireLoginedListeners then broadcasts logined again.
        final int N = mLoginListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            ILoginListener listener = mLoginListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.logined();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mLoginListeners.finishBroadcast();
        return LOGIN_SUCC;
    }

    private void initFeatures() {
        // If no manager is registered yet, the constructor creates one and binds it to this
        // connection.
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(mAdaptee);
        if (sdm == null) {
            sdm = new ServiceDiscoveryManager(mAdaptee);
        }

        // These entries advertise disco#info, entity caps, user avatar (XEP-0084), user nickname
        // (XEP-0172) and XMPP ping (XEP-0199). The +notify entries ask for PEP notifications on
        // those nodes.
        sdm.addFeature("http://jabber.org/protocol/disco#info");
        sdm.addFeature("http://jabber.org/protocol/caps");

        sdm.addFeature("urn:xmpp:avatar:metadata");
        sdm.addFeature("urn:xmpp:avatar:metadata+notify");
        sdm.addFeature("urn:xmpp:avatar:data");

        sdm.addFeature("http://jabber.org/protocol/nick");
        sdm.addFeature("http://jabber.org/protocol/nick+notify");
        sdm.addFeature("urn:xmpp:ping");
    }

    private boolean prepare() {
        // This is true only when the connection is both authenticated and connected.
        return (mAdaptee.isAuthenticated() && mAdaptee.isConnected());
    }

    private void discoverServerFeatures() {
        try {
            ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(mAdaptee);
            // This sends a disco#info request to the service domain itself. An XMPPException is
            // printed and swallowed.
            DiscoverInfo info = sdm.discoverInfo(mAdaptee.getServiceName());
            Iterator<DiscoverInfo.Identity> itor = info.getIdentities();
            while (itor.hasNext()) {
                DiscoverInfo.Identity identity = itor.next();

                if ("pubsub".equals(identity.getCategory())) {
                    if ("pep".equals(identity.getType())) {
                    }
                }
            }
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    /**
     * get msg ack feature
     */
    @Override
    public void getMsgAckFeature() throws RemoteException {
        JeLog.d(TAG, "Login process, getMsgAckFeature called");
        MessageAckFeature messageAckFeature = new MessageAckFeature();
        // The request goes to the "jemessage." component of the service domain, for example
        // "jemessage.example.com". The reply is not read.
        messageAckFeature.setTo("jemessage." + mAdaptee.getServiceName());
        // The query is sent synchronously, with a 5000 ms timeout.
        Utils.syncSendIQ(mAdaptee, messageAckFeature, IQ.Type.GET, 5000L);
    }

    /**
     * 获取服务器端时间，计算时间与服务器时间的偏移量
     */
    @Override
    public void getTimeExtension() throws RemoteException {
        JeLog.d(TAG, "Login process, getTimeExtension called");
        SrvTimeQueryExtension getTimeExtension = new SrvTimeQueryExtension();
        getTimeExtension.setType(IQ.Type.GET);
        getTimeExtension.setFrom(mAdaptee.getUser());
        getTimeExtension.setTo("jeutils." + mAdaptee.getServiceName());

        IQ iQ = Utils.syncSendIQ(mAdaptee, getTimeExtension, IQ.Type.GET, 5000L);
        if (iQ != null) {
            // An error reply stores an offset of 0. A null reply, meaning no answer, and a
            // ParseException both leave the stored offset unchanged.
            if (iQ.getType().toString().equals("error")) {
                PrefUtils.saveTimeOffsetToPreference(mService, 0L);
            } else {
                getTimeExtension = (SrvTimeQueryExtension) iQ;
                // The server time is parsed as UTC with millisecond precision and a literal Z
                // suffix. English locale keeps parsing independent of the device language.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        Locale.ENGLISH);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                String time = getTimeExtension.getDate();

                try {
                    Date d = df.parse(time);
                    // The offset is server time minus local time: if the server clock is 1500 ms
                    // ahead, 1500 is stored. The round-trip delay is not subtracted.
                    long offset = d.getTime() - (new Date().getTime());
                    PrefUtils.saveTimeOffsetToPreference(mService, offset);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 同步企业部门信息
     */
    @Override
    public void getTenement(int requestType) throws RemoteException {
        JeLog.d(ORGANALY_TAG, ">>> getTenement called");

        // 1. get all depart versions, save version map 1;
        // 2. query server tenement info, save version map 2
        // 3. analysis two version maps, add, delete, update department, save result to OrgUpdateList

        TenementGet packet = new TenementGet();
        // Department lists are requested for every tenement, in contrast to getTenementByTid,
        // which turns them off.
        packet.setIncludeDeps(true);
        packet.setType(IQ.Type.GET);
        packet.setTo("jeorganization." + mAdaptee.getServiceName());

        // The request is retried up to 3 times, with 30000 passed as the per-try timeout value.
        IQ iQ = Utils.syncSendIQWithRetry(mAdaptee, packet, IQ.Type.GET, 3, 30000);
        // A missing, error or unexpected reply is reported to the connection as an error, and no
        // local table is touched.
        if (iQ == null || iQ.getType() == IQ.Type.ERROR
                || !(iQ instanceof TenementGet)) {
            JeLog.d(TAG, "getTenement fail with retry 3");
            XMPPConnectionHelper.notifyConnectionError(mAdaptee, new Exception("getTenement error"));
        } else {
            long t1 = System.currentTimeMillis();

            packet = (TenementGet) iQ;

            // newDepartMap maps gid to version from the server, and oldDepartmentMap maps gid to
            // version stored locally. departStatusMap holds the diff result, and departCacheMap
            // keeps each server Department so its row fields can be bound later.
            HashMap<String, String> newDepartMap = new HashMap<>();
            HashMap<String, String> oldDepartmentMap = new HashMap<>();
            HashMap<String, Integer> departStatusMap = new HashMap<>();
            HashMap<String, Department> departCacheMap = new HashMap<>();
            DepartmentTree tree = new DepartmentTree();

            // The local versions are copied into a new map, because the diff below removes entries
            // from it.
            oldDepartmentMap.putAll(DepartmentHelper
                    .getHelperInstance(mService).getAllVersions());

            long t101 = System.currentTimeMillis();
            JeLog.d(ORGANALY_TAG, "[101] getAllVersions, time exhaust: " + (t101 - t1) + "ms");

            SQLiteDatabase db = UserDataProvider.getHelperInstance(mService).getWritableDatabase();
            // The seven placeholders bind, in order: gid, status, tid, pid, name, sortnum and
            // version.
            String insertOrgUpdateSql = "insert into "
                    + "OrgUpdateList" + "("
                    + "gid" + ","
                    + "status" + ","
                    + "tid" + ","
                    + "pid" + ","
                    + "name" + ","
                    + "sortnum" + ","
                    + "version" + ") values (?,?,?,?,?,?,?)";
            String clearOrgUpdateSql = new StringBuffer("delete from ")
                    .append("OrgUpdateList").toString();
            // Resetting sqlite_sequence restarts OrgUpdateList's AUTOINCREMENT ids, so each sync
            // numbers its rows from 1 again.
            String resetOrgUpdateSql = new StringBuffer("update ")
                    .append("sqlite_sequence")
                    .append(" set ").append("seq").append(" = 0 where ")
                    .append("name").append(" = '")
                    .append("OrgUpdateList").append("';").toString();
            // One compiled statement is reused for every row, and its bindings are cleared before
            // each one.
            SQLiteStatement insertOrgUpdateStmt = db.compileStatement(insertOrgUpdateSql);
            // This counts root departments across all active tenements in reply order. Two roots
            // in the first tenement get 0 and 1, and the next tenement's first root gets 2.
            int tenementSort = 0; // for department sort number

            List<Tenement> tenements = packet.getTenements();
            // The free-user flag depends on the raw list, so a reply that holds only inactive
            // tenements still counts as non-free.
            if (tenements.isEmpty()) {
                PrefUtils.setFreeUser(mService, true);
            } else {
                PrefUtils.setFreeUser(mService, false);
            }
            // The voice gateway flag is reset first, so it ends up true only if at least one
            // active tenement enables it.
            PrefUtils.saveIsVoiceGatawayEnabledToPreferece(mService, false);
            for (Tenement tenement : tenements) {
                // Departments of an inactive tenement never enter newDepartMap, so any local
                // copies of them are marked deleted, with status 2.
                if (tenement.getStatus().equals("inactive")) {
                    continue;
                }

                TenementHelper.getHelperInstance(mService)
                               .addORupdateTenement(tenement);

                if (tenement.isVoiceGatewayEnable()) {
                    PrefUtils.saveIsVoiceGatawayEnabledToPreferece(mService, true);
                }

                List<Department> departments = tenement.getDepartmentList();
                for (Department department : departments) {
                    // If the same gid appears twice, the later department overwrites the earlier
                    // one in both maps.
                    newDepartMap.put(department.getID(), department.getVersion());

                    departCacheMap.put(department.getID(), department);

                    // Only departments with an empty parent ID get a sort number here. Child
                    // departments keep the sortnum the server sent.
                    if (TextUtils.isEmpty(department.getParentID())) {
                        department.setSortnum(tenementSort++);
                    }

                    tree.insert(department);
                }
            }

            // status: 0 unchanged, 1 added, 2 deleted, 3 updated
            Iterator<String> iterator = newDepartMap.keySet().iterator();
            String gid;
            String version;
            // For example, old {A:v1, B:v1, C:v1} and new {A:v1, B:v2, D:v1} give A status 0, B
            // status 3 and D status 1, and the later loop gives C status 2.
            while (iterator.hasNext()) {
                gid = iterator.next();
                version = oldDepartmentMap.get(gid);
                // A local row whose stored version is empty is also treated as newly added.
                if (TextUtils.isEmpty(version)) {
                    //does not exists
                    departStatusMap.put(gid, 1);
                    continue;
                }

                //diff old version and new version
                if (!version.equals(newDepartMap.get(gid))) {
                    // Any difference in the version string counts as an update. Versions are not
                    // compared for order.
                    departStatusMap.put(gid, 3);
                } else {
                    //set 0, means does not need to update
                    departStatusMap.put(gid, 0);
                }

                // Removing matched gids leaves oldDepartmentMap holding only departments that are
                // absent from the server reply.
                oldDepartmentMap.remove(gid);
            }

            //oldDepartmentMap remained should be deleted department
            iterator = oldDepartmentMap.keySet().iterator();
            // Every gid left over is marked deleted.
            while (iterator.hasNext()) {
                gid = iterator.next();
                departStatusMap.put(gid, 2);
            }

            long t102 = System.currentTimeMillis();
            JeLog.d(ORGANALY_TAG, "[1] Analysis Tenements,"
                    + " time exhaust: " + (t102 - t101) + "ms");

            // The clear, the sequence reset and all inserts commit together. OrgUpdateList
            // therefore holds either the complete new diff or its earlier contents.
            db.beginTransaction();
            db.execSQL(clearOrgUpdateSql);
            db.execSQL(resetOrgUpdateSql);

            try {
                iterator = departStatusMap.keySet().iterator();
                while (iterator.hasNext()) {
                    gid = iterator.next();

                    Department department = departCacheMap.get(gid);

                    // Clearing the bindings stops values from the previous row from leaking into a
                    // row that binds fewer columns.
                    insertOrgUpdateStmt.clearBindings();
                    insertOrgUpdateStmt.bindString(1, gid);
                    insertOrgUpdateStmt.bindLong(2, departStatusMap.get(gid));
                    // A deleted department has no server Department, so its row gets only gid and
                    // status, and the other columns are left unbound.
                    if (department != null) {
                        insertOrgUpdateStmt.bindString(3, department.getTid());
                        insertOrgUpdateStmt.bindString(4, department.getParentID());
                        insertOrgUpdateStmt.bindString(5, department.getName());
                        insertOrgUpdateStmt.bindLong(6, department.getSortnum());
                        insertOrgUpdateStmt.bindString(7, department.getVersion());
                    }
                    insertOrgUpdateStmt.executeInsert();
                }

                // Without this call, endTransaction rolls back every insert.
                db.setTransactionSuccessful();
            } finally {
                // The statement is closed before the transaction ends, on both the success path
                // and the exception path.
                insertOrgUpdateStmt.close();
                db.endTransaction();

            }

            long t2 = System.currentTimeMillis();
            JeLog.d(ORGANALY_TAG, "[2] update OrgUpdateList,"
                    + " time exhaust: " + (t2 - t102) + "ms");

            // The following steps run only after the OrgUpdateList transaction has ended.
            // deleteDepartments receives only the context, so it works from stored data.
            DepartOrganization.deleteDepartments(mService);

            long t3 = System.currentTimeMillis();
            JeLog.d(ORGANALY_TAG, "[3] clear deleted departments,"
                    + " time exhaust: " + (t3 - t2) + "ms");

            // The sort order comes from the DepartmentTree built from the departments of active
            // tenements.
            DepartOrganization.updateDepartmentSort(mService, tree.getSortDepartments());

            long t4 = System.currentTimeMillis();
            JeLog.d(ORGANALY_TAG, "[4] updateDepartmentSort,"
                    + " time exhaust: " + (t4 - t3) + "ms");

            // Top department names are refreshed after the sort has been written.
            DepartmentHelper.getHelperInstance(mService).updateTopDepartmentName();

            long t5 = System.currentTimeMillis();
            JeLog.d(ORGANALY_TAG, "[5] updateTopDepartmentName,"
                    + " time exhaust: " + (t5 - t4) + "ms");

            // The maps are cleared once the database work no longer needs them.
            oldDepartmentMap.clear();
            newDepartMap.clear();
            departStatusMap.clear();
            departCacheMap.clear();

            // A full dataBaseSync runs only when OrgUpdateListHelper reports that local updates
            // are pending.
            if (OrgUpdateListHelper.getHelperInstance(mService).needLocalUpdate(null)) {
                DepartOrganization.dataBaseSync(mService);
            }

            long t6 = System.currentTimeMillis();
            JeLog.d(ORGANALY_TAG, "<<< getTenements,"
                    + " total time exhaust: " + (t6 - t1) + "ms");
        }
    }

    @Override
    public Tenement getTenementByTid(String tid) throws RemoteException {
        // This returns null when there is no reply, an error reply, an unexpected type or an empty
        // tenement list.
        Tenement tenement = null;

        TenementGet packet = new TenementGet();
        packet.setTid(tid);
        // Department lists are left out, so only tenement data comes back.
        packet.setIncludeDeps(false);
        packet.setType(IQ.Type.GET);
        packet.setTo("jeorganization." + mAdaptee.getServiceName());

        IQ iQ = Utils.syncSendIQWithRetry(mAdaptee, packet,
                IQ.Type.GET, 3, 20000);
        // This uses the same retry count as getTenement, with 20000 as the per-try timeout value.
        if (iQ != null && iQ.getType() != IQ.Type.ERROR
                && (iQ instanceof TenementGet)) {
            List<Tenement> tenements = ((TenementGet) iQ).getTenements();
            if (tenements != null && !tenements.isEmpty()) {
                tenement = tenements.get(0);
            }
        }

        return tenement;
    }

    @Override
    public void setUser(String user) throws RemoteException {
        XMPPConnectionHelper.setUser(mAdaptee, user);
    }

    /**
     * This answers server pings, which are registered for in login, so the server keeps the
     * session open.
     */
    private class PingListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof PingExtension) {
                JeLog.d(TAG, "Ping recv from server, reply it");
                PingExtension p = (PingExtension) packet;
                // Only GET pings are answered. The reply is a RESULT addressed to the sender with
                // the same packet ID, as XEP-0199 expects.
                if (p.getType() == IQ.Type.GET) {
                    PingExtension ping = new PingExtension();
                    ping.setType(IQ.Type.RESULT);
                    ping.setTo(p.getFrom());
                    ping.setPacketID(p.getPacketID());
                    mAdaptee.sendPacket(ping);
                }
            }
        }
    }

    /**
     * This relays Smack connection events to the remote IConnectionListener list.
     * connectionClosedOnError also classifies the cause and sets preference flags first.
     */
    private class ConnectionListenerAdapter implements ConnectionListener {
        public ConnectionListenerAdapter() {
        }

        @Override
        public synchronized void connectionClosed() {
            JeLog.d(TAG, "connectionClosed");
            // This broadcast is for a normal close. Error closes go through
            // connectionClosedOnError.
            final int N = mConnListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IConnectionListener listener = mConnListeners.getBroadcastItem(i);
                if (listener != null) {
                    try {
                        listener.connectionClosed();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            mConnListeners.finishBroadcast();
        }

        @Override
        public synchronized void connectionClosedOnError(Exception exception) {
            JeLog.d(TAG, "connectionClosedOnError");

            StreamError error;
            // The reason stays 0 for an XMPPException that has no stream error or an unmatched
            // code.
            int reason = 0;
            // Any exception that is not an XMPPException counts as a network error.
            if (exception instanceof XMPPException) {
                XMPPException xmppEx = (XMPPException) exception;
                error = xmppEx.getStreamError();

                if (error != null) {
                    JeLog.d(TAG, "connect Closed, error is : " + error.getCode()
                            + " , reason is : " + (error.getReason() == null ? "" : error.getReason()));

                    // A conflict means the server ended this session for another login of the same
                    // account. The conflict flag and the logout flag are both set.
                    if ("conflict".equals(error.getCode())) {
                        reason = XmppConnectionAdapter.CONNECTION_CLOSE_ON_ACCOUNT_CONFLICT;
                        JeLog.d(TAG, "other terminal use this account to login, so kick us out!");
                        SharePrefUtils.saveConflictFlagPreferece(mService, true);//设置被踢状态
                        SharePrefUtils.saveLogoutFlagPreferece(mService, true); //设置退出状态
                    } else if ("not-authorized".equals(error.getCode())) {
                        // The stored password is cleared and the password-changed flag is set, so
                        // the old password is not used again.
                        reason = XmppConnectionAdapter.CONNECTION_CLOSE_ON_PASSWORD_BEEN_MODIFY;
                        JeLog.d(TAG, "Other terminal changed the password, so kick us out!");
                        SharePrefUtils.clearPasswordPreferece(mService);
                        SharePrefUtils.savePasswordBeenModifyFlag(mService, true);//设置密码修改状态
                        SharePrefUtils.saveLogoutFlagPreferece(mService, true);//设置退出状态
                    } else if ("server_close_stream".equals(error.getCode())) {
                        // A server stream close sets no preference flags.
                        reason = XmppConnectionAdapter.CONNECTION_CLOSE_ON_SERVER_CLOSE;
                    } else if ("policy-violation".equals(error.getCode())) {
                        // The reason text picks the code. Only the userDeleted and resourceLimited
                        // reasons set extra flags, and the logout flag below is set for every
                        // policy-violation, even one with an unmatched reason.
                        if ("userDeleted".equals(error.getReason())) {
                            reason = CONNECTION_CLOSE_ON_ACCOUNT_DELETED;
                            SharePrefUtils.clearPasswordPreferece(mService);
                            SharePrefUtils.saveAccDeletedPreferece(mService, true);//设置帐号删除状态
                        } else if ("userStatusLimited".equals(error.getReason())) {
                            reason = CONNECTION_CLOSE_ON_ACCOUNT_STATUS_LIMITED;
                        } else if ("companyDeleted".equals(error.getReason())) {
                            reason = CONNECTION_CLOSE_ON_COMPANY_DELETED;
                        } else if ("companyStatusLimited".equals(error.getReason())) {
                            reason = CONNECTION_CLOSE_ON_COMPANY_STATUS_LIMITED;
                        } else if ("resourceLimited".equals(error.getReason())) {
                            reason = CONNECTION_CLOSE_ON_RESOURCE_DELETED;
                            SharePrefUtils.saveResourceLimitedFlag(mService, true);
                            SharePrefUtils.savePolicyViolationText(mService, error.getText());
                        }

                        //设置退出状态
                        SharePrefUtils.saveLogoutFlagPreferece(mService, true);
                    }
                }
            } else {
                // This branch covers any exception other than an XMPPException, for example a
                // socket failure.
                reason = XmppConnectionAdapter.CONNECTION_CLOSE_ON_NETWORK_ERROR;
            }

            JeLog.d(TAG, "connectionClosedOnError, reason: " + reason);

            // The reason is sent after all preference flags are written, so listeners can read
            // those flags in their handler.
            final int N = mConnListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IConnectionListener listener = mConnListeners.getBroadcastItem(i);
                if (listener != null) {
                    try {
                        listener.connectionClosedOnError(reason);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            mConnListeners.finishBroadcast();

            JeLog.d(TAG, "connectionClosedOnError finish");
        }

        @Override
        public synchronized void reconnectingIn(int seconds, int tries) {
            JeLog.d(TAG, "reconnectingIn " + seconds + " seconds");
            final int N = mConnListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IConnectionListener listener = mConnListeners.getBroadcastItem(i);
                if (listener != null) {
                    try {
                        listener.reconnectingIn(seconds, tries);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            mConnListeners.finishBroadcast();
        }

        @Override
        public synchronized void reconnectionFailed(Exception exception) {
            JeLog.d(TAG, "reconnectionFailed");
            final int N = mConnListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IConnectionListener listener = mConnListeners.getBroadcastItem(i);
                if (listener != null) {
                    try {
                        listener.reconnectionFailed();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            mConnListeners.finishBroadcast();
        }

        @Override
        public void reconnectionSuccessful() {
            JeLog.d(TAG, "reconnectionSuccessful");
            final int N = mConnListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IConnectionListener listener = mConnListeners.getBroadcastItem(i);
                if (listener != null) {
                    try {
                        listener.reconnectionSuccessful();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            mConnListeners.finishBroadcast();
        }
    }

    /**
     * This ends the current wait within about one second. The next failed attempt still waits the
     * full 6 seconds again.
     */
    public synchronized void offlineLoginImmediately() {
        mOfflineLoginRemindSeconds = 0;
    }

    @Override
    public void startLoginInBackground(final int nLoginStatus) {
        JeLog.d(TAG, "start to loginInBackground");
        // The attempts run on ShareExecutorService, so the binder call returns at once.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // There is a 100 ms pause before the first attempt.
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // The terminate flag is checked only here. A termination during a countdown takes
                // effect when that countdown ends.
                while (!mIsTerminateOfflineLogin) {
                    try {
                        // login runs only if connect returned true. Comparing with 1 matches
                        // LOGIN_SUCC, and an already authenticated connection also returns 1.
                        if (connect(-1) && login() == 1) {
                            long startTime = System.currentTimeMillis();
                            // After a successful login, the steps run in this order: modules and
                            // listeners, server time offset, ack feature, then tenement sync.
                            fireLoginedListeners(nLoginStatus);
                            getTimeExtension();
                            getMsgAckFeature();
                            getTenement(Tenement.TYPE_NOT_LOAD_DB);
                            JeLog.d(TAG, "loginInBackground spend time : " + (System
                                    .currentTimeMillis() - startTime));
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // Starting from 6, listeners receive loginingIn with 5, 4, 3, 2, 1 and 0, one
                    // value per second, and then the next attempt begins.
                    while (mOfflineLoginRemindSeconds > 0) {
                        try {
                            Thread.sleep(1000);
                            // This re-check keeps the count from going below 0 if
                            // offlineLoginImmediately zeroed it during the sleep.
                            if (mOfflineLoginRemindSeconds > 0) {
                                --mOfflineLoginRemindSeconds;
                            }

                            // An IllegalStateException from an overlapping broadcast on
                            // mLoginListeners is caught below, so the countdown keeps running.
                            final int N = mLoginListeners.beginBroadcast();
                            for (int i = 0; i < N; i++) {
                                ILoginListener listener = mLoginListeners.getBroadcastItem(i);
                                if (listener != null) {
                                    try {
                                        listener.loginingIn(mOfflineLoginRemindSeconds);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            mLoginListeners.finishBroadcast();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e){
                            e.printStackTrace();
                        }
                    }

                    // The countdown is restored before the next attempt, so every failed attempt
                    // waits the full time again.
                    mOfflineLoginRemindSeconds = 6;
                }
            }
        };

        // ShareExecutorService.execute receives the whole retry loop as one task.
        ShareExecutorService.execute(r);
    }

    @Override
    public void notifyConnectionError(String str) {
        // The text is wrapped in a plain Exception, and the helper reports it as a connection
        // error, just as getTenement does on failure.
        XMPPConnectionHelper.notifyConnectionError(mAdaptee, new Exception(str));
    }

    @Override
    public void fireLoginedListeners(int nLoginStatus) {
        JeLog.d(TAG, "fireLoginedListeners begin");
        // Modules start before listeners are told about the login.
        startModulesBaseOnLogined(nLoginStatus);

        // Only status 12 activates the SIP account. Every other value skips it.
        if (nLoginStatus == 12) {
            ((CoreService)mService).mSipPhoneManager.activeSipAccount();
        }

        // Every registered login listener gets logined after the modules have started.
        final int N = mLoginListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            ILoginListener listener = mLoginListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.logined();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mLoginListeners.finishBroadcast();
        JeLog.d(TAG, "fireLoginedListeners end");
    }

    @Override
    public int modifyPwd(String oldPassword, String newPassword) throws RemoteException {
        // The request goes to the "jeprivacy." component of the service domain.
        PasswordModifyExt request = new PasswordModifyExt(oldPassword, newPassword);
        request.setTo("jeprivacy" + "." + mAdaptee.getServiceName());

        // No timeout argument is passed here, so Utils.syncSendIQ uses its own default.
        IQ iQ = Utils.syncSendIQ(mAdaptee, request, IQ.Type.SET);
        if (iQ == null) {
            return 0;
        } else {
            // The return codes are: 0 for no reply, 1 for success, 2 for an unmatched error, and 3
            // to 7 for specific conditions. For example, "not-allowed" gives 4.
            if (iQ.getType() == IQ.Type.ERROR) {
                String error = iQ.getError().getCondition();
                // The condition string selects the code, so each condition the server can send
                // must have a branch here or it falls into the code 2 branch.
                if (error.equals("item-not-found")) {
                    return 3;
                } else if (error.equals("not-allowed")) {
                    return 4;
                } else if (error.equals("not-authorized")) {
                    return 5;
                } else if (error.equals("internal-server-error")) {
                    return 6;
                } else if (error.equals("not-acceptable")) {
                    // For a "not-acceptable" error, the server's message is saved for the caller
                    // to read before 7 is returned.
                    String msg = iQ.getError().getMessage();
                    SharePrefUtils.savePwdCheckResult(mService, msg);
                    return 7;
                } else {
                    return 2;
                }
            } else {
                return 1;
            }
        }
    }

    @Override
    public boolean queryIsFirstLogin() throws RemoteException {
        boolean result = false;

        IsFirstLoginExt request = new IsFirstLoginExt();
        request.setTo("jeprivacy" + "." + mAdaptee.getServiceName());

        // No reply, an error or an unexpected reply type all give false.
        IQ iQ = Utils.syncSendIQ(mAdaptee, request, IQ.Type.GET);
        if (iQ == null || iQ.getType() == IQ.Type.ERROR) {
            result = false;
        } else {
            // The result is the reply's isChanged value, and is false only when the reply has some
            // other type.
            if (iQ instanceof IsFirstLoginExt) {
                result =  ((IsFirstLoginExt) iQ).isChanged();
            }
        }

        return result;
    }

    @Override
    public boolean queryIsForcePwdChange() {
        boolean result = false;

        IsForcePwdChangeExt request = new IsForcePwdChangeExt();
        request.setTo("jeprivacy" + "." + mAdaptee.getServiceName());

        // The query uses a 3000 ms timeout. Any failure gives false, so a forced change is not
        // reported when the server is unreachable.
        IQ iQ = Utils.syncSendIQ(mAdaptee, request, IQ.Type.GET, 3000L);
        if (iQ == null || iQ.getType() == IQ.Type.ERROR) {
            result = false;
        } else {
            if (iQ instanceof IsForcePwdChangeExt) {
                result = ((IsForcePwdChangeExt)iQ).isForce();
                if (result) {
                    //保存限制信息
                    String msg = ((IsForcePwdChangeExt) iQ).getText();
                    // This writes to the same preference as modifyPwd's "not-acceptable" message,
                    // so later reads get whichever was written last.
                    SharePrefUtils.savePwdCheckResult(mService, msg);
                }
            }
        }
        return result;
    }

    @Override
    public String getSystemProperty(String property) throws RemoteException {
        // This returns an empty string if the query fails or the reply has an unexpected type.
        String strResult = "";

        GetSystemPropertyRequest request = new GetSystemPropertyRequest();
        // The requested property is added with an empty value, and the reply carries the actual
        // value.
        request.addProperty(property, "");
        request.setTo("jeprivacy" + "." + mAdaptee.getServiceName());

        IQ iQ = Utils.syncSendIQ(mAdaptee, request, IQ.Type.GET, 5000L);
        // A failed query leaves strResult empty.
        if (iQ == null || iQ.getType() == IQ.Type.ERROR) {

        } else {
            if (iQ instanceof GetSystemPropertyRequest) {
                strResult = ((GetSystemPropertyRequest) iQ).getProperty(property);
            }
        }

        return strResult;
    }

    public void getSystemProperty(List<String> properties) throws RemoteException {

        // All names are sent in one request, so a single reply sets every value.
        GetSystemPropertyRequest request = new GetSystemPropertyRequest();
        request.addPropertys(properties);
        request.setTo("jeprivacy" + "." + mAdaptee.getServiceName());

        // The query uses a 10000 ms timeout. If it fails, neither the preferences nor mClientKey
        // change.
        IQ iQ = Utils.syncSendIQ(mAdaptee, request, IQ.Type.GET, 10000L);
        if (iQ == null || iQ.getType() == IQ.Type.ERROR) {

        } else {
            if (iQ instanceof GetSystemPropertyRequest) {
                // Every key in the reply is handled, even one that was not requested.
                Map<String, String> map = ((GetSystemPropertyRequest) iQ).getPropertys();
                Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    // the client secret key is never written to the log
                    String logValue = entry.getKey().equals("client.secretKey") ? "***" : entry.getValue();
                    Log.d(TAG, "Key = " + entry.getKey() + ", Value = " + logValue);
                    if (entry.getKey().equals("client.secretKey")) {
                        // The key is kept in the static JeApplication.mClientKey, where login
                        // reads it when it creates the user database.
                        JeApplication.mClientKey =  entry.getValue();
                    } else {
                        // Every other property is saved in preferences under its own key.
                        PrefUtils.saveSystemPropertyToPreference(mService, entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    private void getClientKey() throws RemoteException {
        // These names are fetched during login, before the user database is created.
        List<String> list = new ArrayList<String> ();
        list.add("client.secretKey");
        list.add("plugin.eim.virtualFS.offline.maxUploadFileSize");
        list.add("plugin.eim.virtualFS.chatRoomShared.maxUploadFileSize");
        list.add("client.secretKey");
        list.add("client.oauth.userIdentify");
        list.add("client.eim.virtualFS.mobile.wifiNoticeFileSize");

        // This calls the list overload, which stores the key and the other values itself.
        getSystemProperty(list);
    }

    void updateTenementIconAsyncTask(String tid, String avatarUrl) {
    }

    public void  startModulesBaseOnLogined(int nLoginStatus){
        // Any exception is printed and swallowed, so a failure in an earlier step skips every
        // later one without reaching the caller.
        if (null != mService) {
            try {
                ((CoreService)mService).mCallerDisplayManager.startTelephoneListen();
                ((CoreService)mService).mSipPhoneManager.getPrivacySipConfig();
                ((CoreService)mService).mAppManager.getAllAppInfos();
                // ChangeStatusTask runs with three null parameters on the task's default executor.
                ChangeStatusTask changeStatusTask = new ChangeStatusTask
                        (((CoreService)mService).mUserManager);
                changeStatusTask.execute(null, null, null);

                DownLoadTokenTask downLoadTokenTask = new DownLoadTokenTask(
                        (CoreService) mService, mService);
                // The token task and the chat-room task each get a separate new cached thread
                // pool.
                downLoadTokenTask.executeOnExecutor(Executors.newCachedThreadPool());

                new GetChatRoomsTask(mService, (CoreService) mService)
                        .executeOnExecutor(Executors.newCachedThreadPool());
            } catch (IllegalArgumentException e){
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    // The older screens reach the managers through the connection; they are CoreService's.

    @Override
    public boolean isDidLogin() {
        // This reflects only Smack's authenticated state. It is not the result of any login call.
        return isAuthentificated();
    }

    @Override
    public IContactManager getContactManager() {
        // This getter, like the three below it, throws ClassCastException if mService is not a
        // CoreService.
        return ((CoreService) mService).mContactManager;
    }

    @Override
    public IVcardManager getVcardManager() {
        return ((CoreService) mService).mVcardManager;
    }

    @Override
    public ISipPhoneManager getSipPhoneManager() {
        return ((CoreService) mService).mSipPhoneManager;
    }

    @Override
    public IConferenceManager getConferenceManager() {
        return ((CoreService) mService).mConferenceManager;
    }

    /** Only RoomVCardActivity asks, from a service of an older version this program has not. */
    @Override
    public IRoomManager getRoomManager() {
        return null;
    }

    @Override
    public void disableServerMessagePush() {
        JeLog.d(TAG, "Login process, disableServerMessagePush called");

        OfflineMsgDisable requestOfflineFiles = new OfflineMsgDisable();
        // No recipient is set, so under XMPP rules the IQ is handled by the user's own server.
        requestOfflineFiles.setType(IQ.Type.GET);

        // The request type is passed back in as the expected type, and no timeout argument is
        // given.
        IQ iQ = Utils.syncSendIQ(mAdaptee, requestOfflineFiles, requestOfflineFiles.getType());

        // The outcome is only logged, and the caller gets no result.
        if (null != iQ && iQ.getType() != IQ.Type.ERROR) {
            JeLog.d(TAG, "disableServerMessagePush suc");
        } else {
            JeLog.d(TAG, "disableServerMessagePush fail");
        }
    }

    /**
     * 查询离线消息数量
     */
    public int queryOfflineMessagesCount() {
        int count = 0;

        try {
            ServiceDiscoveryManager serviceDiscoveryManager =
                    ServiceDiscoveryManager.getInstanceFor(mAdaptee);
            if (null == serviceDiscoveryManager) {
                JeLog.d(TAG, "serviceDiscoveryManager is null");
            } else {
                // This runs a XEP-0013 disco#info query on the offline node. A null JID sends it
                // to the user's own server.
                DiscoverInfo discoverInfo = serviceDiscoveryManager.discoverInfo(null, namespace);
                // When the reply has no data form, the count stays 0.
                DataForm extendedInfo = (DataForm) discoverInfo.getExtension("x", "jabber:x:data");
                if (extendedInfo != null) {
                    Form form = new Form(extendedInfo);
                    if (form != null) {
                        // For example, a field value of "12" returns 12. An XMPPException also
                        // leaves 0.
                        String value = (String)
                                (form.getField("number_of_messages").getValues().next());
                        count = Integer.parseInt(value);
                    }
                }
            }
        } catch (XMPPException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 删除离线消息
     */
    public void deleteOfflineMessages() throws XMPPException {
        // This is a XEP-0013 purge request, which asks the server to delete every stored offline
        // message.
        OfflineMessageRequest deleteRequest = new OfflineMessageRequest();
        deleteRequest.setPurge(true);

        // The collector is created before sending, so a fast reply cannot arrive unseen.
        PacketFilter responseFilter = new PacketIDFilter(deleteRequest.getPacketID());
        PacketCollector response = mAdaptee.createPacketCollector(responseFilter);
        mAdaptee.sendPacket(deleteRequest);

        // This waits up to Smack's packet reply timeout.
        IQ answer = (IQ) response.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // Cancelling removes the collector from the connection whether or not a reply came.
        response.cancel();
        // A timeout and an error reply both surface as an XMPPException to the caller.
        if (answer == null) {
            throw new XMPPException("No response from server.");
        } else if (answer.getError() != null) {
            throw new XMPPException(answer.getError());
        }

        JeLog.d(TAG, "deleteOfflineMessages suc");
    }
}
