/*
 * Parses a schedule-change packet extension from an XML pull parser into a ScheduleEvent.
 * parseExtension walks forward from the parser's current event until it meets an addSchedule,
 * modifySchedule or deleteSchedule start tag. It records which of the three it found as the action
 * type, then hands the same parser to processSchEvent. processSchEvent reads the child elements
 * into the same ScheduleEvent and stops at a wrapper end tag. Both methods move one shared parser
 * forward, so when parsing ends the parser sits on a wrapper end tag, a closing jeEvent tag or the
 * end of the document.
 */
package com.renlelia.qixin.pktextension;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class ScheduleEventProvider implements PacketExtensionProvider
{
    private static final String TAG = ScheduleEventProvider.class
            .getSimpleName();

    /**
     * Starts from the event the parser is already on, so a wrapper start tag that is the current
     * event is matched without advancing. Only the first wrapper element is processed: the loop
     * breaks right after processSchEvent returns, so any later wrapper inside the same extension
     * is left unread.
     */
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception
    {
        ScheduleEvent schEvent = new ScheduleEvent();
        Map<String, String> attMap = new HashMap<String, String>();

        for (int i = 0; i < parser.getAttributeCount(); i++)
        {
            attMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        int tag = parser.getEventType();
        while (true)
        {
            if (tag == XmlPullParser.START_TAG)
            {
                // action types: 100 = add, 101 = modify, 102 = delete
                if (parser.getName().equals("addSchedule"))
                {
                    Log.d("", "### addsch");
                    schEvent.setActionType(100);
                    processSchEvent(parser, schEvent);
                    break;
                } else if (parser.getName().equals("modifySchedule"))
                {
                    schEvent.setActionType(101);
                    processSchEvent(parser, schEvent);
                    break;
                } else if (parser.getName().equals("deleteSchedule"))
                {
                    schEvent.setActionType(102);
                    processSchEvent(parser, schEvent);
                    break;
                }
            } else if (tag == XmlPullParser.END_TAG
                    && parser.getName().equals("jeEvent"))
            {
                // A closing jeEvent tag ends the search even when no wrapper element was seen.
                break;
            }

            // The parser advances only after the current event has been checked, and END_DOCUMENT
            // stops the loop so a stream that ends early cannot keep it spinning.
            tag = parser.next();

            if (tag == XmlPullParser.END_DOCUMENT)
            {
                break;
            }
        }
        // If no wrapper element appears before the closing jeEvent, the event comes back with no
        // action type set.
        return schEvent;
    }

    /**
     * Each recognised child is a simple text element: the parser steps once onto its text event
     * and getText() supplies the value. scheduleTime and remindPreTime go through Long.valueOf and
     * isReminded through Integer.valueOf, so non-numeric text throws NumberFormatException out
     * through parseExtension. Start tags with other names match no branch and are passed over.
     */
    public void processSchEvent(XmlPullParser parser, ScheduleEvent schEvent)
            throws Exception
    {
        // The first next() moves off the wrapper start tag that parseExtension stopped on, so the
        // loop begins at the wrapper's first child rather than re-reading the wrapper.
        int tag = parser.next();
        while (true)
        {
            if (tag == XmlPullParser.START_TAG)
            {
                Log.d("sch", "### addsch 1");
                if (parser.getName().equals("id"))
                {
                    parser.next();
                    schEvent.setId(parser.getText());
                    Log.d("sch", "### addsch 1.1");
                } else if (parser.getName().equals("scheduleTime"))
                {
                    parser.next();
                    schEvent.setTime(Long.valueOf(parser.getText()));
                } else if (parser.getName().equals("remindPreTime"))
                {
                    parser.next();
                    schEvent.setRemindPreTime(Long.valueOf(parser.getText()));
                } else if (parser.getName().equals("isReminded"))
                {
                    parser.next();
                    schEvent.setRemind(Integer.valueOf(parser.getText()));
                } else if (parser.getName().equals("content"))
                {
                    parser.next();
                    schEvent.setContent(parser.getText());
                } else if (parser.getName().equals("operator"))
                {
                    parser.next();
                    schEvent.setOperator(parser.getText());
                } else if (parser.getName().equals("receivers"))
                {
                    // Receivers nest one level deeper, so an inner loop collects every receiver
                    // text until the closing receivers tag. Example: receiver a, then receiver b,
                    // gives "a,b". If an earlier receivers block already left "x", the result is
                    // "x,a,b".
                    tag = parser.next();

                    while (!(tag == XmlPullParser.END_TAG
                            && parser.getName().equals("receivers")))
                    {
                        if (tag == XmlPullParser.START_TAG
                                && parser.getName().equals("receiver"))
                        {
                            parser.next();
                            if (schEvent.getReceivers() != null
                                    && !schEvent.getReceivers().isEmpty())
                            {
                                schEvent.setReceivers(schEvent.getReceivers()
                                        + "," + parser.getText());
                            } else
                            {
                                schEvent.setReceivers(parser.getText());
                            }
                        }

                        tag = parser.next();

                        if (tag == XmlPullParser.END_TAG
                                && parser.getName().equals("receivers"))
                        {
                            Log.d("sch", "### addsch 2");
                            break;
                        }

                        if (tag == XmlPullParser.END_DOCUMENT)
                        {
                            break;
                        }
                    }
                }
            } else if (tag == XmlPullParser.END_TAG)
            {
                // Stops at the end tag of any of the three wrapper names, not only the one that
                // opened this event.
                if (parser.getName().equals("addSchedule")
                        || parser.getName().equals("modifySchedule")
                        || parser.getName().equals("deleteSchedule"))
                {
                    Log.d("sch", "### addsch 3");
                    break;
                }
            }

            // The text event after each simple child, and that child's end tag, fall through both
            // branches and are consumed here, one per pass.
            tag = parser.next();
            Log.d("sch", "### addsch 3.1");
            if (tag == XmlPullParser.END_DOCUMENT)
            {
                break;
            }
        }
        Log.d("sch", "### addsch 4");
    }
}
