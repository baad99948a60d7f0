/*
 * Turns one top-contact element into a result object. The shared parse method walks the element's
 * subtree into three instance fields, then parseIQ or parseExtension picks the class to build from
 * the operation name it recorded. Those fields are reset at the start of every parse and read
 * right after it, so both entry points are synchronized and one provider instance runs only one
 * parse at a time. The parser must sit on the start tag of the wrapping element when either method
 * is called.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the top-contact namespace: IQ replies (jeExtension) to getTopContactVersion,
 * getTopContacts, addTopContacts and delTopContacts, and the addTopContacts / delTopContacts
 * events (jeEvent). The first child names the operation; each user element gives a jid, and
 * version the list version. Reads up to the closing tag of the element it starts on.
 */
public class TopContactProvider implements IQProvider, PacketExtensionProvider {

    /**
     * Name of the last start tag seen exactly one level below the wrapper; null when the wrapper
     * has no child element.
     */
    private String mOperation;
    private String mVersion;
    private List<String> mJids;

    private void parse(XmlPullParser parser) throws Exception {
        mOperation = null;
        mVersion = null;
        mJids = new ArrayList<String>();
        // Depth of the wrapper start tag. The loop ends on the end tag back at this depth, which
        // leaves the parser on the wrapper's closing tag. For jeExtension holding getTopContacts
        // holding a user with jid "a": getTopContacts is at depth + 1 and becomes the operation,
        // and user is at depth + 2 and adds "a".
        int depth = parser.getDepth();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getDepth() == depth + 1) {
                    mOperation = parser.getName();
                } else if (parser.getName().equals("user")) {
                    // A user element without a jid attribute adds null to the list.
                    mJids.add(parser.getAttributeValue("", "jid"));
                } else if (parser.getName().equals("version")) {
                    // nextText leaves the parser on the version end tag, so the next() below
                    // continues after it.
                    mVersion = parser.nextText();
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public synchronized IQ parseIQ(XmlPullParser parser) throws Exception {
        parse(parser);
        if ("getTopContactVersion".equals(mOperation)) {
            TopContactVersionQuery query = new TopContactVersionQuery();
            query.setVersion(mVersion);
            return query;
        } else if ("getTopContacts".equals(mOperation)) {
            TopContactsQuery query = new TopContactsQuery();
            for (String jid : mJids) {
                query.addJid(jid);
            }
            return query;
        } else if ("delTopContacts".equals(mOperation)) {
            return new TopContactsDelete();
        }
        // Any other operation, including addTopContacts or no child at all, yields an empty
        // TopContactsAdd. Parsed jids are not copied into delete or add replies.
        return new TopContactsAdd();
    }

    @Override
    public synchronized PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        parse(parser);
        if ("delTopContacts".equals(mOperation)) {
            TopContactsDeleteEvent event = new TopContactsDeleteEvent();
            for (String jid : mJids) {
                event.addJid(jid);
            }
            return event;
        }
        TopContactsAddEvent event = new TopContactsAddEvent();
        for (String jid : mJids) {
            event.addJid(jid);
        }
        return event;
    }
}
