/*
 * Stand-in for the patched Smack 3.x ReconnectionManager: smack 3.2.1 ReconnectionManager (Apache
 * License 2.0, Jive Software) whose countdown also tells the listeners the number of the
 * reconnection attempt it leads to (ConnectionListener.reconnectingIn(int, int)).
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.StreamError;

import java.util.Random;

public class ReconnectionManager implements ConnectionListener {

    private Connection connection;
    private Thread reconnectionThread;
    private int randomBase = new Random().nextInt(11) + 5; // between 5 and 15 seconds
    boolean done = false;

    static {
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            public void connectionCreated(Connection connection) {
                connection.addConnectionListener(new ReconnectionManager(connection));
            }
        });
    }

    private ReconnectionManager(Connection connection) {
        this.connection = connection;
    }

    private boolean isReconnectionAllowed() {
        return !done && !connection.isConnected() && connection.isReconnectionAllowed();
    }

    synchronized protected void reconnect() {
        if (this.isReconnectionAllowed()) {
            if (reconnectionThread != null && reconnectionThread.isAlive()) return;
            reconnectionThread = new Thread() {
                private int attempts = 0;

                private int timeDelay() {
                    attempts++;
                    if (attempts > 13) {
                        return randomBase * 6 * 5;
                    }
                    if (attempts > 7) {
                        return randomBase * 6;
                    }
                    return randomBase;
                }

                public void run() {
                    while (ReconnectionManager.this.isReconnectionAllowed()) {
                        int remainingSeconds = timeDelay();
                        while (ReconnectionManager.this.isReconnectionAllowed() && remainingSeconds > 0) {
                            try {
                                Thread.sleep(1000);
                                remainingSeconds--;
                                // Smack 3.2.1 calls reconnectingIn(seconds) only. Here the attempt
                                // count goes along too, already raised by timeDelay, so the first
                                // countdown reports attempt 1. The count keeps rising across
                                // failed connects on the same thread, so attempts 8 to 13 wait
                                // randomBase*6 seconds. It starts again from 0 only on a new
                                // reconnection thread.
                                ReconnectionManager.this.notifyAttemptToReconnectIn(remainingSeconds, attempts);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                                ReconnectionManager.this.notifyReconnectionFailed(e1);
                            }
                        }
                        try {
                            if (ReconnectionManager.this.isReconnectionAllowed()) {
                                connection.connect();
                            }
                        } catch (XMPPException e) {
                            ReconnectionManager.this.notifyReconnectionFailed(e);
                        }
                    }
                }
            };
            reconnectionThread.setName("Smack Reconnection Manager");
            reconnectionThread.setDaemon(true);
            reconnectionThread.start();
        }
    }

    protected void notifyReconnectionFailed(Exception exception) {
        if (isReconnectionAllowed()) {
            for (ConnectionListener listener : connection.connectionListeners) {
                listener.reconnectionFailed(exception);
            }
        }
    }

    protected void notifyAttemptToReconnectIn(int seconds, int attempts) {
        if (isReconnectionAllowed()) {
            for (ConnectionListener listener : connection.connectionListeners) {
                listener.reconnectingIn(seconds, attempts);
            }
        }
    }

    public void connectionClosed() {
        done = true;
    }

    public void connectionClosedOnError(Exception e) {
        done = false;
        if (e instanceof XMPPException) {
            StreamError error = ((XMPPException) e).getStreamError();
            if (error != null && "conflict".equals(error.getCode())) {
                return;
            }
        }
        if (this.isReconnectionAllowed()) {
            this.reconnect();
        }
    }

    public void reconnectionFailed(Exception e) {
    }

    public void reconnectionSuccessful() {
    }
}
