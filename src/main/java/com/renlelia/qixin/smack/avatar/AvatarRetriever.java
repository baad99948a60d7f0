package com.renlelia.qixin.smack.avatar;

import java.io.IOException;

/**
 * Fetches one avatar's image bytes, blocking the calling thread until done.
 */
public interface AvatarRetriever {

    /**
     * Gets the avatar image data. Is single threaded and blocks.
     */
    byte[] getAvatar() throws IOException;
}
