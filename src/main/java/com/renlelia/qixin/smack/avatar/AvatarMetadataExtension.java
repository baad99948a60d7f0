/*
 * Models the avatar metadata element as a list of Info records that the Provider fills while
 * parsing and that toXML writes back out as one empty info element per entry. Infos keep their
 * order of addition, which is also the order in which they were parsed and the order in which they
 * are written.
 */
package com.renlelia.qixin.smack.avatar;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Avatar metadata (XEP-0084, metadata in urn:xmpp:avatar:metadata): one info per available image,
 * with its id (the SHA-1 of the data), size, type and, for images kept outside XMPP, its url.
 */
public class AvatarMetadataExtension implements PacketExtension {

    public static final String ELEMENT = "metadata";
    public static final String NAMESPACE = "urn:xmpp:avatar:metadata";

    /**
     * getInfos returns this list itself, so changes made through that list show up in toXML.
     */
    private final List<Info> mInfos = new ArrayList<Info>();

    public void addInfo(Info info) {
        mInfos.add(info);
    }

    public List<Info> getInfos() {
        return mInfos;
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
        buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
        for (Info info : mInfos) {
            // The id and byte count are written raw, while type and url go through escapeForXML;
            // an Info with id "a", 12 bytes and type "image/png" becomes an info element with
            // those three attributes and no url.
            buf.append("<info id=\"").append(info.getId()).append("\" bytes=\"").append(info.mBytes)
                    .append("\" type=\"").append(StringUtils.escapeForXML(info.mType)).append("\"");
            // The url attribute is written only when set, so an Info made by the constructor alone
            // never carries one.
            if (info.getUrl() != null) {
                buf.append(" url=\"").append(StringUtils.escapeForXML(info.getUrl())).append("\"");
            }
            buf.append("/>");
        }
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }

    public static class Info {
        private final String mId;
        private final String mType;
        private final int mBytes;
        /**
         * Not final and has no setter; only the Provider, as a nested class, assigns it after
         * construction.
         */
        private String mUrl;

        public Info(String id, String type, int bytes) {
            mId = id;
            mType = type;
            mBytes = bytes;
        }

        public String getId() {
            return mId;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    /**
     * Reads the info elements and leaves the parser on the closing metadata tag.
     */
    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            AvatarMetadataExtension metadata = new AvatarMetadataExtension();
            // This is the depth of the metadata start tag; an info end tag sits one level deeper,
            // so only metadata's own end tag stops the loop, and the parser is left there.
            int depth = parser.getDepth();
            int eventType = parser.next();
            while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("info")) {
                    String bytes = parser.getAttributeValue("", "bytes");
                    Info info = new Info(parser.getAttributeValue("", "id"), parser.getAttributeValue("", "type"),
                            bytes == null ? 0 : Integer.parseInt(bytes));
                    info.mUrl = parser.getAttributeValue("", "url");
                    metadata.addInfo(info);
                }
                eventType = parser.next();
            }
            return metadata;
        }
    }
}
