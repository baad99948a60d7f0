/*
 * Turns one chat-room event extension, read from an XML pull parser, into the matching event
 * object. parseExtension moves forward to the first known event element and passes the parser to
 * one process method. That method reads child elements until it reaches its own closing tag,
 * filling the event as it goes. Several of these methods also build a ChatRoom from the children
 * and attach it to the event only when the closing tag is reached. The numeric code in
 * mReturnResult links the dispatch step to the choice of which event to return, and every return
 * path resets it to 0.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.ChatRoomMember;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 聊天室事件解析
 */
public class ChatRoomEventProvider implements PacketExtensionProvider {
    private static final String TAG = ChatRoomEventProvider.class.getSimpleName();
    /**
     * Code for the matched element, from 100 to 109, set during the scan in parseExtension and
     * read right after it. It is 0 between calls, so a call that finds no known element returns
     * null.
     */
    private int mReturnResult = 0;

    /**
     * Scans forward from the parser's current position to the first start tag named after one of
     * the ten known event elements. The matching process method consumes that element, and the
     * event it filled is returned. If no known element appears before the end tag of the element
     * the parser started on, or before END_DOCUMENT, the result is null.
     */
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // All ten events are created up front so that each branch has an object to fill. Only the
        // one chosen by mReturnResult is returned, and the other nine are discarded.
        ChatRoomCreatEvent chatRoomCreate = new ChatRoomCreatEvent();
        ChatRoomUpdateEvent chatRoomUpdate = new ChatRoomUpdateEvent();
        ChatRoomExitEvent chaRoomExit = new ChatRoomExitEvent();
        ChatRoomGiveUpAdminEvent chatRoomGiveUp = new ChatRoomGiveUpAdminEvent();
        ChatRoomApplyAdminEvent applyAdminEvent = new ChatRoomApplyAdminEvent();
        ChatRoomSharedCreate sharedCreate = new ChatRoomSharedCreate();
        ChatRoomDeleteEvent deleteEvent = new ChatRoomDeleteEvent();
        ChatRoomRemoveUserEvent removeUserEvent = new ChatRoomRemoveUserEvent();
        ChatRoomTransferAdminEvent modifyRightEvent = new ChatRoomTransferAdminEvent();
        TenementExit tenementExit = new TenementExit();

        Map<String, String> attMap = new HashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        int tag = parser.getEventType();
        // At an END_TAG, getDepth equals the depth of its matching start tag. For example, if the
        // parser starts on an element at depth 2, a child's end tag is reported at depth 3, and
        // only the starting element's own end tag matches depth 2.
        int depth = parser.getDepth();

        do {
            if (tag == XmlPullParser.START_TAG) {

                // The element names are all different, so the order of these checks does not
                // matter. The break after a match stops the scan, so a second event element in the
                // same extension is never read.
                if (parser.getName().equals("createChatRoom")) {
                    // When this returns, the parser is on the closing createChatRoom tag. Breaking
                    // here keeps the outer loop from calling next() past it.
                    processChatRoomCreate(parser, chatRoomCreate);
                    mReturnResult = 100; // 标志创建 标签

                    break;
                } else if (parser.getName().equals("updateChatRoom")) {
                    processChatRoomUpdate(parser, chatRoomUpdate);
                    mReturnResult = 101; // 标志更新 标签
                    break;
                } else if (parser.getName().equals("giveUpAdmin")) {
                    processChatRoomGiveUp(parser, chatRoomGiveUp);
                    mReturnResult = 103; // 标志放弃类型 标签
                    break;
                } else if (parser.getName().equals("exitChatRoom")) {
                    processChatRoomExit(parser, chaRoomExit);
                    mReturnResult = 102; // 标志退出聊天室 标签
                    break;
                } else if (parser.getName().equals("applyAdmin")) {
                    processChatRoomApplyAdmin(parser, applyAdminEvent);
                    mReturnResult = 104; // 标志申请管理员 标签
                    break;
                } else if (parser.getName().equals("createChatRoomShared")) {
                    processCreateSharedFile(parser, sharedCreate);
                    mReturnResult = 105; // 标志共享文件 标签
                    break;
                } else if (parser.getName().equals("delChatRoom")) {
                    processChatRoomDelete(parser, deleteEvent);
                    mReturnResult = 106; // 标志删除　标签
                    break;
                } else if (parser.getName().equals("removeChatRoom")) {
                    processRemoveChatRoom(parser, removeUserEvent);
                    mReturnResult = 107; // 标志移除　标签
                    break;
                } else if (parser.getName().equals("transferAdmin")) {
                    processTransferAdmin(parser, modifyRightEvent);
                    mReturnResult = 108; // 标志修改权限　标签
                    break;
                } else if (parser.getName().equals("exitTenement")) {//退出集团时，退聊天室
                    processTenementExit(parser, tenementExit);
                    mReturnResult = 109;
                    break;
                }

            } else if (tag == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }

            // 进入下一个元素并触发相应事件
            tag = parser.next();

        } while (tag != XmlPullParser.END_DOCUMENT);

        PacketExtension packetExtension = null;

        // Mapping from code to returned event: 100 create, 101 update, 102 exit, 103 give up
        // admin, 104 apply admin, 105 shared file, 106 delete, 107 remove chat room, 108 transfer
        // admin, 109 tenement exit.
        if (mReturnResult == 100) {
            mReturnResult = 0;
            packetExtension = chatRoomCreate;
        } else if (mReturnResult == 102) {
            mReturnResult = 0;
            packetExtension = chaRoomExit;
        } else if (mReturnResult == 103) {
            mReturnResult = 0;
            packetExtension = chatRoomGiveUp;
        } else if (mReturnResult == 101) {
            mReturnResult = 0;
            packetExtension = chatRoomUpdate;
        } else if (mReturnResult == 104) {
            mReturnResult = 0;
            packetExtension = applyAdminEvent;
        } else if (mReturnResult == 105) {
            mReturnResult = 0;
            packetExtension = sharedCreate;
        } else if (mReturnResult == 106) {
            mReturnResult = 0;
            packetExtension = deleteEvent;
        } else if (mReturnResult == 107) {
            mReturnResult = 0;
            packetExtension = removeUserEvent;
        } else if (mReturnResult == 108) {
            mReturnResult = 0;
            packetExtension = modifyRightEvent;
        } else if (mReturnResult == 109) {
            mReturnResult = 0;
            packetExtension = tenementExit;
        } else {
            // No known element was found, including when END_DOCUMENT came first, so the result is
            // null.
            mReturnResult = 0;
            packetExtension = null;
        }

        return packetExtension;
    }

    /**
     * <createChatRoom><operator jid="..." />
     * <chatRoom jid="..." />
     * <subject>...</subject><icon>...</icon>
     * <description>...</description>
     * <creationDate>...</creationDate>
     * <modificationDate>...</modificationDate>
     * <user jid="..." />
     * <isMemberInviteEnabled>true</isMemberInviteEnabled>
     * <isMemberExitEnabled>true</isMemberExitEnabled></createChatRoom>
     *
     * @param parser
     * @param chatRoomCreate
     * @throws Exception
     */
    public void processChatRoomCreate(XmlPullParser parser, ChatRoomCreatEvent chatRoomCreate) throws Exception {

        // The first next() moves past the createChatRoom start tag that the caller matched, so the
        // loop begins on its first child.
        int tag = parser.next();
        // The room is filled from the children but is added to the event only at the closing
        // createChatRoom tag. If END_DOCUMENT comes first, the event keeps the operator and jid
        // but has no room.
        ChatRoom chatRoom = new ChatRoom("");
        do {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("operator")) { // 获取 创建
                    // 者的 jid
                    String operatorJid = StringUtils.parseBareAddress(parser.getAttributeValue("", "jid"));
                    chatRoom.setCreatorJid(operatorJid);
                    chatRoomCreate.setOperatorJid(operatorJid);
                } else if (parser.getName().equals("chatRoom")) {	 //获取聊天室的 jid
                    String jid = parser.getAttributeValue("", "jid");
                    chatRoom.setChatRoomJid(jid);
                    chatRoomCreate.setChatRoomJid(jid);
                } else if (parser.getName().equals("subject")) {		// 获取 subject
                    // nextText returns the element's text and leaves the parser on that element's
                    // end tag. The following next() then moves past it, and that end tag cannot
                    // match createChatRoom.
                    String subject = parser.nextText();
                    chatRoom.setSubject(subject);
                } else if (parser.getName().equals("icon")) {		// 获取 icon
                    String avatarUrl = parser.nextText();
                    chatRoom.setAvatarUrl(avatarUrl);
                } else if (parser.getName().equals("description")) {	// 获取 描述
                    String description = parser.nextText();
                    chatRoom.setDescription(description);
                } else if (parser.getName().equals("creationDate")) {
                    String creationDate = parser.nextText();
                    chatRoom.setCreationDate(creationDate);
                } else if (parser.getName().equals("modificationDate")) {
                    String modificationDate = parser.nextText();
                    chatRoom.setModificationDate(modificationDate);
                } else if (parser.getName().equals("user")) {
                    ChatRoomMember chatRoomMember = new ChatRoomMember();

                    String userJid = parser.getAttributeValue("", "jid");
                    String name = parser.getAttributeValue("", "name");
                    String role = parser.getAttributeValue("", "role");
                    // getAttributeValue returns null when the attribute is absent, and
                    // TextUtils.isEmpty covers that case. A user with role "admin" becomes the
                    // room admin and is left out of the invite list. Every other user is added as
                    // a room user and as an invited jid.
                    if (!TextUtils.isEmpty(role) && role.equals("admin")) {
                        chatRoom.setAdmin(userJid);
                    } else {
                        chatRoom.addUser(userJid);
                        chatRoomCreate.setInviteUserJids(userJid);
                    }
                    // Every user, admin or not, is also recorded as a member with its jid and
                    // name.
                    chatRoomMember.setMemberJid(userJid);
                    chatRoomMember.setMemberName(name);
                    chatRoomCreate.addChatRoomMember(chatRoomMember);
                } else if (parser.getName().equals("isMemberInviteEnabled")) {
                    // Boolean.valueOf is true only for "true", ignoring case. Any other text,
                    // including empty text, gives false.
                    chatRoom.setMemberInviteFlag(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("isMemberExitEnabled")) {
                    chatRoom.setMemberExitFlag(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("isCreateConfEnabled")) {

                    chatRoom.setCreateConfEnabled(Boolean.valueOf(parser.nextText()));
                }
            } else if (tag == XmlPullParser.END_TAG) {
                // End tags of children such as chatRoom or user are ignored. Only the closing
                // createChatRoom tag ends the loop.
                if (parser.getName().equals("createChatRoom")) {
                    chatRoomCreate.addChatRoom(chatRoom);
                    break;
                }
            }
            // 进入下一个元素并触发相应事件
            tag = parser.next();

        } while (tag != XmlPullParser.END_DOCUMENT);
    }

    /**
     * <updateChatRoom xmlns="http://ejiahe.com/eim/chatRoom">
     * 	<operator jid="..." />
     * 	<chatRoom jid="...">
     * 		<subject>...</subject> <icon>...</icon>
     * 		<description>...</description>
     * 	</chatRoom>
     * </updateChatRoom>
     *
     * @param parser
     * @param chatRoomUpdate
     * @throws Exception
     */
    public void processChatRoomUpdate(XmlPullParser parser, ChatRoomUpdateEvent chatRoomUpdate) throws Exception {
        // Unlike create, update writes each value straight onto the event and builds no ChatRoom.
        // Because every descendant is visited, subject, icon and description are found whether or
        // not they sit inside chatRoom.
        int tag = parser.next();
        do {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("chatRoom")) {
                    String jid = parser.getAttributeValue("", "jid");
                    chatRoomUpdate.setChatRoomJid(jid);
                } else if (parser.getName().equals("subject")) {
                    String subject = parser.nextText();
                    chatRoomUpdate.setSubject(subject);
                } else if (parser.getName().equals("icon")) {
                    String subject = parser.nextText();
                    chatRoomUpdate.setAvatarUrl(subject);
                } else if (parser.getName().equals("description")) {
                    String description = parser.nextText();
                    chatRoomUpdate.setDesc(description);
                } else if (parser.getName().equals("inviteUsers")) {
                    // The helper consumes everything up to and including the closing inviteUsers
                    // tag. Its user children are therefore not seen by this loop.
                    processInviteUsers(parser, chatRoomUpdate);
                } else if (parser.getName().equals("removeUsers")) {
                    // Same pattern as inviteUsers: the helper stops on the closing removeUsers
                    // tag, and this loop continues with the next sibling.
                    processRemoveUsers(parser, chatRoomUpdate);
                } else if (parser.getName().equals("operator")) {
                    String operatorJid = StringUtils.parseBareAddress(parser.getAttributeValue("", "jid"));
                    chatRoomUpdate.setOperatorJid(operatorJid);
                } else if (parser.getName().equals("isMemberInviteEnabled")) {
                    chatRoomUpdate.setMemberInviteEnabled(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("isMemberExitEnabled")) {
                    chatRoomUpdate.setMemberExitEnabled(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("isCreateConfEnabled")) {

                    chatRoomUpdate.setIsConfEnabled(Boolean.valueOf(parser.nextText()));
                }
            } else if (tag == XmlPullParser.END_TAG) {
                // Only the closing updateChatRoom tag ends the loop. An unclosed extension runs
                // until END_DOCUMENT.
                if (parser.getName().equals("updateChatRoom")) {
                    break;
                }
            }
            // 进入下一个元素并触发相应事件
            tag = parser.next();

        } while (tag != XmlPullParser.END_DOCUMENT);
    }

    /**
     * <inviteUsers>
     * <user jid="..." />
     * </inviteUsers>
     *
     * @param parser
     * @param chatRoomUpdateEvent
     * @throws Exception
     */
    public void processInviteUsers(XmlPullParser parser, ChatRoomUpdateEvent chatRoomUpdateEvent) throws Exception {
        // For an empty <inviteUsers/>, the parser reports a START_TAG followed by an END_TAG. This
        // next() therefore lands on the closing inviteUsers tag, and the loop breaks without
        // adding anyone.
        int tag = parser.next();
        do {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("user")) {
                    ChatRoomMember chatRoomMember = new ChatRoomMember();
                    String userJid = parser.getAttributeValue("", "jid");
                    String name = parser.getAttributeValue("", "name");
                    chatRoomMember.setMemberJid(userJid);
                    chatRoomMember.setMemberName(name);
                    // Each invited user is recorded twice: once as a member with jid and name, and
                    // once as an invited jid.
                    chatRoomUpdateEvent.addChatRoomMember(chatRoomMember);
                    chatRoomUpdateEvent.setInviteUserJids(userJid);
                }
            } else if (tag == XmlPullParser.END_TAG) {
                if (parser.getName().equals("inviteUsers")) {
                    break;
                }
            }
            // 进入下一个元素并触发相应事件
            tag = parser.next();

        } while (tag != XmlPullParser.END_DOCUMENT);

    }

    /**
     * <removeUsers>
     * <user jid="..." />
     * </removeUsers>
     *
     * @param parser
     * @param chatRoomUpdateEvent
     * @throws Exception
     */
    public void processRemoveUsers(XmlPullParser parser, ChatRoomUpdateEvent chatRoomUpdateEvent) throws Exception {
        int tag = parser.next();
        do {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("user")) {
                    // For removed users only the jid is read. Name and role attributes are
                    // ignored.
                    String userJid = parser.getAttributeValue("", "jid");
                    chatRoomUpdateEvent.setRemoveUserJids(userJid);
                }
            } else if (tag == XmlPullParser.END_TAG) {
                if (parser.getName().equals("removeUsers")) {
                    break;
                }
            }
            // 进入下一个元素并触发相应事件
            tag = parser.next();

        } while (tag != XmlPullParser.END_DOCUMENT);

    }

    /**
     * <removeChatRoom><operator jid="..." />
     * <chatRoom jid="..." />
     * <subject>...</subject></removeChatRoom>
     *
     * @param parser
     * @param removeUserEvent
     */
    public void processRemoveChatRoom(XmlPullParser parser, ChatRoomRemoveUserEvent removeUserEvent) throws Exception {
        // Fills the remove-user event straight from operator, chatRoom and subject. It builds no
        // ChatRoom and ignores all other children.
        int tag = parser.next();
        do {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("operator")) {
                    // The operator is reduced to a bare jid, the same as in the other events that
                    // carry an operator attribute.
                    String operatorJid = StringUtils.parseBareAddress(parser.getAttributeValue("", "jid"));
                    removeUserEvent.setOperatorJid(operatorJid);

                } else if (parser.getName().equals("chatRoom")) {
                    String jid = parser.getAttributeValue("", "jid");
                    removeUserEvent.setChatRoomJid(jid);
                } else if (parser.getName().equals("subject")) {
                    String subject = parser.nextText();
                    removeUserEvent.setSubject(subject);
                }
            } else if (tag == XmlPullParser.END_TAG) {
                if (parser.getName().equals("removeChatRoom")) {
                    break;
                }
            }
            // 进入下一个元素并触发相应事件
            tag = parser.next();

        } while (tag != XmlPullParser.END_DOCUMENT);

    }

    /**
     * <exitChatRoom><operator jid="..." />
     * <chatRoom jid="..." />
     * <subject>...</subject><icon>...</icon>
     * <description>...</description>
     * <creationDate>...</creationDate>
     * <modificationDate>...</modificationDate>
     * <user jid="..." /></exitChatRoom>
     *
     * @param parser
     * @param chatRoomExit
     * @throws Exception
     */
    public void processChatRoomExit(XmlPullParser parser, ChatRoomExitEvent chatRoomExit) throws Exception {
        // Works like processChatRoomCreate, but the operator is not stored as the room's creator.
        // Users are not added as members or invitees, and isCreateConfEnabled is not read.
        int tag = parser.next();
        ChatRoom chatRoom = new ChatRoom("");
        do {
            if (tag == XmlPullParser.START_TAG) {

                if (parser.getName().equals("operator")) {
                    String operatorJid = StringUtils.parseBareAddress(parser.getAttributeValue("", "jid"));
                    chatRoomExit.setOperatorJid(operatorJid);
                } else if (parser.getName().equals("chatRoom")) {
                    String jid = parser.getAttributeValue("", "jid");
                    chatRoom.setChatRoomJid(jid);
                    chatRoomExit.setChatRoomJid(jid);
                } else if (parser.getName().equals("subject")) {
                    String subject = parser.nextText();
                    chatRoom.setSubject(subject);
                } else if (parser.getName().equals("icon")) {
                    String subject = parser.nextText();
                    chatRoom.setAvatarUrl(subject);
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
                    String userJid = parser.getAttributeValue("", "jid");
                    String role = parser.getAttributeValue("", "role");
                    // Users are split the same way as in create: role "admin" becomes the room
                    // admin, and anything else, including a missing role, becomes a plain user.
                    if (!TextUtils.isEmpty(role) && role.equals("admin")) {
                        chatRoom.setAdmin(userJid);
                    } else {
                        chatRoom.addUser(userJid);
                    }
                } else if (parser.getName().equals("isMemberInviteEnabled")) {
                    chatRoom.setMemberInviteFlag(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("isMemberExitEnabled")) {
                    chatRoom.setMemberExitFlag(Boolean.valueOf(parser.nextText()));
                }

            } else if (tag == XmlPullParser.END_TAG) {
                // The room is attached only here. The event's chatRoomJid is set as soon as the
                // chatRoom element is seen.
                if (parser.getName().equals("exitChatRoom")) {
                    chatRoomExit.addChatRoom(chatRoom);
                    break;
                }
            }
            // 进入下一个元素并触发相应事件
            tag = parser.next();

        } while (tag != XmlPullParser.END_DOCUMENT);
    }

    /**
     * <delChatRoom>
     * <operator jid="..." />
     * <chatRoom jid="..." />
     * <subject>...</subject>
     * <description>...</description>
     * <creationDate>...</creationDate>
     * <modificationDate>...</modificationDate>
     * <user jid="..." />
     * </delChatRoom>
     *
     * @param parser
     * @param deleteEvent
     * @throws Exception
     */
    public void processChatRoomDelete(XmlPullParser parser, ChatRoomDeleteEvent deleteEvent) throws Exception {
        // Same pattern as processChatRoomExit, but without an icon element. The room is attached
        // to the event only at the closing delChatRoom tag.
        int tag = parser.next();
        ChatRoom chatRoom = new ChatRoom("");
        do {
            if (tag == XmlPullParser.START_TAG) {

                if (parser.getName().equals("operator")) {
                    String operatorJid = StringUtils.parseBareAddress(parser.getAttributeValue("", "jid"));
                    deleteEvent.setOperatorJid(operatorJid);

                } else if (parser.getName().equals("chatRoom")) {
                    String jid = parser.getAttributeValue("", "jid");
                    chatRoom.setChatRoomJid(jid);
                    deleteEvent.setChatRoomJid(jid);
                } else if (parser.getName().equals("subject")) {
                    String subject = parser.nextText();
                    chatRoom.setSubject(subject);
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
                    String userJid = parser.getAttributeValue("", "jid");
                    String role = parser.getAttributeValue("", "role");
                    // Users are split into admin and plain users by the role attribute, as in
                    // create and exit.
                    if (!TextUtils.isEmpty(role) && role.equals("admin")) {
                        chatRoom.setAdmin(userJid);
                    } else {
                        chatRoom.addUser(userJid);
                    }
                } else if (parser.getName().equals("isMemberInviteEnabled")) {
                    chatRoom.setMemberInviteFlag(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("isMemberExitEnabled")) {
                    chatRoom.setMemberExitFlag(Boolean.valueOf(parser.nextText()));
                }

            } else if (tag == XmlPullParser.END_TAG) {
                // If END_DOCUMENT comes before this tag, deleteEvent carries the operator and jid
                // but no room.
                if (parser.getName().equals("delChatRoom")) {
                    deleteEvent.addChatRoom(chatRoom);
                    break;
                }
            }
            // 进入下一个元素并触发相应事件
            tag = parser.next();

        } while (tag != XmlPullParser.END_DOCUMENT);
    }

    /**
     * <giveUpAdmin><operator jid="..." />
     * <chatRoom jid="..." />
     * <modificationDate>...</modificationDate>
     * <user jid="..." /></giveUpAdmin>
     *
     * @param parser
     * @param chatRoomGiveUp
     * @throws Exception
     */
    public void processChatRoomGiveUp(XmlPullParser parser, ChatRoomGiveUpAdminEvent chatRoomGiveUp) throws Exception {
        int tag = parser.next();
        ChatRoom chatRoom = new ChatRoom("");
        // The admin is cleared to "" up front. Because user elements here ignore the role
        // attribute, the attached room ends with an empty admin, and every listed user is a plain
        // user.
        chatRoom.setAdmin("");
        do {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("chatRoom")) {
                    String jid = parser.getAttributeValue("", "jid");
                    chatRoom.setChatRoomJid(jid);
                    chatRoomGiveUp.setChatRoomJid(jid);
                } else if (parser.getName().equals("modificationDate")) {
                    String modificationDate = parser.nextText();
                    chatRoom.setModificationDate(modificationDate);
                } else if (parser.getName().equals("operator")) {
                    // The operator goes only onto the event. The room itself gets no creator or
                    // admin from it.
                    String operatorJid = StringUtils.parseBareAddress(parser.getAttributeValue("", "jid"));
                    chatRoomGiveUp.setOperatorJid(operatorJid);
                } else if (parser.getName().equals("isMemberInviteEnabled")) {
                    chatRoom.setMemberInviteFlag(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("isMemberExitEnabled")) {
                    chatRoom.setMemberExitFlag(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("user")) {

                    String userJid = parser.getAttributeValue("", "jid");
                    // Every user is added as a plain user, whatever its role attribute says.
                    chatRoom.addUser(userJid);
                }
            } else if (tag == XmlPullParser.END_TAG) {
                // The room with its cleared admin is attached only when the closing giveUpAdmin
                // tag is reached.
                if (parser.getName().equals("giveUpAdmin")) {
                    chatRoomGiveUp.addChatRoom(chatRoom);
                    break;
                }

            }
            // 进入下一个元素并触发相应事件
            tag = parser.next();

        } while (tag != XmlPullParser.END_DOCUMENT);
    }

    /**
     * <applyAdmin><operator jid="..." />
     * <chatRoom jid="..." />
     * <modificationDate>...</modificationDate>
     * <user jid="..." /></applyAdmin>
     *
     * @param parser
     * @param applyAdmin
     * @throws Exception
     */
    public void processChatRoomApplyAdmin(XmlPullParser parser, ChatRoomApplyAdminEvent applyAdmin) throws Exception {
        // Unlike give-up, the admin is not preset. The room's admin comes only from a user element
        // with role "admin".
        int tag = parser.next();
        ChatRoom chatRoom = new ChatRoom("");
        do {
            if (tag == XmlPullParser.START_TAG) {

                if (parser.getName().equals("chatRoom")) {
                    String jid = parser.getAttributeValue("", "jid");
                    chatRoom.setChatRoomJid(jid);
                    applyAdmin.setChatRoomJid(jid);
                } else if (parser.getName().equals("modificationDate")) {
                    String modificationDate = parser.nextText();
                    chatRoom.setModificationDate(modificationDate);
                } else if (parser.getName().equals("operator")) {
                    String operatorJid = StringUtils.parseBareAddress(parser.getAttributeValue("", "jid"));
                    applyAdmin.setOperatorJid(operatorJid);
                } else if (parser.getName().equals("isMemberInviteEnabled")) {
                    chatRoom.setMemberInviteFlag(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("isMemberExitEnabled")) {
                    chatRoom.setMemberExitFlag(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("user")) {
                    String userJid = parser.getAttributeValue("", "jid");
                    String role = parser.getAttributeValue("", "role");
                    // A user with role "admin" becomes the admin. Any other user is added as a
                    // plain user.
                    if (!TextUtils.isEmpty(role) && role.equals("admin")) {
                        chatRoom.setAdmin(userJid);
                    } else {
                        chatRoom.addUser(userJid);
                    }
                }

            } else if (tag == XmlPullParser.END_TAG) {
                // The room is attached to the event only at this closing tag.
                if (parser.getName().equals("applyAdmin")) {
                    applyAdmin.addChatRoom(chatRoom);
                    break;
                }
            }
            // 进入下一个元素并触发相应事件
            tag = parser.next();

        } while (tag != XmlPullParser.END_DOCUMENT);
    }

    /**
     * <createChatRoomShared><operator>...</operator>
     * <chatRoom jid="..." />
     * <chatRoomShared id="..." name="..." uploader="..."
     * size="..." downloadCount="..." accessableURL="..."/>
     * </createChatRoomShared>
     *
     * @param parser
     * @param offExt
     * @throws Exception
     */
    public void processCreateSharedFile(XmlPullParser parser, ChatRoomSharedCreate offExt) throws Exception {
        // The shared-file event takes all file details from the attributes of a single
        // chatRoomShared element. It builds no ChatRoom.
        int tag = parser.next();
        do {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("chatRoom")) {
                    offExt.setChatRoomJid(parser.getAttributeValue("", "jid"));
                } else if (parser.getName().equals("chatRoomShared")) {
                    offExt.setFileid(parser.getAttributeValue("", "id"));
                    offExt.setName(parser.getAttributeValue("", "name"));
                    offExt.setUploader(parser.getAttributeValue("", "uploader"));
                    // Integer.valueOf throws NumberFormatException when size is missing or not a
                    // whole number. That exception propagates out of parseExtension and leaves
                    // mReturnResult unreset.
                    int size = Integer.valueOf(parser.getAttributeValue("", "size")).intValue();
                    offExt.setFilesize(size);
                    offExt.setRemoteurl(parser.getAttributeValue("", "accessableURL"));

                    // downloadCount is parsed the same way as size and fails the same way when
                    // missing or non-numeric.
                    Integer DownloadCount = Integer.valueOf(parser.getAttributeValue("", "downloadCount"));
                    offExt.setDownloadCount(DownloadCount);

                } else if (parser.getName().equals("operator")) {
                    // Here the operator is the element's text, not a jid attribute, and it is
                    // stored without being reduced to a bare jid.
                    String operatorJid = parser.nextText();
                    offExt.setOperatorJid(operatorJid);

                }
            } else if (tag == XmlPullParser.END_TAG) {
                if (parser.getName().equals("createChatRoomShared")) {
                    break;
                }

            }
            // 进入下一个元素并触发相应事件
            tag = parser.next();

        } while (tag != XmlPullParser.END_DOCUMENT);
    }

    /**
     * <transferAdmin>
     * <operator jid="..." />
     * <chatRoom jid="..." />
     * <user jid="..." name="..." />
     * </transferAdmin>
     *
     * @param parser
     * @param modifyRightEvent
     * @throws Exception
     */
    public void processTransferAdmin(XmlPullParser parser, ChatRoomTransferAdminEvent modifyRightEvent) throws Exception {
        // The user element names the new admin, and its jid and name go onto the event. The
        // operator jid is reduced to a bare address.
        int tag = parser.next();
        do {
            if (tag == XmlPullParser.START_TAG) {

                if (parser.getName().equals("operator")) {
                    String operatorJid = StringUtils.parseBareAddress(parser.getAttributeValue("", "jid"));
                    modifyRightEvent.setOperatorJid(operatorJid);

                } else if (parser.getName().equals("chatRoom")) {
                    String jid = parser.getAttributeValue("", "jid");
                    modifyRightEvent.setChatRoomJid(jid);
                } else if (parser.getName().equals("user")) {
                    String jid = parser.getAttributeValue("", "jid");
                    String name = parser.getAttributeValue("", "name");
                    modifyRightEvent.setAdminJid(jid);
                    modifyRightEvent.setAdminName(name);
                }
            } else if (tag == XmlPullParser.END_TAG) {
                if (parser.getName().equals("transferAdmin")) {
                    break;
                }
            }
            // 进入下一个元素并触发相应事件
            tag = parser.next();

        } while (tag != XmlPullParser.END_DOCUMENT);
    }

    /**
     * @param parser
     * @param tenementExit
     * @throws Exception
     */
    public void processTenementExit(XmlPullParser parser, TenementExit tenementExit) throws Exception {
        // Reads the tenement id and name, the room jid, and the user's jid and role. Unlike the
        // other events, the role comes from the chatRoomRole attribute rather than role.
        int tag = parser.next();
        do {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    String tenementId = parser.getAttributeValue("", "id");
                    String tenementName = parser.getAttributeValue("", "name");
                    tenementExit.setTenementId(tenementId);
                    tenementExit.setTenementName(tenementName);
                } else if (parser.getName().equals("chatRoom")) {
                    String jid = parser.getAttributeValue("", "jid");
                    tenementExit.setChatRoomJid(jid);
                } else if (parser.getName().equals("user")) {
                    String jid = parser.getAttributeValue("", "jid");
                    // The role is stored as given. It is not compared against "admin" here.
                    String role = parser.getAttributeValue("", "chatRoomRole");
                    tenementExit.setUserJid(jid);
                    tenementExit.setChatRoomRole(role);
                }
            } else if (tag == XmlPullParser.END_TAG) {
                // Only the closing exitTenement tag ends the loop. Child end tags such as tenement
                // or user are skipped.
                if (parser.getName().equals("exitTenement")) {
                    break;
                }
            }
            tag = parser.next();
        } while (tag != XmlPullParser.END_DOCUMENT);
    }
}
