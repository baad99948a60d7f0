package com.renlelia.qixin.smack.avatar;

import java.util.List;

/**
 * Receives avatar metadata each time a contact publishes a new avatar.
 */
public interface AvatarListener {

    /**
     * A new avatar is published by a contact.
     */
    void onAvatarChange(String from, String nodeId, List<AvatarMetadataExtension.Info> info);
}
