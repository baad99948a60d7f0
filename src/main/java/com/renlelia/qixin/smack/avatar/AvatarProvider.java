/*
 * Parses an avatar extension element. The first data child yields an AvatarExtension holding its
 * text; an element without one yields an empty AvatarMetadataExtension.
 */
package com.renlelia.qixin.smack.avatar;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class AvatarProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        AvatarMetadataExtension extension = new AvatarMetadataExtension();
        AvatarExtension avatarExtension;
        StringBuilder retrieveId = new StringBuilder();
        boolean done = false;
        int initialDepth = parser.getDepth();
        while (!done) {
            // Returns as soon as the first data start tag is seen, so content after it is not read
            // here.
            if ((parser.getEventType() == XmlPullParser.START_TAG && "data".equals(parser.getName()))) {
                String data = parser.nextText();
                avatarExtension = new AvatarExtension(data);
                return avatarExtension;
            }
            // Stops at the end tag that sits at the starting depth, which closes the element;
            // every other event just advances the parser.
            if (parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                done = true;
            } else {
                parser.next();
            }
        }
        return extension;
    }
}
