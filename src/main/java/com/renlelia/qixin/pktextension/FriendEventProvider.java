/*
 * Turns one friend event element into a typed extension object. parseExtension remembers the name
 * of the element it starts on and walks forward to the first recognized child, such as doApply,
 * apply, doCancelApply or checkFriendApply. It then builds the matching object and fills it from
 * operator, user or friendApply descendants. Each branch's inner loop runs on to the closing tag
 * of the starting element, so only one event is read per call and any later sibling children are
 * skipped. The mType field records which branch ran, and the final switch uses it to choose the
 * local object to return.
 */
package com.renlelia.qixin.pktextension;

import android.util.Log;

import com.renlelia.qixin.service.FriendApply;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class FriendEventProvider implements PacketExtensionProvider 
{
    private static final String TAG = FriendEventProvider.class.getSimpleName();
    
    /**
     * Internal codes that record which branch ran; they never come from the XML and only steer the
     * closing switch.
     */
    private final static int EVENT_APPLY_FRIEND     = 0;
    private final static int EVENT_RECEIVED_APPLY   = 1;
    private final static int EVENT_CANCEL_APPLY     = 2;
    private final static int EVENT_RECEIVED_CANCEL  = 3;
    private final static int EVENT_ACCEPT_APPLY     = 4;
    private final static int EVENT_RECEIVED_ACCEPT  = 5;
    private final static int EVENT_REFUSE_APPLY     = 6;
    private final static int EVENT_RECEIVED_REFUSE  = 7;
    private final static int EVENT_DELETE_FRIEND    = 8;
    private final static int EVENT_RECEIVED_DELETE  = 9;
    private final static int EVENT_CHECK_FRIENDAPPLY = 10;
    /**
     * Instance state kept between calls: it starts at -1 and changes only when a recognized child
     * appears, so after a packet with no known child it still holds the previous packet's code.
     */
    private int mType = -1;
    
    public  FriendEventProvider() {
    }
    
    @Override
    public PacketExtension parseExtension(XmlPullParser parser)
            throws Exception 
    {

        // Assigned in each branch but cleared before the switch, so the returned value comes only
        // from the switch.
        PacketExtension jeEvent = null;

        FriendDoApplyEvent doApplyEvent = null;
        ReceivedApplyEvent receivedApplyEvent = null;
        FriendDoCancelEvent doCancelEvent = null;
        ReceivedCancelApplyEvent receivedCancelEvent = null;
        FriendDoAcceptEvent doAcceptEvent = null;
        ReceivedAcceptApplyEvent receivedAcceptEvent = null;
        FriendDoRefuseEvent doRefuseEvent = null;
        ReceivedRefuseApplyEvent receivedRefuseEvent = null;
        FriendDoDeleteEvent doDeleteEvent = null;
        ReceivedDeleteEvent receivedDeleteEvent = null;
        CheckFriendApply checkFriendApply = null;
        
        int eventType;
        String elemName;
        // Name of the element the parser stands on at entry. Every loop here ends when the current
        // event carries this name, which after entry is normally its end tag. Text events report a
        // null name, so they never end a loop.
        String tag = parser.getName();    
            
        do {
            // Advances before testing, so the entry start tag itself is never treated as a child.
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)
            {
                elemName = parser.getName();
                // Each known child name selects one branch; names are compared exactly, with no
                // namespace check.
                if(elemName.equals("doApply"))
                {   
                    mType = EVENT_APPLY_FRIEND;
                    doApplyEvent = new FriendDoApplyEvent();
                    jeEvent = doApplyEvent;
                    
                    // Consumes everything up to the outer end tag; when it exits, the outer
                    // condition is already true, so the outer loop stops as well.
                    do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("operator"))
                        {
                            // Looks up the attribute by name in the empty namespace; an absent
                            // attribute gives null, which is stored as it is.
                            String from = parser.getAttributeValue("", "from");
                            String jid = parser.getAttributeValue("", "jid");
                            
                            doApplyEvent.setOperatorFrom(from);
                            doApplyEvent.setJid(jid);
                        }
                        else if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("user"))
                        {
                            // Only this branch and doAcceptApply read the user id by the jid
                            // attribute name; the others take the first attribute by index.
                            String userId = parser.getAttributeValue("", "jid");
                            
                            doApplyEvent.addUserId(userId);
                        }
                    } while (!tag.equals(parser.getName()));
                }
                else if (elemName.equals("apply"))
                {   
                    // The received-event branches read only user children; an operator element
                    // inside them is passed over.
                    mType = EVENT_RECEIVED_APPLY;
                    receivedApplyEvent = new ReceivedApplyEvent();
                    jeEvent = receivedApplyEvent;
                   
                    do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("user"))
                        {
                            // Index 0 means the first attribute whatever its name, so <user
                            // jid="a" name="b"/> yields "a", but with the order swapped it yields
                            // "b".
                            receivedApplyEvent.setUserId(parser.getAttributeValue(0));
                        }
                    } while (!tag.equals(parser.getName()));
                }
                else if (elemName.equals("doCancelApply"))
                {
                    mType = EVENT_CANCEL_APPLY;
                    doCancelEvent = new FriendDoCancelEvent();
                    jeEvent = doCancelEvent;
                    
                    do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("operator"))
                        {
                            // Operator from and jid are looked up by name here, while the user id
                            // below is taken by position.
                            String from = parser.getAttributeValue("", "from");
                            String jid = parser.getAttributeValue("", "jid");
                            
                            doCancelEvent.setOperatorFrom(from);
                            doCancelEvent.setJid(jid);
                        }
                        else if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("user"))
                        {
                            // setUserId replaces the previous value, so with two user children the
                            // second one wins.
                            String userId = parser.getAttributeValue(0);
                            
                            doCancelEvent.setUserId(userId);
                        }
                    } while (!tag.equals(parser.getName()));
                }
                else if (elemName.equals("cancelApply"))
                {   
                    mType = EVENT_RECEIVED_CANCEL;
                    receivedCancelEvent = new ReceivedCancelApplyEvent();
                    jeEvent = receivedCancelEvent;
                    
                    do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("user"))
                        {
                            receivedCancelEvent.setUserId(parser.getAttributeValue(0));
                        }
                    } while (!tag.equals(parser.getName()));
                }
                else if (elemName.equals("doAcceptApply"))
                {
                    // Same shape as doApply but stores a single id, which each later user element
                    // overwrites.
                    mType = EVENT_ACCEPT_APPLY;
                    doAcceptEvent = new FriendDoAcceptEvent();
                    jeEvent = doAcceptEvent;
                    
                    do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("operator"))
                        {
                            String from = parser.getAttributeValue("", "from");
                            String jid = parser.getAttributeValue("", "jid");
                            
                            doAcceptEvent.setOperatorFrom(from);
                            doAcceptEvent.setJid(jid);
                        }
                        else if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("user"))
                        {
                            String userId = parser.getAttributeValue("", "jid");
                            
                            doAcceptEvent.setUserId(userId);
                        }
                    } while (!tag.equals(parser.getName()));
                }
                else if (elemName.equals("acceptApply"))
                {   
                    mType = EVENT_RECEIVED_ACCEPT;
                    receivedAcceptEvent = new ReceivedAcceptApplyEvent();
                    jeEvent = receivedAcceptEvent;
                   
                    do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("user"))
                        {
                            receivedAcceptEvent.setUserId(parser.getAttributeValue(0));
                        }
                    } while (!tag.equals(parser.getName()));
                }
                else if (elemName.equals("doRefuseApply"))
                {
                    mType = EVENT_REFUSE_APPLY;
                    doRefuseEvent = new FriendDoRefuseEvent();
                    jeEvent = doRefuseEvent;
                    
                    do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("operator"))
                        {
                            String from = parser.getAttributeValue("", "from");
                            String jid = parser.getAttributeValue("", "jid");
                            
                            doRefuseEvent.setOperatorFrom(from);
                            doRefuseEvent.setJid(jid);
                        }
                        else if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("user"))
                        {
                            // Refuse events, like cancel events, take the user id by position and
                            // keep only the last one.
                            String userId = parser.getAttributeValue(0);
                            
                            doRefuseEvent.setUserId(userId);
                        }
                    } while (!tag.equals(parser.getName()));
                }
                else if (elemName.equals("refuseApply"))
                {   
                    mType = EVENT_RECEIVED_REFUSE;
                    receivedRefuseEvent = new ReceivedRefuseApplyEvent();
                    jeEvent = receivedRefuseEvent;
                   
                    do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("user"))
                        {
                            receivedRefuseEvent.setUserId(parser.getAttributeValue(0));
                        }
                    } while (!tag.equals(parser.getName()));
                }
                else if (elemName.equals("doDelFriends"))
                {
                    mType = EVENT_DELETE_FRIEND;
                    doDeleteEvent = new FriendDoDeleteEvent();
                    jeEvent = doDeleteEvent;
                    
                    // This branch looks only at user elements and ignores any operator child, so
                    // the delete event's operator fields remain null.
                    do {
                        eventType = parser.next();
                    
                        if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("user"))
                        {
                            String userId = parser.getAttributeValue(0);
                            
                            doDeleteEvent.setUserId(userId);
                        }
                    } while (!tag.equals(parser.getName()));
                }
                else if (elemName.equals("delFriend"))
                {   
                    mType = EVENT_RECEIVED_DELETE;
                    receivedDeleteEvent = new ReceivedDeleteEvent();
                    jeEvent = receivedDeleteEvent;
                   
                    do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("user"))
                        {
                            // Same pattern as the other received events: the first attribute of
                            // the last user element is stored.
                            receivedDeleteEvent.setUserId(parser.getAttributeValue(0));
                        }
                    } while (!tag.equals(parser.getName()));
                }
                else if (elemName.equals("checkFriendApply"))
                {
                    // Collects every friendApply element in document order, reading only its from
                    // and to attributes; FriendProvider's apply-list parsing reads more attributes
                    // from the same element name.
                    mType = EVENT_CHECK_FRIENDAPPLY;
                    checkFriendApply = new CheckFriendApply();
                    jeEvent = checkFriendApply;                    
                    
                    do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG &&
                                parser.getName().equals("friendApply"))
                        {
                            // A new FriendApply for each element; a missing from or to attribute
                            // leaves null in that field.
                            FriendApply friendApply = new FriendApply();
                            
                            String from = parser.getAttributeValue("", "from");
                            String to = parser.getAttributeValue("", "to");
                            
                            Log.d(TAG, "friendApply from " + from + " to " + to);
                            friendApply.setFrom(from);
                            friendApply.setTo(to);
                            checkFriendApply.addFriendApply(friendApply);
                        }
                    } while (!tag.equals(parser.getName()));
                }                
            }
        } while (!tag.equals(parser.getName()));
        
        
        // Discards the branch assignments so that the switch alone decides the result.
        jeEvent = null;
        
        // Picks the local built in this call. If no known child appeared, every local is still
        // null, so the result is null even when mType holds an older code. For example, a leftover
        // 3 selects receivedCancelEvent, which is null here, and an unset -1 matches no case and
        // also leaves null.
        switch (mType)
        {
        case EVENT_APPLY_FRIEND:
            jeEvent = doApplyEvent;
            break;
            
        case EVENT_RECEIVED_APPLY:
            jeEvent = receivedApplyEvent;
            break;
            
        case EVENT_CANCEL_APPLY:
            jeEvent = doCancelEvent;
            break;
            
        case EVENT_RECEIVED_CANCEL:
            jeEvent = receivedCancelEvent;
            break;
            
        case EVENT_ACCEPT_APPLY:
            jeEvent = doAcceptEvent;
            break;
            
        case EVENT_RECEIVED_ACCEPT:
            jeEvent = receivedAcceptEvent;
            break;
            
        case EVENT_REFUSE_APPLY:
            jeEvent = doRefuseEvent;
            break;
            
        case EVENT_RECEIVED_REFUSE:
            jeEvent = receivedRefuseEvent;
            break;
            
        case EVENT_DELETE_FRIEND:
            jeEvent = doDeleteEvent;
            break;
            
        case EVENT_RECEIVED_DELETE:
            jeEvent = receivedDeleteEvent;
            break;
        case EVENT_CHECK_FRIENDAPPLY:
            jeEvent = checkFriendApply;
            break;
        }
        
        return jeEvent;
    }
}
