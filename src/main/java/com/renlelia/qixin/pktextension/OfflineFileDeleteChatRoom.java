/*
 * Builds an IQ asking for shared files to be removed from a chat room. The room is fixed at
 * construction and file ids are appended with addFileId. getChildElementXML then writes the room
 * and one chatRoomShared element per id.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class OfflineFileDeleteChatRoom extends IQ {

	public final static String ELEMENT = "jeExtension";

	private ArrayList<String> mFileList = new ArrayList<String>();
	private String chatRoomId;

	public OfflineFileDeleteChatRoom(String roomId) {
		chatRoomId = roomId;
	}

	public void addFileId(String fileid) {
		this.mFileList.add(fileid);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		if (getType().equals(IQ.Type.RESULT)) {
			return buf.toString();
		}
		// Uses a chat-room namespace written inline, not the filesystem namespace the other
		// request classes use.
		buf.append("<" + ELEMENT + " xmlns=\"http://ejiahe.com/eim/chatRoom\">");
		buf.append("<delChatRoomShared>");
		// The room goes out as a jid attribute, while the incoming deletion notice is parsed from
		// an id attribute.
		buf.append("<chatRoom jid=\"" + StringUtils.escapeForXML(chatRoomId) + "\" />");
		for (String fileid : mFileList) {
			// One element per added id, in insertion order; no ids yields just the chatRoom
			// element.
			buf.append("<chatRoomShared  id=\"" + StringUtils.escapeForXML(fileid) + "\" />");
		}
		buf.append("</delChatRoomShared>");
		buf.append("</" + ELEMENT + ">");
		return buf.toString();
	}

}
