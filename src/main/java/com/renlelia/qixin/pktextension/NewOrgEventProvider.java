/*
 * Builds packet extension objects from XML events about tenements, members, invitations, admin
 * rights, user locks and vCard updates. parseExtension walks forward from the parser's current
 * position and steps into a jeEvent wrapper if one is there. It then dispatches on the name of the
 * first other element start tag it meets. A recognised name creates a matching event object and
 * hands the parser to a process method, which reads attributes from child elements until that
 * element's closing tag. The instance field mType records the recognised kind, and a final switch
 * uses it to choose which local object to return; unrecognised names yield null.
 */
package com.renlelia.qixin.pktextension;

import android.util.Log;

import com.renlelia.qixin.service.JeLog;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements Smack's PacketExtensionProvider. Besides the constant codes, its only state is mType,
 * which carries the recognised kind from the dispatch loop to the return switch within
 * parseExtension.
 */
public class NewOrgEventProvider implements PacketExtensionProvider {

    /**
     * Log tag shared by the Log.d and JeLog.e calls in parseExtension.
     */
    private static final String TAG = NewOrgEventProvider.class.getSimpleName();
    /**
     * Kind codes 0 to 17, one for each handled element name except doUpdateVCard. They only link
     * the dispatch branches to the return switch, so what matters is that they are distinct.
     */
    private static final int EVENT_REMOVED_MEMBER = 0;
    private static final int EVENT_INVITED_MEMBER = 1;
    private static final int EVENT_DO_INVITED_MEMBER = 2;
    private static final int EVENT_CANCEL_INVITE = 3;
    private static final int EVENT_DO_CANCEL_INVITE = 4;
    private static final int EVENT_ACCEPT_INVITE = 5;
    private static final int EVENT_DO_ACCEPT_INVITE = 6;
    private static final int EVENT_REFUSE_INVITE = 7;
    private static final int EVENT_DO_REFUSE_INVITE = 8;
    private static final int EVENT_AS_ADMIN = 9;
    private static final int EVENT_LOSE_ADMIN = 10;
    private static final int EVENT_LOCK_USER = 11;
    private static final int EVENT_UPDATE_TENEMENT = 12;
    private static final int EVENT_DOCREATE_TENEMENT = 13;
    private static final int EVENT_DELETE_TENEMENT = 14;
    private static final int EVENT_USER_EXIT_TENEMENT = 15;
    private static final int EVENT_DOEXIT_TENEMENT = 16;
    private static final int EVENT_VCARD_UPDATED = 17;
    /**
     * Kind recognised by the dispatch loop; while it is -1 the switch falls to default and returns
     * null. Only recognised branches assign it.
     */
    private int mType = -1;

	/**
	 * Returns one filled event object, or null when no recognised element is found. Parser errors
	 * and I/O failures propagate, since the method declares Exception.
	 */
	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		// Anything the loop stores here is overwritten by the switch below, which alone decides
		// the returned object.
		PacketExtension packetExtension = null;
        // One local per kind. All start null and at most one is assigned per call, so the switch
        // returns null whenever the chosen kind's local was never built.
        RemoveMemberEvent removedMemberevent = null;
        InviteMemberEvent inviteMemberEvent = null;
        DoInviteMemberEvent doInviteMemberEvent = null;
        CancelInviteEvent cancelInviteEvent = null;
        DoCancelInviteEvent doCancelInviteEvent = null;
        AcceptInviteEvent acceptInviteEvent = null;
        DoAcceptInviteEvent doAcceptInviteEvent = null;
        RefuseInviteEvent refuseInviteEvent = null;
        DORefuseInviteEvent doRefuseInviteEvent = null;
        AsAdminEvent asAdminEvent = null;
        LoseAdminEvent loseAdminEvent = null;
        LockUser lockUser = null;
        UpdateTenementEvent updateTenementEvent = null;
        DoCreateTenementEvent doCreateTenementEvent = null;
        DeleteTenementEvent deleteTenementEvent = null;
        ExitTenementEvent userExitTenementEvent = null;
        DoExitTenementEvent doExitTenementEvent = null;
        VCardUpdatedEvent vCardUpdatedEvent = null;

        // Starts from the current event without advancing, so a start tag the caller is already on
        // is examined: either jeEvent or an event element itself.
        int eventType = parser.getEventType();
        do {
        	if(eventType == XmlPullParser.START_TAG) {
                // Only the first child element of jeEvent is handled; parsing stops after it
                if (parser.getName().equals("jeEvent")) {
                    // Steps into jeEvent without breaking, so the loop re-examines the new event.
                    // Whitespace text before the first child falls to the final else and is
                    // skipped.
                    eventType = parser.next();
                } else if (parser.getName().equals("removeMember")) {
                    // Every recognised branch follows the same steps: record the kind, build the
                    // object, and let its process method consume input up to the element's closing
                    // tag. The break then leaves the dispatch loop with the parser still on that
                    // closing tag.
                    mType = EVENT_REMOVED_MEMBER;
                    packetExtension = removedMemberevent = new RemoveMemberEvent();
                    processRemovedMember(parser, removedMemberevent);
                    break;
                } else if (parser.getName().equals("invite")) {
                    mType = EVENT_INVITED_MEMBER;
                    inviteMemberEvent = new InviteMemberEvent();
                    processInvitedMember(parser, inviteMemberEvent);
                    break;
                } else if (parser.getName().equals("doInvite")) {
                    mType = EVENT_DO_INVITED_MEMBER;
                    doInviteMemberEvent = new DoInviteMemberEvent();
                    processDoInvitedMember(parser, doInviteMemberEvent);
                    break;
                } else if (parser.getName().equals("cancelInvite")) {
                    mType = EVENT_CANCEL_INVITE;
                    cancelInviteEvent = new CancelInviteEvent();
                    processCancelInvite(parser, cancelInviteEvent);
                    break;
                } else if (parser.getName().equals("doCancelInvite")) {
                    mType = EVENT_DO_CANCEL_INVITE;
                    doCancelInviteEvent = new DoCancelInviteEvent();
                    processDoCancelInvite(parser, doCancelInviteEvent);
                    break;
                } else if (parser.getName().equals("acceptInvite")) {
                    mType = EVENT_ACCEPT_INVITE;
                    acceptInviteEvent = new AcceptInviteEvent();
                    processAcceptInvite(parser, acceptInviteEvent);
                    break;
                } else if (parser.getName().equals("doAcceptInvite")) {
                    mType = EVENT_DO_ACCEPT_INVITE;
                    doAcceptInviteEvent = new DoAcceptInviteEvent();
                    processDoAcceptInvite(parser, doAcceptInviteEvent);
                    break;
                } else if (parser.getName().equals("refuseInvite")) {
                    mType = EVENT_REFUSE_INVITE;
                    refuseInviteEvent = new RefuseInviteEvent();
                    processRefuseInvite(parser, refuseInviteEvent);
                    break;
                } else if (parser.getName().equals("doRefuseInvite")) {
                    mType = EVENT_DO_REFUSE_INVITE;
                    doRefuseInviteEvent = new DORefuseInviteEvent();
                    processDoRefuseInvite(parser, doRefuseInviteEvent);
                    break;
                } else if (parser.getName().equals("asAdmin")) {
                    mType = EVENT_AS_ADMIN;
                    asAdminEvent = new AsAdminEvent();
                    processAsAdmin(parser, asAdminEvent);
                    break;
                } else if (parser.getName().equals("loseAdmin")) {
                    mType = EVENT_LOSE_ADMIN;
                    loseAdminEvent = new LoseAdminEvent();
                    processLoseAdmin(parser, loseAdminEvent);
                    break;
                } else if (parser.getName().equals("lockUser")) {
                    mType = EVENT_LOCK_USER;
                    // lockUser is created without reading any attributes or children, so the
                    // parser stays on its start tag.
                    lockUser = new LockUser();
                    break;
                } else if (parser.getName().equals("updateTenement")) {
                    mType = EVENT_UPDATE_TENEMENT;
                    updateTenementEvent = new UpdateTenementEvent();
                    processUpdateTenement(parser, updateTenementEvent);
                    break;
                } else if (parser.getName().equals("doUpdateVCard")) {
                	// doUpdateVCard is only logged. No local is built, so whatever mType holds,
                	// the switch finds a null local and the call returns null.
                	Log.d(TAG, "get a Message: [doUpdateVCard]");
                    break;
                } else if (parser.getName().equals("createTenement")) {
                    mType = EVENT_DOCREATE_TENEMENT;
                    doCreateTenementEvent = new DoCreateTenementEvent();
                    processDoCreateTenement(parser, doCreateTenementEvent);
                    break;
                } else if (parser.getName().equals("deleteTenement")) {
                    mType = EVENT_DELETE_TENEMENT;
                    deleteTenementEvent = new DeleteTenementEvent();
                    processDeleteTenement(parser, deleteTenementEvent);
                    break;
                } else if (parser.getName().equals("exitTenement")) {
                    mType = EVENT_USER_EXIT_TENEMENT;
                    userExitTenementEvent = new ExitTenementEvent();
                    processUserExitTenement(parser, userExitTenementEvent);
                    break;
                } else if (parser.getName().equals("doExitTenement")) {
                    mType = EVENT_DOEXIT_TENEMENT;
                    doExitTenementEvent = new DoExitTenementEvent();
                    processDoExitTenement(parser, doExitTenementEvent);
                    break;
                } else if (parser.getName().equals("vCardUpdated")) {
                    mType = EVENT_VCARD_UPDATED;
                    vCardUpdatedEvent = new VCardUpdatedEvent();
                    processVCardUpdated(parser, vCardUpdatedEvent);
                    break;
                } else {
                    // Any other element name is logged as an error and ends the loop. No local was
                    // built, so the result is null.
                    JeLog.e(TAG, "[WARNNING] got an UNKNOW Message [" + parser.getName() + "]!!!");
                    break;
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("jeEvent")) {
                // Reaching jeEvent's closing tag before any other start tag means the wrapper was
                // empty, e.g. <jeEvent/>, and the result is null.
                break;
            } else {
                // Text and closing tags of other elements are skipped until a start tag, jeEvent's
                // end or the end of the document.
                eventType = parser.next();
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);
        
        // Maps the recorded kind to its local. For example, <jeEvent><asAdmin><tenement
        // id="t1"/></asAdmin></jeEvent> sets mType to 9, so asAdminEvent is returned with tenement
        // id "t1".
        switch (mType) {
        case EVENT_REMOVED_MEMBER:
        	packetExtension = removedMemberevent;
        	break;
        case EVENT_INVITED_MEMBER:
            packetExtension = inviteMemberEvent;
        	break;
        case EVENT_DO_INVITED_MEMBER:
            packetExtension = doInviteMemberEvent;
        	break;
        case EVENT_CANCEL_INVITE:
            packetExtension = cancelInviteEvent;
        	break;
        case EVENT_DO_CANCEL_INVITE:
            packetExtension = doCancelInviteEvent;
        	break;
        case EVENT_ACCEPT_INVITE:
            packetExtension = acceptInviteEvent;
        	break;
        case EVENT_DO_ACCEPT_INVITE:
            packetExtension = doAcceptInviteEvent;
        	break;
        case EVENT_REFUSE_INVITE:
            packetExtension = refuseInviteEvent;
        	break;
        case EVENT_DO_REFUSE_INVITE:
            packetExtension = doRefuseInviteEvent;
        	break;
        case EVENT_AS_ADMIN:
            packetExtension = asAdminEvent;
        	break;
        case EVENT_LOSE_ADMIN:
            packetExtension = loseAdminEvent;
        	break;
        case EVENT_LOCK_USER:
            packetExtension = lockUser;
        	break;
        case EVENT_UPDATE_TENEMENT:
            packetExtension = updateTenementEvent;
        	break;
        case EVENT_DOCREATE_TENEMENT:
            packetExtension = doCreateTenementEvent;
        	break;
        case EVENT_DELETE_TENEMENT:
            packetExtension = deleteTenementEvent;
            break;
        case EVENT_USER_EXIT_TENEMENT:
            packetExtension = userExitTenementEvent;
            break;
        case EVENT_DOEXIT_TENEMENT:
            packetExtension = doExitTenementEvent;
            break;
        case EVENT_VCARD_UPDATED:
            packetExtension = vCardUpdatedEvent;
            break;
        // Reached while mType is still -1, when no recognised element has been seen.
        default:
            packetExtension = null;
            break;
        }
        return packetExtension;
	}

    /**
     * Reads an invite element. The tenement child gives id, name, creation date and user count,
     * and the admin child gives the admin's jid and name. next() first moves off the invite start
     * tag. The loop stops at the first invite closing tag or at the end of the document. Depth is
     * not tracked, so a tenement or admin element at any nesting level is read, and other children
     * are ignored.
     */
    private void processInvitedMember(XmlPullParser parser, InviteMemberEvent event) throws XmlPullParserException, IOException{
        // Advancing before the loop keeps the invite start tag from being examined again.
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    // Attributes are looked up with an empty namespace, so only unprefixed
                    // attributes match. An absent attribute is passed to the setter as null.
                    event.setTenementId(parser.getAttributeValue("", "id"));
                    event.setTenementName(parser.getAttributeValue("", "name"));
                    event.setCreationDate(parser.getAttributeValue("", "creationDate"));
                    int userCount = 0;
                    try {
                    	// getAttributeValue returns null for a missing attribute, and parseInt
                    	// throws NumberFormatException for null just as for non-numeric or
                    	// out-of-range text. Every such case leaves userCount at 0. For example,
                    	// "12" gives 12, while "abc" and "3000000000" both give 0.
                    	userCount = Integer.parseInt(parser.getAttributeValue("", "userCount"));
                    } catch(NumberFormatException e) {
                    }
                    event.setUserCount(userCount);
                } else if (parser.getName().equals("admin")) {
                    event.setAdminJid(parser.getAttributeValue("", "jid"));
                    event.setAdminName(parser.getAttributeValue("", "name"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("invite")) {
                // Only a closing tag with this exact name ends the read. Closing tags of children
                // such as tenement fall through and the loop advances.
                break;
            }
            // The parser advances after every event, including handled start tags, so elements
            // nested inside children are scanned too.
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

    }

    /**
     * Reads a doInvite element: the tenement id, the operator's from and jid attributes, and each
     * user element's jid. The jids go to addUserJid once per user element, in document order.
     */
    private void processDoInvitedMember(XmlPullParser parser, DoInviteMemberEvent event) throws XmlPullParserException, IOException{
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    event.setTenementId(parser.getAttributeValue("", "id"));
                } else if (parser.getName().equals("operator")) {
                    event.setOperatorFrom(parser.getAttributeValue("", "from"));
                    event.setOperatorJid(parser.getAttributeValue("", "jid"));
                } else if (parser.getName().equals("user")) {
                    event.addUserJid(parser.getAttributeValue("", "jid"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("doInvite")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

    }

    /**
     * Reads a removeMember element: the tenement id, the user's jid through setUserId, and the
     * admin's jid and name. If several user elements appear, setUserId is called for each, and the
     * last one's jid is passed last.
     */
    private void processRemovedMember(XmlPullParser parser, RemoveMemberEvent event) throws XmlPullParserException, IOException{
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    event.setTenementId(parser.getAttributeValue("", "id"));
                } else if (parser.getName().equals("user")) {
                    event.setUserId(parser.getAttributeValue("", "jid"));
                } else if (parser.getName().equals("admin")) {
                    event.setAdminId(parser.getAttributeValue("", "jid"));
                    event.setAdminName(parser.getAttributeValue("", "name"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("removeMember")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads the same attributes as processInvitedMember: tenement id, name, creation date and user
     * count, plus admin jid and name. It differs only in stopping at a cancelInvite closing tag.
     */
    private void processCancelInvite(XmlPullParser parser, CancelInviteEvent event) throws XmlPullParserException, IOException{
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    event.setTenementId(parser.getAttributeValue("", "id"));
                    event.setTenementName(parser.getAttributeValue("", "name"));
                    event.setCreationDate(parser.getAttributeValue("", "creationDate"));
                    int userCount = 0;
                    try {
                    	// Same fallback as for invite: a missing, non-numeric or overflowing
                    	// userCount becomes 0.
                    	userCount = Integer.parseInt(parser.getAttributeValue("", "userCount"));
                    } catch(NumberFormatException e) {
                    }
                    event.setUserCount(userCount);
                } else if (parser.getName().equals("admin")) {
                    event.setAdminJid(parser.getAttributeValue("", "jid"));
                    event.setAdminName(parser.getAttributeValue("", "name"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("cancelInvite")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads a doCancelInvite element: the tenement id, the operator's from and jid, and one user
     * jid. Unlike doInvite, the user jid goes to setUserId rather than being added per element.
     */
    private void processDoCancelInvite(XmlPullParser parser, DoCancelInviteEvent event) throws XmlPullParserException, IOException{
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    event.setTenementId(parser.getAttributeValue("", "id"));
                } else if (parser.getName().equals("operator")) {
                    event.setOperatorFrom(parser.getAttributeValue("", "from"));
                    event.setOperatorJid(parser.getAttributeValue("", "jid"));
                } else if (parser.getName().equals("user")) {
                    event.setUserId(parser.getAttributeValue("", "jid"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("doCancelInvite")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

    }

    /**
     * Reads an acceptInvite element: only the tenement id and the user's jid. Operator and admin
     * children are ignored here.
     */
    private void processAcceptInvite(XmlPullParser parser, AcceptInviteEvent event) throws XmlPullParserException, IOException{
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    event.setTenementId(parser.getAttributeValue("", "id"));
                } else if (parser.getName().equals("user")) {
                    event.setUserId(parser.getAttributeValue("", "jid"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("acceptInvite")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads a doAcceptInvite element: the tenement id and name, the operator's from and jid, and
     * the admin's jid. The admin's name attribute goes to setName.
     */
    private void processDoAcceptInvite(XmlPullParser parser, DoAcceptInviteEvent event) throws XmlPullParserException, IOException{
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    event.setTenementId(parser.getAttributeValue("", "id"));
                    event.setTenementName(parser.getAttributeValue("", "name"));
                } else if (parser.getName().equals("operator")) {
                    event.setOperatorFrom(parser.getAttributeValue("", "from"));
                    event.setOperatorJid(parser.getAttributeValue("", "jid"));
                } else if (parser.getName().equals("admin")) {
                    event.setAdminJid(parser.getAttributeValue("", "jid"));
                    event.setName(parser.getAttributeValue("", "name"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("doAcceptInvite")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads a refuseInvite element, with the same shape as acceptInvite: the tenement id and the
     * user's jid, ending at the refuseInvite closing tag.
     */
    private void processRefuseInvite(XmlPullParser parser, RefuseInviteEvent event) throws XmlPullParserException, IOException{
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    event.setTenementId(parser.getAttributeValue("", "id"));
                } else if (parser.getName().equals("user")) {
                    event.setUserId(parser.getAttributeValue("", "jid"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("refuseInvite")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

    }

    /**
     * Reads a doRefuseInvite element: the tenement id, the operator's from and jid, and the
     * admin's jid. Unlike doAcceptInvite, the admin's name is not read.
     */
    private void processDoRefuseInvite(XmlPullParser parser, DORefuseInviteEvent event) throws XmlPullParserException, IOException{
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    event.setTenementId(parser.getAttributeValue("", "id"));
                } else if (parser.getName().equals("operator")) {
                    event.setOperatorFrom(parser.getAttributeValue("", "from"));
                    event.setOperatorJid(parser.getAttributeValue("", "jid"));
                } else if (parser.getName().equals("admin")) {
                    event.setAdminJid(parser.getAttributeValue("", "jid"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("doRefuseInvite")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

    }

    /**
     * Reads a loseAdmin element, taking only the tenement id; every other child is skipped up to
     * the loseAdmin closing tag.
     */
    private void processLoseAdmin(XmlPullParser parser, LoseAdminEvent event) throws XmlPullParserException, IOException{
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    event.setTenementId(parser.getAttributeValue("", "id"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("loseAdmin")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads an asAdmin element, taking only the tenement id, in the same way as processLoseAdmin.
     */
    private void processAsAdmin(XmlPullParser parser, AsAdminEvent event) throws XmlPullParserException, IOException{
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    event.setTenementId(parser.getAttributeValue("", "id"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("asAdmin")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads an updateTenement element, taking only the tenement id. Any other attributes on
     * tenement are not read.
     */
    private void processUpdateTenement(XmlPullParser parser, UpdateTenementEvent event) throws XmlPullParserException, IOException{
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    event.setTenementId(parser.getAttributeValue("", "id"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("updateTenement")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads a createTenement element, which is stored under kind EVENT_DOCREATE_TENEMENT. It takes
     * the tenement id, name and creation date. The operator's jid goes to setOperator and its from
     * attribute to setFrom.
     */
    private void processDoCreateTenement(XmlPullParser parser, DoCreateTenementEvent doCreateTenementEvent) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    doCreateTenementEvent.setTenementId(parser.getAttributeValue("", "id"));
                    doCreateTenementEvent.setTenementName(parser.getAttributeValue("", "name"));
                    // Attribute names are case-sensitive, so this matches CreationDate with a
                    // capital C, while the invite parsers read creationDate.
                    doCreateTenementEvent.setCreationDate(parser.getAttributeValue("", "CreationDate"));
                }  else if (parser.getName().equals("operator")) {
                    doCreateTenementEvent.setOperator(parser.getAttributeValue("", "jid"));
                    doCreateTenementEvent.setFrom(parser.getAttributeValue("", "from"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("createTenement")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads a deleteTenement element: the tenement id and the operator's from and jid, ending at
     * the deleteTenement closing tag.
     */
    private void processDeleteTenement(XmlPullParser parser, DeleteTenementEvent deleteTenementEvent) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    deleteTenementEvent.setTenementId(parser.getAttributeValue("", "id"));
                }  else if (parser.getName().equals("operator")) {
                    deleteTenementEvent.setOperatorFrom(parser.getAttributeValue("", "from"));
                    deleteTenementEvent.setOperatorJid(parser.getAttributeValue("", "jid"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("deleteTenement")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads an exitTenement element: the tenement id and the jid of the user element, passed to
     * setUserId.
     */
    private void processUserExitTenement(XmlPullParser parser, ExitTenementEvent event) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    event.setTenementId(parser.getAttributeValue("", "id"));
                } else if (parser.getName().equals("user")) {
                    event.setUserId(parser.getAttributeValue("", "jid"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("exitTenement")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads a doExitTenement element: the tenement id and the operator's jid and from. The setters
     * are called in the reverse order of processDeleteTenement.
     */
    private void processDoExitTenement(XmlPullParser parser, DoExitTenementEvent event) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    event.setTenementId(parser.getAttributeValue("", "id"));
                }  else if (parser.getName().equals("operator")) {
                    event.setOperatorJid(parser.getAttributeValue("", "jid"));
                    event.setOperatorFrom(parser.getAttributeValue("", "from"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("doExitTenement")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads a vCardUpdated element from its user child: the jid, mainVersion and version
     * attributes. Tenement elements are not read here.
     */
    private void processVCardUpdated(XmlPullParser parser, VCardUpdatedEvent event) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("user")) {
                    event.setJid(parser.getAttributeValue("", "jid"));
                    event.setMainVersion(parser.getAttributeValue("", "mainVersion"));
                    // The plain version attribute is stored as the sub-version, alongside
                    // mainVersion.
                    event.setSubVersion(parser.getAttributeValue("", "version"));
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("vCardUpdated")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }
}
