/*
 * Builds the IQ request that creates a chat room. It sends an escaped subject and description, one
 * user element per invited JID and an applyAdmin flag, all wrapped in jeExtension under NAMESPACE.
 * Fields are read when getChildElementXML runs, so setters must be called before the packet is
 * sent.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 *创建群组
 */
public class ChatRoomCreate extends IQ {
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
    public static final String ELEMENT = "jeExtension";
    private List<String> jids;
    private boolean applyAdmin;
    private String desc;
    private String subject;

    /**
     * These defaults make an unconfigured request valid, with empty text and no invitees.
     * applyAdmin is true and has no setter, so every request built here sends true.
     */
    public ChatRoomCreate() {
        desc = "";
        subject = "";
        jids = new ArrayList<String>();
        applyAdmin = true;
    }

    public String getDes() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String geSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public List<String> getJids() {
        return jids;
    }

    /**
     * Replaces the whole list, and it must not be null, because the loop in getChildElementXML
     * iterates over it directly.
     */
    public void setJids(List<String> jids) {
        this.jids = jids;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        buf.append("<createChatRoom>");
        // Escaping keeps markup characters out of the structure; for example, a subject of "A&B"
        // is written as "A&amp;B".
        buf.append("<subject>" + StringUtils.escapeForXML(subject) + "</subject>");
        buf.append("<description>" + StringUtils.escapeForXML(desc) + "</description>");
        buf.append("<inviteUsers>");
        // Writes users in list order; an empty list still yields an empty inviteUsers element.
        for (String jid : jids) {
            buf.append("<user jid=\"" + jid + "\" />");
        }
        buf.append("</inviteUsers>");
        // String.valueOf renders the flag as the text "true" or "false".
        buf.append("<applyAdmin>" + String.valueOf(applyAdmin) + "</applyAdmin>");
        buf.append("</createChatRoom>");
        buf.append("</" + ELEMENT + ">");
        return buf.toString();
    }
}
