/*
 * Parses a conference-list reply into a ConferenceQuery. It walks the pull parser from the
 * queryConf element, builds one Conference for each conference child from its confId, theme,
 * startTime and endTime texts, and adds each one to the query in document order. Parsing stops at
 * the closing queryConf tag or at the end of the document.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Conference;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ConferenceProvider implements IQProvider {

    private static final String TAG = "ConferenceProvider";

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        String confId = null;
        String theme = null;
        String startTime = null;
        String endTime = null;
        ConferenceQuery query = new ConferenceQuery();
        Conference conf = null;

        // The first event after the element the provider is called on must be the queryConf start
        // tag; otherwise nothing is read and an empty query is returned.
        int eventType = parser.next();

        if (eventType == XmlPullParser.START_TAG) {
            if (parser.getName().equals("queryConf")) {
                while (true) {
                    eventType = parser.next();

                    if (eventType == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("conference")) {
                            // A new Conference is made for each conference element; fields whose
                            // tags are absent stay unset, and tags other than the four below are
                            // skipped.
                            conf = new Conference();
                            while (true) {
                                eventType = parser.next();

                                if (eventType == XmlPullParser.START_TAG) {
                                    if (parser.getName().equals("confId")) {
                                        // nextText reads the element's text and leaves the parser
                                        // on its end tag, so the next pass continues with the
                                        // following sibling.
                                        confId = parser.nextText();
                                        conf.setConfSerial(confId);
                                    } else if (parser.getName().equals("theme")) {
                                        theme = parser.nextText();
                                        conf.setConfTitle(theme);
                                    } else if (parser.getName().equals("startTime")) {
                                        startTime = parser.nextText();
                                        conf.setStartTime(startTime);
                                    } else if (parser.getName().equals("endTime")) {
                                        endTime = parser.nextText();
                                        conf.setEndTime(endTime);
                                    }
                                } else if (eventType == XmlPullParser.END_TAG) {
                                    if (parser.getName().equals("conference")) {
                                        break;
                                    }
                                }
                            }
                            // Example:
                            // <conference><confId>7</confId><theme>Weekly</theme></conference>
                            // yields one Conference with serial 7, title Weekly, and start and end
                            // times left unset.
                            query.addConference(conf);
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (parser.getName().equals("queryConf")) {
                            break;
                        }
                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
            }
        }
        return query;
    }
}
