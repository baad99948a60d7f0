/*
 * Checks that the time provider reads the UTC text and then leaves the parser on the end tag of
 * UTC instead of reading on to tzo.
 */
package com.renlelia.qixin.pktextension;

import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SrvTimeQueryExtProviderTest {

    @Test
    public void readsTheServerTimeAndStopsAtItsEnd() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<time xmlns='urn:xmpp:time'><UTC>2026-12-15T02:00:00Z</UTC><tzo>+00:00</tzo></time>"));
        // Namespace processing is left off here, and a single next moves from the document start
        // onto the time start tag.
        parser.next();
        SrvTimeQueryExtension iq = (SrvTimeQueryExtension) new SrvTimeQueryExtProvider().parseIQ(parser);
        assertEquals("2026-12-15T02:00:00Z", iq.getDate());
        assertEquals("UTC", parser.getName());
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
    }
}
