/*
 * Runs the friend feature over XMPP. Each request method builds a je:eim:friend IQ, sends it to
 * the server domain and takes the reply. It then updates the friends table through FriendHelper
 * and reports to the remote listeners. Pushes from the server arrive as Messages, are caught by
 * the packet listener set up in the constructor, and are routed by handleEvent to the same storage
 * and listener calls. Listener callbacks go through fireAdd, which maps an integer code to one
 * IAddFriendsListener method, or through fireDelete. The Context passed in must be the
 * CoreService, because vcards and verification sessions are reached through its fields.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.renlelia.qixin.pktextension.AcceptFriendRequest;
import com.renlelia.qixin.pktextension.AddFriendsRequest;
import com.renlelia.qixin.pktextension.DeleteFriendsRequest;
import com.renlelia.qixin.pktextension.FriendDoAcceptEvent;
import com.renlelia.qixin.pktextension.FriendDoApplyEvent;
import com.renlelia.qixin.pktextension.FriendDoCancelEvent;
import com.renlelia.qixin.pktextension.FriendDoDeleteEvent;
import com.renlelia.qixin.pktextension.FriendDoRefuseEvent;
import com.renlelia.qixin.pktextension.GetFriendApplyList;
import com.renlelia.qixin.pktextension.GetFriendsRequest;
import com.renlelia.qixin.pktextension.ReceivedAcceptApplyEvent;
import com.renlelia.qixin.pktextension.ReceivedApplyEvent;
import com.renlelia.qixin.pktextension.ReceivedCancelApplyEvent;
import com.renlelia.qixin.pktextension.ReceivedDeleteEvent;
import com.renlelia.qixin.pktextension.ReceivedRefuseApplyEvent;
import com.renlelia.qixin.pktextension.RefuseFriendRequest;
import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.ValidateMessageHelper;
import com.renlelia.qixin.service.aidl.IAddFriendsListener;
import com.renlelia.qixin.service.aidl.IDeleteFriendsListener;
import com.renlelia.qixin.service.aidl.IFriendManager;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Friend requests and the friend list (namespace je:eim:friend). Requests go to the server domain;
 * outcomes reach the screens through the add and delete friend listeners, and the friend list is
 * kept in the friends table.
 */
public class FriendManager extends IFriendManager.Stub {
    private static final String TAG = FriendManager.class.getSimpleName();
    private static final String FRIEND_NS = "je:eim:friend";

    /**
     * Used as a plain Context for helpers and strings, and also, by cast, as the CoreService.
     */
    private final Context mService;
    private final XMPPConnection mConnection;
    /**
     * RemoteCallbackList keeps the listeners of client processes and drops any listener whose
     * process dies. Each list may only be walked between beginBroadcast and finishBroadcast.
     */
    private final RemoteCallbackList<IAddFriendsListener> mAddListeners = new RemoteCallbackList<IAddFriendsListener>();
    private final RemoteCallbackList<IDeleteFriendsListener> mDeleteListeners = new RemoteCallbackList<IDeleteFriendsListener>();

    public FriendManager(Context service, XMPPConnection connection) {
        mService = service;
        mConnection = connection;
        PacketFilter filter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                String from = packet.getFrom();
                // A push comes from the server itself, whose address has no local part. parseName
                // of a bare domain gives an empty string, while a user jid such as name@domain
                // gives "name" and is rejected. A missing from also counts as the server.
                boolean fromServer = from == null || StringUtils.parseName(from).length() == 0;
                // The extension check keeps only friend events; other Messages from the server are
                // not handled here.
                return packet instanceof Message && fromServer && packet.getExtension("jeEvent", FRIEND_NS) != null;
            }
        };
        mConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // The filter has already made sure the extension exists. handleEvent does nothing
                // with extension types it does not match.
                handleEvent(packet.getExtension("jeEvent", FRIEND_NS));
            }
        }, filter);
    }

    private IQ send(IQ request, IQ.Type type) {
        // Every friend request is addressed to the server's service name, never to the other user.
        request.setTo(mConnection.getServiceName());
        // Passes a timeout of 15000 ms. Callers treat a null return as no reply, and failReason
        // reports that case as "timeout".
        return Utils.syncSendIQ(mConnection, request, type, 15000L);
    }

    private static String failReason(IQ reply) {
        // Gives the text sent to failure callbacks: "timeout" when there is no reply, the error
        // condition for an error reply, and an empty string for an error reply with no error
        // element.
        if (reply == null) {
            return "timeout";
        }
        return reply.getError() != null ? reply.getError().getCondition() : "";
    }

    @Override
    public void addFriends(List<String> jids) {
        AddFriendsRequest request = new AddFriendsRequest();
        request.setUserIdList(new ArrayList<String>(jids));
        IQ reply = send(request, IQ.Type.SET);
        // Only a non-error reply of the same extension type is reported; an error or a missing
        // reply gives no callback at all. If the server echoes no ids, the requested jids are
        // reported instead. Example: asking for two jids and getting an empty list back reports
        // those two.
        if (reply instanceof AddFriendsRequest && reply.getType() != IQ.Type.ERROR) {
            List<String> ids = ((AddFriendsRequest) reply).getUserIdList();
            fireAdd(0, ids.isEmpty() ? jids : ids, null);
        }
    }

    /** Invites people without an account, by mobile number. */
    @Override
    public void addNotQiXinUser(List<String> phoneNums) {
        AddFriendsRequest request = new AddFriendsRequest();
        request.setUserMobiles(new ArrayList<String>(phoneNums));
        IQ reply = send(request, IQ.Type.SET);
        // Unlike addFriends, any non-error reply counts as success. If the reply is not an
        // AddFriendsRequest, the listeners get an empty list.
        if (reply != null && reply.getType() != IQ.Type.ERROR) {
            fireAdd(0, reply instanceof AddFriendsRequest ? ((AddFriendsRequest) reply).getUserIdList()
                    : Collections.<String>emptyList(), null);
        }
    }

    @Override
    public void delFriends(List<String> jids) {
        DeleteFriendsRequest request = new DeleteFriendsRequest();
        request.addAllUserId(jids);
        IQ reply = send(request, IQ.Type.SET);
        // Rows leave the friends table only after the server confirms, so a failed or timed-out
        // delete leaves local data and listeners untouched.
        if (reply != null && reply.getType() != IQ.Type.ERROR) {
            for (String jid : jids) {
                FriendHelper.getHelperInstance(mService).delFriend(jid);
            }
            fireDelete(jids);
        }
    }

    @Override
    public void acceptFriend(String jid) {
        IQ reply = send(new AcceptFriendRequest(jid), IQ.Type.SET);
        if (reply != null && reply.getType() != IQ.Type.ERROR) {
            // The new friend is stored before the listeners hear of it, so a screen that reloads
            // on the callback already finds the row.
            addFriendCards(Collections.singletonList(jid));
            fireAdd(1, null, jid);
        } else {
            fireAdd(2, null, failReason(reply));
        }
    }

    @Override
    public void refuseFriend(String jid) {
        IQ reply = send(new RefuseFriendRequest(jid), IQ.Type.SET);
        if (reply != null && reply.getType() != IQ.Type.ERROR) {
            // The success callback carries no jid; only the failure callback passes a reason.
            fireAdd(3, null, null);
        } else {
            fireAdd(4, null, failReason(reply));
        }
    }

    /** Reloads the friend list (one page) into the friends table. */
    @Override
    public void getFriends(int startIndex, int maxNumber) throws RemoteException {
        GetFriendsRequest request = new GetFriendsRequest();
        request.setStartIndex(startIndex);
        request.setMaxNumber(maxNumber);
        IQ reply = send(request, IQ.Type.GET);
        // A failure leaves the table as it was, because clearing happens only after a good reply.
        if (!(reply instanceof GetFriendsRequest) || reply.getType() == IQ.Type.ERROR) {
            return;
        }
        // The first page replaces the whole list and later pages append to it, so pages must be
        // fetched in order starting at 0. Example: startIndex 0 with maxNumber 50 clears the table
        // and stores the first page, then startIndex 50 adds the next page.
        if (startIndex == 0) {
            FriendHelper.getHelperInstance(mService).clearAll();
        }
        addFriendCards(((GetFriendsRequest) reply).getFriendIds());
    }

    /** Stores friends with their names from their cards; without a card, by jid alone. */
    private void addFriendCards(List<String> jids) {
        FriendHelper helper = FriendHelper.getHelperInstance(mService);
        for (String jid : jids) {
            // Each friend gets a row holding only its jid first, so it is listed even if no vcard
            // ever arrives.
            helper.addFriend(new Contact(jid));
        }
        if (!jids.isEmpty()) {
            // Asks the CoreService's vcard manager for all these friends' cards in one call; an
            // empty list skips the call. A RemoteException is only printed, which leaves the
            // jid-only rows.
            try {
                ((CoreService) mService).mVcardManager.getFriendVcardsByJid(new ArrayList<String>(jids), true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the friend requests changed since timeStamp and tells the listeners of those still
     * open; status (FriendApply.STATUS_*) keeps only those in that state, "all" keeps every one.
     */
    @Override
    public void getFriendApplyList(String timeStamp, String status) throws RemoteException {
        GetFriendApplyList request = new GetFriendApplyList();
        request.setStartTime(timeStamp);
        IQ reply = send(request, IQ.Type.GET);
        if (!(reply instanceof GetFriendApplyList) || reply.getType() == IQ.Type.ERROR) {
            return;
        }
        // The user's own bare jid. Each request's target is compared with it to tell requests
        // received from requests sent.
        String me = org.jivesoftware.smack.util.StringUtils.parseBareAddress(mConnection.getUser());
        for (FriendApply apply : ((GetFriendApplyList) reply).getFriendApplyList()) {
            // A null status or STATUS_ALL keeps every request; any other value keeps only requests
            // whose status equals it. Example: with status STATUS_APPLYING, an accepted request is
            // skipped.
            if (!FriendApply.STATUS_ALL.equals(status) && status != null && !status.equals(apply.getApplyStatus())) {
                continue;
            }
            // Only open requests addressed to this user reach the listeners, with the same code 5
            // that a live ReceivedApplyEvent uses. Requests the user sent are never reported here.
            if (FriendApply.STATUS_APPLYING.equals(apply.getApplyStatus()) && me.equals(apply.getTo())) {
                fireAdd(5, null, apply.getFrom());
            }
        }
    }

    @Override
    public void addAddFriendsListener(IAddFriendsListener listener) {
        // A null listener is ignored rather than registered.
        if (listener != null) {
            mAddListeners.register(listener);
        }
    }

    @Override
    public void removeAddFriendsListener(IAddFriendsListener listener) {
        if (listener != null) {
            mAddListeners.unregister(listener);
        }
    }

    @Override
    public void addDeleteFriendsListener(IDeleteFriendsListener listener) {
        if (listener != null) {
            mDeleteListeners.register(listener);
        }
    }

    @Override
    public void removeDeleteFriendsListener(IDeleteFriendsListener listener) {
        if (listener != null) {
            mDeleteListeners.unregister(listener);
        }
    }

    /** Pushes about the user's own friend actions made on another device, and the other side's. */
    private void handleEvent(PacketExtension ext) {
        if (ext instanceof FriendDoApplyEvent) {
            // Among the Do events, only accept and delete change the friends table; apply, cancel
            // and refuse only notify.
            fireAdd(6, ((FriendDoApplyEvent) ext).getUserIdList(), null);
        } else if (ext instanceof FriendDoAcceptEvent) {
            String id = ((FriendDoAcceptEvent) ext).getUserId();
            addFriendCards(Collections.singletonList(id));
            fireAdd(7, null, id);
        } else if (ext instanceof FriendDoCancelEvent) {
            fireAdd(8, null, ((FriendDoCancelEvent) ext).getUserId());
        } else if (ext instanceof FriendDoRefuseEvent) {
            fireAdd(9, null, ((FriendDoRefuseEvent) ext).getUserId());
        } else if (ext instanceof FriendDoDeleteEvent) {
            String id = ((FriendDoDeleteEvent) ext).getUserId();
            FriendHelper.getHelperInstance(mService).delFriend(id);
            fireDelete(Collections.singletonList(id));
        } else if (ext instanceof ReceivedApplyEvent) {
            String id = ((ReceivedApplyEvent) ext).getUserId();
            // A friend request received live is stored as a validate message and opens a
            // verification session before the listeners hear code 5.
            ValidateMsg request = new ValidateMsg();
            request.setParticipant(id);
            request.setBody(mService.getString(R.string.validate_friend_apply));
            request.setTimeStamp(new Date());
            ValidateMessageHelper.getHelperInstance(mService).addValidateMessage(request);
            ((CoreService) mService).mSessionManager.createVerificationSession(request);
            fireAdd(5, null, id);
        } else if (ext instanceof ReceivedAcceptApplyEvent) {
            String id = ((ReceivedAcceptApplyEvent) ext).getUserId();
            addFriendCards(Collections.singletonList(id));
            fireAdd(11, null, id);
        } else if (ext instanceof ReceivedRefuseApplyEvent) {
            fireAdd(12, null, ((ReceivedRefuseApplyEvent) ext).getUserId());
        } else if (ext instanceof ReceivedCancelApplyEvent) {
            fireAdd(10, null, ((ReceivedCancelApplyEvent) ext).getUserId());
        } else if (ext instanceof ReceivedDeleteEvent) {
            // A removal by the other side has its own callback, onReceivedDeleteFriend, with a
            // single jid. The user's own deletions go through fireDelete and onDoDeleteFriendMsg
            // with a list.
            String id = ((ReceivedDeleteEvent) ext).getUserId();
            FriendHelper.getHelperInstance(mService).delFriend(id);
            final int n = mDeleteListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mDeleteListeners.getBroadcastItem(i).onReceivedDeleteFriend(id);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mDeleteListeners.finishBroadcast();
        }
    }

    /**
     * what: 0 added, 1 accepted, 2 accept failed, 3 refused, 4 refuse failed, 5 request received,
     * 6-9 own apply/accept/cancel/refuse done elsewhere, 10-12 the other side cancelled, accepted or
     * refused.
     */
    private synchronized void fireAdd(int what, List<String> ids, String text) {
        // beginBroadcast takes a snapshot and must be paired with finishBroadcast, and broadcasts
        // on one list may not overlap. synchronized keeps calls from different threads from
        // interleaving.
        final int n = mAddListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            IAddFriendsListener l = mAddListeners.getBroadcastItem(i);
            try {
                switch (what) {
                    // ids is null for every code except 0 and 6, and text is null for 0, 3 and 6.
                    // Each case passes only the argument its callback takes.
                    case 0: l.onAddFriendSuccess(ids); break;
                    case 1: l.onAcceptFriendSuccess(text); break;
                    case 2: l.onAcceptFriendFailed(text); break;
                    case 3: l.onRefuseFriendSuccess(); break;
                    case 4: l.onRefuseFriendFailed(text); break;
                    case 5: l.onReceivedApplyFriend(text); break;
                    case 6: l.onDoAddFriendMsg(ids); break;
                    case 7: l.onDoAcceptFriendMsg(text); break;
                    case 8: l.onDoCancelApplyMsg(text); break;
                    case 9: l.onDoRefuseFriendMsg(text); break;
                    case 10: l.onReceivedCancelApplyFriend(text); break;
                    case 11: l.onReceivedAcceptApplyFriend(text); break;
                    // Code 12 and any unlisted code end up here.
                    default: l.onReceivedRefuseApplyFriend(text); break;
                }
            } catch (RemoteException e) {
                // A failing listener is logged and skipped; the other listeners still get the
                // call.
                e.printStackTrace();
            }
        }
        mAddListeners.finishBroadcast();
    }

    /**
     * Tells delete listeners about jids the user removed. Callers run it after the table rows are
     * gone.
     */
    private synchronized void fireDelete(List<String> ids) {
        final int n = mDeleteListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mDeleteListeners.getBroadcastItem(i).onDoDeleteFriendMsg(ids);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mDeleteListeners.finishBroadcast();
    }
}
