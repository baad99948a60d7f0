/*
 * Requests recent archive entries through a queryRecentArchive element, optionally bounded by
 * startTime and a queryContext. The same object holds the reply: lists of messages, offline files
 * and chat room shared files, plus a total count, all filled from outside. The lists are filled
 * through the getters and the count through setTotalCount. The context field is both readable and
 * writable, and it is the value written as queryContext.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.ChatRoomSharedFile;
import com.renlelia.qixin.service.OfflineFile;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;

public class QueryRecentArchive extends IQ
{
    private String startTime;
    private String context;
    /**
     * Set through setTotalCount; never written into the request.
     */
    private int count;

    /**
     * These lists start empty and are returned directly, so callers add to them in place.
     */
    private List<Message> archiveMsgs = new ArrayList<Message>();
    private List<OfflineFile> offlineFiles = new ArrayList<OfflineFile>();
    private List<ChatRoomSharedFile> sharedFiles = new ArrayList<ChatRoomSharedFile>();
    
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setContext(String context) {
        this.context = context;
    }
    
    public String getContext() {
        return context;
    }
    
    public void setTotalCount(int count) {
        this.count = count;
    }
    
    public int getTotalCount() {
        return count;
    }
    
    public List<Message> getArchiveMsgs()
    {
        return archiveMsgs;
    }
    
    public List<OfflineFile> getOfflineFiles()
    {
        return offlineFiles;
    }
    
    public List<ChatRoomSharedFile> getSharedFiles()
    {
        return sharedFiles;
    }

    @Override
    public String getChildElementXML()
    {
        StringBuilder buf = new StringBuilder();
        if (getType().equals(IQ.Type.RESULT))
        {
            return buf.toString();
        }

        buf.append("<jeExtension xmlns='http://ejiahe.com/eim/jemessage'>");
        buf.append("<queryRecentArchive>");
        // Both elements are optional; with neither set, the request is an empty
        // queryRecentArchive.
        if (!TextUtils.isEmpty(startTime))
        {
            buf.append("<startTime>").append(startTime).append("</startTime>");
        }
        
        if (!TextUtils.isEmpty(context)) {
            buf.append("<queryContext>").append(context).append("</queryContext>");
        }
        buf.append("</queryRecentArchive>");
        buf.append("</jeExtension>");
        return buf.toString();
    }
}
