package com.renlelia.qixin.smack.avatar;

import java.io.IOException;
import java.io.InputStream;

/**
 * Cache for avatars. This cache contains the binary data.
 */
public interface AvatarCache {

    byte[] get(String cacheId) throws IOException;

    /**
     * The byte[] overload stores data already in memory; the stream overload reads it from the
     * given source.
     */
    void put(String cacheId, InputStream inputStream) throws IOException;

    void put(String cacheId, byte[] data) throws IOException;

    /**
     * Checks whether the cache contains the referenced avatar.
     */
    boolean contains(String cacheId);
}
