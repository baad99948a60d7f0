/*
 * The request carries no data. The nested Provider builds a new LocalContactUploadUriQuery from
 * the reply and writes its private fields directly, which is why the class has getters but no
 * setters.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks jeprivatecontact where to upload the phone-book backup file (applyUploadContacts); the
 * reply gives the upload URI and the file id used afterwards with handleUploadedContacts.
 */
public class LocalContactUploadUriQuery extends IQ {

	private String mUploadUri;
	private String mFileId;

	public String getUploadUri() {
		return mUploadUri;
	}

	public String getFileId() {
		return mFileId;
	}

	@Override
	public String getChildElementXML() {
		return "<jeExtension xmlns=\"http://ejiahe.com/eim/private-contact\"><applyUploadContacts/></jeExtension>";
	}

	/**
	 * Reads an applyUploadContacts reply, file@id and uploadURL, up to the closing jeExtension;
	 * other replies of the namespace give null.
	 */
	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			LocalContactUploadUriQuery query = null;
			// Records the starting depth. The loop ends on an end tag at this depth or shallower,
			// or at the end of the document, so the whole element is consumed.
			int depth = parser.getDepth();
			int eventType = parser.getEventType();
			while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() <= depth)
					&& eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// The query object is created only when applyUploadContacts is seen. A file or
					// uploadURL element that comes before it is ignored because query is still
					// null.
					if (parser.getName().equals("applyUploadContacts")) {
						query = new LocalContactUploadUriQuery();
					} else if (query != null && parser.getName().equals("file")) {
						// Reads the attribute with an empty namespace. If the reply has no id
						// attribute, mFileId stays null.
						query.mFileId = parser.getAttributeValue("", "id");
					} else if (query != null && parser.getName().equals("uploadURL")) {
						// nextText leaves the parser on the uploadURL end tag, which is deeper
						// than the starting depth, so the loop continues.
						query.mUploadUri = parser.nextText();
					}
				}
				eventType = parser.next();
			}
			return query;
		}
	}
}
