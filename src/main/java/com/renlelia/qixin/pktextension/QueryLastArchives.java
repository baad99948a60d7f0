/*
 * Builds a queryLastArchives request in the jemessage namespace for a page of archived messages.
 * The setters store filter values, and getChildElementXML writes them, except for RESULT-type
 * instances, which carry no child.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;

public class QueryLastArchives extends IQ
{
    private String with;
    private int lastIndex = 0;
    private int maxNumber = 20;
    /**
     * Defaults to "both" and is written as it stands; the setter accepts any string.
     */
    private String inOrOutBound = "both";
    private boolean onlyUnProcessed = false;

    public void setWith(String with)
    {
        this.with = with;
    }
    
    /**
     * Negative offsets are ignored and the previous value is kept, so the offset never drops below
     * 0.
     */
    public void setLastIndex(int lastIndex)
    {
        if (lastIndex >= 0) {
            this.lastIndex = lastIndex;
        }
    }

    /**
     * Zero or negative sizes are ignored, keeping the previous size, which starts at 20.
     */
    public void setMaxNumber(int number)
    {
        if (number > 0) {
            this.maxNumber = number;
        }
    }

    public void setInOrOutBound(String inOrOutbound)
    {
        this.inOrOutBound = inOrOutbound;
    }

    public void setOnlyUnProcessed(boolean onlyUnProcessed)
    {
        this.onlyUnProcessed = onlyUnProcessed;
    }

    @Override
    public String getChildElementXML()
    {
        StringBuilder buf = new StringBuilder();
        if (getType().equals(Type.RESULT))
        {
            return buf.toString();
        }

        buf.append("<jeExtension xmlns='http://ejiahe.com/eim/jemessage'>");
        buf.append("<queryLastArchives>");
        // with is the only optional element; the others are always written. Example: with
        // defaults, the request writes lastIndex 0, maxNumber 20, inOrOutBound both and
        // onlyUnProcessed false.
        if (!TextUtils.isEmpty(with))
        {
            buf.append("<with>").append(with).append("</with>");
        }
        buf.append("<lastIndex>").append(lastIndex).append("</lastIndex>");
        buf.append("<maxNumber>").append(maxNumber).append("</maxNumber>");
        buf.append("<inOrOutBound>").append(inOrOutBound).append("</inOrOutBound>");
        buf.append("<onlyUnProcessed>").append(onlyUnProcessed).append("</onlyUnProcessed>");
        buf.append("</queryLastArchives>");
        buf.append("</jeExtension>");
        return buf.toString();
    }
}
