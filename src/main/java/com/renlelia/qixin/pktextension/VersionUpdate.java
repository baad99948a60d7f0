package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds a version update notice received as a jeEvent in the version namespace: the version,
 * download URL, update type, the type attribute of clientVersionUpdate (kept as the update object)
 * and a list of update items. The nested Provider fills the scalar fields by advancing through
 * pull-parser events until the closing clientVersionUpdate tag. toXML returns null, so nothing is
 * written for it when it is sent.
 */
public class VersionUpdate implements PacketExtension {

	private static final String NAMESPACE = "http://ejiahe.com/eim/version";
	private static final String ELEMENT = "jeEvent";
	private String downloadUrl;
	private String version;
	private String updateType;
	private String updateObject;
	/**
	 * Created at declaration, so addUpdateItem never meets a null list.
	 */
	private List<String> updateItems = new ArrayList<String>();

	
	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getUpdateType() {
		return updateType;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}
	
	public String getUpdateObject() {
		return updateObject;
	}

	public void setUpdateObject(String updateObject) {
		this.updateObject = updateObject;
	}

	/** One entry per item element of the update notice, in document order. */
	public void addUpdateItem(String item) {
		updateItems.add(item);
	}

	@Override
	public String toXML() {
		return null;
	}
	
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {

			// Any field whose element does not appear stays null in the returned update.
			VersionUpdate versionUpdate = new VersionUpdate();
			boolean done = false;
			int eventType = 0;

			while (!done) {
				// Advances before inspecting, so the tag current at entry is skipped and
				// clientVersionUpdate is read as a later start tag.
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if ("clientVersionUpdate".equals(parser.getName())) {
						// The type attribute is read with an empty namespace and is null when
						// absent.
						versionUpdate.setUpdateObject(parser.getAttributeValue("", "type"));
					} else if ("version".equals(parser.getName())) {
						// Only a TEXT event right after the start tag is taken, so an empty
						// version element leaves the version unset.
						if (parser.next() == XmlPullParser.TEXT) {
							versionUpdate.setVersion(parser.getText());
						}
					} else if ("downloadURL".equals(parser.getName())) {
						if (parser.next() == XmlPullParser.TEXT) {
							versionUpdate.setDownloadUrl(parser.getText());
						}
					} else if ("extControl".equals(parser.getName())) {
						if (parser.next() == XmlPullParser.TEXT) {
							versionUpdate.setUpdateType(parser.getText());
						}
					}

				} else if (eventType == XmlPullParser.END_TAG) {
					// The loop ends only at this closing tag, leaving the parser positioned on it
					// for the caller.
					if ("clientVersionUpdate".equals(parser.getName())) {
						done = true;
					}
				}
			}

			return versionUpdate;

		}

	}
}
