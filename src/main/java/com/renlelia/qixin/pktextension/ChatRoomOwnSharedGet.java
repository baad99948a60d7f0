/*
 * Requests a page of shared files for the user's own chat rooms, and carries the file list and
 * total count added for the reply. getChildElementXML writes startTime, endTime, an optional
 * startIndex and maxNumber under getOwnChatRoomShared. For an IQ of type RESULT it returns an
 * empty string, so the request fields matter only on outgoing queries.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.OfflineFile;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

/**
 * 群组共享文件 获取列表
 */
public class ChatRoomOwnSharedGet extends IQ {

    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";

    private String startTime;
    private String endTime;
    private String with;
    private String isASC = "false";
    /**
     * Page size, sent as text and defaulting to 60; setMaxNumber overrides it.
     */
    private String maxNumber = "60";
    /**
     * Zero means the first page and is left out of the request.
     */
    private int startIndex = 0;
    
    private ArrayList<OfflineFile> offlineFiles = new ArrayList<OfflineFile>();

    private int totalCount;

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setWith(String chatRoomJid) {
        this.with = chatRoomJid;
    }

    public void setMaxNumber(String maxNumber) {
        this.maxNumber = maxNumber;
    }
    
    public void setStartIndex(int index) {
        this.startIndex = index;
    }

    public ArrayList<OfflineFile> getOfflineFiles() {
        return offlineFiles;
    }

    public void addOfflineFiles(OfflineFile o) {
        offlineFiles.add(o);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int number) {
        totalCount = number;
    }

    @Override
    public String getChildElementXML() {
        // 如果是返回的result 不必在此拼装xml字串
        StringBuilder buf = new StringBuilder();
        // Checked before any element is opened, so a result packet gets no child XML at all.
        if (getType().equals(IQ.Type.RESULT)) {
            return buf.toString();
        }
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        buf.append("<getOwnChatRoomShared>");
        buf.append("<startTime>" + startTime + "</startTime>");
        buf.append("<endTime>" + endTime + "</endTime>");
        // Only later pages carry startIndex. For example, setStartIndex(60) adds
        // <startIndex>60</startIndex>.
        if (startIndex > 0) {
            buf.append("<startIndex>" + startIndex + "</startIndex>");
        }
        buf.append("<isASC>" + "false" + "</isASC>");
        buf.append("<maxNumber>" + maxNumber + "</maxNumber>");
        buf.append("</getOwnChatRoomShared></" + ELEMENT + ">");
        return buf.toString();
    }


}
