/*
 * Builds a chat-room query IQ whose child XML carries only the query type and the last local
 * timestamp. The room jid fields, the room list and the per-room user maps are filled and read
 * through their setters and getters, and never go into the XML. addChatRoom and setUsersMap add to
 * the result collections. Both type and timestamp default to empty strings, so if they are never
 * set the packet carries an empty type attribute and an empty lastLocalTimestamp element.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.ChatRoom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

/**
 * 查询群组
 */
public class ChatRoomsGet extends IQ{
    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
    private String chatRoomJid = "";
    private String type = "";
    private String localTimestamp = ""; //当前数据库里的timestamp
    private List<String> chatRoomJids = new ArrayList<String>();
    
    private List<ChatRoom> mChatRooms = new ArrayList<ChatRoom>();
    /**
     * Keyed by room jid; setUsersMap uses HashMap.put, so a second call for the same jid replaces
     * the earlier map.
     */
    private Map<String, Map<String, String>> mUsersMap = new HashMap<String, Map<String,String>>();
    
    public String getQueryType() {
        return type;
    }

    public void setQueryType(String type) {
        this.type = type;
    }

    public String getChatRoomJid() {
        return chatRoomJid;
    }

    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    public List<String> getChatRoomJids() {
        return chatRoomJids;
    }

    public void setChatRoomJids(List<String> inviteJids) {
        this.chatRoomJids = inviteJids;
    }
    
    /**
     * Unlike the List overload, this one appends one jid to whatever list is current, and ignores
     * null or empty input.
     */
    public void setChatRoomJids(String jid) {
        if(!TextUtils.isEmpty(jid)) {
            this.chatRoomJids.add(jid);
        }
    }
    
    public void addChatRoom(ChatRoom chatRoom) {
        mChatRooms.add(chatRoom);
    }
    public List<ChatRoom> getChatRooms() {
        return mChatRooms;
    }
    
    public Map<String, Map<String,String>> getUsersMap() {
        return mUsersMap;
    }
    public void setUsersMap(String jid, Map<String,String> users) {
        mUsersMap.put(jid, users);
    }
    
    public String getLastLocalTimestamp() {
        return localTimestamp;
    }

    public void setLastLocalTimestamp(String localTimestamp) {
        this.localTimestamp = localTimestamp;
    }


    @Override
    public String getChildElementXML() {
        // Example: type "x" and timestamp "5" give <jeExtension xmlns='…'><getChatRooms
        // type="x"><lastLocalTimestamp>5</lastLocalTimestamp></getChatRooms></jeExtension>.
        String attrs = "<getChatRooms" + " type=\"" + type + "\">";
        String lastLocalTimestamp = "<lastLocalTimestamp>" + localTimestamp
                    + "</lastLocalTimestamp>";
        return "<jeExtension xmlns='http://ejiahe.com/eim/chatRoom'>" + attrs + lastLocalTimestamp + "</getChatRooms></jeExtension>";
    }

}
