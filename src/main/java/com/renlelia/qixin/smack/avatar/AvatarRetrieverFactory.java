package com.renlelia.qixin.smack.avatar;

import org.jivesoftware.smack.Connection;

/**
 * Factory class for creating {@link AvatarRetriever} objects.
 *
 */
public final class AvatarRetrieverFactory {

    private AvatarRetrieverFactory() {
    }

    /**
     * Gets a retriever for a specific avatar.
     *
     * @param connection a connection
     * @param from       the contact jid
     * @param info       the avatar info
     * @return a retriever
     */
    public static AvatarRetriever getRetriever(Connection connection, String from,
                                               AvatarMetadataExtension.Info info) {
        // A non-null URL selects the HTTP retriever; without one, the avatar is requested through
        // the connection using the contact jid and avatar id.
        final String url = info.getUrl();
        if (url != null) {
            return new HttpClientAvatarRetriever(url);
        } else {
            return new XmppAvatarRetriever(connection, from, info.getId());
        }
    }
}
