/*
 * Wraps one avatar's base64 text as a packet extension. It is used both to publish the user's
 * image and to decode fetched data.
 */
package com.renlelia.qixin.smack.avatar;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Avatar image data (XEP-0084, data in urn:xmpp:avatar:data), base64 encoded; parsed by
 * AvatarProvider.
 */
public class AvatarExtension implements PacketExtension {

    public static final String ELEMENT = "data";
    public static final String NAMESPACE = "urn:xmpp:avatar:data";

    private final String mData;

    public AvatarExtension(String data) {
        mData = data;
    }

    /** The image bytes. */
    public byte[] getDecodedData() {
        // Decoding happens on every call; the stored string stays base64.
        return StringUtils.decodeBase64(mData);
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
        // mData goes into the XML as it is. Base64 text uses no characters that XML needs escaped.
        return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">" + mData + "</" + ELEMENT + ">";
    }
}
