/*
 * Parses a version-update packet extension into a VersionUpdate by pulling parser events until the
 * closing clientVersionUpdate tag. The type attribute of clientVersionUpdate goes to
 * setUpdateObject. The text of version, downloadURL and extControl fills the matching field. Each
 * item element's text is added through addUpdateItem, so items build up in document order. Any
 * other element is passed over without effect.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 协议扩展解析。
 */
public class VersionEventProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser)
            throws Exception {
        VersionUpdate versionUpdate = new VersionUpdate();
        while (true) {

            // The only way out of this loop is the END_TAG of clientVersionUpdate; a closing tag
            // with any other name is ignored.
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {

                if ("clientVersionUpdate".equals(parser.getName())) {
                    versionUpdate.setUpdateObject(parser.getAttributeValue("", "type"));

                } else if ("version".equals(parser.getName())) {
                    // Only the very next event is checked; an empty element such as <version/>
                    // yields END_TAG here, so the field is left unset.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        versionUpdate.setVersion(parser.getText());
                    }
                } else if ("downloadURL".equals(parser.getName())) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        versionUpdate.setDownloadUrl(parser.getText());
                    }
                } else if ("extControl".equals(parser.getName())) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        versionUpdate.setUpdateType(parser.getText());
                    }
                } else if (parser.getName().equals("item")) {
                    // Unlike the single-valued fields, repeated item elements each add one entry
                    // rather than overwrite.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        versionUpdate.addUpdateItem(parser.getText());
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG && "clientVersionUpdate".equals(parser.getName())) {
                return versionUpdate;
            }

        }
    }

}
