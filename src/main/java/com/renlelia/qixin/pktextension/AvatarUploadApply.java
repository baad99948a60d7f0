/*
 * IQ that asks the filesystem service to accept a head-image upload, described by file name, mime
 * type, size and digest. fileid, uploadUrl and the needUpload flag are only stored and read
 * through their accessors; the request does not use them. A result-type IQ produces no child
 * element.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class AvatarUploadApply extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/filesystem";
    public static final String ELEMENT = "jeExtension";

    private String fileid;
    private String filename;
    private long filesize;
    private String uploadUrl;
    private String digest;
    private boolean isNeedUpload;

    private String mimeType;

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    /**
     * getName and setName read and write the filename field that becomes the file's name
     * attribute.
     */
    public String getName() {
        return filename;
    }

    public void setName(String filename) {
        this.filename = filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public boolean isNeedUpload() {
        return isNeedUpload;
    }

    public void setNeedUpload(boolean isNeedUpload) {
        this.isNeedUpload = isNeedUpload;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // For a result-type IQ the builder stays empty, so an empty string is returned.
        if (this.getType().equals(Type.RESULT)) {
        }
        else {
            buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/filesystem\">");
            buf.append("<applyUploadImg type=\"headImg\">");
            // Only the name goes through escapeForXML; mimeType and digest are written exactly as
            // given.
            buf.append("<file name=\"" + StringUtils.escapeForXML(filename) + "\" ");
            buf.append("mimeType=\"" + mimeType + "\" ");
            // The long size is written in decimal; for example 2048 becomes size="2048", and an
            // unset size is written as 0.
            buf.append("size=\"" + String.valueOf(filesize) + "\" ");
            buf.append("digest=\"" + digest + "\" />");
            buf.append("</applyUploadImg>");
            buf.append("</jeExtension>");
        }
        return buf.toString();
    }

}
