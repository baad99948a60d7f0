/*
 * Holds the app's numeric presence codes and converts between them and Smack's XMPP Presence modes
 * and show strings. The converters use only 0 and the thousands-valued codes; the 1 to 7
 * device-online codes map to no mode and are never produced by the parsers.
 */
package com.renlelia.qixin.utils;

import org.jivesoftware.smack.packet.Presence;

public final class StatusType {
    // UC在线状态码
    public static final int STATUS_UC_ONLINE = 1;
    // 安卓在线
    public static final int STATUS_ANDROID_ONLINE = 2;
    // 安卓和PC同时在线
    public static final int STATUS_ANDROID_AND_PC_ONLINE = 3;
    // IOS在线
    public static final int STATUS_IOS_ONLINE = 4;
    // IOS和PC同时在线
    public static final int STATUS_IOS_AND_PC_ONLINE = 5;
    // 移动端在线
    public static final int STATUS_MOBILE_ONLINE = 6;
    // 所有在线
    public static final int STATUS_ALL_ONLINE = 7;

    /**
     * 0 is also the fallback that both parsers return for input they do not recognise.
     */
    public static final int STATUS_DISCONNECT = 0;
    /**
     * Pairing used below in both directions: STATUS_BUSY goes with mode xa and STATUS_UNAVAILABLE
     * with mode dnd.
     */
    public static final int STATUS_BUSY = 1000;
    public static final int STATUS_AWAY = 2000;
    public static final int STATUS_UNAVAILABLE = 3000;
    public static final int STATUS_AVAILABLE = 4000;
    public static final int STATUS_AVAILABLE_FOR_CHAT = 5000;

    private StatusType() {
        // Unused.
    }

    /**
     * Inverse of getStatusFromPresence for the five mode codes. STATUS_DISCONNECT, the device
     * codes and any other value give null, so callers must check before building a Presence.
     */
    public static Presence.Mode getPresenceModeFromStatus(int status) {
        Presence.Mode mode;
        switch (status) {
            case STATUS_AVAILABLE_FOR_CHAT:
                mode = Presence.Mode.chat;
                break;
            case STATUS_BUSY:
                mode = Presence.Mode.xa;
                break;
            case STATUS_AWAY:
                mode = Presence.Mode.away;
                break;
            case STATUS_UNAVAILABLE:
                mode = Presence.Mode.dnd;
                break;
            case STATUS_AVAILABLE:
                mode = Presence.Mode.available;
                break;
            default:
                mode = null;
                break;
        }
        return mode;
    }

    public static int getStatusFromPresence(Presence presence) {
        int status;
        // An unavailable presence type wins over any mode it carries, and a null presence throws
        // NullPointerException.
        if (presence.getType().equals(Presence.Type.unavailable)) {
            status = StatusType.STATUS_DISCONNECT;
        } else {
            Presence.Mode mode = presence.getMode();
            // even though the spec only defines the show enum has having
            // available, away, xa, chat, dnd as
            // valid values. To make this code more robust we include the
            // value null (no value) to the
            // presence decoding as well.
            if (mode == null) {
                status = STATUS_AVAILABLE;
            } else {
                switch (mode) {
                    case available:
                        status = STATUS_AVAILABLE;
                        break;
                    case away:
                        status = STATUS_AWAY;
                        break;
                    case chat:
                        status = STATUS_AVAILABLE_FOR_CHAT;
                        break;
                    case dnd:
                        status = STATUS_UNAVAILABLE;
                        break;
                    case xa:
                        status = STATUS_BUSY;
                        break;
                    default:
                        status = STATUS_DISCONNECT;
                        break;
                }
            }
        }
        return status;
    }

    /**
     * Parses the XMPP show names case-sensitively: "xa" gives STATUS_BUSY and "dnd" gives
     * STATUS_UNAVAILABLE. Anything else, including "unavailable", gives STATUS_DISCONNECT, and a
     * null string throws NullPointerException.
     */
    public static int getStatusFromString(String presenceString) {
        int status;
        if (presenceString.equals("chat")) {
            status = STATUS_AVAILABLE_FOR_CHAT;
        } else if (presenceString.equals("away")) {
            status = STATUS_AWAY;
        } else if (presenceString.equals("xa")) {
            status = STATUS_BUSY;
        } else if (presenceString.equals("dnd")) {
            status = STATUS_UNAVAILABLE;
        } else if (presenceString.equals("available")) {
            status = STATUS_AVAILABLE;
        } else {
            status = STATUS_DISCONNECT;
        }
        return status;
    }
}
