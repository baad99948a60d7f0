/*
 * Stand-in for the patched Smack 3.x ConnectionListener: smack 3.2.1's interface whose reconnection
 * countdown also tells which reconnection attempt it leads to (ReconnectionManager calls the
 * two-argument form). Smack's own listeners keep their one-argument form.
 */
package org.jivesoftware.smack;

public interface ConnectionListener {

    void connectionClosed();

    void connectionClosedOnError(Exception e);

    /**
     * Empty default, unlike smack 3.2.1, where every listener must implement it.
     */
    default void reconnectingIn(int seconds) {
    }

    default void reconnectingIn(int seconds, int attempts) {
        reconnectingIn(seconds);
    }

    void reconnectionSuccessful();

    void reconnectionFailed(Exception e);
}
