/*
 * Drives a second XMPP account from a test: the constructor connects, starts collecting every
 * incoming Message into a synchronized inbox, then logs in. say sends chat text, got and gotEvent
 * scan the inbox, and ask sends an iq and blocks for the reply with the same packet id. put and
 * fetch reach the file server over HTTP, and fetch first gets a download token through ask to the
 * "jeVFS" sub-service. close ends the connection.
 */
package com.renlelia.qixin.ui.chat;

import com.renlelia.qixin.service.OfflineTransferManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The other side of a two-user job: a plain Smack client logged in as a seeded user against the
 * server stand-in. It keeps every message it gets.
 */
public class Peer {
    /**
     * Public so a test can send or listen on the connection directly.
     */
    public final XMPPConnection con;
    private final StubServer server;
    /**
     * Filled on Smack's packet thread and read on the test thread, so every access locks the list
     * itself.
     */
    private final List<Message> inbox = new ArrayList<Message>();

    public Peer(StubServer server, String user) throws XMPPException {
        this(server, user, true);
    }

    /**
     * present false: a device that signs in without presence, so the server pushes it no messages; it
     * only asks (the providers are shared with the app in this process, and some keep parse state).
     */
    public Peer(StubServer server, String user, boolean present) throws XMPPException {
        this.server = server;
        ConnectionConfiguration cfg = new ConnectionConfiguration(StubServer.ADDRESS, server.getXmppPort(), server.getDomain());
        cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        cfg.setReconnectionAllowed(false);
        // With false, no initial presence goes out on login.
        cfg.setSendPresence(present);
        con = new XMPPConnection(cfg);
        con.connect();
        // The listener is registered before login so messages delivered as soon as login completes
        // are already kept.
        con.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                synchronized (inbox) {
                    // The cast holds because the filter passes only Message packets.
                    inbox.add((Message) packet);
                }
            }
        }, new PacketTypeFilter(Message.class));
        con.login(user, server.password(user), "peer");
    }

    /** Sends a chat text to a seeded user (or a full jid); returns the message sent. */
    public Message say(String to, String body) {
        // A "@" marks a full jid; a bare seeded name such as "bob" is mapped through server.jid.
        Message m = new Message(to.contains("@") ? to : server.jid(to), Message.Type.chat);
        m.setBody(body);
        con.sendPacket(m);
        return m;
    }

    /** The first message got whose body contains text, or that carries the element name/ns; else null. */
    public Message got(String text, String element, String ns) {
        synchronized (inbox) {
            for (Message m : inbox) {
                // The text test and the element test are alternatives; passing null for either
                // turns that test off, and the first matching message in arrival order wins.
                if ((text != null && m.getBody() != null && m.getBody().contains(text))
                        || (element != null && m.getExtension(element, ns) != null)) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Whether a message got carries the element name/ns as an event of this type. */
    public boolean gotEvent(String element, String ns, Class<?> type) {
        synchronized (inbox) {
            for (Message m : inbox) {
                // isInstance is false for null, so messages without the extension are skipped.
                if (type.isInstance(m.getExtension(element, ns))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sends an iq to the sub-service (e.g. "jeVFS"; null for the server itself) and returns its answer. */
    public IQ ask(IQ iq, String sub) {
        // A sub-service is addressed as its name plus the domain, e.g. "jeVFS" becomes "jeVFS."
        // followed by the server domain.
        iq.setTo(sub == null ? server.getDomain() : sub + "." + server.getDomain());
        // The collector exists before the send, so a reply that arrives at once is still caught;
        // it matches on the iq's packet id.
        PacketCollector c = con.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        con.sendPacket(iq);
        // Waits up to 15000 ms; with no reply in time the result is null.
        IQ reply = (IQ) c.nextResult(15000);
        // Cancelling unregisters the collector so it stops holding later packets.
        c.cancel();
        return reply;
    }

    /** Uploads bytes to an upload address of the file server; returns the answer's body. */
    public static String put(String url, byte[] data) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        // setDoOutput must precede getOutputStream for the body to be sent with the PUT.
        c.getOutputStream().write(data);
        // Reading the response completes the request; with HttpURLConnection an error status
        // surfaces here as an IOException.
        return new String(read(c.getInputStream()), "UTF-8");
    }

    /** Downloads a file the server handed out, with this user's download token. */
    public byte[] fetch(String url) throws IOException {
        String xml = ask(new OfflineTransferManager.DownloadToken(), "jeVFS").getChildElementXML();
        // Keeps only the value of the single-quoted token attribute, e.g. "<x token='abc'/>" gives
        // "abc".
        String token = xml.replaceAll(".*token='([^']*)'.*", "$1");
        // The token joins with "&" when the address already has a query and with "?" otherwise,
        // e.g. "f?id=1" becomes "f?id=1&token=abc".
        return read(new URL(url + (url.contains("?") ? "&" : "?") + "token=" + token).openStream());
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies in 8192-byte chunks until read signals end of stream with -1.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // The stream is closed here, so callers pass in a stream they no longer need.
        in.close();
        return out.toByteArray();
    }

    public void close() {
        con.disconnect();
    }
}
