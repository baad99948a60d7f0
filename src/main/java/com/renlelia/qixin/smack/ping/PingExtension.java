/*
 * Answers the server's ping: the same IQ class serves both as the parsed get and, typed as a
 * result, as the reply.
 */
package com.renlelia.qixin.smack.ping;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * XMPP ping (XEP-0199, urn:xmpp:ping): the server's get is answered with a result of the same id.
 */
public class PingExtension extends IQ {

    public static final String ELEMENT = "ping";
    public static final String NAMESPACE = "urn:xmpp:ping";

    @Override
    public String getChildElementXML() {
        // A result carries no child element, so the reply to a ping is an empty IQ result.
        return getType() == Type.GET ? "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"/>" : "";
    }

    /**
     * Gives a PingExtension for a ping element; the element has no content.
     */
    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // The parser is not advanced; the ping element has nothing to read.
            return new PingExtension();
        }
    }
}
