/*
 * Parses an archive-deletion event into a DeleteArchiveEvent. Each archive start tag inside the
 * event becomes an ArchiveMessage with its id, type, with and delLocalFile attributes, and the
 * messages are added in document order.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.service.ArchiveMessage;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DelArchiveEventProvider implements PacketExtensionProvider{
    private static final String TAG = DelArchiveEventProvider.class
            .getSimpleName();

    public DelArchiveEventProvider(){

    }

    @Override
    public PacketExtension parseExtension(final XmlPullParser parser)
            throws Exception {
        DeleteArchiveEvent deleteArchiveEvent = new DeleteArchiveEvent();
        final String name = parser.getName();
        Log.d(TAG, "DeleteArchiveEvent called");
        // Starts on the event's start tag and advances until the parser again sits on a tag with
        // that same name, which is the event's closing tag; text events have a null name and do
        // not end the loop.
        do {

            if (parser.next() == XmlPullParser.START_TAG
                    && parser.getName().equals("archive")) {

                ArchiveMessage archiveMessage = new ArchiveMessage();
                String delLocalFile = parser.getAttributeValue("","delLocalFile");
                String id = parser.getAttributeValue("","id");
                String type = parser.getAttributeValue("", "type");
                String with = parser.getAttributeValue("", "with");

                archiveMessage.setId(id);
                archiveMessage.setType(type);
                archiveMessage.setWith(with);

                Log.d(TAG, "deleteArchiveEvent id " + id +" "+type +" "+delLocalFile +" "+with);

                // A missing or empty delLocalFile is false; otherwise Boolean.valueOf gives true
                // only for "true" in any letter case, so "yes" or "1" also mean false.
                archiveMessage.setDelLocalFile((TextUtils.isEmpty(delLocalFile) ? false :
                        Boolean.valueOf(delLocalFile).booleanValue()));
                deleteArchiveEvent.addArchiveMessageList(archiveMessage);
            }
        } while (!name.equals(parser.getName()));
        Log.d(TAG, "deleteArchiveEvent return");
        return deleteArchiveEvent;
    }
}
