/*
 * Plain data holder that pairs a contact's server id, version, system id, group id and name with a
 * timestamp string, filled through setters. It makes no checks of its own, so any field that is
 * not set stays null or zero.
 */
package com.renlelia.qixin.service;

public class SyncContact {

    private String mServerId;
    private int mVersion;
    private String mSystemId;
    private String mGroupId;
    private String mGroupName;
    private String mTimeStamp;

    public SyncContact() {

    }

    /**
     * The string argument becomes the system id, and every other field stays unset.
     */
    public SyncContact(String strjid) {
        mSystemId = strjid;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        this.mServerId = serverId;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    public String getSystemId() {
        return mSystemId;
    }

    public void setSystemId(String systemId) {
        this.mSystemId = systemId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        this.mGroupId = groupId;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        this.mGroupName = groupName;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * The timestamp is kept exactly as the given string and is never parsed.
     */
    public void setTimeStamp(String stamptime) {
        mTimeStamp = stamptime;
    }
}
