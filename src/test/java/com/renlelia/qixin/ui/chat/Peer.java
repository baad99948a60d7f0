package com.renlelia.qixin.ui.chat;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The other side of a two-user job: a plain Smack client logged in as a seeded user against the
 * server stand-in. It keeps every message it gets.
 */
public class Peer {
    public final XMPPConnection con;
    private final StubServer server;
    private final List<Message> inbox = new ArrayList<Message>();

    public Peer(StubServer server, String user) throws XMPPException {
        this.server = server;
        ConnectionConfiguration cfg = new ConnectionConfiguration("127.0.0.1", server.getXmppPort(), server.getDomain());
        cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        cfg.setReconnectionAllowed(false);
        con = new XMPPConnection(cfg);
        con.connect();
        con.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                synchronized (inbox) {
                    inbox.add((Message) packet);
                }
            }
        }, new PacketTypeFilter(Message.class));
        con.login(user, server.password(user), "peer");
    }

    /** Sends a chat text to a seeded user (or a full jid); returns the message sent. */
    public Message say(String to, String body) {
        Message m = new Message(to.contains("@") ? to : server.jid(to), Message.Type.chat);
        m.setBody(body);
        con.sendPacket(m);
        return m;
    }

    /** The first message got whose body contains text, or that carries the element name/ns; else null. */
    public Message got(String text, String element, String ns) {
        synchronized (inbox) {
            for (Message m : inbox) {
                if ((text != null && m.getBody() != null && m.getBody().contains(text))
                        || (element != null && m.getExtension(element, ns) != null)) {
                    return m;
                }
            }
        }
        return null;
    }

    public void close() {
        con.disconnect();
    }
}
