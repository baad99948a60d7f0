/*
 * Backs the chat message list of PublicChatActivity. It loads message rows from the provider
 * helpers by their bid and keeps them in one list sorted by timestamp, with ties broken by the
 * stored id. Only TextMessage entries get a layout: a send layout for local messages and a receive
 * layout for the others. Each text row has several actions. Web links open, and tel: links offer a
 * softphone or a normal call. A quick second click opens the full text, and a long press offers
 * copy, delete and forward or resend. Deleting removes the message from the list and from the
 * database helpers, and rewrites the session preview when the last row goes. The context must be a
 * PublicChatActivity, because inflating and every menu action cast to it.
 */
package com.renlelia.qixin.ui.adapter;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.enhancedimageloader.ImageLoader;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.NonTextMessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.SystemMessageHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.service.BaseMessage;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.NonTextMessage;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.PublicChatActivity;
import com.renlelia.qixin.ui.ShowTextActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.dialog.MessageConfirmDialog;
import com.renlelia.qixin.ui.widget.AvatarView;
import com.renlelia.qixin.ui.widget.CustomLinkify;
import com.renlelia.qixin.ui.widget.ReceiveLineProgressBar;
import com.renlelia.qixin.ui.widget.ReusedBitmap;
import com.renlelia.qixin.ui.widget.RoundProgressBar;
import com.renlelia.qixin.ui.widget.SendLineProgressBar;
import com.renlelia.qixin.ui.widget.SmileyUtils;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Keeps no view state beyond the shared double-click fields. Every row is rebuilt in getView from
 * the message at its position, so changing the list and calling notifyDataSetChanged is enough to
 * redraw.
 */
public class PushMsgListAdapter extends BaseAdapter {

    private static final String TAG = PushMsgListAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Fetched once in the constructor from mCoreService. It stays null if that remote call throws.
     * getView reads it to find the local user's avatar for sent rows.
     */
    private IXmppConnection mXmppConnection;
    private ICoreService mCoreService;
    private String mParticipant;

    /**
     * Rows in display order. Every method that adds rows sorts afterwards with mComparator, so
     * positions follow timestamps. The synchronized wrapper locks each single call on the list.
     */
    private List<BaseMessage> mBaseMessages = Collections.synchronizedList(new ArrayList<BaseMessage>());
    /**
     * Provider helpers, one per message table, built from the context in the constructor. A
     * message's bid is the key each of them uses for lookups and deletes.
     */
    private BaseMessageHelper mBaseMessageHelper;
    private MessageHelper mMessageHelper;
    private NonTextMessageHelper mNonTextMessageHelper;
    private OfflineFileHelper mOfflineFileHelper;
    private SessionHelper mSessionHelper;
    private SystemMessageHelper mSystemMessageHelper;
    private VcardHelper mVcardHelper;

    /**
     * Layout types returned by getItemViewType. They must stay in the range 0 to
     * MESSAGE_TYPE_COUNT-1 that getViewTypeCount reports. Another layout therefore needs a new
     * constant and a larger count.
     */
    private static final int TEXT_SEND = 0;
    private static final int TEXT_RECV = 1;
    private static final int MESSAGE_TYPE_COUNT = 2;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Sorts by timestamp with a stored-id tie-break. Its compare calls mBaseMessageHelper, so that
     * helper must exist before the first sort.
     */
    private final ComparatorMessageListByTimestamp<BaseMessage> mComparator = new ComparatorMessageListByTimestamp<BaseMessage>();

    public MediaPlayer mVoicePlayer;
    /**
     * Double-click state shared by the whole adapter: the bid and time of the last single click on
     * a message text. Because there is one pair for all rows, a click on a different message
     * starts detection over.
     */
    private long mLastClikTime = 0;
    private String mLastClickId = "";
    /**
     * Long-press menu labels. Each label's index is the position handled in clickItem: 0 copies, 1
     * deletes and 2 forwards. Position 2 resends instead when itemsResendText is shown for a
     * message in send state 4.
     */
    int[] itemsText = {R.string.copy, R.string.delete, R.string.forward};
    int[] itemsResendText = {R.string.copy, R.string.delete, R.string.resend_message};
    /**
     * Choices offered for a tel: link. Position 0 places the call through InCallActivity and
     * position 1 through PhoneUtils.callPhone.
     */
    int[] itemsCallTypeText = {R.string.call_ipphone, R.string.call_gsmphone};

    /**
     * Builds the initial rows. For each Text entry it reads the full TextMessage by bid and keeps
     * it only if the lookup finds one. It then copies the entry's showTimeStamp flag onto it and
     * finally sorts. Entries of any other type are skipped here, although updateDataSource accepts
     * them.
     */
    public PushMsgListAdapter(Context context, List<BaseMessage> entries, String participant, ICoreService coreService) {
        this.mContext = context;
        this.mParticipant = participant;
        this.mCoreService = coreService;
        // A RemoteException only prints a trace and leaves mXmppConnection null.
        try {
            this.mXmppConnection = this.mCoreService.getXmppConnection();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mVoicePlayer = new MediaPlayer();
        this.mBaseMessageHelper = new BaseMessageHelper(this.mContext);
        this.mMessageHelper = new MessageHelper(this.mContext);
        this.mNonTextMessageHelper = new NonTextMessageHelper(this.mContext);
        this.mOfflineFileHelper = new OfflineFileHelper(this.mContext);
        this.mSessionHelper = new SessionHelper(this.mContext);
        this.mSystemMessageHelper = new SystemMessageHelper(this.mContext);
        this.mVcardHelper = new VcardHelper(this.mContext);

        if (entries.size() > 0) {
            for (BaseMessage baseMessage : entries) {
                String type = baseMessage.getType();
                if (type.equals("Text")) {
                    String id = baseMessage.getBid();
                    boolean isShowTimeStamp = baseMessage.isShowTimeStamp();
                    TextMessage tMessage = this.mMessageHelper.getTextMessageById(id);
                    if (tMessage != null) {
                        // messages still pending from an earlier run are marked as failed
                        if (tMessage.getSendState() == 5 || tMessage.getSendState() == 6) {

                            // State 4 is the state that the long-press menu and the fail icon
                            // treat as resendable. Messages rewritten here therefore offer a
                            // resend.
                            tMessage.setSendState(4);
                            // Only sent messages touch the session. The update happens only when
                            // this message's bid equals the session id returned for the
                            // participant, and it sets the session's send state to 3.
                            if (tMessage.getDirection() == Constant.SEND_MESSAGE) {
                                String session_id = tMessage.getBid();
                                String session_bid = this.mSessionHelper.getSessionId(participant);
                                if (session_id.equals(session_bid)) {
                                    this.mSessionHelper.updateSendState(participant, 3);
                                }
                            }
                        }
                        // The flag comes from the passed entry, so the caller decides which rows
                        // show a date.
                        tMessage.setShowTimeStamp(isShowTimeStamp);
                        mBaseMessages.add(tMessage);
                    }
                }
            }
        }

        // The comparator can query mBaseMessageHelper, which is why all helpers are created above
        // before this sort runs.
        Collections.sort(mBaseMessages, mComparator);
    }

    /**
     * Replaces a message by bid. It removes every entry with that bid through the iterator, which
     * allows removal during iteration without a ConcurrentModificationException. If m is Text, it
     * then reloads the message from MessageHelper. A non-Text m, or a Text one whose lookup fails,
     * is only removed. It does not call notifyDataSetChanged.
     */
    public void updateMessage(BaseMessage m) {
        Iterator<BaseMessage> iterator = mBaseMessages.iterator();
        BaseMessage baseMessage;
        while (iterator.hasNext()) {
            baseMessage = iterator.next();
            String rowid = baseMessage.getBid();
            String bid = m.getBid();

            // Each pass compares the stored row's bid with the argument's, so m's bid must not be
            // null for the call on rowid to be meaningful.
            if (!rowid.equals(bid)) {
                continue;
            } else {
                iterator.remove();
            }
        }

        if (m.getType().equals("Text")) {
            String id = m.getBid();
            boolean isShowTimeStamp = m.isShowTimeStamp();
            TextMessage tMessage = this.mMessageHelper.getTextMessageById(id);
            if (tMessage != null) {
                tMessage.setShowTimeStamp(isShowTimeStamp);
                mBaseMessages.add(tMessage);
            }
        }
        Collections.sort(mBaseMessages, mComparator);
    }

    /**
     * Appends rows for Text, NonText, OfflineFile and System entries. Each is loaded by bid from
     * its own helper and given the entry's showTimeStamp flag, and entries whose lookup returns
     * null are dropped. It does not check for rows already present, so an entry already in the
     * list is added a second time. Only Text rows get a layout in getView; the others are drawn as
     * empty views.
     */
    public void updateDataSource(List<BaseMessage> baseMessages) {
        for (BaseMessage baseMessage : baseMessages) {
            String type = baseMessage.getType();
            if (type.equals("Text")) {
                String id = baseMessage.getBid();
                boolean isShowTimeStamp = baseMessage.isShowTimeStamp();
                TextMessage tMessage = this.mMessageHelper.getTextMessageById(id);
                if (tMessage != null) {
                    tMessage.setShowTimeStamp(isShowTimeStamp);
                    mBaseMessages.add(tMessage);
                }
            }
            if (type.equals("NonText")) {
                String id = baseMessage.getBid();
                boolean isShowTimeStamp = baseMessage.isShowTimeStamp();
                NonTextMessage nMessage = this.mNonTextMessageHelper.getNonMessageById(id);
                if (nMessage != null) {
                    nMessage.setShowTimeStamp(isShowTimeStamp);
                    mBaseMessages.add(nMessage);
                }
            }
            if (type.equals("OfflineFile")) {
                String id = baseMessage.getBid();
                boolean isShowTimeStamp = baseMessage.isShowTimeStamp();
                OfflineFile oMessage = this.mOfflineFileHelper.getOfflineFileById(id);
                if (oMessage != null) {
                    oMessage.setShowTimeStamp(isShowTimeStamp);
                    mBaseMessages.add(oMessage);
                }
            }
            if (type.equals("System")) {
                String id = baseMessage.getBid();
                boolean isShowTimeStamp = baseMessage.isShowTimeStamp();
                SystemMessage sMessage = this.mSystemMessageHelper.getSystemMessageById(id);
                if (sMessage != null) {
                    sMessage.setShowTimeStamp(isShowTimeStamp);
                    mBaseMessages.add(sMessage);
                }
            }
        }
        Collections.sort(mBaseMessages, mComparator);
    }

    /**
     * Empties the list but keeps the object, unlike clearData. The caller still has to notify the
     * view.
     */
    public void clearBaseMessage() {
        mBaseMessages.clear();
    }

    @Override
    public int getCount() {
        // getCount reports 0 for the null list that clearData leaves.
        return (mBaseMessages != null) ? mBaseMessages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mBaseMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the message object's hashCode, so it is only as distinct as
        // BaseMessage.hashCode makes it.
        return mBaseMessages.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // Only TextMessage rows get a type: local ones use the send layout and the rest the
        // receive layout. Anything else returns -1, the value of
        // AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle those rows.
        BaseMessage msg = mBaseMessages.get(position);
        if (msg instanceof TextMessage) {

            if (msg.isLocal()) {

                return TEXT_SEND;
            } else if (!msg.isLocal()) {

                return TEXT_RECV;
            }
        }
        return -1;
    }

    /**
     * 获取不同布局的种类数
     *
     * @return MESSAGE_TYPE_COUNT
     */
    @Override
    public int getViewTypeCount() {
        return MESSAGE_TYPE_COUNT;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // Inflation runs only when convertView is null. The binding below runs on every call, so a
        // recycled row picks up the current message's text, indicators and listeners.
        int type = getItemViewType(position);
        ViewHolder holder;
        // This cast means the adapter only works inside PublicChatActivity. Any other Context
        // throws ClassCastException here.
        LayoutInflater inflater = ((PublicChatActivity) mContext).getLayoutInflater();
        final BaseMessage msg = mBaseMessages.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TEXT_SEND:
                    // The layout is inflated with a null parent, so the ListView does not supply
                    // layout parameters for the row's root.
                    convertView = inflater.inflate(R.layout.chat_send_text_item, null);
                    holder.chat_msg_text = (TextView) convertView.findViewById(R.id.chat_msg_text);
                    holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);
                    holder.send_fail = (ImageView) convertView.findViewById(R.id.send_fail);
                    holder.sending = (ProgressBar) convertView.findViewById(R.id.sending);
                    holder.avatar_view = (ImageView) convertView.findViewById(R.id.avatar_view);
                    break;
                case TEXT_RECV:
                    convertView = inflater.inflate(R.layout.chat_recv_text_item, null);
                    holder.chat_msg_text = (TextView) convertView.findViewById(R.id.chat_msg_text);
                    holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);
                    // The receive layout's avatar has the same id as the send one but is stored in
                    // avatar_img. Each branch below must use its own holder field.
                    holder.avatar_img = (ImageView) convertView.findViewById(R.id.avatar_view);
                    holder.participant_name = (TextView) convertView.findViewById(R.id.participant_name);
                    break;
                default:
                    // Non-text rows get a bare View and a ViewHolder whose fields are all null.
                    // The binding switch below has no case for them, so nothing else happens.
                    convertView = new View(mContext);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        switch (type) {
            case TEXT_SEND: {
                final TextMessage txtSend = (TextMessage) msg;

                // The default picture is set before loading, so a reused row shows it rather than
                // the previous message's avatar until the loader replaces it.
                holder.avatar_view.setImageBitmap(ReusedBitmap.mDefaultMaleBmp);
                try {
                    // Uses the local user's own avatar, keyed by the bare address of the connected
                    // user. This reads mXmppConnection, which the constructor filled.
                    imageLoader.loadAndDisplayImage(mContext, holder.avatar_view, new AvatarBitmap(StringUtils.parseBareAddress(mXmppConnection.getXmppUser())), mCoreService);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                holder.chat_msg_text.setText(SmileyUtils.parseSmileySpans(mContext,txtSend.getBody(), 38));

                // setListener is called on the class, not on this TextView, so the link handler
                // registered here is not attached to this row's view.
                CustomLinkify.addLinks(holder.chat_msg_text, 5);
                CustomLinkify.setListener(new CustomLinkify.OnLinkClickListener() {
                    @Override
                    public void onUrlClick(String url, String msgBody) {
                        Uri localUri = Uri.parse(url);
                        final String number = url.toString();
                        try {
                            // Anything that is not a tel: link is opened with ACTION_VIEW. If no
                            // app can handle it, the ActivityNotFoundException is caught below and
                            // only printed.
                            if (!url.startsWith("tel:")) {
                                Intent urlIntent = new Intent(Intent.ACTION_VIEW, localUri);
                                mContext.startActivity(urlIntent);
                            } else {
                                ContextMenuDialog contextMenuDialog = new ContextMenuDialog(
                                        mContext, mContext.getResources()
                                        .getString(R.string.choice_type),
                                        itemsCallTypeText,1);
                                contextMenuDialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                                    @Override
                                    public void clickItem(int position, int resId) {
                                        switch (position) {
                                            case 0:
                                                // Position 0 first asks PhoneUtils whether the
                                                // softphone may be used. If not, DialogUtils' no-SIP
                                                // dialog is shown instead of a call.
                                                if (!PhoneUtils.isAllowUseSoftphone(mContext)) {
                                                    DialogUtils.showNoSupportSipDialog(mContext);
                                                } else {
                                                    // For "tel:12345", split(":") gives ["tel",
                                                    // "12345"], so index 1 is the bare number. A number
                                                    // longer than 24 characters only shows a toast and
                                                    // no call is made.
                                                    if (number.split(":")[1].length() > 24) {
                                                        Toast.makeText(mContext, R.string.number_exceed_length, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Intent intent1 = new Intent(mContext, InCallActivity.class);
                                                        intent1.setAction("make_call_action");
                                                        intent1.putExtra("makecall", number.split(":")[1]);
                                                        intent1.putExtra("always_add_callprefix", true);
                                                        intent1.putExtra("name", "");
                                                        intent1.putExtra("participant", "");
                                                        mContext.startActivity(intent1);
                                                        ((PublicChatActivity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                                    }
                                                }
                                                break;
                                            case 1:
                                                PhoneUtils.callPhone(mContext, number.split(":")[1]);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                contextMenuDialog.show();
                            }
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                holder.chat_msg_text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ContextMenuDialog contextMenuDialog;
                        // A message in send state 4 gets the menu whose third item is resend
                        // instead of forward.
                        if (txtSend.getSendState() == 4) {
                            contextMenuDialog = new ContextMenuDialog(
                                    mContext, mContext.getResources()
                                    .getString(R.string.contexual_menu),
                                    itemsResendText, 1);
                        } else {
                            contextMenuDialog = new ContextMenuDialog(
                                    mContext, mContext.getResources()
                                    .getString(R.string.contexual_menu),
                                    itemsText, 1);
                        }
                        contextMenuDialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
                            @Override
                            @SuppressLint("NewApi")
                            public void clickItem(int pos, int resId) {
                                ClipboardManager clipboard = null;
                                android.text.ClipboardManager clipboardmanager = null;
                                switch (pos) {
                                    case 0:
                                        // The content-based ClipboardManager exists from Honeycomb
                                        // on, and older systems get the text-only
                                        // android.text.ClipboardManager. The version check is also
                                        // why this method suppresses the NewApi lint warning.
                                        if (AndroidVersion.isHoneycombOrHigher()) {
                                            clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboard.setPrimaryClip(ClipData.newPlainText(null, txtSend.getBody()));
                                        } else {
                                            clipboardmanager = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboardmanager.setText(txtSend.getBody());
                                        }
                                        break;
                                    case 1:
                                        // position is the row's adapter position captured at bind
                                        // time. delSingleMessage uses it only to tell whether the
                                        // deleted row was the last one.
                                        delSingleMessage(txtSend.getBid(), txtSend.getParticipant(), position);
                                        break;
                                    case 2:
                                        // Resend asks the activity to delete the failed message
                                        // and send its body again as a new message. MessageConfirm
                                        // takes the same two steps from the fail icon.
                                        if (txtSend.getSendState() == 4) {
                                            JeLog.i(TAG, "Resend message 1 id:" + txtSend.getBid() + "&time:" + txtSend.getTimeStamp()
                                                    + "&to" + txtSend.getParticipant() + "&content:" + txtSend.getBody());
                                            ((PublicChatActivity) mContext).delMessage(txtSend.getBid());
                                            ((PublicChatActivity) mContext).resendMessage(txtSend.getBody());
                                        } else {
                                            ((PublicChatActivity) mContext).forwardMessage(txtSend, 1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        contextMenuDialog.show();
                        // Returning true consumes the long press.
                        return true;
                    }
                });

                holder.chat_msg_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // a second click on the same message within 800 ms opens the full text
                        if (txtSend.getBid().equals(mLastClickId) && Math.abs(mLastClikTime - System.currentTimeMillis()) < 800) {
                            Intent intent = new Intent(mContext, ShowTextActivity.class);
                            intent.putExtra("show_text", txtSend.getBody());
                            mContext.startActivity(intent);
                            ((PublicChatActivity) mContext).overridePendingTransition(R.anim.zoom_enter, 0);
                            // Clearing both fields means a third quick click starts a new pair
                            // rather than opening the text again.
                            mLastClikTime = 0;
                            mLastClickId = "";
                        } else {
                            // Example: a first click at t=1000 ms stores this bid and time. A
                            // second click at t=1500 is 500 ms apart and opens ShowTextActivity. A
                            // second click at t=1900 is 900 ms apart and just becomes the new
                            // first click.
                            mLastClickId = txtSend.getBid();
                            mLastClikTime = System.currentTimeMillis();
                        }

                    }
                });

                // The date text is set on every bind. Its visibility follows the showTimeStamp
                // flag that the load methods copied from the caller's entries.
                holder.chat_msg_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext, txtSend.getTimeStamp()));
                holder.chat_msg_date.setVisibility(txtSend.isShowTimeStamp() ? View.VISIBLE : View.GONE);

                // Both indicators are hidden first, so a recycled row carries none over from its
                // previous message. The branches below then show at most one.
                holder.send_fail.setVisibility(View.GONE);
                holder.sending.setVisibility(View.GONE);
                // States 4, 5 and 6 show the fail icon, and state 3 shows neither indicator. Any
                // other state shows the sending spinner.
                if (txtSend.getSendState() == 4 || txtSend.getSendState() == 5
                        || txtSend.getSendState() == 6) {

                    holder.send_fail.setVisibility(View.VISIBLE);
                    // The message travels in the view's tag, and the click handler reads it back
                    // from there rather than from the enclosing variable.
                    holder.send_fail.setTag(txtSend);
                    holder.send_fail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextMessage txtSend = (TextMessage) v.getTag();

                            MessageConfirmDialog messageConfirmDialog = new MessageConfirmDialog(mContext, txtSend);
                            String title = mContext.getResources().getText(R.string.resend_message).toString();
                            String tip = mContext.getResources().getText(R.string.resend_message_content).toString();
                            messageConfirmDialog.setTitle(title);
                            messageConfirmDialog.setTip(tip);
                            messageConfirmDialog.setType("resend_msg");
                            // MessageConfirm acts only when the type equals the "resend_msg" set
                            // just above.
                            messageConfirmDialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                            messageConfirmDialog.show();
                        }
                    });
                } else if (txtSend.getSendState() != 3) {

                    holder.sending.setVisibility(View.VISIBLE);
                    holder.sending.setTag(txtSend);
                } else if (txtSend.getSendState() == 3) {
                    holder.send_fail.setVisibility(View.GONE);
                    holder.sending.setVisibility(View.GONE);
                }
                break;
            }
            case TEXT_RECV: {
                final TextMessage txtRecv = (TextMessage) msg;

                holder.avatar_img.setTag(txtRecv.getSenderId());
                // In a conference, where the participant contains "@jeconference", each row shows
                // its own sender's avatar. In any other chat every received row shows the
                // participant's avatar, keyed by its bare address.
                if(mParticipant.contains("@jeconference")){
                    holder.avatar_img.setImageBitmap(ReusedBitmap.mDefaultMaleBmp);
                    imageLoader.loadAndDisplayImage(mContext, holder.avatar_img, new AvatarBitmap(txtRecv.getSenderId()), mCoreService);
                }else{
                    holder.avatar_img.setImageBitmap(ReusedBitmap.mDefaultMaleBmp);
                    imageLoader.loadAndDisplayImage(mContext, holder.avatar_img, new AvatarBitmap(StringUtils.parseBareAddress(mParticipant)), mCoreService);
                }

                holder.chat_msg_text.setText(SmileyUtils.parseSmileySpans(mContext,txtRecv.getBody(), 38));

                // Link handling matches the sent-text branch: web links open in a viewer and tel:
                // links offer the two call types.
                CustomLinkify.addLinks(holder.chat_msg_text, 5);
                CustomLinkify.setListener(new CustomLinkify.OnLinkClickListener() {
                    @Override
                    public void onUrlClick(String url, String msgBody) {
                        Uri localUri = Uri.parse(url);
                        final String number = url.toString();
                        try {
                            if (!url.startsWith("tel:")) {
                                Intent urlIntent = new Intent(Intent.ACTION_VIEW, localUri);
                                mContext.startActivity(urlIntent);
                            } else {
                                ContextMenuDialog contextMenuDialog = new ContextMenuDialog(
                                        mContext, mContext.getResources()
                                        .getString(R.string.choice_type),
                                        itemsCallTypeText,1);
                                contextMenuDialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                                    @Override
                                    public void clickItem(int position, int resId) {
                                        switch (position) {
                                            case 0:
                                                if (!PhoneUtils.isAllowUseSoftphone(mContext)) {
                                                    DialogUtils.showNoSupportSipDialog(mContext);
                                                } else {
                                                    if (number.split(":")[1].length() > 24) {
                                                        Toast.makeText(mContext, R.string.number_exceed_length, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Intent intent1 = new Intent(mContext, InCallActivity.class);
                                                        intent1.setAction("make_call_action");
                                                        intent1.putExtra("makecall", number.split(":")[1]);
                                                        intent1.putExtra("always_add_callprefix", true);
                                                        intent1.putExtra("name", "");
                                                        intent1.putExtra("participant", "");
                                                        mContext.startActivity(intent1);
                                                        ((PublicChatActivity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                                    }
                                                }
                                                break;
                                            case 1:
                                                PhoneUtils.callPhone(mContext, number.split(":")[1]);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                contextMenuDialog.show();
                            }
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                holder.chat_msg_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This uses the same mLastClickId and mLastClikTime as the sent rows.
                        // Since the bids differ, one click on a sent row and one on a received row
                        // never count as a double click.
                        if (txtRecv.getBid().equals(mLastClickId) && Math.abs(mLastClikTime - System.currentTimeMillis()) < 800) {
                            Intent intent = new Intent(mContext, ShowTextActivity.class);
                            intent.putExtra("show_text", txtRecv.getBody());
                            mContext.startActivity(intent);
                            ((PublicChatActivity) mContext).overridePendingTransition(R.anim.zoom_enter, 0);
                            mLastClikTime = 0;
                            mLastClickId = "";
                        } else {
                            mLastClickId = txtRecv.getBid();
                            mLastClikTime = System.currentTimeMillis();
                        }

                    }
                });
                holder.chat_msg_text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        // Received messages always get itemsText, so position 2 here always
                        // forwards.
                        ContextMenuDialog contextMenuDialog = new ContextMenuDialog(
                                mContext, mContext
                                .getResources().getString(R.string.contexual_menu),
                                itemsText,1);
                        contextMenuDialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
                            @Override
                            @SuppressLint("NewApi")
                            public void clickItem(int pos, int resId) {
                                ClipboardManager clipboard = null;
                                android.text.ClipboardManager clipboardmanager = null;
                                switch (pos) {
                                    case 0:
                                        if (AndroidVersion.isHoneycombOrHigher()) {
                                            clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboard.setPrimaryClip(ClipData.newPlainText(null, txtRecv.getBody()));
                                        } else {
                                            clipboardmanager = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboardmanager.setText(txtRecv.getBody());
                                        }
                                        break;
                                    case 1:
                                        delSingleMessage(txtRecv.getBid(), txtRecv.getParticipant(), position);
                                        break;
                                    case 2:
                                        ((PublicChatActivity) mContext).forwardMessage(txtRecv, 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        contextMenuDialog.show();
                        return true;
                    }
                });
                holder.chat_msg_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext, txtRecv.getTimeStamp()));
                holder.chat_msg_date.setVisibility(txtRecv.isShowTimeStamp() ? View.VISIBLE : View.GONE);

                // The name is shown only for a non-empty sender name. Otherwise its text is set to
                // empty, so a reused row shows no earlier name.
                holder.participant_name.setVisibility(!TextUtils.isEmpty(txtRecv.getSenderName()) ? View.VISIBLE : View.GONE);
                holder.participant_name.setText(!TextUtils.isEmpty(txtRecv.getSenderName()) ? txtRecv.getSenderName() : "");
            }
        }

        return convertView;
    }

    /**
     * Drops the list object itself after emptying it. getCount reports 0 for the resulting null.
     */
    public void clearData() {
        mBaseMessages.clear();
        mBaseMessages = null;
    }

    /**
     * Listener for the fail icon's confirm dialog. On a confirm of type "resend_msg", it asks the
     * activity to delete the message by bid and resend its body; cancel does nothing. The cast to
     * TextMessage holds because only sent text rows open this dialog.
     */
    class MessageConfirm implements MessageConfirmDialog.MessageConfirmDialogClickListener {

        @Override
        public void onConfirm(String type, BaseMessage baseMessage) {
            if (type.equals("resend_msg")) {
                ((PublicChatActivity) mContext).delMessage(((TextMessage) baseMessage).getBid());
                ((PublicChatActivity) mContext).resendMessage(((TextMessage) baseMessage).getBody());
            }
        }

        @Override
        public void onCancel(String type, BaseMessage baseMessage) {

        }
    }

    /**
     * Deletes one message by bid from three places: the list, the shared base table and the table
     * for its own kind. When the deleted row was the last one, it rewrites the session's
     * last-message preview from the row that is now last. The loop breaks right after the removal,
     * which keeps the for-each from throwing ConcurrentModificationException. notifyDataSetChanged
     * runs whether or not a match was found.
     */
    public void delSingleMessage(String b_id, String mParticipant, int position) {
        String last_message = "";
        String sender_id = "";
        String name = "";
        int send_state = 0;
        for (BaseMessage baseMessage : mBaseMessages) {
            String bid = baseMessage.getBid();
            if (!bid.equals(b_id)) {
                continue;
            } else {
                mBaseMessages.remove(baseMessage);
                // This call uses the field this.mParticipant, while the session updates below use
                // the parameter of the same name. The two agree only when the caller passes the
                // adapter's participant.
                mBaseMessageHelper.delMessagesByMessageId(bid, this.mParticipant);
                if (baseMessage instanceof TextMessage) {
                    mMessageHelper.delMessagesByMessageId(bid);
                } else if (baseMessage instanceof NonTextMessage) {
                    mNonTextMessageHelper.delMessageById(bid);
                } else if (baseMessage instanceof OfflineFile) {
                    mOfflineFileHelper.delMessageById(bid);
                }
                ((PublicChatActivity) mContext).setNewMsgDropLayoutStatus(false);
                Log.d(TAG, "size " + mBaseMessages.size() + " position " + position);
                // After any delete the first remaining row always shows its date, whichever row
                // was removed.
                if(mBaseMessages.size()>0) {
                	mBaseMessages.get(0).setShowTimeStamp(true);
                }
                // the last message was deleted, so the session preview falls back to the one before it
                if (position == mBaseMessages.size()) {
                    // Example: with five rows, deleting position 4 leaves size 4, which equals
                    // position, so index 3 supplies the preview. If position is 0 the list is now
                    // empty. The preview is then written with an empty body, an empty sender and
                    // send state 0.
                    if (position > 0) {
                        BaseMessage baseMessage1 = mBaseMessages.get(position - 1);
                        if (baseMessage1 instanceof TextMessage) {
                            TextMessage msg = (TextMessage) baseMessage1;
                            last_message = msg.getBody();
                            sender_id = msg.getSenderId();
                            name = msg.getSenderName();
                            int state = msg.getSendState();
                            // Text states map onto the session's values: 1 stays 1, 4 becomes 3
                            // and every other state becomes 2.
                            if (state == 1) {
                                send_state = 1;
                            } else if (state == 4) {
                                send_state = 3;
                            } else {
                                send_state = 2;
                            }
                        } else if (baseMessage1 instanceof NonTextMessage) {
                            NonTextMessage msg = (NonTextMessage) baseMessage1;
                            sender_id = msg.getSenderId();
                            name = msg.getSenderName();
                            int state = msg.getStatus();
                            // Only sent non-text messages set a state; a received one keeps
                            // send_state 0. Statuses 3, 4, 6 and 7 map to 3 and all others to 2.
                            if (msg.getDirection() == Constant.SEND_MESSAGE) {
                                if (state == 3
                                        || state == 4
                                        || state == 6
                                        || state == 7) {
                                    send_state = 3;
                                } else {
                                    send_state = 2;
                                }
                            }
                            // The preview is a bracketed resource label chosen by mime type 1, 2
                            // or 3. Any other mime type leaves last_message empty.
                            if (msg.getMimeType() == 1) {
                                last_message = "<" + mContext.getResources().getString(R.string.picture) + ">";
                            } else if (msg.getMimeType() == 2) {
                                last_message = "<" + mContext.getResources().getString(R.string.session_voice) + ">";
                            } else if (msg.getMimeType() == 3) {
                                last_message = "<" + mContext.getResources().getString(R.string.session_offline) + ">";
                            }
                        } else if (baseMessage1 instanceof OfflineFile) {
                            OfflineFile msg = (OfflineFile) baseMessage1;
                            sender_id = msg.getSenderId();
                            name = msg.getSenderName();
                            // Offline files always preview as the offline label. Sent ones map
                            // status 5, 6 or 9 to 3 and all other statuses to 2.
                            last_message = "<" + mContext.getResources().getString(R.string.session_offline) + ">";
                            int state = msg.getStatus();
                            if (msg.getDirection() == Constant.SEND_MESSAGE) {
                                if (state == 6
                                        || state == 5
                                        || state == 9) {
                                    send_state = 3;
                                } else {
                                    send_state = 2;
                                }
                            }
                        }
                    }
                    // For a participant containing "dg@jeconference", the session is written only
                    // when the preview is empty, and that write also sets the show-session flag to
                    // 1. A non-empty preview writes nothing. Every other participant always gets
                    // the new preview.
                    if (mParticipant.contains("dg@jeconference") && TextUtils.isEmpty(last_message)) {
                        mSessionHelper.updateShowSessionFlag(mParticipant, 1);
                        mSessionHelper.updateLastMsg(mParticipant, name, sender_id, last_message, send_state);
                    } else if (!mParticipant.contains("dg@jeconference")) {
                        mSessionHelper.updateLastMsg(mParticipant, name, sender_id, last_message, send_state);
                    }

                }
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Orders messages by ascending timestamp. A null timestamp on either side counts as equal, and
     * Collections.sort is stable, so such pairs keep their current relative order.
     */
    private class ComparatorMessageListByTimestamp<T> implements Comparator<T> {

        @Override
        public int compare(T t1, T t2) {
            int compare = 0;
            BaseMessage first = (BaseMessage) t1;
            BaseMessage second = (BaseMessage) t2;
            if (first.getTimeStamp() == null || second.getTimeStamp() == null) {
                compare = 0;
            } else {
                long firstTime = first.getTimeStamp().getTime();
                long secondTime = second.getTimeStamp().getTime();
                if (firstTime == secondTime) {
                    // equal timestamps are ordered by the stored message id
                    String firstId = mBaseMessageHelper.getBasseMessageId(first.getBid());
                    String secondId = mBaseMessageHelper.getBasseMessageId(second.getBid());
                    // If the helper finds no stored id for either message, the pair counts as
                    // equal.
                    if (firstId == null || secondId == null) {
                        compare = 0;
                    } else {
                        // The ids compare as numbers. Every tie on timestamp costs two lookups
                        // through mBaseMessageHelper.
                        compare = Long.valueOf(firstId).compareTo(Long.valueOf(secondId));
                    }
                } else {
                    compare = first.getTimeStamp().compareTo(second.getTimeStamp());
                }
            }
            return compare;
        }
    }

    /**
     * Holds the child views found once per inflated row and stored as the row's tag. Each layout
     * fills only its own subset: the send layout sets avatar_view, sending and send_fail, and the
     * receive layout sets avatar_img and participant_name. The other fields stay null for text
     * rows.
     */
    public class ViewHolder {
        public ImageView avatar_view;

        public TextView chat_msg_date;

        public LinearLayout balloon;

        public TextView chat_msg_text;

        public ImageView chat_msg_image;

        public TextView chat_system_message;

        public ImageView recv_fail;
        public ImageView send_fail;

        public ImageView file_icon;
        public TextView file_name;
        public TextView transfer_size;
        public RoundProgressBar file_progress;

        public String jid;

        public ImageView avatar_img;

        public SendLineProgressBar send_image_progress;
        public ReceiveLineProgressBar receive_image_progress;

        public TextView participant_name;

        public ImageView chat_msg_voice;
        public TextView chat_voice_length;
        public ProgressBar sending;

        public int status;
    }
}
