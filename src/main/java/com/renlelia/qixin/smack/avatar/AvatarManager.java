/*
 * Keeps the avatar folder in step with PEP notifications and publishes the user's own avatar. The
 * constructor's listener sends every pubsub event message to handleEvent. For each metadata item,
 * handleEvent fetches the image on a shared executor when no file with its id exists yet, saves it
 * through putAvatar, and then tells every listener even if the fetch failed. publishAvatar reads
 * an image, names it by its SHA-1 hex, saves it, and sends a data item followed by a metadata
 * item. The listener list and the avatar folder are shared between the packet thread and executor
 * tasks.
 */
package com.renlelia.qixin.smack.avatar;

import android.content.Context;
import android.net.Uri;

import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;

/**
 * User avatars over PEP (XEP-0084). A contact's new avatar metadata is fetched (over XMPP or
 * HTTP, see AvatarRetrieverFactory), stored in the avatar folder under its id and then reported
 * to the listeners; publishAvatar publishes the user's own image the same way.
 */
public class AvatarManager {

    private static final String TAG = AvatarManager.class.getSimpleName();
    /**
     * Namespace of the pubsub event extension that the filter checks for.
     */
    private static final String EVENT_NAMESPACE = "http://jabber.org/protocol/pubsub#event";

    private final Context mContext;
    private final XMPPConnection mConnection;
    /**
     * Copy-on-write, so listeners can be added while an executor task is walking the list.
     */
    private final List<AvatarListener> mListeners = new CopyOnWriteArrayList<AvatarListener>();

    public AvatarManager(Context context, XMPPConnection connection) {
        mContext = context;
        mConnection = connection;
        mConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                handleEvent((Message) packet);
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Message
                        && packet.getExtension("event", EVENT_NAMESPACE) instanceof EventElement;
            }
        });
    }

    public void addAvatarListener(AvatarListener listener) {
        // Null is ignored, but duplicates are kept, so adding a listener twice reports each change
        // to it twice.
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /** Stores avatar data under its id in the avatar folder. */
    public void putAvatar(String avatarId, byte[] data) {
        if (avatarId == null || data == null) {
            return;
        }
        File dir = new File(PathUtils.AVATAR_DIR);
        // If the folder can't be made, the open below throws and the failure is logged.
        dir.mkdirs();
        FileOutputStream out = null;
        try {
            // Overwrites any file that already has the same id.
            out = new FileOutputStream(new File(dir, avatarId));
            out.write(data);
        } catch (IOException e) {
            // Errors are only logged, so the caller gets no sign that the write failed.
            JeLog.e(TAG, "putAvatar " + avatarId + ": " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Publishes the image at avatarUri as the user's avatar: its data, then its metadata, to the
     * user's PEP nodes. Returns false when the image can't be read or the connection is down.
     */
    public boolean publishAvatar(Uri avatarUri) {
        byte[] data;
        try {
            // openInputStream can throw FileNotFoundException, an IOException, which lands in the
            // catch below and returns false.
            InputStream in = mContext.getContentResolver().openInputStream(avatarUri);
            if (in == null) {
                return false;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, and the > 0 test ends the loop there.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                data = bytes.toByteArray();
            } finally {
                // Closed in finally, so the stream is released even after a read error.
                in.close();
            }
        } catch (IOException e) {
            JeLog.e(TAG, "publishAvatar: " + e.getMessage());
            return false;
        }
        // The image is read before the connection is checked. An unreadable image therefore
        // returns false even when the user is online.
        if (!mConnection.isAuthenticated()) {
            return false;
        }
        // The id is the hex SHA-1 of the bytes, 40 hex characters. The same image always gets the
        // same id and therefore the same file name.
        String id = sha1(data);
        // The image is saved before publishing. When the metadata event for the user's own avatar
        // comes back, handleEvent finds the file under its id and does no fetch.
        putAvatar(id, data);
        // The data is published first, so a contact who reads the metadata can find the data item
        // under the same id.
        publish(AvatarExtension.NAMESPACE, id, new AvatarExtension(StringUtils.encodeBase64(data)));
        AvatarMetadataExtension metadata = new AvatarMetadataExtension();
        String type = mContext.getContentResolver().getType(avatarUri);
        // The type falls back to image/png when the resolver doesn't know it. The size given is
        // the raw byte count, not the length of the base64 text.
        metadata.addInfo(new AvatarMetadataExtension.Info(id, type == null ? "image/png" : type, data.length));
        publish(AvatarMetadataExtension.NAMESPACE, id, metadata);
        return true;
    }

    private void publish(final String node, final String itemId, final PacketExtension payload) {
        IQ publish = new IQ() {
            @Override
            public String getChildElementXML() {
                // node is one of the two avatar namespaces and itemId is the hex id; these are the
                // only values publishAvatar passes.
                return "<pubsub xmlns=\"http://jabber.org/protocol/pubsub\"><publish node=\"" + node
                        + "\"><item id=\"" + itemId + "\">" + payload.toXML() + "</item></publish></pubsub>";
            }
        };
        // No to address is set, so the IQ goes to the user's own account, where the PEP nodes
        // live.
        publish.setType(IQ.Type.SET);
        // Sent without waiting for a result, so a failed publish is not noticed here.
        mConnection.sendPacket(publish);
    }

    private void handleEvent(Message message) {
        EventElement event = (EventElement) message.getExtension("event", EVENT_NAMESPACE);
        // Only item notifications on the metadata node go further. Events on the data node and all
        // other events are ignored.
        if (!(event.getEvent() instanceof ItemsExtension)
                || !AvatarMetadataExtension.NAMESPACE.equals(event.getEvent().getNode())) {
            return;
        }
        // The publisher's bare address, used both for the fetch and in the report to listeners.
        final String from = StringUtils.parseBareAddress(message.getFrom());
        for (PacketExtension item : ((ItemsExtension) event.getEvent()).getItems()) {
            if (!(item instanceof PayloadItem)
                    || !(((PayloadItem<?>) item).getPayload() instanceof AvatarMetadataExtension)) {
                continue;
            }
            final String itemId = ((PayloadItem<?>) item).getId();
            final List<AvatarMetadataExtension.Info> infos =
                    ((AvatarMetadataExtension) ((PayloadItem<?>) item).getPayload()).getInfos();
            // Fetching is network and file work, so it runs off the packet thread.
            ShareExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Only the first info is used; any further formats on offer are ignored.
                    if (!infos.isEmpty()) {
                        AvatarMetadataExtension.Info info = infos.get(0);
                        String id = info.getId();
                        // The id becomes a file name, so it must be a bare name with no folder
                        // part and must not be . or ..; an id holding a slash fails the first
                        // test. If a file with that id already exists, the image counts as cached
                        // and no fetch is made.
                        if (id != null && id.equals(new File(id).getName()) && !id.equals("..")
                                && !id.equals(".") && !new File(PathUtils.AVATAR_DIR, id).exists()) {
                            try {
                                // A null result from getAvatar is passed over by putAvatar, which
                                // returns on null data.
                                putAvatar(info.getId(),
                                        AvatarRetrieverFactory.getRetriever(mConnection, from, info).getAvatar());
                            } catch (IOException e) {
                                JeLog.e(TAG, "avatar of " + from + ": " + e.getMessage());
                            }
                        }
                    }
                    // Listeners hear of every item, even when infos is empty or the fetch failed,
                    // so they cannot take it that the file exists.
                    for (AvatarListener listener : mListeners) {
                        listener.onAvatarChange(from, itemId, infos);
                    }
                }
            });
        }
    }

    private static String sha1(byte[] data) {
        try {
            // SHA-1 is an algorithm every Java platform must provide, so the catch is not expected
            // to run.
            return StringUtils.encodeHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
