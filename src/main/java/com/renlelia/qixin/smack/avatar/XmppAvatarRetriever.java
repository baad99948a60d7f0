/*
 * Asks the contact's PEP service for one item by id with a pubsub items get, then waits
 * synchronously for the reply that carries the same packet id. It returns the decoded data of the
 * first avatar payload in that reply. A missing, late, failed or avatar-free reply all end in
 * IOException, so callers need only one error path.
 */
package com.renlelia.qixin.smack.avatar;

import java.io.IOException;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;

/**
 * Fetches an avatar published over XMPP: the item with the avatar's id from the contact's
 * urn:xmpp:avatar:data PEP node (XEP-0084).
 */
public class XmppAvatarRetriever implements AvatarRetriever {

    private final Connection mConnection;
    private final String mFrom;
    private final String mId;

    public XmppAvatarRetriever(Connection connection, String from, String id) {
        mConnection = connection;
        mFrom = from;
        mId = id;
    }

    @Override
    public byte[] getAvatar() throws IOException {
        IQ request = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<pubsub xmlns=\"http://jabber.org/protocol/pubsub\"><items node=\""
                        + AvatarExtension.NAMESPACE + "\"><item id=\"" + StringUtils.escapeForXML(mId) + "\"/></items></pubsub>";
            }
        };
        request.setType(IQ.Type.GET);
        request.setTo(mFrom);
        // The collector is made before sending, so a fast reply cannot arrive without a listener
        // to match it.
        PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        mConnection.sendPacket(request);
        // Blocks the calling thread for up to Smack's packet reply timeout; null means no reply
        // came in time.
        Packet reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // Cancelled right after the wait and before any result check, so the connection stops
        // feeding it whatever the outcome.
        collector.cancel();
        if (reply == null || reply.getError() != null) {
            throw new IOException("no avatar " + mId + " from " + mFrom);
        }
        PacketExtension items = reply.getExtension("items", "http://jabber.org/protocol/pubsub");
        if (items instanceof ItemsExtension) {
            for (PacketExtension item : ((ItemsExtension) items).getItems()) {
                // The item id is not compared with mId; the first item whose payload parsed as an
                // AvatarExtension wins.
                if (item instanceof PayloadItem && ((PayloadItem<?>) item).getPayload() instanceof AvatarExtension) {
                    return ((AvatarExtension) ((PayloadItem<?>) item).getPayload()).getDecodedData();
                }
            }
        }
        throw new IOException("avatar " + mId + " missing in the reply");
    }
}
