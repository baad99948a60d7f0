/*
 * Requests one page of a chat room's shared files and also serves as the reply object.
 * ChatRoomProvider fills sharedFiles through addSharedFiles. getChildElementXML writes the room
 * jid, an optional start index and the page size.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.OfflineFile;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ChatRoomSharedGet extends IQ {
	public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
	public static final String ELEMENT = "jeExtension";
	
	private String jid;
	private ArrayList<OfflineFile> sharedFiles = new ArrayList<OfflineFile>();
    private List<String> chatRoomJids = new ArrayList<String>();	
	private int totalCount;
	/**
	 * Zero means the start of the list; at zero or below, no startIndex element is written.
	 */
	private int startIndex=0;
	/**
	 * Kept as text and escaped into maxNumber, so a page holds 60 files unless setMaxNumber
	 * changes it.
	 */
	private String maxNumber="60";

	public String getChatRoomJid() {
		return jid;
	}

	public void setChatRoomJid(String jid) {
		this.jid = jid;
	}
	
	public void setMaxNumber(String maxNumber) {
		this.maxNumber = maxNumber;
	}
	
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public ArrayList<OfflineFile> getSharedFiles() {
		return sharedFiles;
	}

	public void addSharedFiles(OfflineFile roomList) {
		this.sharedFiles.add(roomList);
	}
	
	public List<String> getChatRoomJids() {
		return chatRoomJids;
	}

	public void setChatRoomJids(List<String> chatRoomJids) {
		this.chatRoomJids = chatRoomJids;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	
	/***
	 * 封包
	 */

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		
		// A RESULT-type packet gets an empty child, so a parsed reply does not repeat the request.
		if (this.getType().equals(IQ.Type.RESULT)) {
			return buf.toString();
		}
		
		buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
		buf.append("<getChatRoomShared>");
		buf.append("<chatRoom jid=\""+StringUtils.escapeForXML(jid)+"\" />");
        // For example, setStartIndex(60) writes <startIndex>60</startIndex>; 0 writes nothing.
        if(startIndex >0) {
        	buf.append("<startIndex>"+startIndex+"</startIndex>");
        }
		buf.append("<maxNumber>"+StringUtils.escapeForXML(maxNumber)+"</maxNumber>");
		buf.append("</getChatRoomShared>");
		buf.append("</" + ELEMENT+ ">");
		
		return buf.toString();
	}		
}
