/*
 * Carries both a conference-list request and its reply. As a request it serializes a time window
 * and a result count; as a RESULT it serializes nothing and only holds the Conference objects that
 * ConferenceProvider adds through addConference. The status, id, theme, duration, start index and
 * member-list fields are plain holders that getChildElementXML does not read.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ConferenceQuery extends IQ {

    private String startTime;
    private String endTime;
    /**
     * Filled in document order by addConference; getConferences returns this same list, not a
     * copy.
     */
    private List<Conference> mConferences = new ArrayList<Conference>();

    private List<ConfMemberInfo> mMemList = new ArrayList<ConfMemberInfo>();

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    private int status;
    private String confId;
    private String theme;
    private int duration;
    /**
     * Defaults to zero; it is only stored and returned and is not sent in the request.
     */
    private int startIndex = 0;
    private int count;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getConfId() {
        return confId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void addConference(Conference conf) {
        this.mConferences.add(conf);
    }

    public List<Conference> getConferences() {
        return mConferences;
    }

    public List<ConfMemberInfo> getMemList() {
        return mMemList;
    }

    public void setMemList(List<ConfMemberInfo> mMemList) {
        this.mMemList = mMemList;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();

        // A RESULT IQ adds no child payload, so a reply built from parsed data produces an empty
        // child element string.
        if (this.getType().equals(IQ.Type.RESULT)) {
            return buf.toString();
        } else {
            buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/cti\">");
            buf.append("<queryConf>");
            buf.append("<startTime>").append(StringUtils.escapeForXML(startTime)).append("</startTime>");
            buf.append("<endTime>").append(StringUtils.escapeForXML(endTime)).append("</endTime>");
            // The count field is sent as the number element; it is zero when setCount was never
            // called.
            buf.append("<number>").append(count).append("</number>");
            buf.append("</queryConf>");
            buf.append("</jeExtension>");
            return buf.toString();
        }
    }

}
