/*
 * Builds an IQ asking for one or more offline files to be deleted. addFileId collects ids in
 * order, and getChildElementXML writes one file element per id inside delOfflineFile.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class OfflineFileDelete extends IQ {

    public final static String ELEMENT = "jeExtension";
    public final static String NAMESPACE = "http://ejiahe.com/eim/filesystem";

    /**
     * Insertion order is kept and duplicates are not filtered, so adding the same id twice writes
     * it twice.
     */
    private ArrayList<String> mFileList = new ArrayList<String>();

    public OfflineFileDelete() {
    }

    public void addFileId(String fileid) {
        this.mFileList.add(fileid);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // A RESULT-type IQ produces an empty child element.
        if (getType().equals(IQ.Type.RESULT)) {
            return buf.toString();
        }
        buf.append("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">");
        buf.append("<delOfflineFile>");
        // An empty list produces an empty delOfflineFile element.
        for (String fileid : mFileList) {
            buf.append("<file id=\"" + StringUtils.escapeForXML(fileid) + "\" />");
        }
        buf.append("</delOfflineFile>");
        buf.append("</" + ELEMENT + ">");
        return buf.toString();
    }

}
