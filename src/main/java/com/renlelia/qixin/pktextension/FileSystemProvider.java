package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses jeExtension replies of the filesystem namespace (jeVFS) to the upload applications,
 * applySendOfflineFile (SendFileUploadApply) and applyUploadTmpFile (TempFileUploadApply), in
 * the shape of the chat-room applySendChatRoomShared reply: isNeedUpload on the operation element,
 * file@id (with name, size and accessableURL when nothing needs uploading) and uploadURL.
 * Other replies give null.
 */
public class FileSystemProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		String operation = null;
		boolean needUpload = true;
		String fileid = null;
		String name = null;
		long size = 0;
		String url = null;
		int eventType = parser.getEventType();
		while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() <= depth)
				&& eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (operation == null && parser.getDepth() == depth + 1) {
					operation = tag;
					String attr = parser.getAttributeValue("", "isNeedUpload");
					needUpload = attr == null || Boolean.parseBoolean(attr);
				} else if (tag.equals("file")) {
					fileid = parser.getAttributeValue("", "id");
					name = parser.getAttributeValue("", "name");
					String attr = parser.getAttributeValue("", "size");
					size = TextUtils.isEmpty(attr) ? 0 : Long.parseLong(attr);
					if (!needUpload) {
						url = parser.getAttributeValue("", "accessableURL");
					}
				} else if (tag.equals("uploadURL")) {
					url = parser.nextText();
				}
			}
			eventType = parser.next();
		}
		if ("applyUploadTmpFile".equals(operation)) {
			TempFileUploadApply apply = new TempFileUploadApply();
			apply.setNeedUpload(needUpload);
			apply.setFileid(fileid);
			apply.setName(name);
			apply.setFilesize(size);
			apply.setUploadUrl(url);
			return apply;
		} else if ("applySendOfflineFile".equals(operation)) {
			SendFileUploadApply apply = new SendFileUploadApply();
			apply.setNeedUpload(needUpload);
			apply.setFileid(fileid);
			apply.setName(name);
			apply.setFilesize(size);
			apply.setUploadUrl(url);
			return apply;
		}
		return null;
	}
}
