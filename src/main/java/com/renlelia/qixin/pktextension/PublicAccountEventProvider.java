/*
 * Turns a jeEvent extension in the public account namespace into one of six event objects.
 * parseExtension builds all six up front and scans to the first recognised start tag. A process
 * helper or inline attribute reads fill the matching object, the choice goes into mReturnResult,
 * and the scan stops. The chain after the loop returns that object and resets mReturnResult to 0
 * in every branch, so the next call on the same provider starts clean. When the scan meets the
 * jeEvent end tag or the document end first, the result is null.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.service.PublicAccount;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class PublicAccountEventProvider implements PacketExtensionProvider {

    private static final String TAG = PublicAccountEventProvider.class.getSimpleName();

    /**
     * Private codes for which event object parseExtension returns.
     */
    private static final int PUBLIC_ACCOUNT_INFO = 100;
    private static final int PUBLIC_ACCOUNT_COMPETENCE = 101;
    private static final int PUBLIC_ACCOUNT_DELETE = 102;
    private static final int PUBLIC_PUSH_MESSAGE = 103;
    private static final int PUBLIC_RESP = 104;
    private static final int PUBLIC_CHANGED = 105;

    /**
     * Set by the scan and read by the return chain; 0 means nothing was recognised.
     */
    private int mReturnResult = 0;

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {

        // All six results are created before parsing, and only the one that mReturnResult selects
        // is returned; every branch below replaces packetExtension's initial value.
        PublicAccountEvent publicAccountEvent = new PublicAccountEvent();
        PacketExtension packetExtension = publicAccountEvent;

        PubliAccountCompetenceEvent publiAccountCompetenceEvent = new PubliAccountCompetenceEvent();

        PublicAccountDeleteEvent publicAccountDeleteEvent = new PublicAccountDeleteEvent();

        PushMessageEvent pushMessageEvent = new PushMessageEvent();

        ConsultRespEvent consultRespEvent = new ConsultRespEvent();

        SupportAssociateChangedEvent supportAssociateChangedEvent = new SupportAssociateChangedEvent();

        Map<String, String> attMap = new HashMap<String, String>();

        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            attMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        // The scan starts at the parser's current event rather than advancing first, so a
        // recognised start tag at that position is handled.
        int tag = parser.getEventType();

        do {
            if (tag == XmlPullParser.START_TAG) {

                // Create and update both use processPublicAccountEvent; only the type set on the
                // event differs.
                if (parser.getName().equals("createPublicAccount") || parser.getName().equals("updatePublicAccount")) {

                    if (parser.getName().equals("createPublicAccount")) {
                        publicAccountEvent.setType(PublicAccountEvent.TYPE_CREATE);

                    } else if (parser.getName().equals("updatePublicAccount")) {
                        publicAccountEvent.setType(PublicAccountEvent.TYPE_UPDATE);

                    }

                    // The helper advances the parser to the publicAccount end tag, and the break
                    // that follows stops the scan at that position.
                    processPublicAccountEvent(parser, publicAccountEvent);

                    mReturnResult = PUBLIC_ACCOUNT_INFO;
                    break;

                } else if (parser.getName().equals("asAdmin") || parser.getName().equals("loseAdmin")
                        || parser.getName().equals("asSupportAssociate")
                        || parser.getName().equals("loseSupportAssociate")
                        ) {

                    if (parser.getName().equals("asAdmin")) {
                        publiAccountCompetenceEvent.setType(PubliAccountCompetenceEvent.TYPE_AS_ADMIN);
                    } else if (parser.getName().equals("loseAdmin")) {
                        publiAccountCompetenceEvent.setType(PubliAccountCompetenceEvent.TYPE_LOSE_ADMIN);
                    } else if (parser.getName().equals("asSupportAssociate")) {
                        publiAccountCompetenceEvent.setType(PubliAccountCompetenceEvent.TYPE_AS_ASSOCIATE);
                    } else if (parser.getName().equals("loseSupportAssociate")) {
                        publiAccountCompetenceEvent.setType(PubliAccountCompetenceEvent.TYPE_LOSE_ASSOCIATE);
                    }

                    // The helper reads the account jid and consumes input up to the jeEvent end
                    // tag.
                    processCompetenceEvent(parser, publiAccountCompetenceEvent);

                    mReturnResult = PUBLIC_ACCOUNT_COMPETENCE;
                    break;

                } else if (parser.getName().equals("delPublicAccount")) {
                    // Uses the same walk as the competence case, filling the delete event's jid.
                    processDeleteEvent(parser, publicAccountDeleteEvent);
                    mReturnResult = PUBLIC_ACCOUNT_DELETE;
                    break;
                } else if (parser.getName().equals("pushMessage")) {
                    processPushMessage(parser, pushMessageEvent);
                    mReturnResult = PUBLIC_PUSH_MESSAGE;
                    break;
                } else if (parser.getName().equals("consultResp")) {
                    // An answer carries answererJID. Without it, askerJID is stored through
                    // setAnswererJID and the event is flagged as a consult, e.g. askerJID u1 with
                    // no answererJID gives answererJID u1 and consult true.
                    if(!TextUtils.isEmpty(parser.getAttributeValue("", "answererJID"))){
                        String answer_jid = parser.getAttributeValue("", "answererJID");
                        consultRespEvent.setAnswererJID(answer_jid);
                    }else{
                        String asker_jid = parser.getAttributeValue("", "askerJID");
                        consultRespEvent.setAnswererJID(asker_jid);
                        consultRespEvent.setConsult(true);
                    }
                    mReturnResult = PUBLIC_RESP;
                    break;

                }else if (parser.getName().equals("consult")){
                    //接收收集器的提问消息
                    String asker_jid = parser.getAttributeValue("", "askerJID");
                    // A consult element is handled like a consultResp with no answererJID: the
                    // asker's jid goes into the answerer field and the consult flag is set.
                    consultRespEvent.setAnswererJID(asker_jid);
                    consultRespEvent.setConsult(true);
                    mReturnResult = PUBLIC_RESP;
                    break;

                }
                else if (parser.getName().equals("supportAssociateChanged")) {

                    // No attributes or children are read, so the returned
                    // SupportAssociateChangedEvent is the empty instance built above.
                    mReturnResult = PUBLIC_CHANGED;
                    break;
                }

            } else if (tag == XmlPullParser.END_TAG && parser.getName().equals("jeEvent")) {
                // Reaching the jeEvent end tag before any recognised child leaves mReturnResult at
                // 0, which the chain below turns into a null return.
                break;
            }
            tag = parser.next();
        } while (tag != XmlPullParser.END_DOCUMENT);


        // Each branch resets mReturnResult before returning, because the field outlives this call.
        if (mReturnResult == PUBLIC_ACCOUNT_INFO) {
            mReturnResult = 0;
            packetExtension = publicAccountEvent;
            Log.d(TAG, "PUBLIC_ACCOUNT_INFO");
        } else if (mReturnResult == PUBLIC_ACCOUNT_COMPETENCE) {
            mReturnResult = 0;
            packetExtension = publiAccountCompetenceEvent;
        } else if (mReturnResult == PUBLIC_ACCOUNT_DELETE) {
            mReturnResult = 0;
            packetExtension = publicAccountDeleteEvent;
        } else if (mReturnResult == PUBLIC_PUSH_MESSAGE) {
            mReturnResult = 0;
            packetExtension = pushMessageEvent;
        } else if (mReturnResult == PUBLIC_RESP) {
            mReturnResult = 0;
            packetExtension = consultRespEvent;
        } else if (mReturnResult == PUBLIC_CHANGED) {
            mReturnResult = 0;
            packetExtension = supportAssociateChangedEvent;
        } else {
            // Nothing was recognised, so the result is null.
            mReturnResult = 0;
            packetExtension = null;
        }
        return packetExtension;
    }

    /**
     * Builds one PublicAccount from the children of publicAccount, adds it to the event at that
     * element's end tag and returns. The first next() steps past the create or update start tag
     * the parser sits on.
     */
    public void processPublicAccountEvent(XmlPullParser parser, PublicAccountEvent publicAccountEvent) throws Exception {

        int tag = parser.next();

        // The empty-string jid is replaced when the publicAccount start tag supplies its jid
        // attribute.
        PublicAccount publicAccount = new PublicAccount("");

        StringBuffer tenementIdBuffer = new StringBuffer();

        do {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("publicAccount")) {
                    // The jid is set on both the account and the event, so the event's getJid
                    // names the same account.
                    String user_jid = parser.getAttributeValue("", "jid");
                    publicAccount.setJid(user_jid);
                    publicAccountEvent.setJid(user_jid);
                } else if (parser.getName().equals("name")) {
                    String name = parser.nextText();
                    publicAccount.setName(name);
                } else if (parser.getName().equals("icon")) {
                    String icon_url = parser.nextText();
                    publicAccount.setIconUrl(icon_url);
                } else if (parser.getName().equals("description")) {
                    String description = parser.nextText();
                    publicAccount.setDescription(description);
                } else if (parser.getName().equals("creationDate")) {
                    String creationDate = parser.nextText();
                    publicAccount.setCreationDate(creationDate);
                } else if (parser.getName().equals("modificationDate")) {
                    String modificationDate = parser.nextText();
                    publicAccount.setModificationDate(modificationDate);
                } else if (parser.getName().equals("tenementId")) {
                    String tenementId = parser.nextText();
                    // Each tenementId is appended with a trailing comma and the whole buffer is
                    // stored again, so tenementId 5 then 9 gives "5," and then "5,9,".
                    tenementIdBuffer.append(tenementId);
                    tenementIdBuffer.append(",");
                    publicAccount.setTenementId(tenementIdBuffer.toString());
                } else if (parser.getName().equals("isInteractive")) {
                    // Boolean.valueOf yields true only for "true" in any letter case; "1" or "yes"
                    // give false.
                    boolean isInteractive = Boolean.valueOf(parser.nextText());
                    publicAccount.setInteractive(isInteractive);
                } else if (parser.getName().equals("isPresenceEnabled")) {
                    boolean isPresenceEnabled = Boolean.valueOf(parser.nextText());
                    publicAccount.setPresenceEnabled(isPresenceEnabled);
                } else if (parser.getName().equals("admin")) {
                    String admin = parser.nextText();
                    // Each admin element calls addAdmins once with its text.
                    publicAccount.addAdmins(admin);
                }

            } else if (tag == XmlPullParser.END_TAG) {
                // Only the first publicAccount is added; returning here stops reading, and
                // parseExtension then ends its scan.
                if (parser.getName().equals("publicAccount")) {
                    publicAccountEvent.addAccount(publicAccount);
                    return;
                }
            }

            tag = parser.next();
        } while (tag != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads the jid attribute of each publicAccount start tag until the jeEvent end tag, so with
     * several accounts the last jid wins.
     */
    public void processCompetenceEvent(XmlPullParser parser, PubliAccountCompetenceEvent publiAccountCompetenceEvent)
            throws Exception {

        int tag = parser.next();
        do {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("publicAccount")) {
                    String user_jid = parser.getAttributeValue("", "jid");
                    publiAccountCompetenceEvent.setJid(user_jid);
                }
            } else if (tag == XmlPullParser.END_TAG) {
                if (parser.getName().equals("jeEvent")) {
                    return;
                }
            }

            tag = parser.next();
        } while (tag != XmlPullParser.END_DOCUMENT);

    }

    /**
     * Takes the same walk as processCompetenceEvent, storing the last publicAccount jid seen
     * before the jeEvent end tag.
     */
    public void processDeleteEvent(XmlPullParser parser, PublicAccountDeleteEvent publicAccountDeleteEvent)
            throws Exception {

        int tag = parser.next();
        do {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("publicAccount")) {
                    String user_jid = parser.getAttributeValue("", "jid");
                    publicAccountDeleteEvent.setJid(user_jid);
                }
            } else if (tag == XmlPullParser.END_TAG) {
                if (parser.getName().equals("jeEvent")) {
                    return;
                }
            }

            tag = parser.next();
        } while (tag != XmlPullParser.END_DOCUMENT);

    }

    /**
     * Stores the text attribute of any pushMessage start tag it meets as the type and the content
     * element's text as the content, and returns at the first pushMessage end tag.
     */
    public void processPushMessage(XmlPullParser parser, PushMessageEvent pushMessageEvent)
            throws Exception {

        int tag = parser.next();
        do {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("pushMessage")) {
                    String type = parser.getAttributeValue("", "text");
                    pushMessageEvent.setType(type);
                } else if (parser.getName().equals("content")) {
                    // nextText leaves the parser on the content end tag, so the next() below moves
                    // past it.
                    String content = parser.nextText();
                    pushMessageEvent.setContent(content);
                }
            } else if (tag == XmlPullParser.END_TAG) {
                if (parser.getName().equals("pushMessage")) {
                    return;
                }
            }

            tag = parser.next();
        } while (tag != XmlPullParser.END_DOCUMENT);

    }
}
