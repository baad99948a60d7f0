/*
 * Stand-in for the patched Smack 3.x PacketReader: smack 3.2.1 PacketReader (Apache License 2.0,
 * Jive Software) whose stream errors also carry the <text> and an application-specific reason
 * element, read by parseStreamError below. Packets are parsed one at a time across connections, as the
 * app's providers keep parse state in fields and tests run the app and its peers in one process.
 */
package org.jivesoftware.smack;
import org.jivesoftware.smack.Connection.ListenerWrapper;
import org.jivesoftware.smack.packet.*;
import org.jivesoftware.smack.sasl.SASLMechanism.Challenge;
import org.jivesoftware.smack.sasl.SASLMechanism.Failure;
import org.jivesoftware.smack.sasl.SASLMechanism.Success;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import java.util.concurrent.*;
class PacketReader {
    private Thread readerThread;
    private ExecutorService listenerExecutor;
    private XMPPConnection connection;
    private XmlPullParser parser;
    private boolean done;
    private String connectionID = null;
    private Semaphore connectionSemaphore;
    protected PacketReader(final XMPPConnection connection) {
        this.connection = connection;
        this.init();
    }
    protected void init() {
        done = false;
        connectionID = null;
        readerThread = new Thread() {
            public void run() {
                parsePackets(this);
            }
        };
        readerThread.setName("Smack Packet Reader (" + connection.connectionCounterValue + ")");
        readerThread.setDaemon(true);
        listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable,
                        "Smack Listener Processor (" + connection.connectionCounterValue + ")");
                thread.setDaemon(true);
                return thread;
            }
        });
        resetParser();
    }
    public void startup() throws XMPPException {
        connectionSemaphore = new Semaphore(1);
        readerThread.start();
        try {
            connectionSemaphore.acquire();
            int waitTime = SmackConfiguration.getPacketReplyTimeout();
            connectionSemaphore.tryAcquire(3 * waitTime, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ie) {
        }
        if (connectionID == null) {
            throw new XMPPException("Connection failed. No response from server.");
        }
        else {
            connection.connectionID = connectionID;
        }
    }
    public void shutdown() {
        if (!done) {
            for (ConnectionListener listener : connection.getConnectionListeners()) {
                try {
                    listener.connectionClosed();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        done = true;
        listenerExecutor.shutdown();
    }
    void cleanup() {
        connection.recvListeners.clear();
        connection.collectors.clear();
    }
    void notifyConnectionError(Exception e) {
        done = true;
        connection.shutdown(new Presence(Presence.Type.unavailable));
        e.printStackTrace();
        for (ConnectionListener listener : connection.getConnectionListeners()) {
            try {
                listener.connectionClosedOnError(e);
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
    protected void notifyReconnection() {
        for (ConnectionListener listener : connection.getConnectionListeners()) {
            try {
                listener.reconnectionSuccessful();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void resetParser() {
        try {
            parser = new MXParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(connection.reader);
        }
        catch (XmlPullParserException xppe) {
            xppe.printStackTrace();
        }
    }
    private void parsePackets(Thread thread) {
        try {
            int eventType = parser.getEventType();
            do {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("message")) {
                        Packet packet;
                        // Smack 3.2.1 parses each connection's stanzas on its own reader thread
                        // with no shared lock. This stub holds one class-wide lock while a
                        // message, IQ or presence is parsed. So a provider that blocks on one
                        // connection holds up parsing on every other connection in the process.
                        // processPacket runs only after the lock is released, so listener dispatch
                        // is not serialized this way.
                        synchronized (PacketReader.class) { packet = PacketParserUtils.parseMessage(parser); }
                        processPacket(packet);
                    }
                    else if (parser.getName().equals("iq")) {
                        Packet packet;
                        synchronized (PacketReader.class) { packet = PacketParserUtils.parseIQ(parser, connection); }
                        processPacket(packet);
                    }
                    else if (parser.getName().equals("presence")) {
                        Packet packet;
                        synchronized (PacketReader.class) { packet = PacketParserUtils.parsePresence(parser); }
                        processPacket(packet);
                    }
                    else if (parser.getName().equals("stream")) {
                        if ("jabber:client".equals(parser.getNamespace(null))) {
                            for (int i=0; i<parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("id")) {
                                    connectionID = parser.getAttributeValue(i);
                                    if (!"1.0".equals(parser.getAttributeValue("", "version"))) {
                                        releaseConnectionIDLock();
                                    }
                                }
                                else if (parser.getAttributeName(i).equals("from")) {
                                    connection.config.setServiceName(parser.getAttributeValue(i));
                                }
                            }
                        }
                    }
                    else if (parser.getName().equals("error")) {
                        // Smack 3.2.1 throws here with PacketParserUtils.parseStreamError, whose
                        // code is the name of the last child element seen. For a conflict element
                        // followed by a text element, that code would be text. The
                        // parseStreamError below keeps conflict as the code, and
                        // ReconnectionManager relies on that code to skip reconnecting.
                        throw new XMPPException(parseStreamError(parser));
                    }
                    else if (parser.getName().equals("features")) {
                        parseFeatures(parser);
                    }
                    else if (parser.getName().equals("proceed")) {
                        connection.proceedTLSReceived();
                        resetParser();
                    }
                    else if (parser.getName().equals("failure")) {
                        String namespace = parser.getNamespace(null);
                        if ("urn:ietf:params:xml:ns:xmpp-tls".equals(namespace)) {
                            throw new Exception("TLS negotiation has failed");
                        }
                        else if ("http://jabber.org/protocol/compress".equals(namespace)) {
                            connection.streamCompressionDenied();
                        }
                        else {
                            final Failure failure = PacketParserUtils.parseSASLFailure(parser);
                            processPacket(failure);
                            connection.getSASLAuthentication().authenticationFailed(failure.getCondition());
                        }
                    }
                    else if (parser.getName().equals("challenge")) {
                        String challengeData = parser.nextText();
                        processPacket(new Challenge(challengeData));
                        connection.getSASLAuthentication().challengeReceived(challengeData);
                    }
                    else if (parser.getName().equals("success")) {
                        processPacket(new Success(parser.nextText()));
                        connection.packetWriter.openStream();
                        resetParser();
                        connection.getSASLAuthentication().authenticated();
                    }
                    else if (parser.getName().equals("compressed")) {
                        connection.startStreamCompression();
                        resetParser();
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("stream")) {
                        connection.disconnect();
                    }
                }
                eventType = parser.next();
            } while (!done && eventType != XmlPullParser.END_DOCUMENT && thread == readerThread);
        }
        catch (Exception e) {
            if (!done) {
                notifyConnectionError(e);
            }
        }
    }
    private void releaseConnectionIDLock() {
        connectionSemaphore.release();
    }
    private void processPacket(Packet packet) {
        if (packet == null) {
            return;
        }
        for (PacketCollector collector: connection.getPacketCollectors()) {
            collector.processPacket(packet);
        }
        listenerExecutor.submit(new ListenerNotification(packet));
    }
    private void parseFeatures(XmlPullParser parser) throws Exception {
        boolean startTLSReceived = false;
        boolean startTLSRequired = false;
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("starttls")) {
                    startTLSReceived = true;
                }
                else if (parser.getName().equals("mechanisms")) {
                    connection.getSASLAuthentication()
                            .setAvailableSASLMethods(PacketParserUtils.parseMechanisms(parser));
                }
                else if (parser.getName().equals("bind")) {
                    connection.getSASLAuthentication().bindingRequired();
                }
                else if (parser.getName().equals("session")) {
                    connection.getSASLAuthentication().sessionsSupported();
                }
                else if (parser.getName().equals("compression")) {
                    connection.setAvailableCompressionMethods(PacketParserUtils.parseCompressionMethods(parser));
                }
                else if (parser.getName().equals("register")) {
                    connection.getAccountManager().setSupportsAccountCreation(true);
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("starttls")) {
                    connection.startTLSReceived(startTLSRequired);
                }
                else if (parser.getName().equals("required") && startTLSReceived) {
                    startTLSRequired = true;
                }
                else if (parser.getName().equals("features")) {
                    done = true;
                }
            }
        }
        if (!connection.isSecureConnection()) {
            if (!startTLSReceived && connection.getConfiguration().getSecurityMode() ==
                    ConnectionConfiguration.SecurityMode.required)
            {
                throw new XMPPException("Server does not support security (TLS), " +
                        "but security required by connection configuration.",
                        new XMPPError(XMPPError.Condition.forbidden));
            }
        }
        if (!startTLSReceived || connection.getConfiguration().getSecurityMode() ==
                ConnectionConfiguration.SecurityMode.disabled)
        {
            releaseConnectionIDLock();
        }
    }
    /**
     * Reads a stream:error: the first child element other than text gives the code (the defined
     * condition, e.g. conflict or policy-violation), a further one the reason (an
     * application-specific condition such as userDeleted), and text the descriptive text.
     */
    static StreamError parseStreamError(XmlPullParser parser) throws Exception {
        String code = null;
        String reason = null;
        String text = null;
        int depth = parser.getDepth();
        int eventType = parser.next();
        // The loop ends at the error element's own end tag and looks only at its direct children.
        // Example: conflict, then userDeleted, then text containing bye gives code conflict,
        // reason userDeleted and text bye. A third child that is not text is ignored, and an error
        // with no children gives a null code.
        while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (eventType == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                if ("text".equals(parser.getName())) {
                    text = parser.nextText();
                } else if (code == null) {
                    code = parser.getName();
                } else if (reason == null) {
                    reason = parser.getName();
                }
            }
            eventType = parser.next();
        }
        return new StreamError(code, reason, text);
    }
    private class ListenerNotification implements Runnable {
        private Packet packet;
        public ListenerNotification(Packet packet) {
            this.packet = packet;
        }
        public void run() {
            for (ListenerWrapper listenerWrapper : connection.recvListeners.values()) {
                listenerWrapper.notifyListener(packet);
            }
        }
    }
}
