/*
 * Turns a jeEvent element into one of several offline-file event objects. parseExtension scans
 * from the current element to the first child it recognizes, passes the parser to the matching
 * process method, and records the case in mReturnResult. It then returns the object for that case
 * and resets the field to 0. Each process method moves the parser forward itself, copying
 * attributes from file, operator or chatRoom children until it meets its own end tag, a jeEvent
 * end tag or the end of the document. Because mReturnResult is an instance field, calls on one
 * provider instance must not overlap.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class OfflineEventProvider implements PacketExtensionProvider {

	private static final String TAG = OfflineEventProvider.class.getSimpleName();

	/**
	 * Case chosen during the current call; 0 means no known child was found, which makes
	 * parseExtension return null.
	 */
	private int mReturnResult = 0;
	/**
	 * Private result codes used only inside this class; they are not the values stored in
	 * OfflineEvent.type.
	 */
	private final static int CREATE_OFFLINE_FILE = 1;
	private final static int RECEIVE_OFFLINE_FILE = 2;
	private final static int REFUSE_OFFLINE_FILE = 3;
	private final static int SEND_OFFLINE_FILE = 4;
	private final static int DELETE_OFFLIEN_FILE = 5;
	private final static int DELETE_CHATROOM_SHARED = 6;
	private final static int IGNORE_OFFLINE_FILE = 7;

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		// Every candidate result is created up front; only the one matching the first recognized
		// child is returned and the others are dropped.
		OfflineEvent extension = new OfflineEvent();
		OfflineRecievedEvent recvOfflineFileEven = new OfflineRecievedEvent();
		OfflineRefusedEvent refuseOfflineFileEven = new OfflineRefusedEvent();
		OfflineDeletedEvent deletedOfflineFileEven = new OfflineDeletedEvent();
		OfflineFileIgnoreEvent offlineFileIgnoreEvent = new OfflineFileIgnoreEvent();
		OfflineDeletedChatRoomEvent deletedChatRoomEvent = new OfflineDeletedChatRoomEvent();

		Map<String, String> attMap = new HashMap<String, String>();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			attMap.put(name, value);
		}

		// Begins with the current event instead of calling next, so the jeEvent start tag itself
		// is seen first; unknown start tags are passed over and the loop stops after the first
		// known one.
		for (int tag = parser.getEventType(); tag != XmlPullParser.END_DOCUMENT; tag = parser.next()) {
			if (tag == XmlPullParser.START_TAG) {
				if (parser.getName().equals("createOfflineFile")) {
					extension.setType(OfflineEvent.CREATE_OFFLINE_FILE);
					processCreateOfflineFile(parser, extension);
					mReturnResult = CREATE_OFFLINE_FILE;
					break;
				} else if (parser.getName().equals("sendOfflineFile")) {
					extension.setType(OfflineEvent.SEND_OFFLINE_FILE);
					processSendOfflineFile(parser, extension);
					mReturnResult = SEND_OFFLINE_FILE;
					break;
				} else if (parser.getName().equals("receivedOfflineFile")) {
					processRecvOfflineFile(parser, recvOfflineFileEven);
					mReturnResult = RECEIVE_OFFLINE_FILE;
					break;
				} else if (parser.getName().equals("refuseOfflineFile")) {
					processRefuseOfflineFile(parser, refuseOfflineFileEven);
					mReturnResult = REFUSE_OFFLINE_FILE;
					break;
				} else if (parser.getName().equals("delOfflineFile")) {
					processDeletedOfflineFile(parser, deletedOfflineFileEven);
					mReturnResult = DELETE_OFFLIEN_FILE;
					break;
				} else if (parser.getName().equals("delChatRoomShared")) {
					processDeletedChatroom(parser, deletedChatRoomEvent);
					mReturnResult = DELETE_CHATROOM_SHARED;
					break;
				} else if (parser.getName().equals("ignoreOfflineFile")) {
					// No content is read for this case, so the returned OfflineFileIgnoreEvent is
					// a freshly built, unfilled instance.
					mReturnResult = IGNORE_OFFLINE_FILE;
					break;
				}
			}
		}

		// Each branch resets mReturnResult to 0 before returning so the next call does not inherit
		// this call's case.
		if (mReturnResult == CREATE_OFFLINE_FILE) {
			mReturnResult = 0;
			return extension;
		} else if (mReturnResult == SEND_OFFLINE_FILE) {
			mReturnResult = 0;
			return extension;
		} else if (mReturnResult == RECEIVE_OFFLINE_FILE) {
			mReturnResult = 0;
			return recvOfflineFileEven;
		} else if (mReturnResult == REFUSE_OFFLINE_FILE) {
			mReturnResult = 0;
			return refuseOfflineFileEven;
		} else if (mReturnResult == DELETE_OFFLIEN_FILE) {
			mReturnResult = 0;
			return deletedOfflineFileEven;
		} else if (mReturnResult == DELETE_CHATROOM_SHARED) {
			mReturnResult = 0;
			return deletedChatRoomEvent;
		} else if (mReturnResult == IGNORE_OFFLINE_FILE) {
			mReturnResult = 0;
			return offlineFileIgnoreEvent;
		}
		// Reached when the document ended before any recognized child appeared.
		mReturnResult = 0;
		return null;
	}

	public void processCreateOfflineFile(XmlPullParser parser, OfflineEvent offExt)
			throws Exception {
		// Calls next first because the parser still sits on the createOfflineFile start tag; the
		// loop ends on that element's end tag.
		for (int tag = parser.next(); tag != XmlPullParser.END_DOCUMENT; tag = parser.next()) {
			if (tag == XmlPullParser.START_TAG) {
				if (parser.getName().equals("file")) {
					offExt.setFileid(parser.getAttributeValue("", "id"));
					offExt.setName(parser.getAttributeValue("", "name"));
					offExt.setSender(parser.getAttributeValue("", "sender"));
					// Size is parsed as an int and widened to long; a missing size attribute or
					// one above Integer.MAX_VALUE makes Integer.valueOf throw
					// NumberFormatException, which leaves parseExtension.
					offExt.setFilesize(Integer.valueOf(parser.getAttributeValue("", "size")));
					// The URL comes from the accessableURL attribute, whereas OfflineEvent.toXML
					// writes it back as remoteURL.
					offExt.setRemoteurl(parser.getAttributeValue("", "accessableURL"));
					offExt.setFilestatus(parser.getAttributeValue("", "status"));
				} else if (parser.getName().equals("operator")) {
					// nextText returns the operator element's text and leaves the parser on its
					// end tag, so the loop continues after it.
					String operatorJid = parser.nextText();
					offExt.setOperatorJid(operatorJid);
				}

			} else if (tag == XmlPullParser.END_TAG
					&& parser.getName().equals("createOfflineFile")) {
				break;
			}
		}
	}

	public void processSendOfflineFile(XmlPullParser parser, OfflineEvent offExt)
			throws Exception {
		for (int tag = parser.next(); tag != XmlPullParser.END_DOCUMENT; tag = parser.next()) {
			if (tag == XmlPullParser.START_TAG) {
				if (parser.getName().equals("file")) {
					offExt.setFileid(parser.getAttributeValue("", "id"));
					offExt.setName(parser.getAttributeValue("", "name"));
					offExt.setSender(parser.getAttributeValue("", "sender"));
					// Unlike the create case, receiver is read and status is not, so filestatus
					// keeps its default.
					offExt.setReceiver(parser.getAttributeValue("", "receiver"));
					offExt.setFilesize(Integer.valueOf(parser.getAttributeValue("", "size")));
					offExt.setRemoteurl(parser.getAttributeValue("", "accessableURL"));
				} else if (parser.getName().equals("operator")) {
					String operatorJid = parser.nextText();
					offExt.setOperatorJid(operatorJid);
				}

			} else if (tag == XmlPullParser.END_TAG
					&& parser.getName().equals("sendOfflineFile")) {
				break;
			}
		}
	}

	public void processRecvOfflineFile(XmlPullParser parser, OfflineRecievedEvent offExt)
			throws Exception {
		for (int tag = parser.next(); tag != XmlPullParser.END_DOCUMENT; tag = parser.next()) {

			if (tag == XmlPullParser.START_TAG) {
				if (parser.getName().equals("file")) {
					// A file element whose id is null or empty is skipped entirely; when several
					// carry an id, the last one's values remain.
					if (TextUtils.isEmpty(parser.getAttributeValue("", "id"))) {
						continue;
					}
					offExt.setFileid(parser.getAttributeValue("", "id"));
					offExt.setName(parser.getAttributeValue("", "name"));
					offExt.setReceiver(parser.getAttributeValue("", "receiver"));
					offExt.setSender(parser.getAttributeValue("", "sender"));
					offExt.setFilesize(Integer.valueOf(parser.getAttributeValue("", "size")));
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if (parser.getName().equals("receivedOfflineFile")) {
					break;
				} else if (parser.getName().equals("jeEvent")) {
					break;
				}
			}
		}
	}

	public void processRefuseOfflineFile(XmlPullParser parser, OfflineRefusedEvent offExt)
			throws Exception {
		for (int tag = parser.next(); tag != XmlPullParser.END_DOCUMENT; tag = parser.next()) {

			if (tag == XmlPullParser.START_TAG) {
				if (parser.getName().equals("file")) {
					if (TextUtils.isEmpty(parser.getAttributeValue("", "id"))) {
						continue;
					}
					offExt.setFileid(parser.getAttributeValue("", "id"));
					offExt.setName(parser.getAttributeValue("", "name"));
					offExt.setReceiver(parser.getAttributeValue("", "receiver"));
					offExt.setSender(parser.getAttributeValue("", "sender"));
					offExt.setFilesize(Integer.valueOf(parser.getAttributeValue("", "size")));
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if (parser.getName().equals("refuseOfflineFile")) {
					break;
				} else if (parser.getName().equals("jeEvent")) {
					break;
				}
			}
		}
	}

	public void processDeletedOfflineFile(XmlPullParser parser, OfflineDeletedEvent offDeleted)
			throws Exception {
		for (int tag = parser.next(); tag != XmlPullParser.END_DOCUMENT; tag = parser.next()) {

			if (tag == XmlPullParser.START_TAG) {
				if (parser.getName().equals("file")) {
					if (TextUtils.isEmpty(parser.getAttributeValue("", "id"))) {
						continue;
					}
					// Only the id is kept from a deletion notice; with several file elements the
					// last non-empty id wins.
					offDeleted.setFileid(parser.getAttributeValue("", "id"));
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if (parser.getName().equals("delOfflineFile")) {
					break;
				} else if (parser.getName().equals("jeEvent")) {
					break;
				}
			}
		}
	}

	public void processDeletedChatroom(XmlPullParser parser, OfflineDeletedChatRoomEvent offDelChatroom)
			throws Exception {
		for (int tag = parser.next(); tag != XmlPullParser.END_DOCUMENT; tag = parser.next()) {

			if (tag == XmlPullParser.START_TAG) {
				// A delChatRoomShared start tag carries no data here and is passed over.
				if (parser.getName().equals("delChatRoomShared")) {
					continue;
				}
				if (parser.getName().equals("chatRoom")) {
					// The room is read from an id attribute, while OfflineFileDeleteChatRoom
					// writes the room as a jid attribute.
					offDelChatroom.setChatRoomId(parser.getAttributeValue("", "id"));
				} else if (parser.getName().equals("chatRoomShared")) {
					// With several chatRoomShared elements each overwrites the previous one's
					// values, so the last one is returned.
					offDelChatroom.setFileId(parser.getAttributeValue("", "id"));
					offDelChatroom.setFileName(parser.getAttributeValue("", "name"));
					// The size may be left out of this notice; it is then read as 0.
					String size = parser.getAttributeValue("", "size");
					// For example size="512" gives 512, and an absent or empty size gives 0
					// instead of an exception.
					offDelChatroom.setFileSize(TextUtils.isEmpty(size) ? 0 : Integer.valueOf(size));
					offDelChatroom.setFileUploader(parser.getAttributeValue("", "uploader"));
					offDelChatroom.setFileCreationDate(parser.getAttributeValue("", "creationDate"));
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if (parser.getName().equals("delChatRoomShared")) {
					break;
				} else if (parser.getName().equals("jeEvent")) {
					break;
				}
			}
		}
	}
}
