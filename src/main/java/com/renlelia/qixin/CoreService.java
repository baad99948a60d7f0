/*
 * Runs as an Android service that builds one Smack XMPPConnection from the saved server settings
 * and account, registers the packet parsers, and creates every manager on that shared connection
 * in onCreate. Screens reach the managers through the binder from onBind and onRebind, each of
 * which copies the saved login into the configuration while not authenticated. onStartCommand
 * marks the service started and may start a background login. A connectivity receiver compares
 * each network change with the last state, informs listeners and triggers a login once a network
 * returns. onDestroy stops the managers and disconnects on its own thread.
 */
package com.renlelia.qixin;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.renlelia.qixin.callerdisplay.CallerDisplayManager;
import com.renlelia.qixin.pktextension.AppAgentEventProvider;
import com.renlelia.qixin.pktextension.AppAgentProvider;
import com.renlelia.qixin.pktextension.ArchiveMessagesQueryProvider;
import com.renlelia.qixin.pktextension.CTIEventProvider;
import com.renlelia.qixin.pktextension.CTIExtensionProvider;
import com.renlelia.qixin.pktextension.ChatRoomEventProvider;
import com.renlelia.qixin.pktextension.ChatRoomProvider;
import com.renlelia.qixin.pktextension.CheckSessionProvider;
import com.renlelia.qixin.pktextension.DelArchiveEventProvider;
import com.renlelia.qixin.pktextension.FileSystemProvider;
import com.renlelia.qixin.pktextension.ExternalLinkProvider;
import com.renlelia.qixin.pktextension.FriendEventProvider;
import com.renlelia.qixin.pktextension.FriendProvider;
import com.renlelia.qixin.pktextension.GroupSubscribeProvider;
import com.renlelia.qixin.pktextension.LocalContactUploadUriQuery;
import com.renlelia.qixin.pktextension.MessageReceived;
import com.renlelia.qixin.pktextension.MessageStateEvent;
import com.renlelia.qixin.pktextension.NewOrgEventProvider;
import com.renlelia.qixin.pktextension.NewOrgProvider;
import com.renlelia.qixin.pktextension.NonTextMessageProvider;
import com.renlelia.qixin.pktextension.NtxInfoExtensionProvider;
import com.renlelia.qixin.pktextension.OfflineEventProvider;
import com.renlelia.qixin.pktextension.OrgExtensionProvider;
import com.renlelia.qixin.pktextension.OrgEventProvider;
import com.renlelia.qixin.pktextension.PrivacyEventProvider;
import com.renlelia.qixin.pktextension.PrivacyExtensionProvider;
import com.renlelia.qixin.pktextension.PublicAccountEventProvider;
import com.renlelia.qixin.pktextension.PublicAccountProvider;
import com.renlelia.qixin.pktextension.RichMessageProvider;
import com.renlelia.qixin.pktextension.ScheduleEventProvider;
import com.renlelia.qixin.pktextension.ScheduleQueryProvider;
import com.renlelia.qixin.pktextension.TopContactProvider;
import com.renlelia.qixin.pktextension.UploadLogsMessageExtension;
import com.renlelia.qixin.pktextension.UtilsExtensionProvider;
import com.renlelia.qixin.pktextension.VersionEventProvider;
import com.renlelia.qixin.pktextension.VersionExtensionProvider;
import com.renlelia.qixin.service.AppManager;
import com.renlelia.qixin.service.ChatManagerAdapter;
import com.renlelia.qixin.service.ChatRoomManager;
import com.renlelia.qixin.service.ConferenceManager;
import com.renlelia.qixin.service.ContactManager;
import com.renlelia.qixin.service.FriendManager;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.LocalContactManager;
import com.renlelia.qixin.service.NewOrgManager;
import com.renlelia.qixin.service.NonTextChatManager;
import com.renlelia.qixin.service.OfflineTransferManager;
import com.renlelia.qixin.service.PublicAccountManager;
import com.renlelia.qixin.service.RichMessageManager;
import com.renlelia.qixin.service.ScheduleManager;
import com.renlelia.qixin.service.SessionManager;
import com.renlelia.qixin.service.SipPhoneManager;
import com.renlelia.qixin.service.TopContactManager;
import com.renlelia.qixin.service.UserManager;
import com.renlelia.qixin.service.VcardManager;
import com.renlelia.qixin.service.VersionManager;
import com.renlelia.qixin.service.XmppConnectionAdapter;
import com.renlelia.qixin.service.aidl.IAppManager;
import com.renlelia.qixin.service.aidl.ICallerDisplayManager;
import com.renlelia.qixin.service.aidl.IChatManager;
import com.renlelia.qixin.service.aidl.IChatRoomManager;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IFriendManager;
import com.renlelia.qixin.service.aidl.ILocalContactManager;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.service.aidl.INonTextChatManager;
import com.renlelia.qixin.service.aidl.IOfflineTransferManager;
import com.renlelia.qixin.service.aidl.IPublicAccountManager;
import com.renlelia.qixin.service.aidl.IRichMessageManager;
import com.renlelia.qixin.service.aidl.IScheduleManager;
import com.renlelia.qixin.service.aidl.ISessionManager;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.ITopContactManager;
import com.renlelia.qixin.service.aidl.IUserManager;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IVersionManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.smack.avatar.AvatarExtension;
import com.renlelia.qixin.smack.avatar.AvatarManager;
import com.renlelia.qixin.smack.avatar.AvatarMetadataExtension;
import com.renlelia.qixin.smack.avatar.AvatarProvider;
import com.renlelia.qixin.smack.ping.PingExtension;
import com.renlelia.qixin.utils.SharePrefUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionHelper;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The background service that owns the XMPP connection. It is configured from the server
 * settings, the packet providers are registered with Smack, and every manager the screens use is
 * created here and handed out through ICoreService. Screens bind it by explicit name; the login
 * screens also start it so that it outlives them.
 */
public class CoreService extends Service {
    private static final String TAG = CoreService.class.getSimpleName();

    /** The resource of this client; other clients tell Android sessions by it. */
    public static final String RESOURCE = "UC_Mobile";

    /** Told about every change of the network (see onNetworkStateChanged). */
    public interface IConnectivityChangeListener {
        /**
         * All four flags come from one onConnectivityChanged call: the two connected flags are the
         * current state, isWifiAPChanged can be true only while on Wi-Fi with an SSID different
         * from the saved one, and isMobileTypeChanged only while on mobile with a subtype
         * different from the last one.
         */
        void onNetworkStateChanged(boolean isWifiConnected, boolean isMobileConnected,
                boolean isWifiAPChanged, boolean isMobileTypeChanged);
    }

    /**
     * The one connection every manager shares; it is assigned only in onCreate and never
     * reassigned, so the adapter and all managers hold this same object.
     */
    private XMPPConnection mConnection;
    /**
     * Kept after the connection is built so that onStartCommand and onBind can write a newly saved
     * account into it through updateLoginInfo before a login.
     */
    private ConnectionConfiguration mConnectionConfig;
    /**
     * Set by onStartCommand and cleared by onDestroy; binding alone leaves it false, which lets
     * screens tell through isStarted whether the service was started and will not end with their
     * binding.
     */
    private boolean mStarted = false;

    /**
     * These public fields are assigned once in onCreate, which Android runs before any onBind or
     * onStartCommand, so the binder getters do not return null after creation.
     */
    public XmppConnectionAdapter mXmppConnectionAdapter;
    public SessionManager mSessionManager;
    public ContactManager mContactManager;
    public VcardManager mVcardManager;
    public LocalContactManager mLocalContactManager;
    public AvatarManager mAvatarManager;
    public UserManager mUserManager;
    public ChatManagerAdapter mChatManagerAdapter;
    public NonTextChatManager mNonTextChatManager;
    public OfflineTransferManager mOfflineTransferManager;
    public SipPhoneManager mSipPhoneManager;
    public ConferenceManager mConferenceManager;
    public CallerDisplayManager mCallerDisplayManager;
    public VersionManager mVersionManager;
    public TopContactManager mTopContactManager;
    public ChatRoomManager mChatRoomManager;
    public PublicAccountManager mPublicAccountManager;
    public FriendManager mFriendManager;
    public NewOrgManager mNewOrgManager;
    public AppManager mAppManager;
    public RichMessageManager mRichMessageManager;
    public ScheduleManager mScheduleManager;

    /**
     * Copy-on-write, so a listener may add or remove itself, from any thread, while
     * onConnectivityChanged walks the list; each walk sees the list as it was when the walk began.
     */
    private final List<IConnectivityChangeListener> mConnectivityListeners =
            new CopyOnWriteArrayList<IConnectivityChangeListener>();
    /**
     * Network state at the previous broadcast, seeded in onCreate; onConnectivityChanged compares
     * against these fields and then overwrites them.
     */
    private boolean mLastWifiConnected;
    private boolean mLastMobileConnected;
    /**
     * Subtype of the last mobile network, or -1 when the last state was not mobile.
     */
    private int mLastMobileType = -1;
    /**
     * Registered for CONNECTIVITY_ACTION in onCreate and unregistered in onDestroy; it ignores the
     * intent's contents and rereads the active network instead.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged();
        }
    };

    /**
     * One binder instance for the whole life of the service, returned by every onBind.
     */
    private final ICoreService.Stub mBinder = new CoreServiceBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        JeLog.d(TAG, "onCreate");
        // Must come before buildConfiguration, which reads the host and port from
        // JeApplication.mServerAddr.
        JeApplication.mServerAddr.load(this);
        // Parsers are registered before the connection exists, so no incoming packet reaches Smack
        // before its provider is known.
        registerProviders();

        mConnectionConfig = buildConfiguration();
        // Nothing here connects; the first login is started by onStartCommand or through the
        // adapter that the binder hands out.
        mConnection = new XMPPConnection(mConnectionConfig);
        mXmppConnectionAdapter = new XmppConnectionAdapter(this, mConnection);

        // The session manager comes first: the chat objects read it when they are created.
        mSessionManager = new SessionManager(this, mConnection);
        mContactManager = new ContactManager(this, mConnection);
        mVcardManager = new VcardManager(this, mConnection);
        mLocalContactManager = new LocalContactManager(this, mConnection);
        mAvatarManager = new AvatarManager(this, mConnection);
        // UserManager takes the avatar manager, so mAvatarManager has to be created before it.
        mUserManager = new UserManager(this, mConnection, mAvatarManager);
        mChatManagerAdapter = new ChatManagerAdapter(this, mConnection);
        mNonTextChatManager = new NonTextChatManager(this, mConnection);
        mOfflineTransferManager = new OfflineTransferManager(this, mConnection);
        mSipPhoneManager = new SipPhoneManager(this, mConnection);
        mConferenceManager = new ConferenceManager(mConnection, this);
        // The only manager built without the connection.
        mCallerDisplayManager = new CallerDisplayManager(this);
        mVersionManager = new VersionManager(this, mConnection);
        mTopContactManager = new TopContactManager(this, mConnection);
        mChatRoomManager = new ChatRoomManager(this, mConnection);
        mPublicAccountManager = new PublicAccountManager(this, mConnection);
        mFriendManager = new FriendManager(this, mConnection);
        mNewOrgManager = new NewOrgManager(this, mConnection);
        mAppManager = new AppManager(this, mConnection);
        mRichMessageManager = new RichMessageManager(this, mConnection);
        mScheduleManager = new ScheduleManager(this, mConnection);

        // Seeds the last-state fields with the current network before the receiver is registered,
        // so the first broadcast is compared with the real state rather than with nothing
        // connected, and does not by itself look like a network coming back.
        NetworkInfo info = activeNetwork();
        mLastWifiConnected = isWifi(info);
        mLastMobileConnected = isMobile(info);
        // info is non-null whenever isMobile is true, so getSubtype is never reached with null.
        mLastMobileType = isMobile(info) ? info.getSubtype() : -1;
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Host and port: those the server configuration names, else the outer address (the inner one
     * when there is none) and the port of the server settings. The account is the one last saved
     * by the login screens.
     */
    private ConnectionConfiguration buildConfiguration() {
        String host = JeApplication.mServerAddr.mXmppLoginIP;
        String port = JeApplication.mServerAddr.mXmppLoginPort;
        // Host fallback order: the configured address, then the saved outer address, then the
        // saved inner one; with no configured host and no outer address, the inner address is
        // used.
        if (TextUtils.isEmpty(host)) {
            host = SharePrefUtils.getEimOutIp2(this);
            if (TextUtils.isEmpty(host)) {
                host = SharePrefUtils.getEimInIp(this);
            }
        }
        // A port that is empty or holds a non-digit, such as "52x", is replaced by the saved port;
        // Integer.parseInt below then needs that saved value to be digits, or it throws
        // NumberFormatException out of onCreate.
        if (TextUtils.isEmpty(port) || !TextUtils.isDigitsOnly(port)) {
            port = SharePrefUtils.getEimPort(this);
        }
        String xmppUser = SharePrefUtils.getXMPPUser(this);
        // With a saved XMPP user, the service name is the server part of that address
        // (StringUtils.parseServer turns "user@host/res" into "host"); without one, the
        // two-argument constructor is used.
        ConnectionConfiguration config = TextUtils.isEmpty(xmppUser)
                ? new ConnectionConfiguration(host, Integer.parseInt(port))
                : new ConnectionConfiguration(host, Integer.parseInt(port), StringUtils.parseServer(xmppUser));
        // Plain connection: no TLS and no stream compression, while Smack's own reconnection is
        // allowed after an unexpected drop.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setCompressionEnabled(false);
        config.setReconnectionAllowed(true);
        // The first presence goes out from ChangeStatusTask after login, and there is no roster.
        config.setSendPresence(false);
        config.setRosterLoadedAtLogin(false);
        // The account is written into the new configuration at once, so it is in place even before
        // any bind.
        updateLoginInfo(config);
        return config;
    }

    /**
     * Copies the currently saved username and password, with RESOURCE, into the given
     * configuration through XMPPConnectionHelper; the callers run it again before each login
     * because the login screens may have saved a different account since onCreate.
     */
    private void updateLoginInfo(ConnectionConfiguration config) {
        XMPPConnectionHelper.setLoginInfo(config, SharePrefUtils.getUsername(this),
                SharePrefUtils.getPassword(this), RESOURCE);
    }

    private void registerProviders() {
        // ProviderManager maps an element name plus a namespace to a parser and is shared by the
        // whole process; IQ providers parse the child element of an IQ, and extension providers
        // parse packet extensions.
        ProviderManager pm = ProviderManager.getInstance();
        final String eim = "http://ejiahe.com/eim/";

        // Most IQs share the element name jeExtension and are told apart only by namespace, so
        // each namespace must appear only once among the IQ providers.
        pm.addIQProvider("jeExtension", "je:eim:app", new AppAgentProvider());
        pm.addIQProvider("jeExtension", eim + "jemessage", new ArchiveMessagesQueryProvider());
        pm.addIQProvider("jeExtension", eim + "cti", new CTIExtensionProvider());
        pm.addIQProvider("jeExtension", eim + "chatRoom", new ChatRoomProvider());
        pm.addIQProvider("jeExtension", eim + "privacy/privileges", new CheckSessionProvider());
        // the head-image pushes and replies ContactManager takes are GetHeadImgExtension
        pm.addIQProvider("jeExtension", eim + "organization", new OrgExtensionProvider(this));
        // The one custom IQ whose element is not jeExtension: querysipaccount under the
        // groupanduser namespace.
        pm.addIQProvider("querysipaccount", eim + "groupanduser", new NtxInfoExtensionProvider());
        pm.addIQProvider("jeExtension", eim + "filesystem", new FileSystemProvider());
        pm.addIQProvider("jeExtension", eim + "private-contact", new LocalContactUploadUriQuery.Provider());
        pm.addIQProvider("jeExtension", eim + "simpleservice", new ExternalLinkProvider());
        pm.addIQProvider("jeExtension", "je:eim:friend", new FriendProvider());
        pm.addIQProvider("jeExtension", eim + "subscribe", new GroupSubscribeProvider());
        pm.addIQProvider("jeExtension", "je:eim:org", new NewOrgProvider());
        pm.addIQProvider("jeExtension", eim + "privacy", new PrivacyExtensionProvider());
        pm.addIQProvider("jeExtension", eim + "public", new PublicAccountProvider());
        pm.addIQProvider("jeExtension", eim + "schedule", new ScheduleQueryProvider());
        pm.addIQProvider("jeExtension", eim + "utils", new UtilsExtensionProvider());
        pm.addIQProvider("jeExtension", eim + "topContact", new TopContactProvider());
        pm.addIQProvider("jeExtension", eim + "version", new VersionExtensionProvider());
        pm.addIQProvider(OfflineTransferManager.DownloadToken.ELEMENT, OfflineTransferManager.DownloadToken.NAMESPACE,
                new OfflineTransferManager.DownloadToken.Provider());
        pm.addIQProvider(PingExtension.ELEMENT, PingExtension.NAMESPACE, new PingExtension.Provider());

        // Server events arrive as jeEvent extensions, again told apart by namespace; many
        // namespaces also appear in the IQ table above, which is allowed because the IQ and
        // extension tables are kept separately.
        pm.addExtensionProvider("jeEvent", "je:eim:app", new AppAgentEventProvider());
        pm.addExtensionProvider("jeEvent", eim + "cti", new CTIEventProvider());
        pm.addExtensionProvider("jeEvent", eim + "chatRoom", new ChatRoomEventProvider());
        pm.addExtensionProvider("jeEvent", eim + "jemessage", new DelArchiveEventProvider());
        pm.addExtensionProvider("jeEvent", "je:eim:friend", new FriendEventProvider());
        pm.addExtensionProvider("jeEvent", "je:eim:org", new NewOrgEventProvider());
        // Non-text and rich messages are carried as x elements, each with its own namespace.
        pm.addExtensionProvider("x", "non-textmessage-temp:x:non-textmessage", new NonTextMessageProvider());
        pm.addExtensionProvider("jeEvent", eim + "filesystem", new OfflineEventProvider());
        pm.addExtensionProvider("jeEvent", eim + "organization", new OrgEventProvider());
        pm.addExtensionProvider("jeEvent", eim + "privacy", new PrivacyEventProvider());
        pm.addExtensionProvider("jeEvent", eim + "public", new PublicAccountEventProvider());
        pm.addExtensionProvider("x", "je:x:richMsg", new RichMessageProvider());
        pm.addExtensionProvider("jeEvent", eim + "schedule", new ScheduleEventProvider());
        // TopContactProvider serves both the topContact IQ above and this event extension.
        pm.addExtensionProvider("jeEvent", eim + "topContact", new TopContactProvider());
        pm.addExtensionProvider("jeEvent", eim + "version", new VersionEventProvider());
        pm.addExtensionProvider(MessageStateEvent.ELEMENT, MessageStateEvent.NAMESPACE, new MessageStateEvent.Provider());
        pm.addExtensionProvider(UploadLogsMessageExtension.ELEMENT, UploadLogsMessageExtension.NAMESPACE,
                new UploadLogsMessageExtension.Provider());
        pm.addExtensionProvider(MessageReceived.ELEMENT, MessageReceived.NAMESPACE, new MessageReceived.Provider());
        pm.addExtensionProvider(AvatarExtension.ELEMENT, AvatarExtension.NAMESPACE, new AvatarProvider());
        pm.addExtensionProvider(AvatarMetadataExtension.ELEMENT, AvatarMetadataExtension.NAMESPACE,
                new AvatarMetadataExtension.Provider());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the checks, so isStarted reports true even when no login is started.
        mStarted = true;
        // Started again with a saved account (after a boot or a restart of the process) and not
        // logged out: log in in the background.
        if (!mConnection.isAuthenticated() && !SharePrefUtils.getLogoutFlag(this)
                && !TextUtils.isEmpty(SharePrefUtils.getUsername(this))
                && !TextUtils.isEmpty(SharePrefUtils.getPassword(this))
                && !TextUtils.isEmpty(SharePrefUtils.getXMPPUser(this))) {
            // The saved account may differ from the one built in onCreate, so it is copied in
            // again before the login starts.
            updateLoginInfo(mConnectionConfig);
            mXmppConnectionAdapter.startLoginInBackground(12);
        }
        // START_STICKY asks Android to recreate the service after it is killed and to call
        // onStartCommand again, which runs the login check above once more; the intent is never
        // read, so a null one is fine.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The login screens save the account before they bind, so a new login uses it.
        if (!mConnection.isAuthenticated()) {
            updateLoginInfo(mConnectionConfig);
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Later binds go through onRebind, which takes the saved account as onBind does.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        // The binder it returns is discarded, because Android reuses the one from the first
        // onBind; only the login-info refresh matters here.
        onBind(intent);
    }

    @Override
    public void onDestroy() {
        JeLog.d(TAG, "onDestroy");
        mStarted = false;
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch lets the rest of the shutdown run.
            unregisterReceiver(mConnectivityReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // These stop calls run one after another on the calling thread; only the disconnect is
        // moved to another thread.
        mXmppConnectionAdapter.terminateOfflineLogin();
        mChatManagerAdapter.stopMsgThread();
        mCallerDisplayManager.stopTelephoneListen();
        mSipPhoneManager.destroySelf();
        // disconnect() talks to the socket, so it runs off the main thread.
        final XmppConnectionAdapter adapter = mXmppConnectionAdapter;
        new Thread(new Runnable() {
            @Override
            public void run() {
                adapter.disconnect();
            }
        }, "CoreService-disconnect").start();
        super.onDestroy();
    }

    // ------------------------------------------------------------------ network

    public void addConnectivityChangeListener(IConnectivityChangeListener listener) {
        // Null and already registered listeners are ignored, so adding the same listener twice
        // still gives one callback per change.
        if (listener != null && !mConnectivityListeners.contains(listener)) {
            mConnectivityListeners.add(listener);
        }
    }

    public void removeConnectivityChangeListener(IConnectivityChangeListener listener) {
        // Removing a listener that was never added does nothing.
        mConnectivityListeners.remove(listener);
    }

    /**
     * Returns null when there is no ConnectivityManager or no active network; isWifi and isMobile
     * treat null as not connected.
     */
    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static boolean isWifi(NetworkInfo info) {
        // Only a connected TYPE_WIFI counts here; unlike Connectivity, an Ethernet network is
        // neither Wi-Fi nor mobile for these checks.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static boolean isMobile(NetworkInfo info) {
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Works out what changed (Wi-Fi, mobile data, the Wi-Fi access point, the mobile network type),
     * tells the listeners, and retries a pending background login at once when a network is back.
     */
    private void onConnectivityChanged() {
        NetworkInfo info = activeNetwork();
        boolean wifi = isWifi(info);
        boolean mobile = isMobile(info);

        // apChanged stays false when not on Wi-Fi, and the saved SSID is left untouched then, so
        // returning to the same access point after a spell on mobile does not count as a change.
        boolean apChanged = false;
        if (wifi) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
            String ssid = wifiInfo == null || wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID();
            // Compared with the SSID persisted in preferences rather than with a field, so the
            // comparison carries over process restarts: saved "A" and now "B" gives true, and "B"
            // is then saved.
            apChanged = !ssid.equals(SharePrefUtils.getWifiSSIDFromPreferece(this));
            SharePrefUtils.saveWifiSSIDToPreferece(this, ssid);
        }
        int mobileType = mobile ? info.getSubtype() : -1;
        // Coming from Wi-Fi, mLastMobileType is -1, so the first mobile broadcast always reports a
        // type change; losing mobile never reports one.
        boolean mobileTypeChanged = mobile && mobileType != mLastMobileType;

        JeLog.d(TAG, "network changed, wifi " + wifi + ", mobile " + mobile + ", ap changed "
                + apChanged + ", mobile type changed " + mobileTypeChanged);
        // Listeners are called one by one on the receiver's thread, before the last-state fields
        // are updated, so a listener that reads them still sees the previous state.
        for (IConnectivityChangeListener listener : mConnectivityListeners) {
            listener.onNetworkStateChanged(wifi, mobile, apChanged, mobileTypeChanged);
        }
        // Only the step from no network to some network retries the login; for example, going from
        // Wi-Fi to mobile does not, because mLastWifiConnected was true.
        if ((wifi || mobile) && !(mLastWifiConnected || mLastMobileConnected)) {
            mXmppConnectionAdapter.offlineLoginImmediately();
        }
        // Updated last, so the next broadcast is compared against this one.
        mLastWifiConnected = wifi;
        mLastMobileConnected = mobile;
        mLastMobileType = mobileType;
    }

    // ------------------------------------------------------------------ foreground state

    /** Whether a process of this app is in the foreground. */
    boolean isAppOnForeground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process whose name equals the package name can match, so a process with a
            // suffixed name is not counted, and it must be at IMPORTANCE_FOREGROUND, not merely
            // visible.
            if (process.processName.equals(getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /** Whether the top task shows another app's activity. */
    boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // With no task or no top activity to inspect, the answer is false, meaning not in the
        // background.
        if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
            return !tasks.get(0).topActivity.getPackageName().equals(getPackageName());
        }
        return false;
    }

    /**
     * The binder handed to the screens. All calls come in on binder threads (or, within this
     * process, on the caller's thread) and simply hand out the managers.
     */
    private class CoreServiceBinder extends ICoreService.Stub {
        @Override
        public IXmppConnection getXmppConnection() {
            // Each getter returns the object created in onCreate, the same instance on every call.
            return mXmppConnectionAdapter;
        }

        @Override
        public IContactManager getContactManager() {
            return mContactManager;
        }

        @Override
        public IVcardManager getVcardManager() {
            return mVcardManager;
        }

        @Override
        public ILocalContactManager getLocalContactManager() {
            return mLocalContactManager;
        }

        @Override
        public IUserManager getUserManager() {
            return mUserManager;
        }

        @Override
        public IChatManager getChatManager() {
            return mChatManagerAdapter;
        }

        @Override
        public ISessionManager getSessionManager() {
            return mSessionManager;
        }

        @Override
        public INonTextChatManager getNonTextChatManager() {
            return mNonTextChatManager;
        }

        @Override
        public IOfflineTransferManager getOfflineTransferManager() {
            return mOfflineTransferManager;
        }

        @Override
        public ISipPhoneManager getSipPhoneManager() {
            return mSipPhoneManager;
        }

        @Override
        public IConferenceManager getConferenceManager() {
            return mConferenceManager;
        }

        @Override
        public ICallerDisplayManager getCallerDisplayManager() {
            return mCallerDisplayManager;
        }

        /** True once the service has been started (not only bound) in this process. */
        @Override
        public boolean isStarted() {
            return mStarted;
        }

        @Override
        public IVersionManager getVersionManager() {
            return mVersionManager;
        }

        @Override
        public ITopContactManager getTopContactManager() {
            return mTopContactManager;
        }

        @Override
        public IChatRoomManager getChatRoomManager() {
            return mChatRoomManager;
        }

        @Override
        public IPublicAccountManager getPublicAccountManager() {
            return mPublicAccountManager;
        }

        @Override
        public IFriendManager getFriendManager() {
            return mFriendManager;
        }

        @Override
        public INewOrgManager getNewOrgManager() {
            return mNewOrgManager;
        }

        @Override
        public IAppManager getAppManager() {
            return mAppManager;
        }

        @Override
        public IRichMessageManager getRichMessageManager() {
            return mRichMessageManager;
        }

        @Override
        public boolean isAppOnForeground() {
            // Delegates to the package-private methods of the service so that screens can reach
            // them through ICoreService.
            return CoreService.this.isAppOnForeground();
        }

        @Override
        public boolean isApplicationBroughtToBackground() {
            return CoreService.this.isApplicationBroughtToBackground();
        }

        @Override
        public IScheduleManager getScheduleManager() {
            return mScheduleManager;
        }
    }
}
