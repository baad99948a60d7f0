/*
 * Turns the server's chat-room IQ replies into typed IQ objects. parseIQ scans events until it
 * meets one of four known child elements, hands the parser to the matching helper, and records
 * which one it saw in mReturnResult so the switch can return the object that helper filled. Each
 * helper consumes events up to its element's end tag or the end of the document. Room lists go
 * through processChatRoomGetById, which calls processChatRoom once per chatRoom element. Both
 * shared-file parsers use mDateFormat to read UTC creation dates, and the instance keeps
 * mReturnResult and mDateFormat between calls.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.ChatRoomMember;
import com.renlelia.qixin.service.OfflineFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 解析服务器收到的IQ包
 */

public class ChatRoomProvider implements IQProvider {

	private static final String TAG = ChatRoomProvider.class.getSimpleName();

	/**
	 * Result codes stored in mReturnResult so the switch in parseIQ knows which of the four
	 * candidate objects was filled.
	 */
	private static final int CHATROOM_GET = 100;
	private static final int CHATROOM_APPLY = 101;
	private static final int CHATROOM_SHARED = 102;
	private static final int CHATROOM_SHARED_OWEN = 103;
	/**
	 * The literal T and Z are matched as text; the parsers set the zone to UTC before parsing so
	 * the trailing Z is read as UTC rather than device local time.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	/**
	 * Code of the element the parse matched; 0 is not one of the four codes.
	 */
	private int mReturnResult = 0;

	/**
	 * All four candidate objects are built up front, and only the one whose element appeared is
	 * returned.
	 */
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {

		// 群组列表
		ChatRoomGetById chatRoomGetById = new ChatRoomGetById();
		// This starting value is overwritten by the switch below, which assigns iq in every
		// branch.
		IQ iq=chatRoomGetById;

		// 发送群文件
		SendChatRoomSharedApply applyChatRoomShared = new SendChatRoomSharedApply();

		// 群文件列表
		ChatRoomSharedGet chatRoomSharedGet = new ChatRoomSharedGet();

		// 群文件记录
		ChatRoomOwnSharedGet chatRoomOwnSharedGet = new ChatRoomOwnSharedGet();

		// Starts from the parser's current event rather than advancing, so the element the parser
		// is already on is tested as well.
		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				// The helper returns at the end tag of either name, so one start tag and one end
				// tag of these names mark the list.
				if (parser.getName().equals("getById") || parser.getName().equals("getChatRooms")) {
					// a getChatRooms reply lists its rooms as getById does
					processChatRoomGetById(parser, chatRoomGetById);
					mReturnResult=CHATROOM_GET;
					// Each break leaves the scan after the first recognized element, so later
					// siblings in the same reply are not read.
					break;
				} else if (parser.getName().equals("applySendChatRoomShared")) {
					// This must be set before parseSharedFileUploadURL runs, because that helper
					// reads it on every file element. Boolean.valueOf gives false for a missing
					// attribute or any text other than "true" in any case.
					applyChatRoomShared.setNeedUpload(Boolean.valueOf(parser.getAttributeValue("",
							"isNeedUpload")));
					// The helper starts with getEventType, so it first re-examines this start tag,
					// which matches none of its names, and then advances.
					parseSharedFileUploadURL(parser, applyChatRoomShared);
					mReturnResult=CHATROOM_APPLY;
					break;
				} else if(parser.getName().equals("getChatRoomShared")) {
					mReturnResult=CHATROOM_SHARED;
					parseSharedFilesGet(parser,chatRoomSharedGet);
					
					break;
				
				} else if(parser.getName().equals("getOwnChatRoomShared")) {
					mReturnResult=CHATROOM_SHARED_OWEN;
					parseSharedOwnFilesGet(parser,chatRoomOwnSharedGet);
					break;
				}
				
			}else if(parser.getEventType() == XmlPullParser.END_TAG){
				// Reaching the wrapper's end tag ends the scan, leaving mReturnResult as it was.
				if (parser.getName().equals("jeExtension")) {
					break;
				}
			}
			eventType=parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		switch (mReturnResult) {
		case CHATROOM_GET:
			iq=chatRoomGetById;
			break;
			
		case CHATROOM_APPLY:
			iq=applyChatRoomShared;
			break;
			
		case CHATROOM_SHARED:
			iq=chatRoomSharedGet;
			break;
			
		case CHATROOM_SHARED_OWEN:
			iq=chatRoomOwnSharedGet;
			break;

		// Any other code, including 0, makes parseIQ return null.
		default:
			iq=null;
			break;
		}

		return iq;
	}

	/***
	 * 解析群组列表
	 */

	public void processChatRoomGetById(XmlPullParser parser, ChatRoomGetById roomGetById)
			throws Exception {
		// Advances past the list's start tag first. Each room's jid is stored on roomGetById
		// before processChatRoom is called, because processChatRoom reads it back through
		// getChatRoomJid to build the ChatRoom, so the set must come first.
		int eventType = parser.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("chatRoom")) {
					String chatroomJid = parser.getAttributeValue("", "jid");
					roomGetById.setChatRoomJid(chatroomJid);
					processChatRoom(parser, roomGetById);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// The chatRoom end tags never reach this check, because processChatRoom consumes
				// them before returning.
				if (parser.getName().equals("getById") || parser.getName().equals("getChatRooms")) {
					return;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/***
	 * 解析发送群文件的拆包
	 */

	private void parseSharedFileUploadURL(XmlPullParser parser,
			SendChatRoomSharedApply applyChatRoomShared) throws Exception {
		// Handles three shapes. A file element always supplies the id. When no upload is needed it
		// also supplies name, size and accessableURL. An uploadURL element's text becomes the
		// upload URL. A chatRoomShared element supplies all four fields. Later elements overwrite
		// values set by earlier ones.
		int eventType = parser.getEventType();

		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("file")) {
					applyChatRoomShared.setFileid(parser.getAttributeValue("", "id"));
					// When isNeedUpload is false, the file's name, size and accessableURL are
					// copied here. Otherwise only the id is kept, and the URL comes from an
					// uploadURL element.
					if (!applyChatRoomShared.isNeedUpload()) {
						applyChatRoomShared.setName(parser.getAttributeValue("", "name"));
						applyChatRoomShared.setFileid(parser.getAttributeValue("", "id"));
						// A missing or empty size becomes 0. For example, size="2048" gives 2048.
						// Non-numeric text makes Integer.valueOf throw, and the exception leaves
						// parseIQ.
						if (!TextUtils.isEmpty(parser.getAttributeValue("", "size"))) {
							applyChatRoomShared.setFilesize(Integer.valueOf(parser.getAttributeValue(
									"", "size")));
						} else {
							applyChatRoomShared.setFilesize(0);
						}
						applyChatRoomShared.setUploadUrl(parser.getAttributeValue("", "accessableURL"));
					}
				} else if (parser.getName().equals("uploadURL")) {
					// nextText returns the element's text and leaves the parser on its end tag, so
					// the following next() moves past it.
					String url = parser.nextText();
					applyChatRoomShared.setUploadUrl(url);
				}
                else if(parser.getName().equals("chatRoomShared")) {
						applyChatRoomShared.setName(parser.getAttributeValue("", "name"));
						applyChatRoomShared.setFileid(parser.getAttributeValue("", "id"));
						if (!TextUtils.isEmpty(parser.getAttributeValue("", "size"))) {
							applyChatRoomShared.setFilesize(Integer.valueOf(parser.getAttributeValue(
									"", "size")));
						} else {
							applyChatRoomShared.setFilesize(0);
						}
						applyChatRoomShared.setUploadUrl(parser.getAttributeValue("", "accessableURL"));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("applySendChatRoomShared")) {
					return;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/***
	 * 解析chatroom
	 */

	public void processChatRoom(XmlPullParser parser, ChatRoomGetById roomGetById)
			throws Exception {
		// Advances past the chatRoom start tag. users maps each member jid to this room's jid and
		// is handed to roomGetById together with the room.
		int eventType = parser.next();

		ChatRoom chatRoom = new ChatRoom(roomGetById.getChatRoomJid());

		Map<String, String> users = new HashMap<String, String>();

		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("subject")) {
					String subject = parser.nextText();
					chatRoom.setSubject(subject);
				} else if (parser.getName().equals("icon")) {
					String avatarUrl = parser.nextText();
					chatRoom.setAvatarUrl(avatarUrl);
				} else if (parser.getName().equals("description")) {
					String description = parser.nextText();
					chatRoom.setDescription(description);
				} else if (parser.getName().equals("creationDate")) {
					String creationDate = parser.nextText();
					chatRoom.setCreationDate(creationDate);
				} else if (parser.getName().equals("modificationDate")) {
					String modificationDate = parser.nextText();
					chatRoom.setModificationDate(modificationDate);
				} else if (parser.getName().equals("user")) {
					ChatRoomMember member = new ChatRoomMember();
					String userJid = parser.getAttributeValue("", "jid");
					String memberName = parser.getAttributeValue("", "name");
					String role = parser.getAttributeValue("", "role");

					// A member whose role is exactly "admin" is recorded as the admin and is not
					// added to the plain user list. Every member, admin included, still becomes a
					// ChatRoomMember.
					if (!TextUtils.isEmpty(role) && role.equals("admin")) {
						chatRoom.setAdmin(userJid);
					} else {
						chatRoom.addUser(userJid);
					}

					member.setMemberJid(userJid);
					member.setMemberName(memberName);

					chatRoom.addChatRoomMember(member);
					// A repeated jid keeps one map entry but still adds a second ChatRoomMember.
					users.put(userJid, chatRoom.getChatRoomJid());
				} else if (parser.getName().equals("isMemberInviteEnabled")) {
					String memberInviteFlag = parser.nextText();
					chatRoom.setMemberInviteFlag(Boolean.valueOf(memberInviteFlag));
				} else if (parser.getName().equals("isMemberExitEnabled")) {
					String memberExitFlag = parser.nextText();
					chatRoom.setMemberExitFlag(Boolean.valueOf(memberExitFlag));
				} else if (parser.getName().equals("isCreateConfEnabled")) {
					chatRoom.setCreateConfEnabled(Boolean.valueOf(parser.nextText()));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// The room is stored only when its end tag is reached; if the document ends first,
				// the partly built room is dropped.
				if (parser.getName().equals("chatRoom")) {
					roomGetById.addChatRoom(chatRoom);
					roomGetById.setUsersMap(chatRoom.getChatRoomJid(), users);
					return;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/***
	 * 解析群文件列表
	 */

	private void parseSharedFilesGet(XmlPullParser parser, ChatRoomSharedGet chatRoomSharedGet) throws Exception {

		// The current jid comes from the most recent chatRoom start tag; files that appear before
		// any chatRoom get a null peer.
		int eventType = parser.getEventType();
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String chatRoomJid = null;

		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("chatRoom")) {
					chatRoomJid = parser.getAttributeValue("", "jid");
				}

				if (parser.getName().equals("chatRoomShared")) {
					OfflineFile offlineFile = new OfflineFile();

					offlineFile.setFileId(parser.getAttributeValue("", "id"));
					offlineFile.setFilename(parser.getAttributeValue("", "name"));

					if (!TextUtils.isEmpty(parser.getAttributeValue("", "size"))) {
						offlineFile.setFilesize(Integer.valueOf(parser.getAttributeValue("", "size")));
					} else {
						offlineFile.setFilesize(0);
					}

					offlineFile.setPeer(chatRoomJid);
					// parseBareAddress drops the resource part, so "a@b/res" becomes "a@b".
					offlineFile.setSenderId(StringUtils.parseBareAddress(parser
							.getAttributeValue("", "uploader")));
					offlineFile.setFileaddr(parser.getAttributeValue("", "accessableURL"));

					mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					// A missing creationDate, or one not matching the pattern, makes this line
					// throw, and parseIQ ends with that exception.
					Date time = mDateFormat.parse(parser.getAttributeValue("", "creationDate"));
					offlineFile.setTimeStamp(time);

					// isProcessed="true" marks the file read; a missing or any other value marks
					// it unread.
					offlineFile.setUnread(!Boolean.valueOf(parser.getAttributeValue("", "isProcessed")));

					chatRoomSharedGet.addSharedFiles(offlineFile);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				// Stops at either end tag, so a reply without getChatRoomShared still ends at the
				// wrapper.
				if (parser.getName().equals("getChatRoomShared") || parser.getName().equals("jeExtension")) {
					return;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/***
	 * 解析群文件历史记录
	 */

	private void parseSharedOwnFilesGet(XmlPullParser parser, ChatRoomOwnSharedGet chatRoomSharedGet) throws Exception {

		int eventType = parser.getEventType();
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String chatRoomJid = null;

		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("chatRoom")) {
					// A chatRoom element with an empty or missing jid keeps the previous room's
					// jid instead of clearing it.
					if(!TextUtils.isEmpty(parser.getAttributeValue("", "jid"))) {
						chatRoomJid = parser.getAttributeValue("", "jid");
				   }
				} else if (parser.getName().equals("chatRoomShared")) {
					OfflineFile offlineFile = new OfflineFile();

					offlineFile.setFileId(parser.getAttributeValue("", "id"));
					offlineFile.setFilename(parser.getAttributeValue("", "name"));

					if (!TextUtils.isEmpty(parser.getAttributeValue("", "size"))) {
						offlineFile.setFilesize(Integer.valueOf(parser.getAttributeValue("", "size")));
					} else {
						offlineFile.setFilesize(0);
					}

					offlineFile.setPeer(chatRoomJid);
					offlineFile.setSenderId(StringUtils.parseBareAddress(parser
							.getAttributeValue("", "uploader")));
					offlineFile.setFileaddr(parser.getAttributeValue("", "accessableURL"));

					mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date time = mDateFormat.parse(parser.getAttributeValue("", "creationDate"));
					offlineFile.setTimeStamp(time);

					offlineFile.setUnread(!Boolean.valueOf(parser.getAttributeValue("", "isProcessed")));

					// Files go into the own-files object's list; otherwise the parsing matches
					// parseSharedFilesGet.
					chatRoomSharedGet.addOfflineFiles(offlineFile);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("getOwnChatRoomShared") || parser.getName().equals("jeExtension")) {
					return;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
}
