/*
 * Builds an IQ that asks for chat rooms by jid, and also holds rooms and per-room user maps added
 * through addChatRoom and setUsersMap. getChildElementXML writes one chatRoom element per entry in
 * chatRoomJids inside a getById element. The single localTimestamp, when non-empty, is repeated
 * inside every chatRoom element. The room list and user map are not used when building the request
 * XML.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.ChatRoom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

public class ChatRoomGetById extends IQ {

    private String chatRoomJid = "";
    private String localTimestamp = "";
    private List<String> chatRoomJids = new ArrayList<String>();

    // 保存chatRoom信息
    private List<ChatRoom> mChatRooms = new ArrayList<ChatRoom>();
    // 保存 jid--chatRoomUsers Map
    private Map<String, Map<String, String>> mUsersMap = new HashMap<String, Map<String, String>>();


    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";

    public String getChatRoomJid() {
        return chatRoomJid;
    }

    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    public List<String> getChatRoomJids() {
        return chatRoomJids;
    }

    /**
     * Replaces the list object, so later calls to the String overload add into the list passed
     * here.
     */
    public void setChatRoomJids(List<String> list) {
        this.chatRoomJids = list;
    }
    
    /**
     * Adds one jid; null or empty values are dropped by TextUtils.isEmpty.
     */
    public void setChatRoomJids(String value) {
        if (!TextUtils.isEmpty(value)) {
            chatRoomJids.add(value);
        }
    }

    public void addChatRoom(ChatRoom chatRoom) {
        mChatRooms.add(chatRoom);
    }

    public List<ChatRoom> getChatRooms() {
        return mChatRooms;
    }

    public Map<String, Map<String, String>> getUsersMap() {
        return mUsersMap;
    }

    /**
     * Keyed by room jid; putting the same jid again replaces the earlier map.
     */
    public void setUsersMap(String jid, Map<String, String> map) {
        mUsersMap.put(jid, map);
    }

    public String getLocalTimestamp() {
        return localTimestamp;
    }

    public void setLocalTimestamp(String localTimestamp) {
        this.localTimestamp = localTimestamp;
    }


    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        buf.append("<getById>");
        // An empty jid list still yields an empty getById element. Example: jids a and b with
        // timestamp t give <chatRoom jid="a"><localTimestamp>t</localTimestamp></chatRoom>
        // followed by the same for b.
        for (String c : chatRoomJids) {
            buf.append("<chatRoom jid=\"" + c + "\">");
            if (!TextUtils.isEmpty(localTimestamp)) {
                buf.append("<localTimestamp>" + localTimestamp + "</localTimestamp>");
            }
            buf.append("</chatRoom>");
        }
        buf.append("</getById></" + ELEMENT + ">");
        return buf.toString();
    }


}
