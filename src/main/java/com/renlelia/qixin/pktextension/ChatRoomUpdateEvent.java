/*
 * Holds the data of one chat-room change event, to be carried as a jeEvent packet extension in the
 * chat-room namespace. Callers fill an instance through its setters: the text fields and the
 * ChatRoom slot are replaced on each call, while the invite, remove and member lists only grow.
 * The getters hand back the stored values and the same list objects.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.ChatRoomMember;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 群聊变更xml包
 *
 */
public class ChatRoomUpdateEvent implements PacketExtension {

	// 群聊事件元素名
	public static final String ELEMENT = "jeEvent";
	// 群聊事件命名空间
	public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";

	/**
	 * Text fields start as empty strings, not null, so getters return "" until a setter runs; the
	 * setters store whatever they are given, including null.
	 */
	private String mRoomJid = ""; // 存放群聊JID
	private String mSubject = ""; // 存放群聊名称
	private String mDescription = ""; // 存放群聊描述
	private String mOperatorJid = "";
	private String mCreatDate = "";
	private String mModifyDate = "";
	private String mAvatarUrl = "";
	/**
	 * The three flags default to false until their setters are called.
	 */
	private boolean isMemberInviteEnabled; //邀请其他人参与群聊，权限设置成功标识
	private boolean isMemberExitEnabled; //退出群聊， 权限设置成功标识
	private boolean isConfEnabled; //会议标识
	private ChatRoom mChatRoom = null; // 存放群聊组件
	/**
	 * The getter returns this same list object, so a caller that changes the returned list changes
	 * the event.
	 */
	private List<String> mInviteUserJids = new ArrayList<String>(); // 存放邀请加入用户JID列表
	private List<String> mRemoveUserJids = new ArrayList<String>(); // 存放将要移除用户JID列表
	/**
	 * Filled one entry at a time by addChatRoomMember; like the JID lists, it keeps duplicates and
	 * is exposed directly by its getter.
	 */
	private List<ChatRoomMember>mChatRoomMembers = new ArrayList<ChatRoomMember>();
	
	public ChatRoomUpdateEvent() {
	}

	public void setChatRoomJid(String jid) {
		mRoomJid = jid;
	}

	public String getChatRoomJid() {
		return mRoomJid;
	}
	
	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		this.mSubject = subject;
	}

	public String getDesc() {
		return mDescription;
	}

	public void setDesc(String desc) {
		this.mDescription = desc;
	}

	public List<String> getInviteUserJids() {
		return mInviteUserJids;
	}
	
	/**
	 * Appends rather than replaces: calling it with "a" and then "a" again leaves the invite list
	 * as ["a", "a"].
	 */
	public void setInviteUserJids(String jid) {
		mInviteUserJids.add(jid);
	}
	
	public List<String> getRemoveUserJids() {
		return mRemoveUserJids;
	}
	
	/**
	 * Appends one jid to the remove list in the same way; nothing here removes entries or checks
	 * for duplicates.
	 */
	public void setRemoveUserJids(String jid) {
		mRemoveUserJids.add(jid);
	}
	
	public void setOperatorJid(String jid) {
		mOperatorJid = jid;
	}
	public String getOperatorJid() {
		return mOperatorJid;
	}

	public void setMemberInviteEnabled(boolean isMemberInviteEnable) {
		this.isMemberInviteEnabled = isMemberInviteEnable;
	}

    public boolean isMemberInviteEnabled() {
        return isMemberInviteEnabled;
    }

    public boolean isMemberExitEnabled() {
        return isMemberExitEnabled;
    }

    public void setMemberExitEnabled(boolean isMemberExitEnabled) {
        this.isMemberExitEnabled = isMemberExitEnabled;
    }

    public boolean isConfEnabled() {
        return isConfEnabled;
    }

    public void setIsConfEnabled(boolean isConfEnabled) {
        this.isConfEnabled = isConfEnabled;
    }

    public String getmCreatDate() {
        return mCreatDate;
    }

    public void setmCreatDate(String mCreatDate) {
        this.mCreatDate = mCreatDate;
    }

    public String getModifyDate() {
        return mModifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.mModifyDate = modifyDate;
    }

	/**
	 * Only one ChatRoom is held; a second call replaces the first, and getChatRoom returns null
	 * until this runs.
	 */
	public void addChatRoom(ChatRoom chatRoom) {
		mChatRoom = chatRoom;
	}

	public ChatRoom getChatRoom() {
		return mChatRoom;
	}

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String mAvatarUrl) {
        this.mAvatarUrl = mAvatarUrl;
    }

	public List<ChatRoomMember> getChatRoomMembers() {
		return mChatRoomMembers;
	}

	public void addChatRoomMember(ChatRoomMember member) {
		mChatRoomMembers.add(member);
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		return buf.toString();
	}
}
