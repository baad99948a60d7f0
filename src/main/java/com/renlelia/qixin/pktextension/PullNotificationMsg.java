/*
 * Builds a pullNotification request in the jemessage namespace for notification messages between
 * startTime and endTime. Optional offset, page size and namespace filters can narrow it. The same
 * object holds the reply: archiveMsgs and totalCount are filled from outside through the getter
 * and setter. Setters only store values, and everything is written out in getChildElementXML,
 * which gives RESULT-type instances no child.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;

public class PullNotificationMsg extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/jemessage";
    public static final String ELEMENT = "jeExtension";

    private String startTime;
    private String endTime;

    /**
     * 偏移位置
     */
    private int startIndex = 0;
    /**
     * 最大列表数
     */
    private String maxNumber = "";
    /**
     * 是否只获取未处理的消息
     * */
    private boolean isUnProcessed = false;
    /**
     * 是否包含不提醒的消息
     * */
    private boolean includeNonremind = true;

    /**
     * 指定返回消息的命名空间
     * */
    private List<String> withProtocols = new ArrayList<String>();

    /**
     * 服务端返回的所有消息记录
     */
    private List<Message> archiveMsgs = new ArrayList<Message>();
    /**
     * Set from outside through setTotalCount; nothing in this class writes it into the request.
     */
    private int totalCount;

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * Both times are always written; if unset, string concatenation writes the text null.
     */
    public void setEndime(String endTime) {
        this.endTime = endTime;
    }

    public void setMaxNumber(String number) {
        this.maxNumber = number;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public List<Message> getArchiveMsgs()
    {
        return archiveMsgs;
    }
    
    /**
     * @return 消息总个数
     */
    public int getTotalCount()
    {
        return totalCount;
    }
    
    public void setTotalCount(int totalCount)
    {
        this.totalCount = totalCount;
    }
    
    public boolean isUnProcessed() {
        return isUnProcessed;
    }

    public void setUnProcessed(boolean isUnProcessed) {
        this.isUnProcessed = isUnProcessed;
    }

    public boolean isIncludeNonremind() {
        return includeNonremind;
    }

    public void setIncludeNonremind(boolean includeNonremind) {
        this.includeNonremind = includeNonremind;
    }

    public List<String> getWithProtocols() {
        return withProtocols;
    }

    /**
     * Replaces the whole list, so call it before any setWithProtocol calls whose entries must be
     * kept.
     */
    public void setWithProtocols(List<String> withProtocols) {
        this.withProtocols = withProtocols;
    }

    /**
     * Appends one namespace, keeping the entries already in the list.
     */
    public void setWithProtocol(String withProtocol) {
        withProtocols.add(withProtocol);
    }

    @Override
    public String getChildElementXML() {

        StringBuilder buf = new StringBuilder();
        if (getType().equals(Type.RESULT)) {
            return buf.toString();
        }

        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        buf.append("<pullNotification>");
        buf.append("<startTime>" + startTime + "</startTime>");
        buf.append("<endTime>" + endTime + "</endTime>");
        if (startIndex > 0)
        {
            buf.append("<startIndex>" + startIndex + "</startIndex>");
        }

        if (!TextUtils.isEmpty(maxNumber)) {
            buf.append("<maxNumber>" + maxNumber + "</maxNumber>");
        }

        // Writes one namespace element per entry, in list order; an empty list writes none.
        for (String withProtocol : withProtocols) {
            buf.append("<namespace>" + withProtocol + "</namespace>");
        }
        // The order flag is always false; no setter changes it.
        buf.append("<isASC>" + "false" + "</isASC>");
        buf.append("<onlyUnProcessed>" + String.valueOf(isUnProcessed) + "</onlyUnProcessed>");
        buf.append("<includeNonremind>" + String.valueOf(isIncludeNonremind()) + "</includeNonremind>");

        buf.append("</pullNotification>");
        buf.append("</" + ELEMENT + ">");

        return buf.toString();
    }
}
