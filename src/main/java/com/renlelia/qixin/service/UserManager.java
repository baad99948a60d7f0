/*
 * Serves the user's own presence, avatar and log-upload duties to remote clients through AIDL, all
 * on one XMPP connection. The constructor listens for normal messages carrying the utils event
 * extension; when one holds an UploadLogsMessageExtension, it rewrites the upload directory
 * through the server address and runs AsyncUploadLogs. The constructor also forwards AvatarManager
 * changes to remote IAvatarListeners. changeStatus builds a presence with a client extension and
 * sends it once, then starts a SendPresenceThread. That thread resends the presence until the
 * server echoes back a presence for this user, or reports a connection error after three sends.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.pktextension.ClientStatusExtension;
import com.renlelia.qixin.pktextension.IsLogFileExistExtension;
import com.renlelia.qixin.pktextension.UploadLogsMessageExtension;
import com.renlelia.qixin.service.aidl.IAvatarListener;
import com.renlelia.qixin.service.aidl.IUserManager;
import com.renlelia.qixin.smack.avatar.AvatarListener;
import com.renlelia.qixin.smack.avatar.AvatarManager;
import com.renlelia.qixin.smack.avatar.AvatarMetadataExtension;
import com.renlelia.qixin.utils.FilenameUtils;
import com.renlelia.qixin.utils.LogReportUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.StatusType;
import com.renlelia.qixin.utils.TarGzipTask;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.VersionUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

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

public class UserManager extends IUserManager.Stub {

    private static final String TAG = "UserManager";
    private Context mService;
    private XMPPConnection mConnection;
    /**
     * Can be null. The constructor then adds no avatar bridge, and publishAvatar does nothing.
     */
    private AvatarManager mAvatarManager;
    /**
     * Holds the last non-null status message passed to changeStatus; it is null until one arrives.
     */
    private String mStatusMessage;
    /** SMACK mPriority value */
    private static final int SMACK_mPriority_MAX = 128;
    private static final int SMACK_mPriority_MIN = -128;
    /**
     * Login type values for the ClientStatusExtension; changeStatus picks one from the first-use
     * preference.
     */
    private final String LOGINTYPE_NORMAL       = "normal";
    private final String LOGINTYPE_FIRSTLOGIN  = "localFirstLogin";
    private int mPriority;

    /** The files name ext and all the log files*/
    private static final String LOG_PRE = "android-pull-log";
    private static final String FILE_TXT = ".txt";

    /**
     * Remote avatar listeners, fed by AvatarEventListener.
     */
    private final RemoteCallbackList<IAvatarListener> mAvatarListeners = new RemoteCallbackList<IAvatarListener>();
    
    public UserManager(Context context, XMPPConnection connection,
            AvatarManager avatarManager) {
        mService = context;
        mConnection = connection;
        PacketFilter filter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                if(packet instanceof Message) {
                    Message message = (Message) packet;
                    Message.Type type = message.getType();
                    // Accepts only Messages that carry the utils event extension and are of normal
                    // type. processPacket relies on this for its Message cast.
                    Object ext = packet.getExtension("jeEvent", "http://ejiahe.com/eim/utils");
                    if(ext != null) {
                        if(type == Message.Type.normal) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };

        mConnection.addPacketListener(new PacketListener() {

            @Override
            public void processPacket(Packet packet) {
                final Message message = (Message) packet;
                PacketExtension extension = message.getExtension("jeEvent", "http://ejiahe.com/eim/utils");
                if (extension instanceof UploadLogsMessageExtension) {
                    UploadLogsMessageExtension uploadLogExtension = (UploadLogsMessageExtension)extension;
                    String dir = uploadLogExtension.getUploadDir();
                    // replaceUrlDomain rewrites the directory sent by the server, and a trailing
                    // "/" is added before it is passed as the upload URL.
                    String url = JeApplication.mServerAddr.replaceUrlDomain(dir);
                    AsyncUploadLogs(url + "/");
                }
            }
        }, filter);
        
        mAvatarManager = avatarManager;
        if(mAvatarManager != null) {
            mAvatarManager.addAvatarListener(new AvatarEventListener());
        }
    }
    
    /**
     * Bridges AvatarManager callbacks to remote listeners. Only the jid and hash are forwarded;
     * the info list is dropped. finishBroadcast sits in finally, so the broadcast is closed even
     * when a listener throws.
     */
    private class AvatarEventListener implements AvatarListener {
        public AvatarEventListener() {
        }
        @Override
        public void onAvatarChange(String jid, String hash,
                List<AvatarMetadataExtension.Info> infos) {
            final int N = mAvatarListeners.beginBroadcast();
            try {
                for (int i = 0; i < N; i++) {
                    IAvatarListener listener = mAvatarListeners.getBroadcastItem(i);
                    listener.onAvatarChange(jid, hash);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                mAvatarListeners.finishBroadcast();
            }
        }
    }

    @Override
    public void addAvatarListener(IAvatarListener listener)
            throws RemoteException {
        if (listener != null) {
            mAvatarListeners.register(listener);
        }
    }

    @Override
    public void removeAvatarListener(IAvatarListener listener)
            throws RemoteException {
        if (listener != null) {
            mAvatarListeners.unregister(listener);
        }
    }
    
    @Override
    public String getStatusMessage() {
        return mStatusMessage;
    }

    @Override
    public void changeStatus(int status, String statusMessage) {
        // A null message keeps the stored one, but the presence below is still built with the null
        // value passed in.
        if (statusMessage != null) {
            mStatusMessage = statusMessage;
        }
        
        /** According smack's requirment mPriority between -128 and 128 */
        int mPriority = 0;
        if (mPriority < SMACK_mPriority_MIN) {
            mPriority = SMACK_mPriority_MIN;
        } else if (mPriority > SMACK_mPriority_MAX) {
            mPriority = SMACK_mPriority_MAX;
        }

        /** create the presence */
        JeLog.d(TAG, "changeStatus called");
        // The AIDL status code is mapped to a presence mode by StatusType.
        Presence.Mode mode = StatusType.getPresenceModeFromStatus(status);
        Presence presence = new Presence(Presence.Type.available, statusMessage, mPriority, mode);
        /** Add the clientExtention package */
        ClientStatusExtension clientExtention = new ClientStatusExtension();
        JeLog.d(TAG, "changeStatus, version is " + VersionUtils.getAppVersionName(mService));
        clientExtention.setVersionInfo(VersionUtils.getAppVersionName(mService));

        // The first-use preference picks the login type: the first-login value while it is set,
        // the normal value otherwise.
        if (PrefUtils.getFirstUseFromPreferece(mService)) {
            JeLog.d(TAG, "changeStatus, login type is [ qxStatus = " + LOGINTYPE_FIRSTLOGIN + "]" );
            clientExtention.setClientLoginType(LOGINTYPE_FIRSTLOGIN);
        } else {
            JeLog.d(TAG, "changeStatus, login type is [ qxStatus = " + LOGINTYPE_NORMAL + "]" );
            clientExtention.setClientLoginType(LOGINTYPE_NORMAL);
        }
        
        presence.addExtension(clientExtention);

        /** send the presence to the serve */
        mConnection.sendPacket(presence);
        /** send the presence with retry */
        SendPresenceThread sendPresenceThread = new SendPresenceThread(mConnection, presence);
        // The packet was already sent once just above. The thread's start registers its echo
        // listener and then sends the same presence up to three more times.
        sendPresenceThread.start();
        JeLog.d(TAG, "changeStatus, status: " + status + ", statusMessage: " + statusMessage);
    }

    /**
     * Resends a presence until the server answers. Each round sends the packet, then sleeps up to
     * ten one-second steps while isRunning holds. With no answer, packets go out at about 0 s, 10
     * s and 20 s, and at about 30 s the thread reports a connection error. stopSend takes effect
     * within about one second, because the sleep loop checks isRunning every second.
     */
    class SendPresenceThread extends Thread {
        private XMPPConnection mXmppConnection;
        private Presence mPresence;
        private boolean isRunning = true;
        /**
         * Starts at 1 and is checked for count <= 3, so exactly three sends happen before the
         * error branch.
         */
        private int count = 1;
        private PacketListener mPresenceListener;

        public SendPresenceThread(XMPPConnection connection, Presence presencePkt) {
            mXmppConnection = connection;
            mPresence = presencePkt;
            Log.d(TAG, "start a SendPresenceThread to send Presence to server");
        }

        public void stopSend() {
            Log.d(TAG, "stop a SendPresenceThread");
            isRunning = false;
        }

        public void run() {
            while(isRunning) {
                try {
                    if (count<= 3) {
                        Log.d(TAG, "send Presence to server");
                        mXmppConnection.sendPacket(mPresence);
                        count++;
                        for(int i=0; i < 10 && isRunning; i++) {
                            Thread.sleep(1000);
                        }
                    } else {
                        // Reached after three unanswered sends. It raises a connection error,
                        // removes the echo listener and ends the thread.
                        XMPPConnectionHelper.notifyConnectionError(mXmppConnection, new Exception("Send Presence error"));
                        mXmppConnection.removePacketListener(mPresenceListener);
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            JeLog.d(TAG, "Thread is stopped");
        }

        @Override
        public synchronized void start() {
            // Registered before the thread starts, so an echo that arrives right after the first
            // send is not missed. Any presence whose sender's local part equals the stored
            // username stops the thread, and the listener then removes itself.
            mPresenceListener = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    Presence respone = (Presence) packet;
                    String from = respone.getFrom();
                    String name = StringUtils.parseName(from);

                    if (name.equals(SharePrefUtils.getUsername(mService))) {
                        JeLog.d(TAG, "get respone Presence from server, to interrupt send thread");
                        SendPresenceThread.this.stopSend();
                        SendPresenceThread.this.mXmppConnection.removePacketListener(this);
                    }
                }
            };

            // Lets every Presence through; the check against the username happens in the listener.
            PacketFilter listenFilter = new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    if (packet instanceof Presence) {
                        return true;
                    } else
                        return false;
                }
            };
            mXmppConnection.addPacketListener(mPresenceListener, listenFilter);

            super.start();
        }
    }

    @Override
    public void publishAvatar(Uri avatarUri) {
        if (mAvatarManager != null) {
                mAvatarManager.publishAvatar(avatarUri);
        }
    }
 
    /**
     * Runs on the calling thread. It empties the temp folder, then for each .txt file in LOG_DIR
     * (in name order) copies it, packs the copy as tar.gz, and uploads the archive until the
     * server confirms it. logUploadFlag is passed to upload2Srv unchanged.
     */
    public void AsyncUploadLogs(String url){
        int logUploadFlag = 1;
        //new a temp dir to storage the log files to upload
        File sdPath = Environment.getExternalStorageDirectory();
        File logPath = new File(PathUtils.LOG_DIR);
        File logTmpPath =  new File(sdPath, "gzb/application_log_temp");
        // getUser must contain "@"; otherwise substring(0, -1) throws before anything is uploaded.
        final String username = mConnection.getUser().substring(0, mConnection.getUser().indexOf("@"));
        final Date now = new Date(System.currentTimeMillis());
        // now is taken once, so every name built in this call carries the same timestamp.
        final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");

        if (!logTmpPath.exists()) {
            logTmpPath.mkdirs();
        }
        //clear up all the last upload files which remains
        String contents[] =  logTmpPath.list();
        if (contents != null && contents.length > 0) {
            TreeSet<String> sort = new TreeSet<String>();
            sort.addAll(Arrays.asList(contents));
            for (Iterator<String> it = sort.iterator(); it.hasNext();) {
                new File(logTmpPath, it.next()).delete();
            }
        }

        contents =  logPath.list();
        if (contents != null && contents.length > 0) {
            TreeSet<String> sort = new TreeSet<String>();
            sort.addAll(Arrays.asList(contents));
            for (Iterator<String> it = sort.iterator(); it.hasNext();) {
                String name = "";
                try {
                    name = it.next();
                    // getExtension returns the part after the last dot, without the dot, so only
                    // names ending in ".txt" are picked.
                    if (FilenameUtils.getExtension(name).equals("txt")) {
                        File curlog = new File(logPath, name);
                        // The temp copy is named
                        // "android-pull-log-<user>-<yyyyMMdd_HHmmss>-<appVersion>.txt", and the
                        // archive gets the same name ending in ".tar.gz".
                        File curlogTmp = new File(logTmpPath, LOG_PRE + '-' +
                                username +'-'+ df.format(now) + '-' + 
                                VersionUtils.getAppVersionName(mService) +"."+ FilenameUtils.getExtension(name));

                        File curlogTmpZip = new File(logTmpPath, LOG_PRE + '-' +
                                username +'-'+ df.format(now) + '-' + 
                                VersionUtils.getAppVersionName(mService) +".tar.gz");

                        LogReportUtils.copyFile(curlog, curlogTmp);
                        TarGzipTask task = new TarGzipTask(curlogTmp, curlogTmpZip);
                        task.pack();

                        // up to three upload attempts; stop once the server confirms the file
                        for (int i = 0; i < 3; i++) {
                            // After upload2Srv succeeds, an IQ GET sends the archive's name and
                            // length to the utils component. A "true" entry for that name ends the
                            // loop. A "false" entry, an error, no reply, or a failed upload moves
                            // on to the next attempt.
                            if( LogReportUtils.upload2Srv(mService, curlogTmpZip, logUploadFlag, url)) {
                                IsLogFileExistExtension logFileExist = new IsLogFileExistExtension();
                                logFileExist.setFileName(curlogTmpZip.getName());
                                logFileExist.setFileSize(String.valueOf(curlogTmpZip.length()));
                                logFileExist.setTo("jeutils." + mConnection.getServiceName());
                                IQ response = Utils.syncSendIQ(mConnection, logFileExist, IQ.Type.GET);

                                if (response == null || response.getType() == IQ.Type.ERROR) {
                                    continue;
                                } else if (response instanceof IsLogFileExistExtension) {
                                    IsLogFileExistExtension rs = (IsLogFileExistExtension) response;   
                                    Map<?, ?> resultMap = rs.getResultMap();
                                    if (((String)resultMap.get(curlogTmpZip.getName())).toString().equals("false")) {
                                        continue;
                                    } else if (((String)resultMap.get(curlogTmpZip.getName())).toString().equals("true")) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
