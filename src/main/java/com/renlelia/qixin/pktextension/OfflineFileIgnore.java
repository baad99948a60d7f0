/*
 * Builds an IQ listing offline files to ignore. Ids are either appended one by one through
 * setFileIds(String) or replaced as a whole through setFileIds(List). getChildElementXML writes
 * one file element per id, in list order, inside ignoreOfflineFile.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class OfflineFileIgnore extends IQ {
    public final static String ELEMENT = "jeExtension";
    public final static String NAMESPACE = "http://ejiahe.com/eim/filesystem";

    private List<String> fileIds = new ArrayList<String>();

    public OfflineFileIgnore() {

    }

    /**
     * @return the fileIds
     */
    public List<String> getFileIds() {
        // Returns the list itself, so changes made through it by a caller show up in the
        // serialized request.
        return fileIds;
    }

    /**
     * @param fileIds the fileIds to set
     */
    public void setFileIds(List<String> fileIds) {
        // Replaces the list reference; later single-id calls append to the list passed in, so it
        // must be modifiable, and a null list makes the next serialization or append throw
        // NullPointerException.
        this.fileIds = fileIds;
    }

    /**
     * Despite its name this overload appends one id rather than replacing the list.
     */
    public void setFileIds(String fileId) {
        this.fileIds.add(fileId);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        if (getType().equals(IQ.Type.RESULT)) {
            return buf.toString();
        }
        buf.append("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">");
        buf.append("<ignoreOfflineFile>");
        // An empty list produces an empty ignoreOfflineFile element.
        for (String id : fileIds) {
            buf.append("<file id=\"" + StringUtils.escapeForXML(id) + "\" />");
        }
        buf.append("</ignoreOfflineFile>");
        buf.append("</" + ELEMENT + ">");
        return buf.toString();
    }
}
