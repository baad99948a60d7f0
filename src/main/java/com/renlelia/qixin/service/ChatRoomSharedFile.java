/*
 * Adds to the offline file record a download count that is set per shared file.
 */
package com.renlelia.qixin.service;

/**
 * A file shared in a chat room, as the archive lists it: an offline file of the room that also
 * counts its downloads.
 */
public class ChatRoomSharedFile extends OfflineFile {

    private int mDownloadCount;

    public void setDownloadCount(int downloadCount) {
        mDownloadCount = downloadCount;
    }
}
