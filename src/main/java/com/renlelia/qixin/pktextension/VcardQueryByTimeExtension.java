/*
 * IQ that requests vcards changed since a given time and holds the vcards, avatars and resume time
 * that come back. getChildElementXML puts mTime, set by the constructor or by setTime, into the
 * date attribute of a getVCard request. That request selects vcards by modification date and asks
 * for them in full. The vcard and avatar lists grow only through the add methods, and their
 * getters return the lists themselves rather than copies.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.service.Vcard;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class VcardQueryByTimeExtension extends IQ
{
    /**
     * Starts as an empty string rather than null.
     */
    private String mResumeTime = "";
    private ArrayList<Vcard> mResumeVcardList = new ArrayList<Vcard>();
    private ArrayList<Avatar> mResumeAvatarList = new ArrayList<Avatar>();

    public String getResumeTime()
    {
        return mResumeTime;
    }

    public void setResumeTime(String mResumeTime)
    {
        this.mResumeTime = mResumeTime;
    }

    public ArrayList<Vcard> getResumeVcardList()
    {
        return mResumeVcardList;
    }

    public void addResumeVcardList(Vcard vcard)
    {
        mResumeVcardList.add(vcard);
    }

    public ArrayList<Avatar> getResumeAvatarList()
    {
        return mResumeAvatarList;
    }

    public void addResumeAvatarList(Avatar avatar)
    {
        mResumeAvatarList.add(avatar);
    }

    private String mTime;

    public VcardQueryByTimeExtension()
    {
    }

    public VcardQueryByTimeExtension(String time)
    {
        mTime = time;
    }

    public String getTime()
    {
        return mTime;
    }

    public void setTime(String mTime)
    {
        this.mTime = mTime;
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
            buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/organization\">");
            // for query by time
            buf.append("<getVCard by=\"modificationDate\" date=\"" + mTime
                    + "\" includeVCard=\"true\" />");
            buf.append("</jeExtension>");
        }
        return buf.toString();
    }
}
