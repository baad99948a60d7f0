/*
 * Turns the XML payload of an incoming IQ into one of several typed result objects. parseIQ walks
 * the parser until it meets the first recognised child element. It hands the parser to the
 * matching process method, which fills a result object and stops at that element's end tag, and
 * then returns the object picked by the numeric code stored in the field result. The fields
 * result, privacySipConfigGet and mDateFormat belong to the provider instance, so state carries
 * over from one parse to the next. Nested conference and participator elements are read by inner
 * loops that advance the same parser, so each method leaves the parser where its caller expects to
 * continue.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.CallPrefixRule;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class CTIExtensionProvider implements IQProvider {

    private static final String TAG = CTIExtensionProvider.class.getSimpleName();

    /**
     * Code set by parseIQ: -1 for an extension with no recognised child, 0 to 6 for each
     * recognised element. It is a field rather than a local and is only reassigned when an element
     * or the closing jeExtension is seen, so a document that ends with neither returns the type
     * chosen by the previous call.
     */
    private int result = -1;

    /**
     * Filled by processPrivacySipConfig and returned as is for code 2. It is created once per
     * provider, so fields that a later reply omits keep the values from an earlier reply.
     */
    PrivacySipConfigGet privacySipConfigGet = new PrivacySipConfigGet();
    /**
     * Pattern for timestamps such as 2020-01-01T08:00:00.000Z. The trailing Z is a quoted literal,
     * not a zone, so parserConference sets the zone to UTC before each parse to read the time as
     * UTC.
     */
    SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    CallPrefixRule callPrefixRule;

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        IQ iq;
        // Every candidate result is built up front so whichever process method runs can fill its
        // own. Only the one selected by result is returned, and the others are discarded.
        ConferenceCreateExtension crtConfExtension = new ConferenceCreateExtension();
        iq = crtConfExtension;
        ConferenceMembersQueryExtension queryConfMembersExtension = new ConferenceMembersQueryExtension();
        ConferenceQuery queryConfList = new ConferenceQuery();

        ConferenceCountQuery countQuery = new ConferenceCountQuery();
        ConferenceQueryOwn queryOwn = new ConferenceQueryOwn();
        AvailMinExtension availMinExtension = new AvailMinExtension();

        boolean done = false;
        int eventType = parser.getEventType();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                // The wrapper element carries no data. The continue advances past it without the
                // done check.
                if (parser.getName().equals("jeExtension")) {
                    eventType = parser.next();
                    continue;
                } else if (parser.getName().equals("createConference")) {
                    // Each branch hands over the parser positioned on the child's start tag.
                    // Setting done stops the outer loop right after the handler returns, so only
                    // the first recognised child is parsed and anything after it is left unread.
                    processCreateConf(parser, crtConfExtension);
                    result = 0;
                    done = true;
                } else if (parser.getName().equals("queryConference")) {
                    processQueryConference(parser, queryConfMembersExtension);
                    result = 1;
                    done = true;
                } else if (parser.getName().equals("getPrivacySipConfig")) {
                    processPrivacySipConfig(parser);
                    result = 2;
                    done = true;
                } else if (parser.getName().equals("queryConf")) {
                    processQueryConfList(parser,queryConfList);
                    result = 3;
                    done = true;
                } else if (parser.getName().equals("queryConfCount")) {
                    processConfCount(parser, countQuery);
                    result = 4;
                    done = true;
                } else if (parser.getName().equals("getPrivacyConfig")) {
                    processPrivacyConfig(parser, availMinExtension);
                    result = 5;
                    done = true;
                } else if (parser.getName().equals("queryOwn")) {
                    processQueryOwn(parser, queryOwn);
                    result = 6;
                    done = true;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // A closing jeExtension reached before any recognised child means an empty reply,
                // which is answered with EmptyResultIQ through code -1.
                if (parser.getName().equals("jeExtension")) {
                    result = -1;
                    done = true;
                }
            }
            if (!done) {
                eventType = parser.next();
            } else {
                break;
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);

        // Maps the code to the filled object. For example, a reply whose first known child is
        // queryConfCount sets result to 4 and returns countQuery holding the parsed count.
        switch (result) {
            case -1:
                iq = new EmptyResultIQ();
                break;
            case 0:
                iq = crtConfExtension;
                break;
            case 1:
                iq = queryConfMembersExtension;
                break;
            case 2:
                iq = privacySipConfigGet;
                break;
            case 3:
                iq = queryConfList;
                break;
            case 4:
                iq = countQuery;
                break;
            case 5:
                iq = availMinExtension;
                break;
            case 6:
                iq = queryOwn;
                break;
            default:
                iq = null;
                break;
        }

        return iq;
    }

    public void processCreateConf(XmlPullParser parser, ConferenceCreateExtension retData) throws Exception {
        // Reads a createConference element into retData. Serial number, conference id, chat room
        // id and wire number go straight onto retData. Participators build a ConferenceProperty,
        // which is attached only when the closing createConference tag is reached; if the document
        // ends first, retData gets no property.
        int eventType = parser.next();
        ConferenceProperty prop = new ConferenceProperty();
        List<ConfMemberInfo> memberInfoList = new ArrayList<ConfMemberInfo>();
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("serialNumber")) {
                    // Text is taken only when the very next event is TEXT. An empty element yields
                    // END_TAG instead, and that field is left unset.
                    if (parser.next() == XmlPullParser.TEXT) {
                        retData.setSerialNumber(parser.getText());
                    }
                } else if (parser.getName().equals("conferenceId")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        retData.setConferenceId(parser.getText());
                    }
                } else if (parser.getName().equals("chatRoomId")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        retData.setChatRoomId(parser.getText());
                    }
                } else if (parser.getName().equals("confWireNumber")) {
                    if (parser.next() == XmlPullParser.TEXT) {

                        retData.setConfWireNumber(parser.getText());
                    }
                } else if (parser.getName().equals("participators")) {
                    // This inner loop consumes every event up to the closing participators tag, so
                    // the outer loop resumes after the whole list.
                    eventType = parser.next();
                    while ((eventType != XmlPullParser.END_TAG)
                            || !parser.getName().equals("participators")) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("participator")) {
                                ConfMemberInfo memberInfo = new ConfMemberInfo();

                                // id, state and role go through Integer.parseInt, so a missing or
                                // non-numeric attribute throws NumberFormatException, which
                                // propagates out of parseIQ.
                                memberInfo.setMemberId(Integer.parseInt(parser.getAttributeValue("", "id")));
                                memberInfo.setJid(parser.getAttributeValue("", "jid"));
                                memberInfo.setMobile(parser.getAttributeValue("", "mobile"));
                                memberInfo.setSip(parser.getAttributeValue("", "sipAccount"));
                                memberInfo.setPhone(new PhoneNum(parser.getAttributeValue("", "callNumber"), 1));
                                memberInfo.setName(parser.getAttributeValue("", "name"));
                                memberInfo.setStatus(Integer.parseInt(parser.getAttributeValue("", "state")));
                                memberInfo.setRole(Integer.parseInt(parser.getAttributeValue("", "role")));
                                // The jid of a role-2 participator is recorded as the chairman. If
                                // several have role 2, the last one in document order wins.
                                if (memberInfo.getRole() == 2) { // 主持人
                                    prop.setChairMan(memberInfo.getJid());
                                }
                                memberInfoList.add(memberInfo);
                            }
                        }
                        eventType = parser.next();
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("createConference")) {
                    // The member list is attached only here, so members read before an early end
                    // of document are dropped.
                    prop.setListMemberInfo(memberInfoList);
                    retData.setProperty(prop);
                    return;
                }
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

    }

    public void processQueryConference(XmlPullParser parser, ConferenceMembersQueryExtension retData) throws Exception {

        // Mirrors processCreateConf, but every value goes into the ConferenceProperty, which is
        // attached to retData at the closing queryConference tag. It also accepts either
        // conferenceId or confId for the id. The chairman element's text is stored with
        // setChairManNum, while a role-2 participator's jid is stored with setChairMan, so the two
        // can differ.
        int eventType = parser.next();
        ConferenceProperty prop = new ConferenceProperty();
        List<ConfMemberInfo> memberInfoList = new ArrayList<ConfMemberInfo>();
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("serialNumber")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        prop.setConfSerial(parser.getText());
                    }
                } else if (parser.getName().equals("conferenceId") || parser.getName().equals("confId")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        prop.setConfId(parser.getText());
                    }
                } else if (parser.getName().equals("type")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        // Both type and version are parsed as integers, so non-numeric text throws
                        // and aborts the whole parse.
                        prop.setConfType(Integer.parseInt(parser.getText()));
                    }
                } else if (parser.getName().equals("confWireNumber")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        prop.setConfWireNumber(parser.getText());
                    }
                } else if (parser.getName().equals("subject")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        prop.setConfTitle(parser.getText());
                    }
                } else if (parser.getName().equals("chairman")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        JeLog.i(TAG, "------QueryConference chairman: " + parser.getText());
                        prop.setChairManNum(parser.getText());
                    }
                } else if (parser.getName().equals("chatRoomId")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        prop.setEimGroup(parser.getText());
                    }
                } else if (parser.getName().equals("version")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        prop.setVersion(Integer.valueOf(parser.getText()));
                    }
                } else if (parser.getName().equals("participators")) {
                    eventType = parser.next();
                    while ((eventType != XmlPullParser.END_TAG)
                            || !parser.getName().equals("participators")) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("participator")) {
                                ConfMemberInfo memberInfo = new ConfMemberInfo();
                                memberInfo.setMemberId(Integer.parseInt(parser.getAttributeValue("", "id")));
                                memberInfo.setJid(parser.getAttributeValue("", "jid"));
                                memberInfo.setMobile(parser.getAttributeValue("", "mobile"));
                                memberInfo.setSip(parser.getAttributeValue("", "sipAccount"));
                                memberInfo.setPhone(new PhoneNum(parser.getAttributeValue("", "callNumber"), 1));
                                memberInfo.setName(parser.getAttributeValue("", "name"));
                                memberInfo.setStatus(Integer.parseInt(parser.getAttributeValue("", "state")));
                                // The participator's state is copied onto both the member and its
                                // PhoneNum, so either can be read later with the same value.
                                memberInfo.getPhone().setStatus(Integer.parseInt(parser.getAttributeValue("", "state")));
                                memberInfo.setRole(Integer.parseInt(parser.getAttributeValue("", "role")));
                                String errorRes = parser.getAttributeValue("", "errorCode");
                                // A missing or empty errorCode becomes -1. For example,
                                // errorCode="" gives -1 and errorCode="403" gives 403; non-numeric
                                // text throws.
                                if (TextUtils.isEmpty(errorRes)) {
                                    memberInfo.setErrorCode(-1);
                                } else {
                                    memberInfo.setErrorCode(Integer.valueOf(errorRes));
                                }
                                
                                if (memberInfo.getRole() == 2) { // 主持人
                                    prop.setChairMan(memberInfo.getJid());
                                }
                                memberInfoList.add(memberInfo);
                            }
                        }
                        eventType = parser.next();
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("queryConference")) {
                    prop.setListMemberInfo(memberInfoList);
                    retData.setProperty(prop);
                    return;
                }

            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

    }

    /**
     * 解析getPrivacySipConfig
     *
     * @param parser
     * @throws Exception
     */
    public void processPrivacySipConfig(XmlPullParser parser) throws Exception {

        // Writes into the shared field privacySipConfigGet rather than into a parameter, and
        // returns at the closing getPrivacySipConfig tag. For each known child with text, the
        // value is stored, with null or empty text normalised to "". Children that are absent keep
        // whatever an earlier reply set.
        int eventType = parser.next();
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("sipAccount")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        String sipAccount = parser.getText();
                        // The explicit null and empty checks here and TextUtils.isEmpty in the
                        // later branches behave the same: null and "" both end up stored as "".
                        if (sipAccount != null && !sipAccount.equals("")) {
                            privacySipConfigGet.setSipAccount(sipAccount);
                        } else {
                            privacySipConfigGet.setSipAccount("");
                        }

                    }
                } else if (parser.getName().equals("authAccount")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        String authAccount = parser.getText();
                        if (authAccount != null && !authAccount.equals("")) {
                            privacySipConfigGet.setAuthAccount(authAccount);
                        } else {
                            privacySipConfigGet.setAuthAccount("");
                        }

                    }
                } else if (parser.getName().equals("password")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        String password = parser.getText();
                        if (password != null && !password.equals("")) {
                            privacySipConfigGet.setPassword(password);
                        } else {
                            privacySipConfigGet.setPassword("");
                        }

                    }
                } else if (parser.getName().equals("callPrefix")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        String callPrefix = parser.getText();
                        if (callPrefix != null && !callPrefix.equals("")) {
                            privacySipConfigGet.setCallPrefix(callPrefix);
                        } else {
                            privacySipConfigGet.setCallPrefix("");
                        }
                    }
                } else if (parser.getName().equals("sipPort")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        String sipPort = parser.getText();
                        if (sipPort != null && !sipPort.equals("")) {
                            privacySipConfigGet.setSipPort(sipPort);
                        } else {
                            privacySipConfigGet.setSipPort("");
                        }
                    }
                } else if (parser.getName().equals("sipServer")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        String sipServer = parser.getText();
                        if (TextUtils.isEmpty(sipServer)) {
                            privacySipConfigGet.setSipServer("");
                        } else {
                            privacySipConfigGet.setSipServer(sipServer);
                        }
                    }
                } else if (parser.getName().equals("sbcServer")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        String sbcServer = parser.getText();
                        if (TextUtils.isEmpty(sbcServer)) {
                            privacySipConfigGet.setSbcServer("");
                        } else {
                            privacySipConfigGet.setSbcServer(sbcServer);
                        }
                    }
                } else if (parser.getName().equals("state")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        String state = parser.getText();
                        if (TextUtils.isEmpty(state)) {
                            privacySipConfigGet.setState("");
                        } else {
                            privacySipConfigGet.setState(state);
                        }
                    }
                } else if (parser.getName().equals("speechCodec")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        String speechCodec = parser.getText();
                        if (TextUtils.isEmpty(speechCodec)) {
                            privacySipConfigGet.setSpeechCodec("");
                        } else {
                            privacySipConfigGet.setSpeechCodec(speechCodec);
                        }
                    }
                } else if (parser.getName().equals("useDTMFInnerFlag")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        String useDTMFInnerFlag = parser.getText();
                        if (TextUtils.isEmpty(useDTMFInnerFlag)) {
                            privacySipConfigGet.setUseDTMFInnerFlag("");
                        } else {
                            privacySipConfigGet.setUseDTMFInnerFlag(useDTMFInnerFlag);
                        }
                    }
                }else if (parser.getName().equals("conferenceEnabled")){
                    if(parser.next()==XmlPullParser.TEXT){
                        String confFlag =parser.getText();
                        // Empty text counts as enabled. Otherwise Boolean.valueOf is used, so only
                        // "true" (in any case) gives true. For example, "yes" gives false.
                        if(TextUtils.isEmpty(confFlag)){
                            privacySipConfigGet.setConfEnabled(true);
                        }else{
                            privacySipConfigGet.setConfEnabled(Boolean.valueOf(confFlag));
                        }
                    }
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("getPrivacySipConfig")) {
                    return;
                }

            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }


    }

    /**
     * <queryConfCount>
     * <count>1</count>
     * </queryConfCount>
     *
     * @param parser
     * @param retData
     * @throws Exception
     */
    public void processConfCount(XmlPullParser parser, ConferenceCountQuery retData) throws Exception {

        // Stops at the closing count tag, not at the closing queryConfCount tag, so the parser is
        // left inside queryConfCount; parseIQ stops reading right after. For example,
        // <count>1</count> sets count to 1. Non-numeric text makes Integer.valueOf throw.
        int eventType = parser.next();
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("count")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        retData.setCount(Integer.valueOf(parser.getText()));
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("count")) {
                    return;
                }
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }

    }

    /**
     * 解析getPrivacyConfig
     *
     * @param parser
     * @param retData
     */
    public void processPrivacyConfig(XmlPullParser parser, AvailMinExtension retData) throws Exception {
        // Uses nextText, which reads an element's text and leaves the parser on its end tag; the
        // following next() then moves past that tag. Flags go through Boolean.valueOf and per-type
        // minute limits through Integer.valueOf, while availableMinute is kept as text. The nested
        // limits are written through getCallTimeLimit(), so AvailMinExtension must supply that
        // object before parsing.
        int eventType = parser.next();

        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("isExtCallLimitEnabled")) {
                    retData.setExtCallLimitEnable(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("availableMinute")) {
                    retData.setAvailableMinute(parser.nextText());
                } else if (parser.getName().equals("cityCallLimitEnabled")) {
                    retData.getCallTimeLimit().setLocalCallEnable(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("cityAvailableMinute")) {
                    retData.getCallTimeLimit().setLocalCallMin(Integer.valueOf(parser.nextText()));
                } else if (parser.getName().equals("countryCallLimitEnabled")) {
                    retData.getCallTimeLimit().setNationalCallEnable(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("countryAvailableMinute")) {
                    retData.getCallTimeLimit().setNationalCallMin(Integer.valueOf(parser.nextText()));
                } else if (parser.getName().equals("internationalCallLimitEnabled")) {
                    retData.getCallTimeLimit().setInternationalCallEnable(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("internationalAvailableMinute")) {
                    retData.getCallTimeLimit().setInternationalCallMin(Integer.valueOf(parser.nextText()));
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("getPrivacyConfig")) {
                    return;
                }

            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }

    /**
     * 解析queryConf
     *
     * @param parser
     * @param conferenceQuery
     */
    public void processQueryConfList(XmlPullParser parser, ConferenceQuery conferenceQuery) throws Exception {
        // Collects each conference element into conferenceQuery. Parsing each one is delegated to
        // parserConference, which returns on that conference's end tag.
        int eventType = parser.next();

        while (true) {
            if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("conference")) {
                Conference conference = new Conference();
                parserConference(parser, conference);
                conferenceQuery.addConference(conference);
                eventType = parser.next();
            } else if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals("queryConf")) {
                // Steps one event past the closing queryConf tag before returning; parseIQ then
                // stops without reading further.
                parser.next();
                return;
            } else {
                eventType = parser.next();
            }
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }

    }

    /**
     * 解析queryOwn
     *
     * @param parser
     * @param conferenceQuery
     * @throws Exception
     */
    public void processQueryOwn(XmlPullParser parser, ConferenceQueryOwn conferenceQuery) throws Exception {
        String serialNumber;
        String confId;
        String type;
        String chairMan;
        String confWireNumber;
        String startTime;
        String duration;
        String theme;
        String state;
        String onlineState;
        int eventType;
        // The outer loop scans for conference start tags until the closing queryOwn tag or the end
        // of the document. Each conference is read by an inner loop that uses nextText, so every
        // matched field leaves the parser on its end tag.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("conference")) {
                Conference conference = new Conference();
                while (true) {
                    eventType = parser.next();
                    if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("serialNumber")) {
                        serialNumber = parser.nextText();
                        conference.setConfSerial(serialNumber);
                    } else if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("conferenceId")) {
                        confId = parser.nextText();
                        conference.setConfId(confId);

                    } else if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("subject")) {
                        theme = parser.nextText();
                        conference.setConfTitle(theme);

                    } else if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("type")) {
                        type = parser.nextText();
                        // type, state and duration go through Integer.parseInt, so non-numeric
                        // text throws out of parseIQ.
                        conference.setType(Integer.parseInt(type));
                    } else if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("chairman")) {
                        chairMan = parser.nextText();
                        JeLog.i(TAG, "------QueryOwn chairman: " + chairMan);
                        // Unlike processQueryConference, the chairman text here is stored directly
                        // as the conference's chairman.
                        conference.setChairMan(chairMan);

                    } else if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("state")) {
                        state = parser.nextText();
                        conference.setStatus(Integer.parseInt(state));

                    } else if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("confWireNumber")) {
                        confWireNumber = parser.nextText();
                        conference.setConfWireNumber(confWireNumber);

                    } else if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("startTime")) {
                        // The start time text is passed through DateUtils.dateTime2Millisecond2
                        // before it is stored.
                        startTime = DateUtils.dateTime2Millisecond2(parser.nextText());
                        conference.setStartTime(startTime);

                    } else if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("duration")) {
                        duration = parser.nextText();
                        conference.setDuration(Integer.parseInt(duration));
                    } else if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("onlineState")) {
                        onlineState = parser.nextText();
                        conference.setOnlineState(onlineState);
                    } else if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals("conference")) {
                        // A conference is added only when its closing tag is seen, so a conference
                        // cut off by the end of the document is not added.
                        conferenceQuery.addConference(conference);
                        break;
                    }
                }
            }
            // Checked after the inner loop too, so a closing queryOwn tag ends parsing whether or
            // not any conference was read.
            if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals("queryOwn")) {
                break;
            }
        }
    }

    /**
     * 解析conference
     *
     * @param parser
     * @param conference
     * @throws Exception
     */
    private void parserConference(XmlPullParser parser, Conference conference) throws Exception {
        // Expects the parser on a conference start tag and reads until the matching closing tag or
        // the end of the document. Timestamps become epoch-millisecond strings, and participators
        // add members that carry only a SIP account, phone and role.
        int eventType = parser.next();

        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("confId")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        conference.setConfId(parser.getText());
                    }

                } else if (parser.getName().equals("serialNumber")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        conference.setConfSerial(parser.getText());
                    }

                } else if (parser.getName().equals("status")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        // Status 4 is stored as 3 and every other value is kept, so "4" gives 3
                        // and "2" gives 2.
                        conference.setStatus(Integer.parseInt(parser.getText()) == 4 ? 3 : Integer
                                .parseInt(parser.getText()));
                    }

                } else if (parser.getName().equals("theme")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        conference.setConfTitle(parser.getText());
                    }

                } else if (parser.getName().equals("realStartTime")) {// 实际开始会议时间
                    if (parser.next() == XmlPullParser.TEXT) {
                    	// With the zone set to UTC, "1970-01-01T00:00:01.000Z" parses to 1000 ms
                    	// and is stored as "1000". A malformed timestamp throws ParseException.
                    	mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date tmpDate = mDateFormat.parse(parser.getText());
                        conference.setStartTime(String.valueOf(tmpDate.getTime()));
                    }
                } else if (parser.getName().equals("duration")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        conference.setDuration(Integer.parseInt(parser.getText()));
                    }
                } else if (parser.getName().equals("endTime")) {// 实际结束会议时间
                    if (parser.next() == XmlPullParser.TEXT) {
                    	mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date tmpDate = mDateFormat.parse(parser.getText());
                        conference.setEndTime(String.valueOf(tmpDate.getTime()));
                    }
                } else if (parser.getName().equals("participators")) {
                    // Reads participators up to their closing tag. Unlike the other participator
                    // loops, this one also stops at the end of the document.
                    eventType = parser.next();
                    while ((eventType != XmlPullParser.END_TAG)
                            || !parser.getName().equals("participators")) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("participator")) {
                                ConfMemberInfo memberInfo = new ConfMemberInfo();
                                memberInfo.setSip(parser.getAttributeValue("", "sipAccount"));
                                memberInfo.setPhone(new PhoneNum(parser.getAttributeValue("", "callNumber"), 1));
                                // Role is parsed as an integer, so a participator without a
                                // numeric role throws.
                                memberInfo.setRole(Integer.parseInt(parser.getAttributeValue("", "role")));
                                conference.addConfMember(memberInfo);
                            }
                        }
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_DOCUMENT) {
                            break;
                        }
                    }
                }
                //如果是在conference节点检测到结束直接退出
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("conference")) {
                    return;
                }

            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

    }
    
}
