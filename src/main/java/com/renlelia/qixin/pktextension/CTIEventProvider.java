/*
 * Turns a jeEvent extension into one of four objects, chosen by the name of the wrapper's first
 * child element: conferenceMemberState, conferenceState, conferenceOver or updatePrivacySipConfig.
 * parseExtension walks forward to that child, builds the matching object and hands the same parser
 * to a process method. That method reads leaf elements and attributes until it meets the child's
 * own end tag. All five methods share the parser's position, so each process method must be
 * entered positioned on its child's start tag. Any other child name yields null.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class CTIEventProvider implements PacketExtensionProvider {
    private static final String TAG = CTIEventProvider.class.getSimpleName();

    /**
     * Tags recorded by parseExtension for which child was parsed; they pick the log line and the
     * returned object, and -1 means none was recognized.
     */
    private static final int CTI_EVENT = 0;
    private static final int CTI_FINISH_EVENT = 1;
    private static final int CTI_OVER_EVENT = 2;
    private static final int CTI_UPDATE_SIP_EVENT = 3;

    /**
     * Element and attribute names compared case-sensitively with String.equals against
     * parser.getName().
     */
    private static final String NODE_CONF_STATE = "conferenceState";
    private static final String NODE_CONF_MEMBER_STATUS = "conferenceMemberState";
    private static final String NODE_CONF_ID = "conferenceId";
    private static final String NODE_CONF_STARTTIME = "startTime";
    private static final String NODE_CONF_ENDTIEM = "endTime";
    private static final String NODE_CONF_ONLINE_COUNT = "onlineCount";
    private static final String NODE_CONF_SUBJECT = "subject";
    private static final String NODE_CONF_THEME = "theme";
    private static final String NODE_CONF_CHAIRMAN = "chairman";
    private static final String NODE_CONF_DURATIONSECONEDS = "durationSeconds";
    private static final String NODE_CONF_SERIAL = "serialNumber";
    private static final String NODE_CONF_WIRENUMBER = "confWireNumber";
    private static final String NODE_PARTICIPATOR = "participator";
    private static final String ATTR_ID = "id";
    private static final String NODE_PARTICIPATORS = "participators";
    private static final String ATTR_SIP_ACCOUNT = "sipAccount";
    private static final String ATTR_CALL_NUMBER = "callNumber";
    private static final String ATTR_NAME = "name";
    private static final String STATE = "state";
    private static final String ERROR_CODE = "errorCode";
    private static final String ATTR_ROLE = "role";
    private static final String ATTR_JID = "jid";
    private static final String ATTR_MOBILE = "mobile";
    private static final String NODE_CONF_OVER = "conferenceOver";
    private static final String NODE_CONF_VERSION = "version";

    public CTIEventProvider() {
    }

    /**
     * Parse a conference extra by the given parser.
     */
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // Only one of the four typed references below is ever assigned per call, matching the
        // child that was found.
        PacketExtension extension = null;
        CTIEvent event = null;
        CTIConferenceStateEvent finishEvent = null;
        CTIConferenceOverEvent ctiConferenceOverEvent = null;
        UpdatePrivacySipConfig updatePrivacySipConfig = null;

        int type = -1;

        int eventType = parser.getEventType();
        boolean done = false;
        outer:
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // The wrapper itself is skipped. The parser is advanced here and `continue`
                    // jumps to the loop test without reaching the parser.next() at the bottom, so
                    // exactly one event is consumed.
                    if (parser.getName().equals(CTIEvent.ELEMENT)) {
                        eventType = parser.next();
                        continue;
                    }
                    // Every branch from here on leaves the loop after a single child element.
                    // Later siblings inside the same jeEvent are not read by this method.
                    if (parser.getName().equals(NODE_CONF_MEMBER_STATUS)) {
                        event = new CTIEvent();
                        extension = event;
                        processConferenceMemberState(parser, event);
                        type = CTI_EVENT;
                        done = true;
                        break outer;
                    } else if (parser.getName().equals(NODE_CONF_STATE)) {
                        finishEvent = new CTIConferenceStateEvent();
                        extension = finishEvent;
                        processConferenceState(parser, finishEvent);
                        type = CTI_FINISH_EVENT;
                        done = true;
                        break outer;
                    } else if (parser.getName().equals(NODE_CONF_OVER)) {
                        ctiConferenceOverEvent = new CTIConferenceOverEvent();
                        extension = ctiConferenceOverEvent;
                        processConferenceOver(parser, ctiConferenceOverEvent);
                        type = CTI_OVER_EVENT;
                        done = true;
                        break outer;
                    } else if (parser.getName().equals("updatePrivacySipConfig")) {
                        updatePrivacySipConfig = new UpdatePrivacySipConfig();
                        extension = updatePrivacySipConfig;
                        processPrivacySipConfig(parser, updatePrivacySipConfig);
                        type = CTI_UPDATE_SIP_EVENT;
                        done = true;
                        break outer;
                    } else {
                        // Unrecognized child: the loop ends with type still -1, so the switch
                        // below returns null.
                        done = true;
                        JeLog.e(TAG, "[WARNNING] got an UNKNOW Message [" + parser.getName() + "]!!!");
                        break outer;
                    }

                case XmlPullParser.END_TAG:
                    // Reaching the wrapper's end tag or the end of the document before any child
                    // also leaves type at -1 and returns null.
                    if (parser.getName().equals(CTIEvent.ELEMENT)) {
                        done = true;
                        break outer;
                    }
                    break;

                case XmlPullParser.END_DOCUMENT:
                    done = true;
                    break outer;
            }

            eventType = parser.next();
        } while (!done);

        // Re-derives the returned object from type. A recognized child returns its filled object;
        // anything else returns null.
        switch (type) {
            case CTI_EVENT:
                JeLog.d(TAG, "packet is cti");
                break;
            case CTI_FINISH_EVENT:
                JeLog.d(TAG, "packet is ctifinish");
                extension = finishEvent;
                break;
            case CTI_OVER_EVENT:
                JeLog.d(TAG, "packet is ctiover");
                extension = ctiConferenceOverEvent;
                break;
            case CTI_UPDATE_SIP_EVENT:
                JeLog.d(TAG, "packet is updatePrivacySipConfig");
                extension = updatePrivacySipConfig;
                break;
            default:
                JeLog.d(TAG, "packet is null");
                extension = null;
                break;
        }
        return extension;

    }

    /**
     * 解析会议信息状态事件
     *
     * @param event
     */
    public void processConferenceMemberState(XmlPullParser parser, CTIEvent event) throws Exception {
        // Steps past the conferenceMemberState start tag the caller stopped on.
        int eventType = parser.next();
        // Filled alongside the event and attached only when the closing conferenceMemberState tag
        // is reached. If the document ends first, the event is left without member info.
        ConfMemberInfo memberInfo = new ConfMemberInfo();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals(NODE_CONF_SERIAL)) {
                        // For leaf elements the text is taken only if the very next event is TEXT.
                        // An empty element yields its END_TAG instead, and the next() at the loop
                        // bottom skips it.
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT)
                            event.setConfSerial(parser.getText());
                    } else if (parser.getName().equals(NODE_CONF_ID)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT)
                            event.setConfId(parser.getText());
                    } else if (parser.getName().equals(NODE_CONF_ONLINE_COUNT)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT)
                            event.setOnlineCount(parser.getText());
                    } else if (parser.getName().equals(NODE_CONF_VERSION)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT)
                            memberInfo.setVersion(Integer.valueOf(parser.getText()));
                    } else if (parser.getName().equals(NODE_PARTICIPATOR)) {
                        // Each participator overwrites the event and memberInfo fields, so with
                        // several participator elements only the last one's values remain.
                        String id = parser.getAttributeValue("", "id");
                        String name = parser.getAttributeValue("", "name");
                        String sip = parser.getAttributeValue("", "sipAccount");
                        String callNumberStr = parser.getAttributeValue("", "callNumber");
                        String state = parser.getAttributeValue("", "state");
                        String errorCode = parser.getAttributeValue("", ERROR_CODE);
                        String role = parser.getAttributeValue("", ATTR_ROLE);
                        String jid = parser.getAttributeValue("", ATTR_JID);
                        String mobile = parser.getAttributeValue("", ATTR_MOBILE);
                        event.setParticipatorId(id);
                        // A missing sipAccount becomes "" in both the event and memberInfo; the
                        // other attributes are stored as read, possibly null.
                        event.setParticipatorSip((sip == null) ? "" : sip);
                        event.setParticipatorCallNumber(callNumberStr);
                        event.setParticipatorName(name);
                        event.setParticipatorRole(role);
                        event.setParticipatorState(state);
                        // role, id and state must be present and numeric. A null or non-numeric
                        // value makes Integer.valueOf throw NumberFormatException and aborts the
                        // whole parse.
                        memberInfo.setRole(Integer.valueOf(role));
                        memberInfo.setName(name);
                        memberInfo.setSip((sip == null) ? "" : sip);
                        memberInfo.setMemberId(Integer.valueOf(id));
                        memberInfo.setStatus(Integer.valueOf(state));
                        // An absent or empty errorCode becomes -1; for example "503" becomes 503.
                        if (TextUtils.isEmpty(errorCode)) {
                            memberInfo.setErrorCode(-1);
                        } else {
                            memberInfo.setErrorCode(Integer.valueOf(errorCode));
                        }
                        // The call number is wrapped in a PhoneNum with a fixed second argument of
                        // 1.
                        memberInfo.setPhone(new PhoneNum(callNumberStr, 1));
                        memberInfo.setJid(jid);
                        memberInfo.setMobile(mobile);

                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals(NODE_CONF_MEMBER_STATUS)) {
                        event.setConfMemberInfo(memberInfo);
                        return;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * 解析会议信息状态事件
     *
     * @param ctiFinishEvent
     */
    public void processConferenceState(XmlPullParser parser, CTIConferenceStateEvent ctiFinishEvent) throws Exception {
        // Steps past the conferenceState start tag. It then reads serialNumber, conferenceId and
        // state until the matching end tag.
        int eventType = parser.next();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals(NODE_CONF_SERIAL)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT)
                            ctiFinishEvent.setConfSerial(parser.getText());
                    } else if (parser.getName().equals(NODE_CONF_ID)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT)
                            ctiFinishEvent.setConfId(parser.getText());
                    } else if (parser.getName().equals("state")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT)
                            ctiFinishEvent.setConfState(Integer.parseInt(parser.getText()));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals(NODE_CONF_STATE)) {
                        // Returning here leaves the parser on this end tag; parseExtension then
                        // stops without reading further.
                        return;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }


    /**
     * 处理会议信息的的结果信息
     *
     * @param parser
     * @throws Exception
     */
    public void processConferenceOver(XmlPullParser parser, final CTIConferenceOverEvent ctiConferenceOverEvent) throws Exception {
        int eventType = parser.next();
        // Accumulates the conference summary. It is attached to the event only at the closing
        // conferenceOver tag, together with the member list.
        ConferenceProperty property = new ConferenceProperty();//会议属性
        List<ConfMemberInfo> confMemberInfos = new ArrayList<ConfMemberInfo>();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals(NODE_CONF_ID)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            property.setConfId(parser.getText());
                        }
                    } else if (parser.getName().equals(NODE_CONF_SERIAL)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            property.setConfSerial(parser.getText());
                        }
                    } else if (parser.getName().equals(NODE_CONF_CHAIRMAN)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            property.setChairMan(parser.getText());
                        }
                    } else if (parser.getName().equals(NODE_CONF_WIRENUMBER)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            property.setConfWireNumber(parser.getText());
                        }
                    } else if (parser.getName().equals(NODE_CONF_SUBJECT)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            property.setConfTitle(parser.getText());
                        }
                    } else if (parser.getName().equals(NODE_CONF_STARTTIME)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            // The local serial combines start time and serial at this moment. It
                            // includes the server serial only if serialNumber appeared earlier in
                            // the element. For example start 1000 with serial "S1" gives "1000S1".
                            property.setStartNowTime(DateUtils.dateTime2Millisecond2(parser.getText()));
                            property.setLocalConfSerial("" + property.getStartNowTime() + property.getConfSerial());//会议序列号
                        }
                    } else if (parser.getName().equals(NODE_CONF_ENDTIEM)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            property.setEndTime(DateUtils.dateTime2Millisecond2(parser.getText()));
                        }
                    } else if (parser.getName().equals(NODE_CONF_DURATIONSECONEDS)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            // durationSeconds is stored as a long in howLong; non-numeric text
                            // throws NumberFormatException.
                            property.setHowLong(Long.parseLong(parser.getText()));
                        }
                    } else if (parser.getName().equals(NODE_PARTICIPATORS)) {
                        // Inner loop over the participators list: one ConfMemberInfo is added per
                        // participator start tag, in document order.
                        eventType = parser.next();
                        do {
                            if (eventType == XmlPullParser.START_TAG) {
                                if (parser.getName().equals(NODE_PARTICIPATOR)) {
                                    ConfMemberInfo info = new ConfMemberInfo();
                                    // id, state and role are parsed with Integer.parseInt, so a
                                    // missing or non-numeric attribute throws and aborts the
                                    // parse.
                                    info.setMemberId(Integer.parseInt(parser.getAttributeValue("", ATTR_ID)));//id
                                    info.setJid(parser.getAttributeValue("", ATTR_JID));//jid
                                    info.setPhone(new PhoneNum(parser.getAttributeValue("", ATTR_CALL_NUMBER), 1));//电话
                                    info.setSip(parser.getAttributeValue("", ATTR_SIP_ACCOUNT));//sip帐号
                                    info.setName(parser.getAttributeValue("", ATTR_NAME));//name
                                    info.setStatus(Integer.parseInt(parser.getAttributeValue("", STATE)));
                                    info.setRole(Integer.parseInt(parser.getAttributeValue("", ATTR_ROLE)));//role
                                    String errorCode = parser.getAttributeValue("", ERROR_CODE);
                                    // As in the member-state parser, an absent or empty errorCode
                                    // is stored as -1.
                                    if (TextUtils.isEmpty(errorCode)) {
                                        info.setErrorCode(-1);
                                    } else {
                                        info.setErrorCode(Integer.valueOf(errorCode));
                                    }
                                    confMemberInfos.add(info);
                                }
                            } else if (eventType == XmlPullParser.END_TAG) {
                                if (parser.getName().equals(NODE_PARTICIPATORS)) {
                                    // This break leaves only the inner do-while. Control then
                                    // falls to the outer switch's break and the bottom next()
                                    // moves past the participators end tag.
                                    break;
                                }
                            }
                            eventType = parser.next();
                        } while (eventType != XmlPullParser.END_DOCUMENT);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals(NODE_CONF_OVER)) {
                        // The list and property are attached only here. If the document ends
                        // before the closing tag, the event receives no property.
                        property.setListMemberInfo(confMemberInfos);
                        ctiConferenceOverEvent.setProperty(property);
                        return;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

    }

    public void processPrivacySipConfig(XmlPullParser parser, UpdatePrivacySipConfig updatePrivacySipConfig) throws Exception {
        // Steps past the updatePrivacySipConfig start tag, then reads password and
        // conferenceEnabled until the matching end tag.
        int eventType = parser.next();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("password")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT)
                            updatePrivacySipConfig.setPassword(parser.getText());
                    } else if (parser.getName().equals("conferenceEnabled")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT)
                            updatePrivacySipConfig.setIsConfEnabled(Boolean.valueOf(parser.getText()));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("updatePrivacySipConfig")) {
                        // Fields whose elements were absent are left as the UpdatePrivacySipConfig
                        // constructor set them.
                        return;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }
}
