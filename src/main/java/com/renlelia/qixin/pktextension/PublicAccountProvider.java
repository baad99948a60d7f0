/*
 * Parses jeExtension IQ replies about public accounts, choosing the result type from the first
 * recognised child element. getPublicAccounts fills a PublicAccountListGet, getPublicAccount a
 * PublicAccountGet, getPresences a PublicAccountPresencesGet and getSubscribers a
 * GetPublicSubscribers. parseIQ hands off to processPublicAccounts, which calls
 * processPublicAccount once per publicAccount element, or to processPresences or
 * processSubscribers. Each helper advances the shared pull parser up to its own closing tag. The
 * matched kind is recorded in mReturnResult and read after the loop to pick which of the pre-built
 * objects to return.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.service.PublicSubscriber;
import com.renlelia.qixin.utils.StatusType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析公共帐号相关请求返回的XML（帐号列表、帐号信息、在线状态）
 */
public class PublicAccountProvider implements IQProvider
{
    private static final String TAG = PublicAccountProvider.class.getSimpleName();

    private static final int PUBLIC_ACCOUNT_GET = 100;
    private static final int PUBLIC_ACCOUNT_LIST_GET = 101;
    private static final int PUBLIC_ACCOUNT_PRESENCE = 102;
    private static final int PUBLIC_SUBSCRIBERS = 103;

    /**
     * Holds the code of the reply kind matched by a parse, one of the four constants above; 0
     * matches no case, so parseIQ returns null.
     */
    private int mReturnResult = 0;

    public PublicAccountProvider()
    {
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {
        // All four result objects are built up front, and only the one for the matched element is
        // returned.
        IQ iQ = new PublicAccountListGet();
        IQ publicAccountGet = new PublicAccountGet();
        IQ presencesGet = new PublicAccountPresencesGet();
        GetPublicSubscribers subscribersGet = new GetPublicSubscribers();

        // Starts from the parser's current event, which may already be a start tag, before any
        // call to next.
        int tag = parser.getEventType();
        boolean done = false;
        while (!done) {
            if (tag == XmlPullParser.START_TAG) {
                // Once a helper returns, continue with done set ends the loop at once, leaving the
                // parser on the helper's closing tag.
                if (parser.getName().equals("getPublicAccounts")) {
                    mReturnResult = PUBLIC_ACCOUNT_GET;
                    processPublicAccounts(parser, iQ);
                    done = true;
                    continue;
                } else if (parser.getName().equals("getPublicAccount")) {
                    mReturnResult = PUBLIC_ACCOUNT_LIST_GET;
                    processPublicAccounts(parser, publicAccountGet);
                    done = true;
                    continue;
                } else if (parser.getName().equals("getPresences")) {
                    mReturnResult = PUBLIC_ACCOUNT_PRESENCE;
                    processPresences(parser, (PublicAccountPresencesGet)presencesGet);
                    done = true;
                    continue;
                } else if (parser.getName().equals("getSubscribers")) {
                    mReturnResult = PUBLIC_SUBSCRIBERS;
                    processSubscribers(parser, subscribersGet);
                    done = true;
                    continue;
                }
            } else if (tag == XmlPullParser.END_TAG) {
                // Reaching the closing jeExtension without a recognised child ends the loop with
                // nothing filled in.
                if (parser.getName().equals("jeExtension")) {
                    done = true;
                    continue;
                }
            }

            tag = parser.next();
            if (tag == XmlPullParser.END_DOCUMENT) {
                done = true;
            }
        }

        // Example: a reply whose child is getPresences sets the code to 102, so the
        // PublicAccountPresencesGet is returned.
        switch (mReturnResult) {
            case PUBLIC_ACCOUNT_GET:
                return iQ;

            case PUBLIC_ACCOUNT_LIST_GET:
                return publicAccountGet;

            case PUBLIC_ACCOUNT_PRESENCE:
                return presencesGet;

            case PUBLIC_SUBSCRIBERS:
                return subscribersGet;

            default:
                return null;
        }
    }

    /**
     * `<getSubscribers><publicAccount jid/><user|department|tenement name/>*</getSubscribers>`:
     * each subscriber is kept with its element name as its type.
     */
    private void processSubscribers(XmlPullParser parser, GetPublicSubscribers subscribersGet) throws Exception
    {
        // Consumes every event up to the closing getSubscribers or the document end. Any start tag
        // not named publicAccount, whatever its name, is turned into a subscriber.
        int tag = parser.next();
        while (tag != XmlPullParser.END_DOCUMENT
                && !(tag == XmlPullParser.END_TAG && parser.getName().equals("getSubscribers"))) {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("publicAccount")) {
                    subscribersGet.setJid(parser.getAttributeValue(null, "jid"));
                } else {
                    subscribersGet.addPublicSubscribers(new PublicSubscriber(
                            parser.getAttributeValue(null, "name"), parser.getName()));
                }
            }
            tag = parser.next();
        }
    }

    /**
     * 解析
     */
    public void processPublicAccounts(XmlPullParser parser, IQ IQ) throws Exception
    {
        // Loops over the content of getPublicAccounts or getPublicAccount. For each publicAccount,
        // the JID is stored on the IQ first, because processPublicAccount reads it back from there
        // to create the account.
        int tag = parser.next();
        boolean done = false;

        while (!done) {
            if (tag == XmlPullParser.START_TAG) {
                if (parser.getName().equals("publicAccount")) {
                    // Reads the jid attribute with an empty namespace string, whereas the other
                    // helpers pass null.
                    String jid = parser.getAttributeValue("", "jid");
                    if (IQ instanceof PublicAccountListGet) {
                        ((PublicAccountListGet) IQ).setJid(jid);
                    } else {
                        ((PublicAccountGet) IQ).setJid(jid);
                    }

                    // processPublicAccount consumes up to the account's closing publicAccount tag,
                    // so the next call to next() here moves past it.
                    processPublicAccount(parser, IQ);
                }
            } else if (tag == XmlPullParser.END_TAG) {
                // Either wrapper name ends the loop, regardless of which one opened it.
                if (parser.getName().equals("getPublicAccounts")
                        || parser.getName().equals("getPublicAccount")) {
                    done = true;
                    continue;
                }
            }

            tag = parser.next();
            if (tag == XmlPullParser.END_DOCUMENT) {
                done = true;
            }
        }
    }

    /**
     * Builds one PublicAccount from the children of a publicAccount element, starting just after
     * its start tag. The account is added to the IQ only when the matching end tag arrives. Child
     * elements with other names are skipped one event at a time.
     */
    public void processPublicAccount(XmlPullParser parser, IQ IQ) throws Exception {
        int tag = parser.next();
        boolean done = false;
        final Map<String, String> map = new HashMap<String, String>();
        // Joins every tenementId child into one value. Example: values a and b give "a,b", and a
        // single value gives just "a".
        final StringBuffer tenementIdBuffer = new StringBuffer();

        // 新建一个PublicAccount以保存Get到的数据
        PublicAccount account;
        if (IQ instanceof PublicAccountListGet) {
            account = new PublicAccount(((PublicAccountListGet)IQ).getJid());
        } else {
            account = new PublicAccount(((PublicAccountGet)IQ).getJid());
        }

        while (!done)
        {
            if (tag == XmlPullParser.START_TAG)
            {
                if (parser.getName().equals("name"))
                {
                    // nextText leaves the parser on the element's end tag, which the loop then
                    // steps over.
                    String name = parser.nextText();
                    account.setName(name);
                }
                else if (parser.getName().equals("icon"))
                {
                    String iconURL = parser.nextText();
                    account.setIconUrl(iconURL);
                }
                else if (parser.getName().equals("type"))
                {
                    String type = parser.nextText();
                    account.setType(type);
                }
                else if (parser.getName().equals("description"))
                {
                    String description = parser.nextText();
                    account.setDescription(description);
                }
                else if (parser.getName().equals("creationDate"))
                {
                    String creationDate = parser.nextText();
                    account.setCreationDate(creationDate);
                }
                else if (parser.getName().equals("modificationDate"))
                {
                    String modificationDate = parser.nextText();
                    account.setModificationDate(modificationDate);
                }
                // tenementId有可能有多个值，用逗号(',')分隔
                else if (parser.getName().equals("tenementId"))
                {
                    String tenementId = parser.nextText();
                    if (tenementIdBuffer.toString().length() > 0) {
                        tenementIdBuffer.append(",");
                        
                    }
                    tenementIdBuffer.append(tenementId);
                }
                else if (parser.getName().equals("isInteractive"))
                {
                    // Boolean.valueOf gives true only for the text true, ignoring case; any other
                    // text gives false.
                    boolean isInteractive = Boolean.valueOf(parser.nextText());
                    account.setInteractive(isInteractive);
                }
                else if (parser.getName().equals("isPresenceEnabled"))
                {
                    boolean isPresenceEnabled = Boolean.valueOf(parser.nextText());
                    account.setPresenceEnabled(isPresenceEnabled);
                }
                else if (parser.getName().equals("admin"))
                {
                    // Each admin element adds one more admin JID, so repeated admin elements
                    // accumulate.
                    String jid = parser.nextText();
                    account.addAdmins(jid);
                }
            } 
            else if (tag == XmlPullParser.END_TAG)
            {
                if (parser.getName().equals("publicAccount"))
                {
                    // 把临时的tenementId都合并起来，再设置到PublicAccount
                    account.setTenementId(tenementIdBuffer.toString());

                    if (IQ instanceof PublicAccountListGet) {
                        ((PublicAccountListGet)IQ).addAccount(account);
                        ((PublicAccountListGet)IQ).setAccountsMap(account.getJid(), map);
                    } else {
                        ((PublicAccountGet)IQ).addAccount(account);
                        ((PublicAccountGet)IQ).setAccountsMap(account.getJid(), map);
                    }

                    done = true;
                    continue;
                }
            }

            // 每次做完，都要next()一次，不然会死循环
            tag = parser.next();
            // Reaching document end before the closing publicAccount stops the loop without adding
            // the account.
            if (tag == XmlPullParser.END_DOCUMENT) {
                done = true;
            }
        }
    }

    /**
     * 解析在线状态
     * @param parser
     * @param preGet
     * @throws XmlPullParserException
     * @throws IOException
     */
    public void processPresences(XmlPullParser parser, PublicAccountPresencesGet preGet)
            throws XmlPullParserException, IOException
    {
        // Walks the publicAccount elements inside getPresences and folds each full JID into a
        // bitmask for its bare JID. A resource containing "uc" sets 0x01, a JID containing
        // "UC_Mobile" sets 0x02 and one containing "qx_iOS" sets 0x04, each only when the status
        // is nonzero. Example: a@x online from a "uc" resource and from "qx_iOS" gives 0x01|0x04 =
        // 5.
        int eventType = parser.next();
        boolean done = false;

        Map<String, Integer> map = new HashMap<String, Integer>();

        while (!done)
        {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("publicAccount")) {
                    String jid = parser.getAttributeValue(null, "jid");
                    String show = parser.getAttributeValue(null, "show");
                    // An empty show value is treated as "chat" before the status is looked up.
                    if (show.equals("")) {
                        show = "chat";
                    }
                    
                    // 用来判断用户在线来自PC，或者移动平台
                    String fromJid = StringUtils.parseBareAddress(jid);
                    int values = 0x0;
                    // Starts from the value already stored for this bare JID, so several resources
                    // merge with OR instead of overwriting each other.
                    Integer lastValues = map.get(fromJid);
                    if (lastValues != null) {
                        values = lastValues.intValue();
                    }
                    // The three checks are tried in this order and only the first match can set a
                    // bit; a JID matching none keeps its previous value, or 0 if it is new.
                    if (StringUtils.parseResource(jid).contains("uc")) { // 来自PC在线
                        if (StatusType.getStatusFromString(show) != 0) { // 在线
                            values |= 0x01;
                        }
                    } else if (jid.contains("UC_Mobile")) { // 来自Android
                        if (StatusType.getStatusFromString(show) != 0) { // 在线
                            values |= 0x02;
                        }
                    } else if (jid.contains("qx_iOS")) { // 来自iOS
                        if (StatusType.getStatusFromString(show) != 0) { // 在线
                            values |= 0x04;
                        }
                    }

                    // 加入到map中
                    map.put(fromJid, values);
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                if (parser.getName().equals("getPresences"))
                {
                    // The map is attached only at the closing getPresences; ending at document end
                    // leaves the status map null.
                    preGet.setStatusMap(map);

                    done = true;
                    continue;
                }
            }

            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                done = true;
            }
        }

    }

}
