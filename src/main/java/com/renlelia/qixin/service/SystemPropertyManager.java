/*
 * Listens on an XMPP connection for property-update messages and applies them on the client. The
 * constructor registers a filter and a listener, so updates flow in as soon as the object exists.
 * Each accepted message goes to handleMessageRecv, which drops anything sent from a user JID and
 * then walks the extension's key-value pairs. The secret key goes into a static field on the
 * application, and every other pair is saved to preferences through PrefUtils.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.util.Log;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.pktextension.UpdatePropertyEvent;
import com.renlelia.qixin.utils.PrefUtils;

import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class SystemPropertyManager {
    private static final String TAG = SystemPropertyManager.class.getSimpleName();

    private Context mService;
    private XMPPConnection mConnection;

    public SystemPropertyManager(Context context, XMPPConnection connection) {
        mService = context;
        mConnection = connection;
        // Passes only normal-type Messages that carry a jeEvent extension in the privacy
        // namespace. Chat, groupchat and all other packets never reach the listener.
        PacketFilter filter = new PacketFilter() {

            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof Message) {
                    Message message = (Message) packet;
                    Message.Type messageType = message.getType();
                    // accept normal messages carrying the jeEvent extension only.
                    if (messageType == Message.Type.normal) {
                        PacketExtension extension = message
                                .getExtension("jeEvent",
                                        "http://ejiahe.com/eim/privacy");
                        if (extension != null) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        PacketListener listener = new PacketListener() {
            public void processPacket(Packet packet) {
                Log.d(TAG, "UpdatePropertyEvent handleMessageRecv");
                Message message = (Message) packet;
                handleMessageRecv(message);
            }
        };
        // Registered last, after both fields are set, so handleMessageRecv can use mService as
        // soon as a packet arrives. The connection passed in must be non-null.
        mConnection.addPacketListener(listener, filter);
    }

    protected void handleMessageRecv(Message message) {

        // Only the server or one of its components (jeprivacy.<domain>), never a user, may update properties.
        String from = message.getFrom();
        if (from != null && StringUtils.parseName(from).length() > 0) {
            Log.w(TAG, "UpdatePropertyEvent ignored, not from server: " + from);
            return;
        }
        PacketExtension extension = message.getExtension("jeEvent",
                "http://ejiahe.com/eim/privacy");
        // The instanceof check also rules out null, and it skips an extension that was parsed as
        // some other class.
        if (extension != null && extension instanceof UpdatePropertyEvent) {
            UpdatePropertyEvent packetExtension = (UpdatePropertyEvent) extension;
            Map<String, String> propertys = packetExtension.getPropertys();
            Iterator<Map.Entry<String, String>> entries = propertys.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) entries.next();
                Log.d(TAG,
                        "UpdatePropertyEvent Key = " + entry.getKey() + ", Value = "
                                + (entry.getKey().equals("client.secretKey") ? "***" : entry.getValue()));
                // The secret key is held only in memory, and its value is masked in the log line
                // above. All other keys are persisted.
                if (entry.getKey().equals("client.secretKey")) {
                    JeApplication.mClientKey = entry.getValue();
                } else {
                    PrefUtils.saveSystemPropertyToPreference(mService, entry.getKey(), entry.getValue());
                }
            }

        }
    }
}
