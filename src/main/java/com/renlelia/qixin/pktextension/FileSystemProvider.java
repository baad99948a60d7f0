/*
 * Walks the IQ's child element once with an XmlPullParser, taking the first element one level down
 * as the operation name. On the way it gathers file attributes and any upload url, then builds the
 * IQ type named by that operation. Upload-apply replies keep only the last file element's fields;
 * list replies keep every file element as an OfflineFile, in document order. A non-numeric size or
 * a creationDate in another format throws out of parseIQ.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.OfflineFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses jeExtension replies of the filesystem namespace (jeVFS) to the upload applications,
 * applySendOfflineFile (SendFileUploadApply) and applyUploadTmpFile (TempFileUploadApply), in
 * the shape of the chat-room applySendChatRoomShared reply: isNeedUpload on the operation element,
 * file@id (with name, size and accessableURL when nothing needs uploading) and uploadURL;
 * and the offline file lists, searchOfflineFiles (OfflineFilesQuery) and
 * getUnProcessedOfflineFiles (OfflineFilesUnProcessed), one file@id, name, size, sender, receiver,
 * accessableURL, creationDate and status each. Other replies give null.
 */
public class FileSystemProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// Depth of the element the parser starts on; the loop stops at that element's end tag or
		// at the end of the document.
		int depth = parser.getDepth();
		String operation = null;
		// Starts true, so a missing isNeedUpload attribute means an upload is needed.
		boolean needUpload = true;
		String fileid = null;
		String name = null;
		long size = 0;
		String url = null;
		List<OfflineFile> files = new ArrayList<OfflineFile>();
		int eventType = parser.getEventType();
		while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() <= depth)
				&& eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				// Only the first start tag one level below the start element becomes the
				// operation; later siblings and deeper tags go to the file and uploadURL checks.
				if (operation == null && parser.getDepth() == depth + 1) {
					operation = tag;
					String attr = parser.getAttributeValue("", "isNeedUpload");
					// parseBoolean makes "true" in any case true and every other value false.
					needUpload = attr == null || Boolean.parseBoolean(attr);
				} else if (tag.equals("file")) {
					fileid = parser.getAttributeValue("", "id");
					name = parser.getAttributeValue("", "name");
					String attr = parser.getAttributeValue("", "size");
					// An empty or missing size is 0; non-numeric text throws
					// NumberFormatException.
					size = TextUtils.isEmpty(attr) ? 0 : Long.parseLong(attr);
					// When nothing needs uploading, accessableURL fills url; an uploadURL element
					// read later would overwrite it.
					if (!needUpload) {
						url = parser.getAttributeValue("", "accessableURL");
					}
					// Every file element also becomes an OfflineFile for the list replies,
					// whatever the operation.
					files.add(listedFile(parser, size));
				} else if (tag.equals("uploadURL")) {
					// nextText leaves the parser on uploadURL's end tag, and the next call moves
					// past it.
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
		} else if ("searchOfflineFiles".equals(operation)) {
			OfflineFilesQuery query = new OfflineFilesQuery();
			for (OfflineFile file : files) {
				query.addOfflineFiles(file);
			}
			return query;
		} else if ("getUnProcessedOfflineFiles".equals(operation)) {
			OfflineFilesUnProcessed query = new OfflineFilesUnProcessed();
			for (OfflineFile file : files) {
				// Every file of an unprocessed list is marked unread; searchOfflineFiles leaves
				// the flag as OfflineFile has it.
				file.setUnread(true);
				query.addOfflineFiles(file);
			}
			return query;
		}
		// Any other operation, or none at all, gives null.
		return null;
	}

	/** One file of a list, the peer left for the caller, who knows which side the user is. */
	private static OfflineFile listedFile(XmlPullParser parser, long size) throws Exception {
		OfflineFile file = new OfflineFile();
		file.setFileId(parser.getAttributeValue("", "id"));
		file.setFilename(parser.getAttributeValue("", "name"));
		file.setFilesize(size);
		String sender = parser.getAttributeValue("", "sender");
		// A non-empty jid is reduced to its bare address by parseBareAddress; null or empty is
		// passed on unchanged.
		file.setSenderId(TextUtils.isEmpty(sender) ? sender : StringUtils.parseBareAddress(sender));
		String receiver = parser.getAttributeValue("", "receiver");
		file.setReceiver(TextUtils.isEmpty(receiver) ? receiver : StringUtils.parseBareAddress(receiver));
		file.setFileaddr(parser.getAttributeValue("", "accessableURL"));
		file.setFilestatus(parser.getAttributeValue("", "status"));
		String date = parser.getAttributeValue("", "creationDate");
		if (!TextUtils.isEmpty(date)) {
			// The date must be in UTC with milliseconds and a literal Z; any other form throws
			// ParseException out of parseIQ.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			file.setTimeStamp(df.parse(date));
		} else {
			// Without a creationDate the file is stamped with the time of parsing.
			file.setTimeStamp(new Date());
		}
		return file;
	}
}
