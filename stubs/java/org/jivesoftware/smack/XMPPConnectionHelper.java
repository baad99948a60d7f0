/*
 * Stand-in for the members that the patched Smack 3.x adds to XMPPConnection and
 * ConnectionConfiguration (connect with a timeout, setUser, notifyConnectionError, cleanupConnection
 * and public login info). It lives in Smack's package and hands on to smack 3.2.1's package-private parts;
 * the app's call sites call it with the connection as first argument.
 */
package org.jivesoftware.smack;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;

public final class XMPPConnectionHelper {

    private XMPPConnectionHelper() {
    }

    /**
     * Connects with the given socket connect timeout in milliseconds; 0 or less waits as long as
     * the system does. Later reconnections use the same timeout.
     */
    public static void connect(XMPPConnection connection, int timeout) throws XMPPException {
        connection.getConfiguration().setSocketFactory(new TimedSocketFactory(Math.max(timeout, 0)));
        connection.connect();
    }

    /** Sets the full JID that getUser() gives before (or without) a login, e.g. the last one. */
    public static void setUser(XMPPConnection connection, String user) {
        try {
            Field field = XMPPConnection.class.getDeclaredField("user");
            field.setAccessible(true);
            field.set(connection, user);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the connection as on a stream failure: listeners hear connectionClosedOnError. */
    public static void notifyConnectionError(XMPPConnection connection, Exception e) {
        PacketReader reader = connection.packetReader;
        if (reader != null && connection.isConnected()) {
            reader.notifyConnectionError(e);
        }
    }

    /**
     * Closes the connection after a failed login as disconnect() does, but keeps the packet listeners
     * (those the app's managers added once when they were made), so a later login on it is heard.
     */
    public static void cleanupConnection(XMPPConnection connection) {
        Map<PacketListener, Connection.ListenerWrapper> listeners =
                new HashMap<PacketListener, Connection.ListenerWrapper>(connection.recvListeners);
        connection.disconnect();
        connection.recvListeners.putAll(listeners);
    }

    /** Stores the account that login() reads back with getUsername/getPassword/getResource. */
    public static void setLoginInfo(ConnectionConfiguration config, String username, String password,
            String resource) {
        config.setLoginInfo(username, password, resource);
    }

    public static String getUsername(XMPPConnection connection) {
        return connection.getConfiguration().getUsername();
    }

    public static String getPassword(XMPPConnection connection) {
        return connection.getConfiguration().getPassword();
    }

    public static String getResource(XMPPConnection connection) {
        return connection.getConfiguration().getResource();
    }

    private static class TimedSocketFactory extends SocketFactory {
        private final int mTimeout;

        TimedSocketFactory(int timeout) {
            mTimeout = timeout;
        }

        private Socket connect(InetSocketAddress address, InetSocketAddress local) throws IOException {
            Socket socket = new Socket();
            if (local != null) {
                socket.bind(local);
            }
            socket.connect(address, mTimeout);
            return socket;
        }

        public Socket createSocket(String host, int port) throws IOException {
            return connect(new InetSocketAddress(host, port), null);
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException {
            return connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return connect(new InetSocketAddress(host, port), null);
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return connect(new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
        }
    }
}
