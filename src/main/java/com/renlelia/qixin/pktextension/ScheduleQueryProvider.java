/*
 * Turns a schedule query response into a ScheduleQuery holding one Schedule per schedule element.
 * parseIQ scans to the queryAll start tag and then reads its contents in an inner loop. A new
 * Schedule is created at each schedule start tag, and the simple child elements that follow fill
 * that current Schedule. The closing queryAll tag returns the result.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Schedule;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ScheduleQueryProvider implements IQProvider
{
    private static final String TAG = ScheduleQueryProvider.class
            .getSimpleName();

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {

        ScheduleQuery schQuery = new ScheduleQuery();

        // Begins at the parser's current event, so a queryAll start tag the parser already stands
        // on is matched.
        int tag = parser.getEventType();
        while (true)
        {
            if (tag == XmlPullParser.START_TAG
                    && parser.getName().equals("queryAll"))
            {
                tag = parser.next();
                // Child elements are read only after a schedule start tag has set sch; any that
                // appear before the first schedule are skipped.
                Schedule sch = null;
                while (true)
                {
                    if (tag == XmlPullParser.START_TAG
                            && parser.getName().equals("schedule"))
                    {
                        sch = new Schedule();

                        // The Schedule is added to the list at once and filled afterwards through
                        // the same reference, so fields read later still reach the returned query.
                        schQuery.addSchedule(sch);
                    }
                    else if (tag == XmlPullParser.START_TAG && sch != null)
                    {
                        // Only id, scheduleTime, content, operator and receivers are read, and
                        // other child names are passed over. Each simple field steps onto its text
                        // event and reads getText(). scheduleTime is parsed with Long.valueOf,
                        // which throws NumberFormatException on non-numeric text.
                        if (parser.getName().equals("id"))
                        {
                            parser.next();
                            sch.setId(parser.getText());
                        }
                        else if (parser.getName().equals("scheduleTime"))
                        {
                            parser.next();
                            sch.setTime(Long.valueOf(parser.getText()));
                        } 
                        else if (parser.getName().equals("content"))
                        {
                            parser.next();
                            sch.setContent(parser.getText());
                        }
                        else if (parser.getName().equals("operator"))
                        {
                            parser.next();
                            sch.setOperator(parser.getText());
                        }
                        else if (parser.getName().equals("receivers"))
                        {
                            // Collects every receiver until the closing receivers tag. The break
                            // there leaves tag on that end tag, and the outer next() then moves
                            // past it.
                            tag = parser.next();

                            while (true)
                            {
                                if (tag == XmlPullParser.START_TAG
                                        && parser.getName().equals("receiver"))
                                {
                                    parser.next();
                                    // A new Schedule has no receivers yet (null). Values are
                                    // comma-joined, e.g. "a,b".
                                    sch.setReceivers(sch.getReceivers() == null
                                            || sch.getReceivers().isEmpty() ? parser
                                            .getText()
                                            : (sch.getReceivers() + ","
                                                    + parser.getText()));
                                }
                                else if (tag == XmlPullParser.END_TAG
                                    && parser.getName().equals("receivers")) {
                                    break;
                                }

                                tag = parser.next();
                                if(tag == XmlPullParser.END_DOCUMENT){
                                    break;
                                }
                            }
                        }
                    } else if (tag == XmlPullParser.END_TAG
                            && parser.getName().equals("queryAll"))
                    {
                        // Returns as soon as queryAll closes. Reaching the end of the document
                        // instead drops out of both loops, and the schedules gathered so far are
                        // returned.
                        return schQuery;
                    }

                    tag = parser.next();

                    if (tag == XmlPullParser.END_DOCUMENT)
                    {
                        break;
                    }
                }
            } else if (tag == XmlPullParser.END_TAG
                    && parser.getName().equals("queryAll"))
            {
                break;
            }

            tag = parser.next();

            if (tag == XmlPullParser.END_DOCUMENT)
            {
                break;
            }
        }

        return schQuery;
    }

}
