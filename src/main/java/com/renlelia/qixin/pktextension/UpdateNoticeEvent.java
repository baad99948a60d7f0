/*
 * Incoming event carrying one notice entry per app. A provider creates each entry with newNotice,
 * fills its flag and label, then adds it with addNotices. Creating an entry does not store it in
 * the event. getNotices returns the live list in insertion order.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Notice settings of apps changed (updateNotice): whether each app notifies, and its label (the
 * count shown on it). From AppAgentEventProvider.
 */
public class UpdateNoticeEvent implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "je:eim:app";

    private final List<AppNotice> notices = new ArrayList<AppNotice>();

    /** A notice for the app with this jid, to be filled and then added. */
    public AppNotice newNotice(String appId) {
        return new AppNotice(appId);
    }

    public void addNotices(AppNotice notice) {
        notices.add(notice);
    }

    public List<AppNotice> getNotices() {
        return notices;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Received only; nothing is written back.
     */
    @Override
    public String toXML() {
        return "";
    }

    /**
     * appId is fixed at construction. isNotify starts false and label starts null, so an entry
     * whose setters never ran reads as not notifying, with a null label.
     */
    public static class AppNotice {
        private final String appId;
        private boolean isNotify;
        private String label;

        /**
         * Package-private: outside this package, entries come only from newNotice.
         */
        AppNotice(String appId) {
            this.appId = appId;
        }

        public String getAppId() {
            return appId;
        }

        public boolean isNotify() {
            return isNotify;
        }

        public void setIsNotify(boolean isNotify) {
            this.isNotify = isNotify;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
