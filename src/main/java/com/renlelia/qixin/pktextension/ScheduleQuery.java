/*
 * IQ carrying a schedule time-range request and the schedules returned for it. For an outgoing
 * request, getChildElementXML writes a queryAll element holding the begin and end times. For a
 * RESULT, the child XML is empty, and the parsed schedules are held in the list that
 * ScheduleQueryProvider fills through addSchedule.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Schedule;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class ScheduleQuery extends IQ
{
    private long beginTime;
    private long endTime;

    /**
     * getSchedules returns this list itself, so callers see and share later additions.
     */
    private List<Schedule> mSchedules = new ArrayList<Schedule>();

    public long getBeginTime()
    {
        return beginTime;
    }

    public void setBeginTime(long beginTime)
    {
        this.beginTime = beginTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public void addSchedule(Schedule sch)
    {
        mSchedules.add(sch);
    }

    public List<Schedule> getSchedules()
    {
        return mSchedules;
    }

    @Override
    public String getChildElementXML()
    {
        StringBuilder buf = new StringBuilder();
        // A RESULT IQ produces an empty child element string.
        if (this.getType().equals(IQ.Type.RESULT))
        {
        } else
        {
            buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/schedule\">");
            // for query
            buf.append("<queryAll>");
            // The longs are written as decimal text, e.g. a begin time of 0 gives
            // <startTime>0</startTime>.
            buf.append("<startTime>" + beginTime + "</startTime>");
            buf.append("<endTime>" + endTime + "</endTime>");
            buf.append("</queryAll>");
            buf.append("</jeExtension>");
        }
        return buf.toString();
    }

}
