/*
 * Backs a RecyclerView with one conversation's messages. The constructor and the update methods
 * load each message's full record through the helper for its type and keep the list sorted by
 * timestamp, and each row is bound to a view holder picked by a bit-flag view type. The bind
 * methods attach long-press menus, retry and resume dialogs, file controls and voice playback to
 * each row. Menu choices go to delSingleMessage or to the MessageController given to
 * setMessageontroller, and dialog choices go to it through MessageConfirm. Voice playback uses one
 * MediaPlayer and a timestamp-ordered queue of unread received voices, shared by playRecord,
 * autoPlayRecord and the voice binder. Link taps come back through onUrlClick, and several
 * handlers cast the context to ChatActivity, so the adapter must be built with that activity.
 */
package com.renlelia.qixin.ui.chat;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.OnDoubleClickListener;
import com.renlelia.qixin.R;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.providers.AppHelper;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.NewsHelper;
import com.renlelia.qixin.providers.NonTextMessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.SystemMessageHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ArchiveMessage;
import com.renlelia.qixin.service.Article;
import com.renlelia.qixin.service.BaseMessage;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.NewsMessage;
import com.renlelia.qixin.service.NonTextMessage;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.AXinVcardActivity;
import com.renlelia.qixin.ui.ImagePagerBrowserActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.ShowTextActivity;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.dialog.MessageConfirmDialog;
import com.renlelia.qixin.ui.listener.MessageController;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.NumberProgressBar;
import com.renlelia.qixin.ui.widget.SmileyUtils;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.FilenameUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.GlideUrlWithToken;
import com.renlelia.qixin.utils.JeLinkify;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        JeLinkify.OnLinkClickListener {

    private static final String TAG = ChatAdapter.class.getSimpleName();
    // 和recv、send的type配合使用
    public static final int TEXT_SEND = 1 << 0;
    public static final int TEXT_RECV = 1 << 1;
    /**
     * Combined masks: TEXT_MSG is 1|2 = 3, IMAGE_MSG is 4|8 = 12, VOICE_MSG is 16|32 = 48 and
     * FILE_MSG is 64|128 = 192. Each bind method tests holder.mViewType against the SEND bit
     * alone, so a view type without that bit is bound as received.
     */
    public static final int TEXT_MSG = TEXT_SEND | TEXT_RECV;
    public static final int MIME_IMAGE_SEND = 1 << 2;
    public static final int MIME_IMAGE_RECV = 1 << 3;
    public static final int IMAGE_MSG = MIME_IMAGE_SEND | MIME_IMAGE_RECV;
    public static final int MIME_VOICE_SEND = 1 << 4;
    public static final int MIME_VOICE_RECV = 1 << 5;
    public static final int VOICE_MSG = MIME_VOICE_SEND | MIME_VOICE_RECV;
    public static final int FILE_SEND = 1 << 6;
    public static final int FILE_RECV = 1 << 7;
    public static final int FILE_MSG = FILE_SEND | FILE_RECV;
    /**
     * SYSTEM_MSG (256) and NEWS_MSG (512) have no send or receive split; getItemViewType returns
     * them for every system or news message whatever its direction.
     */
    public static final int SYSTEM_MSG = 1 << 8;
    public static final int NEWS_MSG = 1 << 9;
    /**
     * Counts the ten single-bit view types, bits 0 through 9; the combined masks above are not
     * counted.
     */
    public static final int MESSAGE_TYPE_COUNT = 10;

    /**
     * Used as an activity throughout: several handlers cast it to ChatActivity for the layout
     * inflater, input box, sensor and transition calls, and every screen is started from it.
     */
    private Context mContext;
    private IXmppConnection mXmppConnection;
    /**
     * Rows in display order, one per adapter position. Every entry is a record fetched from its
     * helper (TextMessage, NonTextMessage, OfflineFile, SystemMessage or NewsMessage), never the
     * entry passed in. The list is re-sorted after every load so that an index here is the row's
     * position.
     */
    public List<BaseMessage> mBaseMessages = Collections
            .synchronizedList(new ArrayList<BaseMessage>());
    /**
     * Receives delete, resend, forward, pause, resume, receive and refuse requests from menus and
     * dialogs. It is used with no null test, so setMessageontroller must run before the user can
     * open any menu or dialog.
     */
    private MessageController mMessageController;
    /**
     * Direction of the bubble in mTmpImageView. It picks record_me_normal for a sent bubble or
     * record_other_normal for a received one when that bubble's animation is swapped for the still
     * drawable.
     */
    private boolean mIsSendVoice;
    /**
     * Message whose voice bubble the user tapped. Click handlers set it just before playRecord,
     * the completion listener and stopRecord clear it, and voiceAnimState compares bound messages
     * with it by reference.
     */
    private BaseMessage mVoiceMsg;
    /**
     * Queue of received voices that are not local, have mime type 2, are unread and have status 2,
     * sorted with the same comparator as the rows. autoPlayRecord plays it by index, and entries
     * leave it when played, interrupted or reloaded by updateMessage.
     */
    private List<NonTextMessage> mAutoPlayVoiceMessages = Collections
            .synchronizedList(new ArrayList<NonTextMessage>());
    /**
     * Animation of the bubble that playRecord last started, or that voiceAnimState re-attached
     * after a rebind; playRecord, stopRecord and the completion listener stop it.
     */
    private AnimationDrawable mTempAnima = null;
    /**
     * View that owns mTempAnima; it gets its still drawable back when playback ends, fails or is
     * replaced by another bubble.
     */
    private ImageView mTmpImageView = null;

    /**
     * Own nickname, used to build the default avatar on sent bubbles; it stays empty when the
     * constructor's remote call fails, because that lookup is inside the same try.
     */
    private String mMyname = "";
    private String mMyJid = "";

    /**
     * Bid of the voice autoPlayRecord is playing. The voice binder animates the bubble whose bid
     * matches while mIsVoicePlaying is true, and playRecord uses it to mark that voice read and
     * drop it from the queue when a tap interrupts auto-play.
     */
    private String currentVoiceId = "";
    /**
     * True while playback is part of the auto-play chain; the completion listener in playRecord
     * sets it before calling autoPlayRecord, and a tap in playRecord that finds it true ends the
     * chain.
     */
    private boolean mIsAutoPlay = false;
    /**
     * True from the start of an auto-played clip until it completes or fails to open; the voice
     * binder reads it with currentVoiceId to decide whether to restart a bubble's animation.
     */
    private boolean mIsVoicePlaying = false;
    /**
     * One MediaPlayer for every clip. Each start resets it first, so starting a clip ends whatever
     * was playing.
     */
    public MediaPlayer mVoicePlayer;
    private ICoreService mCoreService;
    private String mParticipant;
    /**
     * Shared by every sort of both lists so that the auto-play queue keeps the same order as the
     * rows.
     */
    private final ComparatorMessageListByTimestamp<BaseMessage> mComparator = new ComparatorMessageListByTimestamp<BaseMessage>();

    /**
     * ContextMenuDialog reports the tapped row as pos, and each switch maps pos to the index in
     * the array that was shown, so reordering an array changes which action runs. itemsText and
     * itemsResendText differ only in their third row, which matches the forward or resend choice
     * in bindTextMessageViewHolder.
     */
    int[] itemsText = {R.string.copy, R.string.delete, R.string.forward};
    int[] itemsResendText = {R.string.copy, R.string.delete, R.string.resend_message};
    int[] itemsForwardNonText = {R.string.delete, R.string.forward};
    int[] itemsDeleteNonText = {R.string.delete};
    int[] itemsResendNonText = {R.string.delete, R.string.resend_message};
    /**
     * Row 0 starts the app's softphone call and row 1 the system dialer, matching the two cases in
     * onUrlClick's call-type dialog.
     */
    int[] itemsCallTypeText = {R.string.qixin_call, R.string.sub_gsm_call};
    int[] itemsForwardFile = {R.string.delete, R.string.forward};
    int[] itemsResendFile = {R.string.delete, R.string.resend_message};

    /**
     * Set on each playRecord call: true when the animation passed in is the same object that is
     * already running, which skips starting a new clip.
     */
    private boolean mIsSameVocie;


    /**
     * Fills the list from oriList, which supplies a type string and a bid per entry; each record
     * is re-read through its type's helper, and Text, NonText, OfflineFile and System entries the
     * helper cannot find are dropped. While loading, it updates the session's send state for some
     * failed outgoing messages and queues unread received voices. Any RemoteException from
     * coreService is only logged.
     */
    public ChatAdapter(Context context, List<BaseMessage> oriList, String other, String myJid,
                       ICoreService coreService) {
        this.mContext = context;
        mParticipant = other;
        mMyJid = myJid;
        mCoreService = coreService;
        // SystemClock.currentThreadTimeMillis counts CPU time used by the calling thread, so the
        // two logged durations leave out time spent waiting on the database or the binder.
        long t = SystemClock.currentThreadTimeMillis();
        try {
            // Both remote reads share this try; if getXmppConnection throws, mMyname keeps its
            // empty default.
            mXmppConnection = mCoreService.getXmppConnection();
            mMyname = VcardHelper.getHelperInstance(mContext).getNickNameByJid(mMyJid);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        JeLog.d(TAG, "loadMessages create adapter step 1 " + (SystemClock.currentThreadTimeMillis() - t) + "ms");
        // Created once here; playRecord and autoPlayRecord reset and reuse this player for every
        // clip.
        mVoicePlayer = new MediaPlayer();
        String type;
        String id;

        for (BaseMessage e : oriList) {
            type = e.getType();
            // Type strings are compared exactly; an entry with any other type adds nothing.
            if (type.equals("Text")) {
                id = e.getBid();
                TextMessage tMessage = MessageHelper.getHelperInstance(mContext)
                        .getTextMessageById(id);
                if (tMessage != null) {
                    // Text send states 5 and 6 become 4 on the loaded object, and no helper write
                    // follows here; state 4 is what gives the bubble its fail icon and the resend
                    // row in its long-press menu.
                    if (tMessage.getSendState() == 5
                            || tMessage.getSendState() == 6) {
                        tMessage.setSendState(4);
                        // The session's send state becomes 3 only for an outgoing message whose
                        // bid equals the id SessionHelper returns for this conversation.
                        if (tMessage.getDirection() == Constant.SEND_MESSAGE
                                && tMessage.getBid().equals(
                                SessionHelper.getHelperInstance(mContext).getSessionId(other))) {
                            SessionHelper.getHelperInstance(mContext).updateSendState(other, 3);
                        }
                    }
                    mBaseMessages.add(tMessage);
                }
            } else if (type.equals("NonText")) {
                id = e.getBid();
                NonTextMessage nMessage = NonTextMessageHelper.getHelperInstance(mContext)
                        .getNonMessageById(id);
                if (nMessage != null) {
                    // 失败的消息若为会话的最后一条，则会话状态改为发送失败
                    if (nMessage.getStatus() == 6) {
                        if (nMessage.getDirection() == Constant.SEND_MESSAGE
                                && nMessage.getPacketId().equals(
                                SessionHelper.getHelperInstance(mContext).getSessionId(other))) {
                            SessionHelper.getHelperInstance(mContext).updateSendState(other, 3);
                        }
                    } else if (nMessage.getStatus() == 7) {
                        SessionHelper.getHelperInstance(mContext).updateSendState(other, 3);
                    }
                    mBaseMessages.add(nMessage);
                    // Same auto-play rule as in updateMessage and updateDataSource: a received
                    // voice, meaning not local with mime type 2, that is unread and has status 2.
                    if (nMessage.getMimeType() == 2 && !nMessage.isLocal()
                            && nMessage.isVoiceUnread()
                            && nMessage.getStatus() == 2) {
                        mAutoPlayVoiceMessages.add(nMessage);
                    }
                }
            } else if (type.equals("OfflineFile")) {
                id = e.getBid();
                OfflineFile oMessage = OfflineFileHelper.getHelperInstance(mContext)
                        .getOfflineFileById(id);
                if (oMessage != null) {
                    // An outgoing offline file with status 9 sets the session's send state to 3
                    // under the same session-id match.
                    if (oMessage.getStatus() == 9
                            && oMessage.getDirection() == Constant.SEND_MESSAGE
                            && oMessage.getBid().equals(
                            SessionHelper.getHelperInstance(mContext).getSessionId(other))) {
                        SessionHelper.getHelperInstance(mContext).updateSendState(other, 3);
                    }
                    mBaseMessages.add(oMessage);
                }
            } else if (type.equals("System")) {
                id = e.getBid();
                SystemMessage sMessage = SystemMessageHelper.getHelperInstance(mContext)
                        .getSystemMessageById(id);
                if (sMessage != null) {
                    mBaseMessages.add(sMessage);
                }
            } else if (type.equals("News")) {
                id = e.getBid();
                NewsMessage nMessage = NewsHelper.getHelperInstance(mContext)
                        .getNewsMessagesByPacketID(id);
                mBaseMessages.add(nMessage);
            }
        }
        // Sorting both lists with the same comparator keeps the queue in row order, so
        // autoPlayRecord starts from the earliest unread voice.
        Collections.sort(mBaseMessages, mComparator);

        Collections.sort(mAutoPlayVoiceMessages, mComparator);
        JeLog.d(TAG, "loadMessages create adapter step 2 " + (SystemClock.currentThreadTimeMillis() - t) + "ms");
    }

    public void setMessageontroller(MessageController controller) {
        mMessageController = controller;
    }

    /**
     * 实时更新数据
     *
     * @param dMessage
     */
    public void updateMessage(BaseMessage dMessage) {
        // Replaces one message with a fresh copy: every entry with the same bid is removed from
        // both lists, the record is re-read and re-added, and both lists are re-sorted. Nothing is
        // notified here, so the caller refreshes the view. If the helper no longer finds a Text,
        // NonText, OfflineFile or System record, that message is removed and not re-added. The new
        // copy does not take the old entry's showTimeStamp flag, unlike in updateDataSource.
        Iterator<BaseMessage> iterator = mBaseMessages.iterator();
        while (iterator.hasNext()) {
            BaseMessage e = iterator.next();
            // Removal goes through the iterator, which is how items can be dropped mid-loop
            // without a ConcurrentModificationException; every match is removed, so duplicates of
            // the bid collapse into the single reloaded copy.
            if (e.getBid().equals(dMessage.getBid())) {
                iterator.remove();
            }
        }

        // The voice leaves the queue before the reload, so a voice that has since been read or has
        // failed is not queued again; the reload below re-adds it only if it still meets the
        // auto-play rule.
        Iterator<NonTextMessage> iterator2 = mAutoPlayVoiceMessages.iterator();
        while (iterator2.hasNext()) {
            NonTextMessage e = iterator2.next();
            if (e.getBid().equals(dMessage.getBid())) {
                iterator2.remove();
            }
        }
        String type;
        String id;
        type = dMessage.getType();
        if (type.equals("Text")) {
            id = dMessage.getBid();
            TextMessage tMessage = MessageHelper.getHelperInstance(mContext)
                    .getTextMessageById(id);
            if (tMessage != null) {
                mBaseMessages.add(tMessage);
            }
        } else if (type.equals("NonText")) {
            id = dMessage.getBid();
            NonTextMessage nMessage = NonTextMessageHelper.getHelperInstance(mContext)
                    .getNonMessageById(id);
            if (nMessage != null) {
                mBaseMessages.add(nMessage);
                if (nMessage.getMimeType() == 2 && !nMessage.isLocal()
                        && nMessage.isVoiceUnread()
                        && nMessage.getStatus() == 2) {
                    mAutoPlayVoiceMessages.add(nMessage);
                }
            }
        } else if (type.equals("OfflineFile")) {
            id = dMessage.getBid();
            OfflineFile oMessage = OfflineFileHelper.getHelperInstance(mContext)
                    .getOfflineFileById(id);
            if (oMessage != null) {
                mBaseMessages.add(oMessage);
            }
        } else if (type.equals("System")) {
            id = dMessage.getBid();
            SystemMessage sMessage = SystemMessageHelper.getHelperInstance(mContext)
                    .getSystemMessageById(id);
            if (sMessage != null) {
                mBaseMessages.add(sMessage);
            }
        } else if (type.equals("News")) {
            id = dMessage.getBid();
            NewsMessage nMessage = NewsHelper.getHelperInstance(mContext)
                    .getNewsMessagesByPacketID(id);
            mBaseMessages.add(nMessage);
        }

        Collections.sort(mBaseMessages, mComparator);
        Collections.sort(mAutoPlayVoiceMessages, mComparator);
    }

    /**
     * 更新数据源
     *
     * @param list
     */
    public void updateDataSource(List<BaseMessage> list) {
        // Appends the records named in list and copies each incoming entry's showTimeStamp flag
        // onto the loaded record. Nothing already held is removed, so a bid already present would
        // be added a second time. Both lists are re-sorted at the end and the caller must notify
        // the view.
        String type;
        String id;
        boolean isShowTimeStamp;
        for (BaseMessage e : list) {
            type = e.getType();
            if (type.equals("Text")) {
                id = e.getBid();
                isShowTimeStamp = e.isShowTimeStamp();
                TextMessage tMessage = MessageHelper.getHelperInstance(mContext)
                        .getTextMessageById(id);
                if (tMessage != null) {
                    tMessage.setShowTimeStamp(isShowTimeStamp);
                    mBaseMessages.add(tMessage);
                }
            }
            if (type.equals("NonText")) {
                id = e.getBid();
                isShowTimeStamp = e.isShowTimeStamp();
                NonTextMessage nMessage = NonTextMessageHelper.getHelperInstance(mContext)
                        .getNonMessageById(id);
                if (nMessage != null) {
                    nMessage.setShowTimeStamp(isShowTimeStamp);
                    mBaseMessages.add(nMessage);

                    // 未读语音加入自动播放列表
                    if (nMessage.getMimeType() == 2 && !nMessage.isLocal()
                            && nMessage.isVoiceUnread()
                            && nMessage.getStatus() == 2) {
                        mAutoPlayVoiceMessages.add(nMessage);
                        // Clearing mIsAutoPlay means a later tap in playRecord does not treat the
                        // playback then running as part of the auto-play chain.
                        mIsAutoPlay = false;
                    }
                }
            }
            if (type.equals("OfflineFile")) {
                id = e.getBid();
                isShowTimeStamp = e.isShowTimeStamp();
                OfflineFile oMessage = OfflineFileHelper.getHelperInstance(mContext)
                        .getOfflineFileById(id);
                if (oMessage != null) {
                    oMessage.setShowTimeStamp(isShowTimeStamp);
                    mBaseMessages.add(oMessage);
                }
            }
            if (type.equals("System")) {
                id = e.getBid();
                isShowTimeStamp = e.isShowTimeStamp();
                SystemMessage sMessage = SystemMessageHelper.getHelperInstance(mContext)
                        .getSystemMessageById(id);
                if (sMessage != null) {
                    sMessage.setShowTimeStamp(isShowTimeStamp);
                    mBaseMessages.add(sMessage);
                }
            }
            if (type.equals("News")) {
                id = e.getBid();
                NewsMessage nMessage = NewsHelper.getHelperInstance(mContext)
                        .getNewsMessagesByPacketID(id);
                mBaseMessages.add(nMessage);
            }
        }
        Collections.sort(mBaseMessages, mComparator);
        Collections.sort(mAutoPlayVoiceMessages, mComparator);
    }

    /**
     * Builds the holder through ViewHolderFactory from the bit-flag view type; the bind methods
     * then read holder.mViewType to tell sent from received.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ViewHolderFactory.createViewHolder(parent, viewType);
    }

    // 获得viewType
    @Override
    public int getItemViewType(int position) {
        // Sent or received comes from isLocal(), not from the direction field. NonText mime type 1
        // maps to the image types and 2 to the voice types, so a received voice gives
        // MIME_VOICE_RECV = 32. Any other mime type, and any class not listed, gives -1.
        BaseMessage msg = mBaseMessages.get(position);
        if (msg instanceof TextMessage) {
            TextMessage text = (TextMessage) msg;
            return text.isLocal() ? TEXT_SEND : TEXT_RECV;
        } else if (msg instanceof NonTextMessage) {
            NonTextMessage nontext = (NonTextMessage) msg;
            if (nontext.getMimeType() == 1) {
                return nontext.isLocal() ? MIME_IMAGE_SEND : MIME_IMAGE_RECV;
            } else if (nontext.getMimeType() == 2) {
                return nontext.isLocal() ? MIME_VOICE_SEND : MIME_VOICE_RECV;
            }
            return -1;
        } else if (msg instanceof OfflineFile) {
            return msg.isLocal() ? FILE_SEND : FILE_RECV;
        } else if (msg instanceof SystemMessage) {
            return SYSTEM_MSG;
        } else if (msg instanceof NewsMessage) {
            return NEWS_MSG;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class rather than by the view type number; each bind method then
        // tests the SEND bit itself to choose the sent or received layout.
        BaseMessage msg = mBaseMessages.get(position);
        if (holder instanceof TextMessageViewHolder) {
            bindTextMessageViewHolder((TextMessageViewHolder) holder, msg, position);
        } else if (holder instanceof ImageMessageViewHolder) {
            bindImageMessageViewHolder((ImageMessageViewHolder) holder, msg, position);
        } else if (holder instanceof VoiceMessageViewHolder) {
            bindVoiceMessageViewHolder((VoiceMessageViewHolder) holder, msg, position);
        } else if (holder instanceof FileMessageViewHolder) {
            bindFileMessageViewHolder((FileMessageViewHolder) holder, msg, position);
        } else if (holder instanceof SystemMessageViewHolder) {
            bindSystemMessageViewHolder((SystemMessageViewHolder) holder, msg, position);
        } else if (holder instanceof NewsMessageViewHolder) {
            bindNewsMessageViewHolder((NewsMessageViewHolder) holder, msg, position);
        }
    }

    @Override
    public int getItemCount() {
        // Counts every row in mBaseMessages, including any entry added from a News lookup.
        return mBaseMessages != null ? mBaseMessages.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Defers to RecyclerView.Adapter, which returns NO_ID, so the adapter supplies no stable
        // ids.
        return super.getItemId(position);
    }

    private void performAvatarLongClick(final BaseMessageViewHolder viewHolder, final String senderId) {
        // Only for "@jeconference" peers, a long press on a received avatar puts "@" plus the
        // sender's nickname and a space into the input box. The handler returns true in every
        // case, which consumes the press so the avatar's click listener does not also fire.
        viewHolder.avatar_recv.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View v) {
                if (mParticipant.contains("@jeconference")) {
                    String name = VcardHelper.getHelperInstance(mContext).getNickNameByJid(senderId);
                    ((ChatActivity)mContext).setMessgeInputText("@" + name + " ");
                }
                return true;
            }
        });
    }

    private void performNewsItemClick(final Article article) {
        // A URL containing "#chat_redirect" has that marker replaced by "&userIdentify=" plus the
        // identify read from the connection, so "...?id=7#chat_redirect" becomes
        // "...?id=7&userIdentify=<identify>". The identify is fetched again on each tap; on
        // RemoteException the value already held in JeApplication.mIdentify is used.
        Intent intent = new Intent(mContext, WebViewActivity.class);
        if (article.getUrl().contains("#chat_redirect")) {
            try {
                JeApplication.mIdentify = mCoreService.getXmppConnection().getSystemProperty(
                        "client.oauth.userIdentify");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            intent.putExtra("url", article.getUrl().replace("#chat_redirect",
                    String.format("&userIdentify=%s", JeApplication.mIdentify)));

        } else {
            intent.putExtra("url", article.getUrl());
        }
        intent.putExtra("showTitle", "yes");
        intent.putExtra("with_share", false);
        mContext.startActivity(intent);
    }

    private void handleChatAvatarView(boolean isRecv, BaseMessageViewHolder viewHolder,
                                      String userJid, String name) {
        // Sent bubbles always get the own avatar. For received bubbles, a "@jeconference" peer
        // shows the individual sender, a "@jepublic" peer shows the public account's avatar from
        // PublicAccountHelper, and any other peer shows the conversation partner whatever userJid
        // is. In each case a default drawable built from a jid and a name goes to GlideImageLoader
        // along with the avatar URL.
        if (!isRecv) {
            String avatarUrl = VcardHelper.getHelperInstance(mContext).getAvatarUrlByJid(mMyJid);
            Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, mMyJid, mMyname);
            GlideImageLoader.loadAvaterImage(mContext, viewHolder.avatar_send, defAvaterDrawable, avatarUrl);
        } else {
            viewHolder.avatar_recv.setTag(userJid);
            if (mParticipant.contains("@jeconference")) {
                String avatarUrl = VcardHelper.getHelperInstance(mContext).getAvatarUrlByJid(userJid);
                Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, userJid, viewHolder.participant_name.getText().toString());
                GlideImageLoader.loadAvaterImage(mContext, viewHolder.avatar_recv, defAvaterDrawable, avatarUrl);
            } else if (mParticipant.contains("@jepublic")) {
                String avatarUrl = PublicAccountHelper.getHelperInstance(mContext).getAvatarUrlByJid(mParticipant);
                Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, mParticipant, "");
                GlideImageLoader.loadAvaterImage(mContext, viewHolder.avatar_recv, defAvaterDrawable, avatarUrl);
            } else {
                String avatarUrl = VcardHelper.getHelperInstance(mContext).getAvatarUrlByJid(mParticipant);
                Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, mParticipant, name);
                GlideImageLoader.loadAvaterImage(mContext, viewHolder.avatar_recv, defAvaterDrawable, avatarUrl);
            }
        }
    }

    private void handleMsgTimestamp(BaseMessage msg, BaseMessageViewHolder holder, int position) {
        // 如果比上一条时间相隔五分钟以上，就显示时间戳
        BaseMessage message;
        // The gap is measured from the row above in list order, in milliseconds, against 5 * 60 *
        // 1000 = 300000. A message 299000 ms after the previous one hides its date, one 301000 ms
        // after shows it, and exactly 300000 stays hidden because the test is strictly greater.
        // The message's showTimeStamp flag is not read here.
        if (position - 1 >= 0) {
            message = mBaseMessages.get(position - 1);
            if (msg.getTime() - message.getTime() > 5 * 60 * 1000) {
                holder.chat_msg_date.setVisibility(View.VISIBLE);
                holder.chat_msg_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext,
                        msg.getTimeStamp()));
            } else {
                holder.chat_msg_date.setVisibility(View.GONE);
            }
        } else {
            // The first row always shows its date, since nothing comes before it to measure a gap
            // against.
            holder.chat_msg_date.setVisibility(View.VISIBLE);
            holder.chat_msg_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext,
                    msg.getTimeStamp()));
        }
    }

    private void handleParticipantname(String senderId, BaseMessageViewHolder holder) {
        // 对方名字
        // 判断是PTP or PTG类型的聊天
        if (mParticipant.contains("@jeconference.")) {
            // 根据jid获取name和avaterurl
            String name = VcardHelper.getHelperInstance(mContext).getNickNameByJid(senderId);
            // The test here includes a trailing dot after "@jeconference". Such peers show the
            // sender's nickname above each bubble, or the unknown_name string when that is empty,
            // and the text actually shown becomes the name for the default avatar.
            holder.participant_name.setVisibility(View.VISIBLE);
            holder.participant_name.setText(TextUtils.isEmpty(name) ? mContext.getResources()
                    .getString(R.string.unknown_name) : name);
            handleChatAvatarView(true, holder, senderId, holder.participant_name.getText()
                    .toString());
        } else {
            // Other peers hide the name row and build the default avatar from the partner's
            // nickname, whoever sent the row.
            String name = VcardHelper.getHelperInstance(mContext).getNickNameByJid(mParticipant);
            holder.participant_name.setVisibility(View.GONE);
            handleChatAvatarView(true, holder, senderId, name);
        }
    }

    /**
     * 点击头像进入名片
     *
     * @param isRecv
     * @param holder
     * @param senderId
     * @param senderName
     */
    private void clickAvatarView(boolean isRecv, BaseMessageViewHolder holder,
                                 final String senderId, final String senderName) {
        // Received avatars: for a "@jepublic" peer a tap opens AXinVcardActivity only when the
        // bare address contains "customerservice@jepublic", and does nothing otherwise. For other
        // peers the jid is taken in this order: the sender id if present, then the partner for
        // peers without "@jeconference", then a lookup by senderName. Sent avatars always open the
        // user's own name card.
        if (isRecv) {
            holder.avatar_recv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mParticipant.contains("@jepublic")) {
                        if (StringUtils.parseBareAddress(mParticipant).
                                contains("customerservice@jepublic")) {
                            Utils.startVcard(mContext, AXinVcardActivity.class, mParticipant);
                        }
                    } else {
                        String jid = null;
                        if (!TextUtils.isEmpty(senderId)) {
                            jid = senderId;
                        } else if (!mParticipant.contains("@jeconference")) {
                            jid = mParticipant;
                        } else if (!TextUtils.isEmpty(senderName)) {
                            jid = VcardHelper.getHelperInstance(mContext).getJidByNickName(
                                    senderName);
                        }
                        // parseBareAddress drops any resource part after the slash before the
                        // comparison, so a jid with a resource suffix still counts as the user's
                        // own.
                        if (StringUtils.parseBareAddress(jid).equals(mMyJid)) {
                            Utils.startVcard(mContext, MyNameCardActivity.class, jid);
                        } else {
                            Utils.startVcard(mContext, OfficeVcardActivity.class, jid);
                        }
                    }
                }
            });
        } else {
            holder.avatar_send.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.startVcard(mContext, MyNameCardActivity.class, mMyJid);
                }
            });

        }
    }

    // 从用户界面长按删除用户记录
    public void delSingleMessage(String id, String participant, final int position) {
        // Finds the first row with this bid, removes it from the list and from local storage,
        // rewrites the session summary if that row was last, then asks the server to delete the
        // archived copy. position must be the row's index when it was bound. notifyDataSetChanged
        // runs on every call, even when no row matched.
        ArchiveMessage archiveMessage = new ArchiveMessage();
        String lastMsg = "";
        String senderName = "";
        String senderId = "";
        int sessionSendState = 0;
        // The loop breaks right after the removal, so the for-each iterator is never advanced over
        // the changed list.
        for (BaseMessage message : mBaseMessages) {
            String bid = message.getBid();
            String delMessageId = bid;
            if (bid.equals(id)) {
                mBaseMessages.remove(message);
                // BaseMessageHelper drops the general entry for this bid in this conversation; the
                // type-specific helper below drops the detailed record.
                BaseMessageHelper.getHelperInstance(mContext).delMessagesByMessageId(bid, mParticipant);
                // Archive request defaults: type "message", keep the local file, and the
                // conversation peer as "with". Offline files and news may overwrite type and
                // "with" below.
                archiveMessage.setType("message");
                archiveMessage.setDelLocalFile(false);
                archiveMessage.setWith(mParticipant);
                if (message instanceof TextMessage) {
                    MessageHelper.getHelperInstance(mContext).delMessagesByMessageId(bid);
                } else if (message instanceof NonTextMessage) {
                    // 注意，这里获取的是packetId
                    delMessageId = NonTextMessageHelper.getHelperInstance(mContext).getPacketId(bid);
                    // The packet id is read before this delete on the same bid, while the row
                    // still exists, and is what the server request uses for NonText rows.
                    NonTextMessageHelper.getHelperInstance(mContext).delMessageById(bid);
                } else if (message instanceof OfflineFile) {
                    // Offline files are archived under the file id instead of the bid, again read
                    // before the delete, with type "chatRoomSharedFile" when the participant
                    // argument contains "@jeconference" and "offlineFile" otherwise.
                    delMessageId = OfflineFileHelper.getHelperInstance(mContext)
                            .getFileidById(bid);
                    OfflineFileHelper.getHelperInstance(mContext).delMessageById(bid);
                    archiveMessage.setType(participant.contains("@jeconference") ? "chatRoomSharedFile" :
                            "offlineFile");
                } else if (message instanceof NewsMessage) {
                    NewsHelper.getHelperInstance(mContext).delNew(bid);
                    // When the peer is a known tenement id, "with" becomes the peer + "@jecorp." +
                    // the connection's service name; a RemoteException leaves the plain peer.
                    if (TenementHelper.getHelperInstance(mContext).isTenementIdExist(mParticipant)) {
                        try {
                            archiveMessage.setWith(mParticipant + "@jecorp." + mCoreService.getXmppConnection().getServiceName());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                mMessageController.setNewMsgDropLayoutStatus(false);
                // After any deletion the row now at the top is flagged to show its timestamp.
                if (mBaseMessages.size() > 0) {
                    mBaseMessages.get(0).setShowTimeStamp(true);
                }
                // 如果删除的是Last消息，则需要更新Session
                if (position == mBaseMessages.size()) {
                    // Reaching here means position equals the new size, so the deleted row was the
                    // last. With five rows, deleting position 4 leaves size 4 and row 3 becomes
                    // the session's last message. Deleting the only row gives position 0 and size
                    // 0: no row is read, and the session is updated with empty text, empty sender
                    // and send state 0.
                    if (position > 0) {
                        BaseMessage msg = mBaseMessages.get(position - 1);
                        // 注意由于是跟着Session的更改而变化，不是send就是recv，这里Direction没有handle
                        int sendState;
                        // Text send state 1 gives session state 1, state 4 gives 3, and every
                        // other value gives 2.
                        if (msg instanceof TextMessage) {
                            lastMsg = ((TextMessage) msg).getBody();
                            senderName = ((TextMessage) msg).getSenderName();
                            senderId = ((TextMessage) msg).getSenderId();
                            sendState = ((TextMessage) msg).getSendState();
                            if (sendState == 1) {
                                sessionSendState = 1;
                            } else if (sendState == 4) {
                                sessionSendState = 3;
                            } else {
                                sessionSendState = 2;
                            }
                        } else if (msg instanceof NonTextMessage) {
                            senderName = ((NonTextMessage) msg).getSenderName();
                            senderId = ((NonTextMessage) msg).getSenderId();
                            sendState = ((NonTextMessage) msg).getStatus();
                            // Only outgoing rows set a send state: statuses 3, 4, 6 and 7 give 3
                            // and the rest give 2. A received last row leaves sessionSendState at
                            // 0.
                            if (((NonTextMessage) msg).getDirection() == Constant.SEND_MESSAGE) {
                                if (sendState == 3
                                        || sendState == 4
                                        || sendState == 6
                                        || sendState == 7) {
                                    sessionSendState = 3;
                                } else {
                                    sessionSendState = 2;
                                }
                            }

                            // The summary is a bracketed label chosen by mime type, for example
                            // "[" + the picture string + "]" for type 1; a mime type not listed
                            // leaves lastMsg empty.
                            switch (((NonTextMessage) msg).getMimeType()) {
                                case 1:
                                    lastMsg = "[" + mContext.getResources().getString(R.string.picture) + "]";
                                    break;
                                case 2:
                                    lastMsg = "[" + mContext.getResources().getString(R.string.session_voice) + "]";
                                    break;
                                case 3:
                                    lastMsg = "[" + mContext.getResources().getString(R.string.session_offline) + "]";
                                    break;
                                default:
                                    break;
                            }
                        } else if (msg instanceof OfflineFile) {
                            senderName = ((OfflineFile) msg).getSenderName();
                            senderId = ((OfflineFile) msg).getSenderId();
                            lastMsg = "[" + mContext.getResources().getString(R.string.session_offline) + "]";
                            sendState = ((OfflineFile) msg).getStatus();
                            // Outgoing files with status 9, 5 or 6 give session state 3, others
                            // give 2; received files keep 0.
                            if (((OfflineFile) msg).getDirection() == Constant.SEND_MESSAGE) {
                                if (sendState == 9
                                        || sendState == 5
                                        || sendState == 6) {
                                    sessionSendState = 3;
                                } else {
                                    sessionSendState = 2;
                                }
                            }
                        } else if (msg instanceof NewsMessage) {
                            NewsMessage news = (NewsMessage) msg;
                            // A news summary is the first article's title, and the send state
                            // stays 0.
                            lastMsg = ((Article) news.getArticles().get(0)).getTitle();
                            senderId = news.getSenderId();
                            senderName = news.getSenderName();
                        }
                    }
                    // The session is keyed by the participant argument, not mParticipant; an empty
                    // argument skips the update, while local and server deletion still go ahead.
                    if (!TextUtils.isEmpty(participant)) {
                        SessionHelper.getHelperInstance(mContext).updateLastMsg(participant,
                                senderName, senderId, lastMsg, sessionSendState);
                    }
                }
                // 从服务器删除记录
                archiveMessage.setId(delMessageId);
                // The server request comes after the local deletion; a RemoteException is logged
                // and the local removal stands.
                try {
                    mCoreService.getRichMessageManager().delSingleArchiveMessage(archiveMessage);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * @param path
     * @param soundAnima
     * @param imageView
     * @param isSend
     * @param isUnread
     */
    private void playRecord(final String path, final AnimationDrawable soundAnima,
                            final ImageView imageView, final boolean isSend, final boolean isUnread) {
        // Plays the clip at path for the bubble owning soundAnima; the caller sets mVoiceMsg
        // first. If another bubble's animation is running, that bubble gets its still drawable
        // back. If the same animation object is running and the player is playing, the voice is
        // marked read and stopped instead of played again. isUnread, captured when the bubble was
        // bound, decides whether finishing this clip starts the auto-play chain.
        mIsSameVocie = false;
        if (mTempAnima != null && mTempAnima.isRunning()) {
            mTempAnima.stop();
            // Identity comparison: only the very same AnimationDrawable object counts as the same
            // voice.
            if (mTempAnima == soundAnima) {
                mIsSameVocie = true;
                if (mVoicePlayer.isPlaying()) {
                    // Sets the stored unread value for the tapped message's bid to 0 before
                    // stopping.
                    NonTextMessageHelper.getHelperInstance(mContext).updateUnread(
                            mVoiceMsg.getBid(), 0);
                    List<NonTextMessage> delList = new ArrayList<NonTextMessage>();
                    // Only the entry matching currentVoiceId is removed; collecting it first and
                    // calling removeAll after the loop avoids changing the list while iterating
                    // it.
                    for (NonTextMessage nMessage : mAutoPlayVoiceMessages) {
                        if (!TextUtils.isEmpty(currentVoiceId) && nMessage.getBid().equals(currentVoiceId)) {
                            delList.add(nMessage);
                            break;
                        }
                    }
                    if (!delList.isEmpty()) {
                        mAutoPlayVoiceMessages.removeAll(delList);
                    }
                    if (!isSend) {
                        notifyDataSetChanged();
                    }
                    mIsAutoPlay = false;
                    stopRecord();
                }
            } else {
                if (mTmpImageView != null) {
                    // mIsSendVoice still holds the old bubble's direction here, because it is
                    // overwritten only after this block, so the old bubble gets the right still
                    // drawable.
                    mTmpImageView
                            .setBackgroundResource(mIsSendVoice ? R.drawable.record_me_normal
                                    : R.drawable.record_other_normal);
                }
            }

        }

        // From here these fields describe the new bubble, which later stops, the completion
        // listener and stopRecord act on.
        mTempAnima = soundAnima;
        mTmpImageView = imageView;
        mIsSendVoice = isSend;

        // A tap while the chain is playing ends the chain: the interrupted voice in currentVoiceId
        // is marked read and dropped from the queue, and mIsVoicePlaying is cleared so that
        // rebinding stops animating it.
        if (mVoicePlayer.isPlaying() && mIsAutoPlay) {
            mIsVoicePlaying = false;
            mIsAutoPlay = false;
            NonTextMessageHelper.getHelperInstance(mContext).updateUnread(currentVoiceId, 0);
            notifyDataSetChanged();
            List<NonTextMessage> delList = new ArrayList<NonTextMessage>();
            for (NonTextMessage nMessage : mAutoPlayVoiceMessages) {
                if (!TextUtils.isEmpty(currentVoiceId) && nMessage.getBid().equals(currentVoiceId)) {
                    delList.add(nMessage);
                    break;
                }
            }
            if (!delList.isEmpty()) {
                mAutoPlayVoiceMessages.removeAll(delList);
            }
        }
        if (!mIsSameVocie) {
            try {
                soundAnima.start();
                if (mVoicePlayer == null) {
                    mVoicePlayer = new MediaPlayer();
                } else {
                    mVoicePlayer.reset();
                }
                // The message the click handler put in mVoiceMsg gets a stored unread value of 0
                // before playback; a received bubble also triggers a rebind so its row is drawn
                // again from current data.
                if (mVoiceMsg != null) {
                    NonTextMessageHelper.getHelperInstance(mContext).updateUnread(
                            mVoiceMsg.getBid(), 0);
                    if (!isSend) {
                        notifyDataSetChanged();
                    }
                }
                ((ChatActivity) mContext).registerSensorChanged();
                // setDataSource, prepare and start run on the calling thread, and prepare blocks
                // until the file is ready.
                mVoicePlayer.setDataSource(path);
                mVoicePlayer.prepare();
                mVoicePlayer.start();
                // Registered after start; it removes the finished voice from the queue and keeps
                // its index so the chain can continue with whatever slides into that slot.
                mVoicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        // Example: queue [A, B, C] and A finishes at index 0; removing it leaves
                        // [B, C], and autoPlayRecord(0) plays B. If the finished voice was not
                        // queued, beginPosition stays 0 and the chain starts from the head of the
                        // queue.
                        int beginPosition = 0;
                        List<NonTextMessage> delList = new ArrayList<NonTextMessage>();
                        for (NonTextMessage nMessage : mAutoPlayVoiceMessages) {
                            if (mVoiceMsg != null && nMessage.getBid().equals(mVoiceMsg.getBid())) {
                                beginPosition = mAutoPlayVoiceMessages.indexOf(nMessage);
                                delList.add(nMessage);
                                break;
                            }
                        }
                        if (!delList.isEmpty()) {
                            mAutoPlayVoiceMessages.removeAll(delList);
                        }
                        // Only a voice that was unread when bound continues into the queue;
                        // playing a voice that was already read stops after that one clip.
                        if (isUnread) {
                            mIsAutoPlay = true;
                            autoPlayRecord(beginPosition);
                        }
                        // Clearing mVoiceMsg makes voiceAnimState stop this bubble's animation on
                        // its next rebind.
                        mVoiceMsg = null;
                        if (mTempAnima != null ) {
                            mTempAnima.stop();
                            ((ChatActivity) mContext).unregisterSensorChanged();
                        }
                        if (mTmpImageView != null) {
                            mTmpImageView
                                    .setBackgroundResource(mIsSendVoice ? R.drawable.record_me_normal
                                            : R.drawable.record_other_normal);
                        }
                    }
                });
            } catch (IOException e) {
                // A missing or unreadable file clears mVoiceMsg, stops the animation, undoes
                // registerSensorChanged and puts back the still drawable.
                e.printStackTrace();
                mVoiceMsg = null;
                if (mTempAnima != null) {
                    mTempAnima.stop();
                    ((ChatActivity) mContext).unregisterSensorChanged();
                }
                imageView
                        .setBackgroundResource(mIsSendVoice ? R.drawable.record_me_normal
                                : R.drawable.record_other_normal);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public void autoPlayRecord(final int beginPosition) {
        // Plays the queued voice at beginPosition and, when it completes, removes it and calls
        // itself with the same index, since the next voice has moved into that slot. From [B, C]
        // at 0 it plays B, then C from [C], then the empty queue gives size - 1 = -1, 0 > -1 holds
        // and mIsAutoPlay turns false. An index past the end, including any index on an empty
        // queue, ends the chain at once.
        if (beginPosition > mAutoPlayVoiceMessages.size() - 1) {
            mIsAutoPlay = false;
        } else {
            final NonTextMessage nMessage = mAutoPlayVoiceMessages.get(beginPosition);
            currentVoiceId = nMessage.getBid();
            // mIsVoicePlaying together with currentVoiceId lets the voice binder start this
            // bubble's animation on the rebind that follows.
            mIsVoicePlaying = true;
            // The lock is the MediaPlayer object held when the method is entered.
            synchronized (mVoicePlayer) {
                try {
                    if (mVoicePlayer == null) {
                        mVoicePlayer = new MediaPlayer();
                    } else {
                        mVoicePlayer.reset();
                    }
                    if (nMessage != null) {
                        NonTextMessageHelper.getHelperInstance(mContext).updateUnread(
                                nMessage.getBid(), 0);
                        notifyDataSetChanged();
                    }
                    ((ChatActivity) mContext).registerSensorChanged();
                    mVoicePlayer.setDataSource(nMessage.getFilepath());
                    mVoicePlayer.prepare();
                    mVoicePlayer.start();
                    mVoicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer arg0) {
                            // Removal is by object, not index, so it still removes the right entry
                            // if the queue changed during playback.
                            mAutoPlayVoiceMessages.remove(nMessage);
                            mIsVoicePlaying = false;
                            notifyDataSetChanged();
                            autoPlayRecord(beginPosition);
                        }
                    });
                } catch (IOException e) {
                    // A file that cannot be opened ends the chain here: no completion callback
                    // follows, so autoPlayRecord is not called again from this clip.
                    e.printStackTrace();
                    mIsVoicePlaying = false;
                    notifyDataSetChanged();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public boolean voiceAnimState(BaseMessage voiceSend, ImageView voiceImg, boolean isSend) {
        // Called while binding a voice bubble, right after its background was set to the animation
        // resource. Returns true when the caller should show the still drawable instead: the
        // background is missing or not an AnimationDrawable, or a reused view's animation is
        // running for a message other than mVoiceMsg. When the bubble holds mVoiceMsg and is idle,
        // it restarts the animation and points mTempAnima and mTmpImageView at this view so later
        // stops reach the visible bubble. All other cases return false and leave the animation
        // unstarted.
        AnimationDrawable anim;
        try {
            anim = (AnimationDrawable) voiceImg.getBackground();
            if (anim == null) {
                return true;
            }
        } catch (ClassCastException e) {
            return true;
        }
        if (anim != null && mVoiceMsg != voiceSend && anim.isRunning()) {
            anim.stop();
            return true;
        } else if (anim != null && mVoiceMsg == voiceSend && !anim.isRunning()) {
            mTempAnima = anim;
            mTmpImageView = voiceImg;
            mTempAnima.start();
        }
        return false;
    }

    public void stopRecord() {
        ((ChatActivity) mContext).unregisterSensorChanged();
        // Clearing mVoiceMsg first stops a rebind from restarting this bubble's animation. The
        // player is stopped, not reset; the next play resets it before use.
        mVoiceMsg = null;
        if (mVoicePlayer != null && mVoicePlayer.isPlaying()) {
            mVoicePlayer.stop();
        }
        if (mTempAnima != null && mTempAnima.isRunning()) {
            mTempAnima.stop();
        }
        if (mTmpImageView != null) {
            mTmpImageView.setBackgroundResource(mIsSendVoice ? R.drawable.record_me_normal
                    : R.drawable.record_other_normal);
        }
    }

    /**
     * Bind TEXT_SEND and TEXT_RECV type
     *
     * @param holder
     * @param msg
     * @param position
     */
    public void bindTextMessageViewHolder(final TextMessageViewHolder holder, final BaseMessage msg, final int position) {
        // Listeners are attached on every bind because holders are reused, and each captures msg
        // and position as they are at this bind. A double tap, as OnDoubleClickListener reports
        // it, opens the full body in ShowTextActivity.
        holder.chat_msg_text.setOnClickListener(new OnDoubleClickListener() {

            @Override
            public void onDouble(final View arg0) {
                Intent intent = new Intent(mContext, ShowTextActivity.class);
                intent.putExtra("show_text", ((TextMessage) msg).getBody());
                mContext.startActivity(intent);
            }
        });
        holder.chat_msg_text.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View arg0) {
                ContextMenuDialog dialog;
                // State 4 puts resend as the third row; any other state puts forward there.
                if (((TextMessage) msg).getSendState() == 4) {
                    dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(
                            R.string.contexual_menu), itemsResendText, 1);
                } else {
                    dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(
                            R.string.contexual_menu), itemsText, 1);
                }
                dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void clickItem(int pos, int itemId) {
                        switch (pos) {
                            case 0:
                                // Copy runs only from Honeycomb on, where ClipData and
                                // setPrimaryClip exist; on older versions this row does nothing.
                                if (AndroidVersion.isHoneycombOrHigher()) {
                                    try {
                                        ClipboardManager clipboard = (ClipboardManager) mContext
                                                .getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setPrimaryClip(ClipData.newPlainText(null,
                                                ((TextMessage) msg).getBody()));
                                        Toast.makeText(mContext, R.string.copy_in_clipBroad,
                                                Toast.LENGTH_SHORT).show();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case 1:
                                // Deletion passes the participant stored on the message, which
                                // decides whether the session summary is updated.
                                delSingleMessage(((TextMessage) msg).getBid(),
                                        ((TextMessage) msg).getParticipant(), position);
                                break;
                            case 2:
                                // Resend removes the failed row through the controller, then sends
                                // the same body again.
                                if (((TextMessage) msg).getSendState() == 4) {
                                    mMessageController.delMessage(((TextMessage) msg).getBid());
                                    mMessageController.resendMessage(((TextMessage) msg).getBody());
                                } else {
                                    // forwardMessage gets 1 for text; the image, voice and file
                                    // bubbles pass 3, 2 and 5.
                                    mMessageController.forwardMessage((TextMessage) msg, 1);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                dialog.show();
                return true;
            }
        });
        // Sent layout when the view type has the TEXT_SEND bit (1); TEXT_RECV is 2, so received
        // text falls to the else branch.
        if ((holder.mViewType & TEXT_SEND) != 0) {
            TextMessage txtSend = (TextMessage) msg;
            // 显示text内容
            holder.chat_msg_text.setText(SmileyUtils.parseSmileySpans(mContext, txtSend.getBody(),
                    38));

            // 头像
            handleChatAvatarView(false, holder, mMyJid, mMyname);
            // 点击头像进入名片
            clickAvatarView(false, holder, txtSend.getSenderId(), txtSend.getSenderName());

            // 处理url链接
            JeLinkify.addLinks(holder.chat_msg_text, 5);
            // setListener is called on the class, so link taps go to whichever adapter bound a
            // text bubble last, and onUrlClick here handles them.
            JeLinkify.setListener(this);

            handleMsgTimestamp(txtSend, holder, position);
            // Both indicators are hidden first because the holder may still show another message's
            // state.
            holder.send_fail.setVisibility(View.GONE);
            holder.sending.setVisibility(View.GONE);

            // States 4, 5 and 6 show the fail icon; its tap opens a confirmation of type
            // "resend_msg", which MessageConfirm turns into delMessage plus resendMessage.
            if (txtSend.getSendState() == 4
                    || txtSend.getSendState() == 5
                    || txtSend.getSendState() == 6) {
                holder.send_fail.setVisibility(View.VISIBLE);
                holder.send_fail.setTag(txtSend);
                holder.send_fail.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v1) {
                        // The message is read from the tag set just above at tap time and handed
                        // to the dialog, which passes it back to MessageConfirm.
                        TextMessage txtSend = (TextMessage) v1.getTag();
                        MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, txtSend);
                        String title = mContext.getResources().getText(R.string.resend_message)
                                .toString();
                        String msg = mContext.getResources().getText(R.string.resend_message_content)
                                .toString();
                        dialog.setTitle(title);
                        dialog.setTip(msg);
                        dialog.setType("resend_msg");
                        dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                        dialog.show();

                    }
                });
            } else {
                // State 3 shows no indicator; any other state not handled above shows the sending
                // spinner.
                if (txtSend.getSendState() != 3) {
                    holder.sending.setVisibility(View.VISIBLE);
                    holder.sending.setTag(txtSend);
                } else {
                    holder.send_fail.setVisibility(View.GONE);
                    holder.sending.setVisibility(View.GONE);
                }
            }

        } else {
            TextMessage txtRecv = (TextMessage) msg;
            // Received text also shows the sender name and avatar, opens a name card on tap and
            // inserts an @ mention on long press.
            handleParticipantname(txtRecv.getSenderId(), holder);
            clickAvatarView(true, holder, txtRecv.getSenderId(), txtRecv.getSenderName());
            performAvatarLongClick(holder, txtRecv.getSenderId());

            holder.chat_msg_text.setText(SmileyUtils.parseSmileySpans(mContext, txtRecv.getBody(),
                    38));
            // 处理url链接
            JeLinkify.addLinks(holder.chat_msg_text, 5);
            JeLinkify.setListener(this);

            handleMsgTimestamp(txtRecv, holder, position);

        }
    }

    /**
     * Bind IMAGE_SEND and IMAGE_RECV type
     *
     * @param holder
     * @param msg
     * @param position
     */
    public void bindImageMessageViewHolder(final ImageMessageViewHolder holder, final BaseMessage msg, final int position) {
        // Sent images: progress is the fractional getProgress() times 100, cut down by the int
        // cast, so 0.456 becomes 45.
        if ((holder.mViewType & MIME_IMAGE_SEND) != 0) {
            NonTextMessage imgSend = (NonTextMessage) msg;
            int progress = (int) (imgSend.getProgress() * 100);
            Bitmap bmpSend = null;
            // handle头像
            handleChatAvatarView(false, holder, mMyJid, mMyname);

            // 点击头像进入名片
            clickAvatarView(false, holder, imgSend.getSenderId(), imgSend.getSenderName());
            holder.send_image_progress.setProgress(progress);
            holder.send_image_progress.setTag(imgSend);
            holder.send_image_progress.execute();
            holder.send_image_progress.setTransferError(false, false);
            holder.send_fail.setTag(imgSend);
            // Rows whose direction is Constant.SYN_MESSAGE build a thumbnail only once status is
            // 2; before that a mask is shown when progress is 0 and bmpSend stays null. Other rows
            // always build a thumbnail with the argument 150, fall back to a default picture, and
            // show the masked version when BitmapUtil returns one.
            if (imgSend.getDirection() == Constant.SYN_MESSAGE) {
                if (progress == 0) {
                    holder.send_image_progress.setBitmap(DefaultResourceFactorys.DefaultBitmapFactory
                            .getDefaultBmpMask(holder.send_image_progress.getContext()));
                }
                if (imgSend.getStatus() == 2) {
                    bmpSend = BitmapUtil.getThumbnail(mContext, imgSend.getFilepath(),
                            FilenameUtils.getName(imgSend.getFilepath()), 150);
                    if (bmpSend == null) {
                        bmpSend = DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPic(mContext);
                    }
                }
            } else {
                bmpSend = BitmapUtil.getThumbnail(mContext, imgSend.getFilepath(),
                        FilenameUtils.getName(imgSend.getFilepath()), 150);
                if (bmpSend == null) {
                    bmpSend = DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPic(mContext);
                }
                Bitmap maskBmp = BitmapUtil.getThumbnail(mContext, imgSend.getFilepath(),
                        FilenameUtils.getName(imgSend.getFilepath()), bmpSend);
                holder.send_image_progress.setBitmap((null == maskBmp) ? bmpSend : maskBmp);
            }
            // A tap opens the image browser for this bid only when the file exists and, for a
            // SYN_MESSAGE row, status is 2; otherwise it shows the image_not_exists toast.
            holder.send_image_progress.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View arg0) {
                    NonTextMessage imgSend = (NonTextMessage) arg0.getTag();
                    String path = imgSend.getFilepath();
                    if (imgSend.getDirection() == Constant.SYN_MESSAGE
                            && imgSend.getStatus() != 2) {
                        Toast.makeText(mContext,
                                mContext.getResources().getString(R.string.image_not_exists),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        File file = new File(path);
                        if (!file.exists()) {
                            Toast.makeText(mContext,
                                    mContext.getResources().getString(R.string.image_not_exists),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(mContext, ImagePagerBrowserActivity.class);
                            intent.putExtra("participant", mParticipant);
                            intent.putExtra("image_id", imgSend.getBid());
                            mContext.startActivity(intent);
                            ((ChatActivity) mContext).overridePendingTransition(R.anim.zoom_enter,
                                    0);
                        }
                    }
                }
            });
            // Status 2 marks the bubble as sent, shows the plain thumbnail over any mask set above
            // and hides both indicators.
            if (imgSend.getStatus() == 2) {
                holder.send_image_progress.setSendCompleteStatus(true);// 发送完成
                holder.send_image_progress.setBitmap(bmpSend);
                holder.send_fail.setVisibility(View.GONE);
                holder.sending.setVisibility(View.GONE);
            } else if (imgSend.getStatus() == 3
                    || imgSend.getStatus() == 6) {
                // Statuses 3 and 6 show the fail icon. A row that is not SYN_MESSAGE keeps its
                // thumbnail and offers resend ("resend_nontext"); a SYN_MESSAGE row shows the
                // default picture and offers to receive again ("resume_nontext").
                if (imgSend.getDirection() != Constant.SYN_MESSAGE) {
                    // 点击进入处理界面
                    holder.send_fail.setVisibility(View.VISIBLE);
                    holder.sending.setVisibility(View.GONE);
                    holder.send_image_progress.setTransferError(true, false);
                    holder.send_image_progress.setBitmap(bmpSend);
                    holder.send_fail.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View arg0) {
                            NonTextMessage nonTextMsgSend = (NonTextMessage) arg0.getTag();
                            MessageConfirmDialog dialog = new MessageConfirmDialog(mContext,
                                    nonTextMsgSend);
                            String title = mContext.getResources()
                                    .getText(R.string.resend_message).toString();
                            String msg = mContext.getResources()
                                    .getText(R.string.resend_message_content).toString();
                            dialog.setTitle(title);
                            dialog.setTip(msg);
                            dialog.setType("resend_nontext");
                            dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                            dialog.show();

                        }
                    });
                } else {
                    holder.send_image_progress.setBitmap(DefaultResourceFactorys.DefaultBitmapFactory
                            .getDefaultPic(holder.send_image_progress.getContext()));
                    holder.send_fail.setVisibility(View.VISIBLE);
                    holder.sending.setVisibility(View.GONE);
                    holder.send_image_progress.setTransferError(true, false);
                    holder.send_fail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View arg0) {
                            NonTextMessage nonTextMsgSend = (NonTextMessage) arg0.getTag();
                            MessageConfirmDialog dialog = new MessageConfirmDialog(mContext,
                                    nonTextMsgSend);
                            String title = mContext.getResources().getText(R.string.rerev_message)
                                    .toString();
                            String msg = mContext.getResources()
                                    .getText(R.string.syn_message_content).toString();
                            dialog.setTitle(title);
                            dialog.setTip(msg);
                            dialog.setType("resume_nontext");
                            dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                            dialog.show();
                        }
                    });
                }
            } else {
                // Any other status is shown as in progress: spinner on, fail icon off.
                holder.send_fail.setVisibility(View.GONE);
                holder.sending.setVisibility(View.VISIBLE);
            }
            // Long press is attached only for statuses 2, 3 and 6; otherwise the listener is
            // cleared so a reused view keeps no menu bound to another message.
            if (imgSend.getStatus() == 3
                    || imgSend.getStatus() == 6
                    || imgSend.getStatus() == 2) {
                holder.send_image_progress.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(final View arg0) {
                        NonTextMessage imgSend = (NonTextMessage) arg0.getTag();
                        ContextMenuDialog dialog;
                        // A failed row that is not SYN_MESSAGE gets delete and resend; a failed
                        // SYN_MESSAGE row and a sent one get delete and forward.
                        if (imgSend.getStatus() == 3
                                || imgSend.getStatus() == 6) {
                            if (imgSend.getDirection() == Constant.SYN_MESSAGE) {

                                dialog = new ContextMenuDialog(mContext, mContext.getResources()
                                        .getString(R.string.contexual_menu), itemsForwardNonText, 1);
                            } else {
                                dialog = new ContextMenuDialog(mContext, mContext.getResources()
                                        .getString(R.string.contexual_menu), itemsResendNonText, 1);
                            }
                        } else {
                            dialog = new ContextMenuDialog(mContext, mContext.getResources()
                                    .getString(R.string.contexual_menu), itemsForwardNonText, 1);
                        }
                        dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                            @Override
                            public void clickItem(final int pos, final int itemId) {
                                switch (pos) {
                                    case 0:
                                        delSingleMessage(imgSend.getBid(),
                                                imgSend.getParticipant(), position);
                                        break;
                                    case 1:
                                        // Row 1 repeats the menu's test, so it resends exactly
                                        // when the menu showed resend and forwards with code 3
                                        // otherwise.
                                        if ((imgSend.getStatus() == 3
                                                || imgSend.getStatus() == 6)
                                                && imgSend.getDirection() != Constant.SYN_MESSAGE) {
                                            mMessageController.delNonTextMessage(imgSend.getBid());
                                            mMessageController
                                                    .resendNonTextMessage(imgSend, imgSend.getMimeType());
                                        } else {
                                            mMessageController.forwardMessage(imgSend, 3);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        dialog.show();
                        return true;
                    }
                });
            } else {
                holder.send_image_progress.setOnLongClickListener(null);
            }
            handleMsgTimestamp(imgSend, holder, position);
        } else {
            NonTextMessage imgRecv = (NonTextMessage) msg;
            // Received images use the same progress arithmetic, and the GIF flag is taken from the
            // file path on each bind.
            int progress = (int) (imgRecv.getProgress() * 100);
            handleParticipantname(imgRecv.getSenderId(), holder);
            clickAvatarView(true, holder, imgRecv.getSenderId(), imgRecv.getSenderName());
            performAvatarLongClick(holder, imgRecv.getSenderId());

            holder.receive_image_progress.setProgress(progress);
            holder.receive_image_progress.setTag(imgRecv);
            holder.receive_image_progress.execute();
            holder.receive_image_progress.setGifFlag(BitmapUtil.isGif(imgRecv.getFilepath()));
            holder.recv_fail.setTag(imgRecv);
            // Status 2 shows the thumbnail, or a default picture if none can be made, and opens
            // the browser on tap.
            if (imgRecv.getStatus() == 2) {
                Bitmap bmpRecv = BitmapUtil.getThumbnail(mContext, imgRecv.getFilepath(), new File(
                        imgRecv.getFilepath()).getName(), 150);
                if (bmpRecv == null) {
                    bmpRecv = DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPic(mContext);
                }
                holder.recv_fail.setVisibility(View.GONE);
                holder.sending.setVisibility(View.GONE);
                holder.receive_image_progress.setBitmap(bmpRecv);
                holder.receive_image_progress.setRevCompleteStatus(true);// 接收完成

                holder.receive_image_progress.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {
                        NonTextMessage imgRecv = (NonTextMessage) arg0.getTag();
                        String path = imgRecv.getFilepath();
                        // Status is re-read from the tagged message at tap time. Other statuses
                        // never attach this listener, but a reused view may keep one from an
                        // earlier bind, and for a row not at status 2 it only shows the
                        // image_not_exists toast.
                        if (imgRecv.getStatus() != 2) {
                            Toast.makeText(mContext,
                                    mContext.getResources().getString(R.string.image_not_exists),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            File file = new File(path);
                            if (!file.exists()) {
                                Toast.makeText(
                                        mContext,
                                        mContext.getResources().getString(R.string.image_not_exists),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent(mContext,
                                        ImagePagerBrowserActivity.class);
                                intent.putExtra("participant", mParticipant);

                                intent.putExtra("image_id", imgRecv.getBid());
                                mContext.startActivity(intent);
                                ((ChatActivity) mContext).overridePendingTransition(
                                        R.anim.zoom_enter, 0);
                            }
                        }
                    }
                });
            } else if (imgRecv.getStatus() == 3
                    || imgRecv.getStatus() == 6) {
                // Statuses 3 and 6 show the fail icon with the default picture; tapping it asks to
                // receive again ("resume_nontext").
                holder.recv_fail.setVisibility(View.VISIBLE);
                holder.receive_image_progress.setNeed2ResumeRecv(false);
                holder.sending.setVisibility(View.GONE);
                holder.receive_image_progress.setBitmap(DefaultResourceFactorys.DefaultBitmapFactory
                        .getDefaultPic(holder.receive_image_progress.getContext()));
                holder.recv_fail.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {
                        NonTextMessage nonTextMsgSend = (NonTextMessage) arg0.getTag();
                        MessageConfirmDialog dialog = new MessageConfirmDialog(mContext,
                                nonTextMsgSend);
                        String title = mContext.getResources().getText(R.string.rerev_message)
                                .toString();
                        String msg = mContext.getResources()
                                .getText(R.string.rerev_message_content).toString();
                        dialog.setTitle(title);
                        dialog.setTip(msg);
                        dialog.setType("resume_nontext");
                        dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                        dialog.show();
                    }
                });
            } else {
                // Statuses 4 and 9 show the transfer-error state with no retry icon; every other
                // status is shown as receiving, with a mask and the spinner.
                if ((imgRecv.getStatus() == 4 || imgRecv.getStatus() == 9)) {
                    holder.recv_fail.setVisibility(View.GONE);
                    holder.receive_image_progress.setTransferError(true);
                    holder.sending.setVisibility(View.GONE);
                    holder.receive_image_progress.setBitmap(DefaultResourceFactorys.DefaultBitmapFactory
                            .getDefaultPic(holder.receive_image_progress.getContext()));
                } else {
                    holder.recv_fail.setVisibility(View.GONE);
                    holder.sending.setVisibility(View.VISIBLE);
                    holder.receive_image_progress.setRevCompleteStatus(false);
                    holder.receive_image_progress.setBitmap(DefaultResourceFactorys.DefaultBitmapFactory
                            .getDefaultBmpMask(holder.receive_image_progress.getContext()));
                }
            }

            // As for sent images, long press is only for statuses 2, 3 and 6 and is cleared
            // otherwise.
            if (imgRecv.getStatus() == 3
                    || imgRecv.getStatus() == 6
                    || imgRecv.getStatus() == 2) {
                holder.receive_image_progress
                        .setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(final View arg0) {
                                NonTextMessage imgRecv = (NonTextMessage) arg0.getTag();
                                ContextMenuDialog dialog;
                                // Status 2 offers delete and forward; a failed image offers delete
                                // only, so row 1 cannot be picked from that menu.
                                if (imgRecv.getStatus() == 2) {
                                    dialog = new ContextMenuDialog(mContext, mContext.getResources()
                                            .getString(R.string.contexual_menu),
                                            itemsForwardNonText, 1);
                                } else {
                                    dialog = new ContextMenuDialog(mContext, mContext.getResources()
                                            .getString(R.string.contexual_menu), itemsDeleteNonText,
                                            1);
                                }

                                dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                                    @Override
                                    public void clickItem(final int pos, final int itemId) {
                                        switch (pos) {
                                            case 0:
                                                delSingleMessage(imgRecv.getBid(),
                                                        imgRecv.getParticipant(), position);
                                                break;
                                            case 1:
                                                mMessageController.forwardMessage(imgRecv, 3);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                dialog.show();
                                return true;
                            }
                        });
            } else {
                holder.receive_image_progress.setOnLongClickListener(null);
            }
            handleMsgTimestamp(imgRecv, holder, position);
        }
    }

    public void bindVoiceMessageViewHolder(final VoiceMessageViewHolder holder, final BaseMessage msg, final int position) {
        if ((holder.mViewType & MIME_VOICE_SEND) != 0) {
            final NonTextMessage voiceSend = (NonTextMessage) msg;
            // handle头像
            handleChatAvatarView(false, holder, mMyJid, mMyname);
            // 点击头像进入名片
            clickAvatarView(false, holder, voiceSend.getSenderId(), voiceSend.getSenderName());
            // Sent voices: the length in milliseconds is shown in whole seconds followed by a
            // double-quote mark, so 3700 becomes 3700 / 1000 = 3 by integer division.
            long len = voiceSend.getVoiceLength();
            holder.chat_voice_length.setText(len / 1000 + "\"");
            holder.balloon.setTag(voiceSend);
            holder.chat_msg_voice.setTag(voiceSend);
            // The spinner starts visible and the fail icon hidden; the status checks below switch
            // them.
            holder.sending.setVisibility(View.VISIBLE);
            holder.send_fail.setTag(voiceSend);
            holder.send_fail.setVisibility(View.GONE);
            holder.balloon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    NonTextMessage voiceSend = (NonTextMessage) arg0.getTag();
                    String path = voiceSend.getFilepath();
                    File file = new File(path);
                    if (!file.exists()) {
                        Toast.makeText(
                                mContext,
                                mContext.getResources().getString(
                                        R.string.record_file_not_exists), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // mVoiceMsg is set before playRecord so the clip's stored unread value is
                        // cleared and voiceAnimState can find this bubble on rebind. The animation
                        // resource is set again so that getBackground returns an AnimationDrawable
                        // to pass in. isUnread is false, so a sent voice never starts auto-play.
                        mVoiceMsg = voiceSend;
                        holder.chat_msg_voice.setBackgroundResource(R.anim.send_voice);
                        playRecord(path, (AnimationDrawable) holder.chat_msg_voice.getBackground(),
                                holder.chat_msg_voice, true, false);
                    }
                }
            });

            // Every bind puts the animation back as the background; voiceAnimState then swaps in
            // the still drawable when this bubble should not animate.
            holder.chat_msg_voice.setBackgroundResource(R.anim.send_voice);
            if (voiceAnimState(voiceSend, holder.chat_msg_voice, true)) {
                holder.chat_msg_voice.setBackgroundResource(R.drawable.record_me_normal);
            }
            // Status 2 only hides the spinner; statuses 3 and 6 also show the fail icon, whose tap
            // offers resend through "resend_nontext". Any other status keeps the spinner.
            if (voiceSend.getStatus() == 2) {
                holder.sending.setVisibility(View.GONE);
            } else if (voiceSend.getStatus() == 3
                    || voiceSend.getStatus() == 6) {
                holder.sending.setVisibility(View.GONE);
                holder.send_fail.setVisibility(View.VISIBLE);
                holder.send_fail.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {
                        NonTextMessage nonTextMsgSend = (NonTextMessage) arg0.getTag();
                        MessageConfirmDialog dialog = new MessageConfirmDialog(mContext,
                                nonTextMsgSend);
                        String title = mContext.getResources().getText(R.string.resend_message)
                                .toString();
                        String msg = mContext.getResources()
                                .getText(R.string.resend_message_content).toString();
                        dialog.setTitle(title);
                        dialog.setTip(msg);
                        dialog.setType("resend_nontext");
                        dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                        dialog.show();
                    }
                });
            }
            holder.balloon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View arg0) {
                    final NonTextMessage voiceSend = (NonTextMessage) arg0.getTag();
                    ContextMenuDialog dialog;
                    // Only status 3 gets resend in the long-press menu; status 6 shows the fail
                    // icon above, but its menu has delete only.
                    if (voiceSend.getStatus() == 3) {
                        dialog = new ContextMenuDialog(mContext, mContext.getResources()
                                .getString(R.string.contexual_menu), itemsResendNonText, 1);
                    } else {
                        dialog = new ContextMenuDialog(mContext, mContext.getResources()
                                .getString(R.string.contexual_menu), itemsDeleteNonText, 1);
                    }
                    dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                        @Override
                        public void clickItem(final int pos, final int itemId) {
                            switch (pos) {
                                case 0:
                                    delSingleMessage(voiceSend.getBid(),
                                            voiceSend.getParticipant(), position);
                                    break;
                                case 1:
                                    if (voiceSend.getStatus() == 3) {
                                        mMessageController.delNonTextMessage(voiceSend.getBid());
                                        mMessageController.resendNonTextMessage(voiceSend,
                                                voiceSend.getMimeType());
                                    } else {
                                        mMessageController.forwardMessage(voiceSend, 2);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    dialog.show();

                    return true;
                }
            });
            handleMsgTimestamp(voiceSend, holder, position);
        } else {
            final NonTextMessage voiceRecv = (NonTextMessage) msg;
            boolean isVoiceUnread;
            // The unread dot comes from the helper's stored value for the packet id, read at bind
            // time, where 1 counts as unread; the flag on the loaded message is not used.
            if (NonTextMessageHelper.getHelperInstance(mContext).getUnread(
                    voiceRecv.getPacketId()) == 1) {
                isVoiceUnread = true;
            } else {
                isVoiceUnread = false;
            }
            holder.unread.setVisibility(isVoiceUnread ? View.VISIBLE : View.GONE);
            handleParticipantname(voiceRecv.getSenderId(), holder);
            clickAvatarView(true, holder, voiceRecv.getSenderId(), voiceRecv.getSenderName());
            performAvatarLongClick(holder, voiceRecv.getSenderId());

            holder.balloon.setTag(voiceRecv);
            holder.chat_msg_voice.setTag(voiceRecv);
            // Cleared first; only status 2 fills in the length.
            holder.chat_voice_length.setText("");
            holder.chat_msg_voice.setBackgroundResource(R.anim.receive_voice);
            if (voiceAnimState(voiceRecv, holder.chat_msg_voice, false)) {
                holder.chat_msg_voice.setBackgroundResource(R.drawable.record_other_normal);
            }
            // Status 1 has no playable file yet, so a tap only shows the record_file_not_exists
            // toast.
            if (voiceRecv.getStatus() == 1) {
                holder.chat_voice_length.setText("");
                holder.balloon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {
                        Toast.makeText(
                                mContext,
                                mContext.getResources().getString(
                                        R.string.record_file_not_exists), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            } else if (voiceRecv.getStatus() == 3
                    || voiceRecv.getStatus() == 6) {
                // Statuses 3 and 6 show the voice_fail drawable and attach no click listener.
                holder.chat_voice_length.setText("");
                holder.chat_msg_voice.setBackgroundResource(R.drawable.voice_fail);
            } else if (voiceRecv.getStatus() == 2) {
                long len = voiceRecv.getVoiceLength();
                holder.chat_voice_length.setText(len / 1000 + "\"");
                // While auto-play is on this voice, the rebind restarts the animation on the new
                // background.
                if (!TextUtils.isEmpty(currentVoiceId) && currentVoiceId.equals(voiceRecv.getBid())
                        && mIsVoicePlaying) {
                    holder.chat_msg_voice.setBackgroundResource(R.anim.receive_voice);
                    AnimationDrawable anim = (AnimationDrawable) holder.chat_msg_voice.getBackground();
                    anim.start();
                } else {
                    holder.chat_msg_voice.setBackgroundResource(R.anim.receive_voice);
                }
                // The unread flag from bind time goes to playRecord, which uses it to decide
                // whether finishing this clip starts the auto-play chain.
                final boolean TmpUnread = isVoiceUnread;
                holder.balloon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View arg0) {
                        // Records an analytics event for each tap before the file check.
                        MobclickAgent.onEvent(arg0.getContext(), "mVoicemsg");
                        NonTextMessage voiceRecv = (NonTextMessage) arg0.getTag();
                        String path = voiceRecv.getFilepath();
                        File file = new File(path);
                        if (!file.exists()) {
                            Toast.makeText(
                                    mContext,
                                    mContext.getResources().getString(
                                            R.string.record_file_not_exists), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            mVoiceMsg = voiceRecv;
                            holder.chat_msg_voice.setBackgroundResource(R.anim.receive_voice);
                            playRecord(path,
                                    (AnimationDrawable) holder.chat_msg_voice.getBackground(),
                                    holder.chat_msg_voice, false, TmpUnread);

                        }
                    }
                });
            }
            holder.balloon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View arg0) {
                    final NonTextMessage voiceRecv = (NonTextMessage) arg0.getTag();
                    // The menu has a single delete row, whatever the voice's status.
                    ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext
                            .getResources().getString(R.string.contexual_menu), itemsDeleteNonText,
                            1);
                    dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                        @Override
                        public void clickItem(final int pos, final int itemId) {
                            switch (pos) {
                                case 0:
                                    delSingleMessage(voiceRecv.getBid(),
                                            voiceRecv.getParticipant(), position);
                                    break;
                                case 1:
                                    mMessageController.forwardMessage(voiceRecv, 2);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    dialog.show();
                    return true;
                }
            });
            handleMsgTimestamp(voiceRecv, holder, position);
        }

    }

    public void bindFileMessageViewHolder(final FileMessageViewHolder holder,
                                          final BaseMessage msg, final int position) {
        // Rows here have isLocal() true, yet several branches still test for direction SYN_MESSAGE
        // or RECV_MESSAGE and then offer receiving rather than sending. Each status branch sets
        // the controls it needs because holders are reused.
        if ((holder.mViewType & FILE_SEND) != 0) {
            final OfflineFile fileSend = (OfflineFile) msg;
            // 头像
            handleChatAvatarView(false, holder, mMyJid, mMyname);
            // 点击头像进入名片
            clickAvatarView(false, holder, fileSend.getSenderId(), fileSend.getSenderName());
            holder.file_name.setText(fileSend.getFilename());
            holder.file_icon.setBackgroundResource(FileManageUtil.matchFileIconID(mContext,
                    fileSend.getFilename()));
            // Progress is getProgress() times 100 cut to an int, so 0.999 becomes 99; the progress
            // text stays hidden.
            int progress = (int) (fileSend.getProgress() * 100);
            long size1 = fileSend.getFilesize();
            holder.transfer_size.setText(FileManageUtil.convertSize(size1));
            holder.custom_progress.setProgress(progress);
            holder.custom_progress
                    .setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
            holder.cancelUpload.setTag(fileSend);
            holder.downLoadFile.setTag(fileSend);
            holder.file_icon.setVisibility(View.VISIBLE); // 得确保运行时是可以显示的
            // The balloon's tag is the file path, while cancelUpload, downLoadFile and send_fail
            // carry the message; each click handler reads the tag of its own view.
            holder.balloon.setTag(fileSend.getFilepath());
            holder.send_fail.setVisibility(View.GONE);
            holder.send_fail.setTag(fileSend);

            // Status 3 shows progress and a cancel button whose dialog type is "cancel_transfer";
            // balloon clicks and long presses are removed.
            if (fileSend.getStatus() == 3) {
                holder.downLoadFile.setVisibility(View.GONE);
                holder.custom_progress.setVisibility(View.VISIBLE);
                holder.openFile.setVisibility(View.GONE);
                holder.cancelUpload.setVisibility(View.VISIBLE);
                holder.sendFileFail.setVisibility(View.GONE);
                holder.balloon.setOnLongClickListener(null);
                holder.transfer_size.setText(FileManageUtil.convertSize(size1));
                holder.cancelUpload.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {
                        OfflineFile offFileSend = (OfflineFile) arg0.getTag();
                        MessageConfirmDialog dialog = new MessageConfirmDialog(mContext,
                                offFileSend);
                        String title = mContext.getResources().getString(R.string.tip);
                        String msg = mContext.getResources().getString(R.string.cancelTransfer);
                        dialog.setTitle(title);
                        dialog.setTip(msg);
                        dialog.setType("cancel_transfer");
                        dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                        dialog.show();
                    }
                });
                holder.balloon.setOnClickListener(null);
            } else if (fileSend.getStatus() == 4) {
                // Status 4 shows the open button, which hands off to the balloon's click; that
                // opens the file by type if it exists.
                holder.downLoadFile.setVisibility(View.GONE);
                holder.custom_progress.setVisibility(View.GONE);
                holder.openFile.setVisibility(View.VISIBLE);
                holder.cancelUpload.setVisibility(View.GONE);
                holder.sendFileFail.setVisibility(View.GONE);
                holder.file_icon.setVisibility(View.VISIBLE);
                holder.transfer_size.setText(FileManageUtil.convertSize(size1));
                holder.openFile.setOnClickListener(new View.OnClickListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(final View v) {
                        // callOnClick, present from API 15, runs only the attached listener; older
                        // versions use performClick, which also plays the click sound and sends
                        // the accessibility event.
                        if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
                            holder.balloon.callOnClick();
                        } else {
                            holder.balloon.performClick();
                        }
                    }
                });
                holder.balloon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        String path = (String) v.getTag();
                        File file = new File(path);
                        if (!file.exists()) {
                            // A missing file on a SYN_MESSAGE or RECV_MESSAGE row swaps the open
                            // button for a download-again button; other directions only show the
                            // toast.
                            if (fileSend.getDirection() == Constant.SYN_MESSAGE
                                    || fileSend.getDirection() == Constant.RECV_MESSAGE) {
                                Toast.makeText(
                                        mContext,
                                        mContext.getResources().getString(
                                                R.string.offline_file_not_find), Toast.LENGTH_SHORT)
                                        .show();
                                holder.downLoadFile.setVisibility(View.VISIBLE);
                                holder.openFile.setVisibility(View.GONE);
                                holder.downLoadFile
                                        .setText(R.string.download_again);
                                holder.downLoadFile.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(final View arg0) {

                                        // "dead" is tested on the message captured at bind, while
                                        // the dialog path reads the message from the tag. A dead
                                        // file shows the not-exist toast and swaps the button for
                                        // the file_no_exit text.
                                        if ("dead".equals(fileSend.getFilestatus())) {
                                            Toast.makeText(
                                                    mContext,
                                                    String.format(
                                                            mContext.getString(R.string.offline_file_not_exist),
                                                            fileSend.getFilename()), Toast.LENGTH_SHORT)
                                                    .show();

                                            holder.sendFileFail.setVisibility(View.VISIBLE);
                                            holder.downLoadFile.setVisibility(View.GONE);
                                            holder.sendFileFail.setText(R.string.file_no_exit);
                                        } else {
                                            OfflineFile fileSend = (OfflineFile) arg0.getTag();
                                            MessageConfirmDialog dialog = new MessageConfirmDialog(
                                                    mContext, fileSend);
                                            String title = mContext.getResources().getString(
                                                    R.string.tip);
                                            String msg = mContext.getResources().getString(
                                                    R.string.choose_handle_file);
                                            dialog.setTitle(title);
                                            dialog.setTip(msg);
                                            dialog.setType("handle_offline");
                                            dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                                            dialog.show();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(
                                        mContext,
                                        mContext.getResources().getString(
                                                R.string.offline_file_not_find), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } else {
                            FileManageUtil.openFileByType(mContext, file);
                        }
                    }
                });
            } else if (fileSend.getStatus() == 6
                    || fileSend.getStatus() == 9) {
                // Statuses 6 and 9 show the fail icon and hide progress, open and cancel controls.
                holder.send_fail.setVisibility(View.VISIBLE);
                holder.cancelUpload.setVisibility(View.GONE);
                holder.openFile.setVisibility(View.GONE);
                holder.custom_progress.setVisibility(View.GONE);
                holder.sendFileFail.setText(R.string.send_fail);
                // SYN_MESSAGE and RECV_MESSAGE rows get a download-again button that forwards to
                // the fail icon; other rows show the send_fail text instead.
                if (fileSend.getDirection() == Constant.SYN_MESSAGE
                        || fileSend.getDirection() == Constant.RECV_MESSAGE) {
                    holder.downLoadFile.setVisibility(View.VISIBLE);
                    holder.downLoadFile
                            .setText(R.string.download_again);
                    holder.sendFileFail.setVisibility(View.GONE);
                    holder.downLoadFile.setOnClickListener(new View.OnClickListener() {

                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(final View arg0) {
                            if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
                                holder.send_fail.callOnClick();
                            } else {
                                holder.send_fail.performClick();
                            }
                        }
                    });
                } else {
                    holder.sendFileFail.setVisibility(View.VISIBLE);
                    holder.downLoadFile.setVisibility(View.GONE);
                }
                // The fail icon's tap offers to resume receiving for SYN_MESSAGE or RECV_MESSAGE
                // rows ("resume_recv_file") and to resume sending otherwise; the balloon's tap
                // forwards here too.
                holder.send_fail.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {
                        OfflineFile offLiseFileSend = (OfflineFile) arg0.getTag();

                        if (fileSend.getDirection() == Constant.SYN_MESSAGE
                                || fileSend.getDirection() == Constant.RECV_MESSAGE) {
                            MessageConfirmDialog dialog = new MessageConfirmDialog(mContext,
                                    offLiseFileSend);
                            String title = mContext.getResources().getString(R.string.tip);
                            String msg = mContext.getResources().getString(
                                    R.string.resume_file_recv);
                            dialog.setTitle(title);
                            dialog.setTip(msg);
                            dialog.setButtonYes(mContext.getResources().getString(R.string.accept));
                            dialog.setButtonNo(mContext.getResources().getString(R.string.cancel));
                            dialog.setType("resume_recv_file");
                            dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                            dialog.show();
                        } else {
                            MessageConfirmDialog dialog = new MessageConfirmDialog(mContext,
                                    offLiseFileSend);
                            String title = mContext.getResources().getString(R.string.tip);
                            String msg = mContext.getResources().getString(
                                    R.string.resume_file_send);
                            dialog.setTitle(title);
                            dialog.setTip(msg);
                            // The type follows the peer: with "@jeconference" it is
                            // "resume_send_shared", which leads to resumeSendFile(bid, 2);
                            // otherwise "resume_send_file" leads to resumeSendFile(bid, 1).
                            dialog.setType(offLiseFileSend.getPeer().contains(
                                    "@jeconference") ? "resume_send_shared" : "resume_send_file");
                            dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                            dialog.show();
                        }
                    }
                });
                holder.balloon.setOnClickListener(new View.OnClickListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(final View v) {
                        if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
                            holder.send_fail.callOnClick();
                        } else {
                            holder.send_fail.performClick();
                        }

                    }
                });
            } else if (fileSend.getStatus() == 5) {
                // Status 5 hides the transfer controls; SYN_MESSAGE and RECV_MESSAGE rows get a
                // download button forwarding to the fail icon, and other rows show the canceled
                // text.
                holder.send_fail.setVisibility(View.GONE);
                holder.file_icon.setVisibility(View.VISIBLE);
                holder.custom_progress.setVisibility(View.GONE);
                holder.openFile.setVisibility(View.GONE);
                holder.cancelUpload.setVisibility(View.GONE);
                if (fileSend.getDirection() == Constant.SYN_MESSAGE
                        || fileSend.getDirection() == Constant.RECV_MESSAGE) {
                    holder.downLoadFile.setVisibility(View.VISIBLE);
                    holder.downLoadFile
                            .setText(R.string.download_file);
                    holder.sendFileFail.setVisibility(View.GONE);
                    holder.downLoadFile.setOnClickListener(new View.OnClickListener() {

                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(final View arg0) {
                            if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
                                holder.send_fail.callOnClick();
                            } else {
                                holder.send_fail.performClick();
                            }
                        }
                    });
                } else {
                    holder.sendFileFail.setVisibility(View.VISIBLE);
                    holder.downLoadFile.setVisibility(View.GONE);
                    holder.sendFileFail
                            .setText(R.string.canceled);
                }
                holder.send_fail.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {
                        OfflineFile offLiseFileSend = (OfflineFile) arg0.getTag();

                        if (fileSend.getDirection() == Constant.SYN_MESSAGE
                                || fileSend.getDirection() == Constant.RECV_MESSAGE) {
                            MessageConfirmDialog dialog = new MessageConfirmDialog(mContext,
                                    offLiseFileSend);
                            String title = mContext.getResources().getString(R.string.tip);
                            String msg = mContext.getResources().getString(
                                    R.string.resume_file_recv);
                            dialog.setTitle(title);
                            dialog.setTip(msg);
                            dialog.setButtonYes(mContext.getResources().getString(R.string.accept));
                            dialog.setButtonNo(mContext.getResources().getString(R.string.cancel));
                            dialog.setType("resume_recv_file");
                            dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                            dialog.show();
                        } else {
                            MessageConfirmDialog dialog = new MessageConfirmDialog(mContext,
                                    offLiseFileSend);
                            // Title and tip follow isLocal(): resend wording for local rows,
                            // receive-again wording otherwise. The type still picks
                            // "resend_shared" or "resend_offline" by peer.
                            String title = mContext
                                    .getResources()
                                    .getText(
                                            offLiseFileSend.isLocal() ? R.string.resend_message
                                                    : R.string.rerev_message).toString();
                            String msg = mContext
                                    .getResources()
                                    .getText(
                                            offLiseFileSend.isLocal() ? R.string.resend_message_content
                                                    : R.string.rerev_message_content).toString();
                            dialog.setTitle(title);
                            dialog.setTip(msg);
                            dialog.setType(offLiseFileSend.getPeer().contains(
                                    "@jeconference") ? "resend_shared" : "resend_offline");
                            dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                            dialog.show();
                        }
                    }
                });
                holder.balloon.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(final View v) {
                        if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
                            holder.send_fail.callOnClick();
                        } else {
                            holder.send_fail.performClick();
                        }
                    }
                });
            } else if (fileSend.getStatus() == 1) {
                // Status 1 removes long press; a SYN_MESSAGE row gets a download button that
                // either reports a dead file or asks how to handle it ("handle_offline").
                holder.balloon.setOnLongClickListener(null);
                holder.sendFileFail.setVisibility(View.GONE);
                if (fileSend.getDirection() == Constant.SYN_MESSAGE) {
                    holder.openFile.setVisibility(View.GONE);
                    holder.downLoadFile.setVisibility(View.VISIBLE);
                    holder.downLoadFile.setText(R.string.download_file);
                    holder.downLoadFile.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View arg0) {

                            if ("dead".equals(fileSend.getFilestatus())) {
                                Toast.makeText(
                                        mContext,
                                        String.format(
                                                mContext.getString(R.string.offline_file_not_exist),
                                                fileSend.getFilename()), Toast.LENGTH_SHORT)
                                        .show();

                                holder.sendFileFail.setVisibility(View.VISIBLE);
                                holder.downLoadFile.setVisibility(View.GONE);
                                holder.sendFileFail.setText(R.string.file_no_exit);
                            } else {
                                OfflineFile fileSend = (OfflineFile) arg0.getTag();
                                MessageConfirmDialog dialog = new MessageConfirmDialog(
                                        mContext, fileSend);
                                String title = mContext.getResources().getString(R.string.tip);
                                String msg = mContext.getResources().getString(
                                        R.string.choose_handle_file);
                                dialog.setTitle(title);
                                dialog.setTip(msg);
                                dialog.setType("handle_offline");
                                dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                                dialog.show();
                            }
                        }
                    });
                } else {
                    // For other directions, status 1 shows only the progress bar; the open button
                    // gets a listener but stays hidden.
                    holder.downLoadFile.setVisibility(View.GONE);
                    holder.openFile.setVisibility(View.GONE);
                    holder.custom_progress.setVisibility(View.VISIBLE);
                    holder.openFile.setOnClickListener(new View.OnClickListener() {

                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(final View arg0) {
                            if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
                                holder.balloon.callOnClick();
                            } else {
                                holder.balloon.performClick();
                            }
                        }
                    });
                }
                // Balloon taps are removed for status 1 in every direction.
                holder.balloon.setOnClickListener(null);
            }
            // Long press is attached for every status except 0, 1 and 3; for those three it keeps
            // whatever the branches above set.
            if (fileSend.getStatus() != 1
                    && fileSend.getStatus() != 3
                    && fileSend.getStatus() != 0) {
                holder.balloon.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(final View v) {
                        String path = (String) v.getTag();
                        File file = new File(path);
                        ContextMenuDialog dialog;
                        // Status 4 offers delete and forward. Statuses 6, 5 and 9 offer delete
                        // only on a SYN_MESSAGE row and delete plus resend otherwise. Any other
                        // status offers delete and forward.
                        if (fileSend.getStatus() == 4) {
                            dialog = new ContextMenuDialog(mContext, mContext.getResources()
                                    .getString(R.string.contexual_menu), itemsForwardFile, 1);
                        } else if (fileSend.getStatus() == 6
                                || fileSend.getStatus() == 5
                                || fileSend.getStatus() == 9) {
                            if (fileSend.getDirection() == Constant.SYN_MESSAGE) {
                                dialog = new ContextMenuDialog(mContext, mContext.getResources()
                                        .getString(R.string.contexual_menu), itemsDeleteNonText, 1);
                            } else {
                                dialog = new ContextMenuDialog(mContext, mContext.getResources()
                                        .getString(R.string.contexual_menu), itemsResendFile, 1);
                            }
                        } else {
                            dialog = new ContextMenuDialog(mContext, mContext.getResources()
                                    .getString(R.string.contexual_menu), itemsForwardFile, 1);
                        }

                        dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                            @Override
                            public void clickItem(final int pos, final int itemId) {
                                switch (pos) {
                                    case 0:
                                        delSingleMessage(fileSend.getBid(),
                                                fileSend.getPeer(), position);
                                        break;
                                    case 1:
                                        // For statuses 6, 5 and 9 row 1 deletes the old row
                                        // through the controller and resends, passing 2 for a
                                        // "@jeconference" peer and 1 otherwise. Other statuses
                                        // forward with code 5, but only if the path from the
                                        // balloon's tag exists.
                                        if (fileSend.getStatus() == 6
                                                || fileSend.getStatus() == 5
                                                || fileSend.getStatus() == 9) {
                                            mMessageController.delOfflineFile(fileSend.getBid());
                                            mMessageController
                                                    .resendFile(
                                                            fileSend,
                                                            fileSend.getPeer().contains(
                                                                    "@jeconference") ? 2 : 1);
                                        } else {

                                            if (!file.exists()) {
                                                Toast.makeText(
                                                        mContext,
                                                        mContext.getResources().getString(
                                                                R.string.offline_file_not_find),
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                mMessageController.forwardMessage(fileSend, 5);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        dialog.show();

                        return true;
                    }
                });
            }
            handleMsgTimestamp(fileSend, holder, position);
        } else {
            final OfflineFile fileRecv = (OfflineFile) msg;
            // Received files show sender name and avatar like other received rows, then set up
            // controls by status.
            handleParticipantname(fileRecv.getSenderId(), holder);
            clickAvatarView(true, holder, fileRecv.getSenderId(), fileRecv.getSenderName());
            performAvatarLongClick(holder, fileRecv.getSenderId());
            holder.file_name.setText(fileRecv.getFilename());
            holder.file_icon.setBackgroundResource(FileManageUtil.matchFileIconID(mContext,
                    fileRecv.getFilename()));
            // size2 is the received byte count: with progress 0.25 and size 4000000, size2 is
            // 1000000 and transfer_size2 is convertSize(1000000) + "/" + convertSize(4000000).
            // Only the status 10 branch shows it; other statuses show the total alone.
            int progress = (int) (fileRecv.getProgress() * 100);
            long size1 = fileRecv.getFilesize();
            long size2 = (long) (fileRecv.getProgress() * size1);
            String transfer_size2 = FileManageUtil.convertSize(size2) + "/"
                    + FileManageUtil.convertSize(size1);
            holder.transfer_size.setText(FileManageUtil.convertSize(size1));
            holder.custom_progress.setProgress(progress);
            holder.custom_progress
                    .setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
            holder.downLoadFile.setTag(fileRecv);
            holder.cancelDownLoad.setTag(fileRecv);
            holder.file_icon.setVisibility(View.VISIBLE);
            holder.send_fail.setTag(fileRecv);
            // Status 1 shows only the download button, whose tap either reports a dead file or
            // opens the handle dialog.
            if (fileRecv.getStatus() == 1) {
                holder.openFile.setVisibility(View.GONE);
                holder.downLoadFail.setVisibility(View.GONE);
                holder.send_fail.setVisibility(View.GONE);
                holder.custom_progress.setVisibility(View.GONE);
                holder.pauseDownLoad.setVisibility(View.GONE);
                holder.cancelDownLoad.setVisibility(View.GONE);
                holder.downLoadFile.setVisibility(View.VISIBLE);
                holder.downLoadFile.setText(R.string.download_file);
                holder.pauseDownLoad.setText(R.string.pause);
                holder.balloon.setOnLongClickListener(null);
                holder.downLoadFile.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {
                        if ("dead".equals(fileRecv.getFilestatus())) {
                            Toast.makeText(
                                    mContext,
                                    String.format(
                                            mContext.getString(R.string.offline_file_not_exist),
                                            fileRecv.getFilename()), Toast.LENGTH_SHORT).show();
                        } else {
                            OfflineFile fileRecv = (OfflineFile) arg0.getTag();
                            MessageConfirmDialog dialog = new MessageConfirmDialog(mContext,
                                    fileRecv);
                            String title = mContext.getResources().getString(R.string.tip);
                            String msg = mContext.getResources().getString(
                                    R.string.choose_handle_file);
                            dialog.setTitle(title);
                            dialog.setTip(msg);
                            // Peers without "@jeconference" get accept and refuse buttons.
                            // MessageConfirm.onCancel handles only "handle_offline", so cancelling
                            // the "handle_shared" dialog runs no action.
                            if (!fileRecv.getPeer().contains("@jeconference")) {
                                dialog.setButtonYes(mContext.getResources().getString(R.string.accept));
                                dialog.setButtonNo(mContext.getResources().getString(R.string.refuse));
                            }
                            dialog.setType(fileRecv.getPeer().contains("@jeconference") ? "handle_shared"
                                    : "handle_offline");
                            dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                            dialog.show();
                        }
                    }
                });
                // The balloon checks status 4 on the captured message at tap time, then the file's
                // existence, before opening it.
                holder.balloon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        String path = (String) v.getTag();
                        File file = new File(path);
                        // 检验是否为传输完毕
                        if (fileRecv.getStatus() != 4) {
                            Toast.makeText(
                                    mContext,
                                    mContext.getResources().getString(
                                            R.string.not_transport_compeleted), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // 检验是否存在
                        else if (!file.exists()) {
                            Toast.makeText(
                                    mContext,
                                    mContext.getResources().getString(
                                            R.string.file_not_exists_or_open), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            FileManageUtil.openFileByType(mContext, file);
                        }
                    }
                });
            } else if (fileRecv.getStatus() == 3) {
                // Status 3 shows progress and the cancel button; long press and balloon taps are
                // removed.
                holder.downLoadFile.setVisibility(View.GONE);
                holder.openFile.setVisibility(View.GONE);
                holder.downLoadFail.setVisibility(View.GONE);
                holder.send_fail.setVisibility(View.GONE);
                holder.custom_progress.setVisibility(View.VISIBLE);
                holder.pauseDownLoad.setVisibility(View.GONE);
                holder.cancelDownLoad.setVisibility(View.VISIBLE);
                holder.balloon.setOnLongClickListener(null);

                // The pause button is hidden in this state, yet gets a listener that acts only
                // while its text equals the pause string.
                holder.pauseDownLoad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View arg0) {
                        if (holder.pauseDownLoad.getText().equals(arg0.getContext().getResources().getString(R.string.pause))) {
                            mMessageController.pauseFile(((OfflineFile) msg).getBid());
                        }
                    }
                });
                holder.cancelDownLoad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View arg0) {
                        OfflineFile fileRecv = (OfflineFile) arg0.getTag();
                        MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, fileRecv);
                        String title = mContext.getResources().getString(R.string.tip);
                        String msg = mContext.getResources().getString(R.string.cancelTransfer);
                        dialog.setTitle(title);
                        dialog.setTip(msg);
                        dialog.setType("cancel_transfer");
                        dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                        dialog.show();

                    }
                });
                holder.balloon.setOnClickListener(null);
            } else if (fileRecv.getStatus() == 10) {
                // Status 10 shows pause and cancel buttons, progress and the received/total size,
                // with the pause button reading go_on.
                holder.downLoadFile.setVisibility(View.GONE);
                holder.send_fail.setVisibility(View.GONE);
                holder.openFile.setVisibility(View.GONE);
                holder.downLoadFail.setVisibility(View.GONE);
                holder.pauseDownLoad.setVisibility(View.VISIBLE);
                holder.cancelDownLoad.setVisibility(View.VISIBLE);
                holder.custom_progress.setVisibility(View.VISIBLE);
                holder.pauseDownLoad.setText(R.string.go_on);
                holder.transfer_size.setText(transfer_size2);
                holder.pauseDownLoad.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {
                        // The button's text serves as its state: only a button showing go_on
                        // resumes. It then switches to pause and puts back the total-size label
                        // before calling resumeRecvPauseFile.
                        if (holder.pauseDownLoad.getText().equals(arg0.getContext().getResources().getString(R.string.go_on))) {
                            holder.pauseDownLoad.setText(R.string.pause);
                            holder.transfer_size.setText(FileManageUtil.convertSize(size1));
                            mMessageController.resumeRecvPauseFile(((OfflineFile) msg).getBid());

                        }
                    }
                });
                holder.cancelDownLoad.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {
                        OfflineFile fileRecv = (OfflineFile) arg0.getTag();
                        MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, fileRecv);
                        String title = mContext.getResources().getString(R.string.tip);
                        String msg = mContext.getResources().getString(R.string.cancelTransfer);
                        dialog.setTitle(title);
                        dialog.setTip(msg);
                        dialog.setType("cancel_transfer");
                        dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                        dialog.show();
                    }
                });
                holder.balloon.setOnClickListener(null);

            } else if (fileRecv.getStatus() == 6
                    || fileRecv.getStatus() == 9) {
                // Statuses 6 and 9 show the fail icon and a download-again button; both the button
                // and the balloon forward to the fail icon, which asks to resume receiving.
                holder.downLoadFile.setVisibility(View.VISIBLE);
                holder.downLoadFile.setText(R.string.download_again);
                holder.openFile.setVisibility(View.GONE);
                holder.custom_progress.setVisibility(View.GONE);
                holder.pauseDownLoad.setVisibility(View.GONE);
                holder.cancelDownLoad.setVisibility(View.GONE);
                holder.downLoadFail.setVisibility(View.GONE);
                holder.downLoadFile.setOnClickListener(new View.OnClickListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(final View arg0) {
                        if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
                            holder.send_fail.callOnClick();
                        } else {
                            holder.send_fail.performClick();
                        }
                    }
                });
                holder.send_fail.setVisibility(View.VISIBLE);
                holder.send_fail.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {
                        OfflineFile fileRecv = (OfflineFile) arg0.getTag();
                        MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, fileRecv);
                        String title = mContext.getResources().getString(R.string.tip);
                        String msg = mContext.getResources().getString(R.string.resume_file_recv);
                        dialog.setTitle(title);
                        dialog.setTip(msg);
                        dialog.setButtonYes(mContext.getResources().getString(R.string.accept));
                        dialog.setButtonNo(mContext.getResources().getString(R.string.cancel));
                        dialog.setType("resume_recv_file");
                        dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                        dialog.show();

                    }
                });
                holder.balloon.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(final View v) {
                        if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
                            holder.send_fail.callOnClick();
                        } else {
                            holder.send_fail.performClick();
                        }
                    }
                });
            } else if (fileRecv.getStatus() == 4) {
                // Status 4 shows only the open button, which hands off to the balloon's click.
                holder.file_icon.setVisibility(View.VISIBLE);
                holder.downLoadFile.setVisibility(View.GONE);
                holder.pauseDownLoad.setVisibility(View.GONE);
                holder.cancelDownLoad.setVisibility(View.GONE);
                holder.downLoadFail.setVisibility(View.GONE);
                holder.custom_progress.setVisibility(View.GONE);
                holder.send_fail.setVisibility(View.GONE);
                holder.openFile.setVisibility(View.VISIBLE);
                holder.openFile.setOnClickListener(new View.OnClickListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(final View v) {
                        if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
                            holder.balloon.callOnClick();
                        } else {
                            holder.balloon.performClick();
                        }
                    }
                });
                holder.balloon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        String path = (String) v.getTag();
                        File file = new File(path);
                        // 检验是否为传输完毕
                        if (fileRecv.getStatus() != 4) {
                            Toast.makeText(
                                    mContext,
                                    mContext.getResources().getString(
                                            R.string.not_transport_compeleted), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // 检验是否存在
                        else if (!file.exists()) {
                            Toast.makeText(
                                    mContext,
                                    mContext.getResources().getString(
                                            R.string.file_not_exists_or_open), Toast.LENGTH_SHORT)
                                    .show();
                            // A missing completed file offers download again; that button hides
                            // itself and calls recvFile directly, with no confirmation.
                            holder.downLoadFile.setVisibility(View.VISIBLE);
                            holder.downLoadFile
                                    .setText(R.string.download_again);
                            holder.openFile.setVisibility(View.GONE);
                            holder.downLoadFile.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(final View arg0) {
                                    holder.downLoadFile.setVisibility(View.GONE);
                                    mMessageController.recvFile(((OfflineFile) msg).getBid());
                                }
                            });
                        } else {
                            FileManageUtil.openFileByType(mContext, file);
                        }
                    }
                });
            } else if (fileRecv.getStatus() == 5
                    || fileRecv.getStatus() == 7) {
                // Statuses 5 and 7 show a download button that asks to resume receiving; the
                // balloon still refuses to open anything until status is 4.
                holder.pauseDownLoad.setVisibility(View.GONE);
                holder.cancelDownLoad.setVisibility(View.GONE);
                holder.custom_progress.setVisibility(View.GONE);
                holder.downLoadFile.setVisibility(View.VISIBLE);
                holder.downLoadFile.setText(R.string.download_file);
                holder.openFile.setVisibility(View.GONE);
                holder.downLoadFail.setVisibility(View.GONE);
                holder.file_icon.setVisibility(View.VISIBLE);
                holder.send_fail.setVisibility(View.GONE);
                holder.downLoadFile.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {
                        OfflineFile fileRecv = (OfflineFile) arg0.getTag();
                        MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, fileRecv);
                        String title = mContext.getResources().getString(R.string.tip);
                        String msg = mContext.getResources().getString(R.string.resume_file_recv);
                        dialog.setTitle(title);
                        dialog.setTip(msg);
                        dialog.setButtonYes(mContext.getResources().getString(R.string.accept));
                        dialog.setButtonNo(mContext.getResources().getString(R.string.cancel));
                        dialog.setType("resume_recv_file");
                        dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
                        dialog.show();

                    }
                });
                holder.balloon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        String path = (String) v.getTag();
                        File file = new File(path);
                        // 检验是否为传输完毕
                        if (fileRecv.getStatus() != 4) {
                            Toast.makeText(
                                    mContext,
                                    mContext.getResources().getString(
                                            R.string.not_transport_compeleted), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // 检验是否存在
                        else if (!file.exists()) {
                            Toast.makeText(
                                    mContext,
                                    mContext.getResources().getString(
                                            R.string.file_not_exists_or_open), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            FileManageUtil.openFileByType(mContext, file);
                        }
                    }
                });
            }

            // Long press is attached for every status except 0, 1 and 3; status 4 offers delete
            // and forward, any other status delete only.
            if (fileRecv.getStatus() != 1
                    && fileRecv.getStatus() != 3
                    && fileRecv.getStatus() != 0) {
                holder.balloon.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(final View arg0) {
                        ContextMenuDialog dialog;
                        if (fileRecv.getStatus() == 4) {
                            dialog = new ContextMenuDialog(mContext, mContext.getResources()
                                    .getString(R.string.contexual_menu), itemsForwardFile, 1);
                        } else {
                            dialog = new ContextMenuDialog(mContext, mContext.getResources()
                                    .getString(R.string.contexual_menu), itemsDeleteNonText, 1);
                        }
                        dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                            @Override
                            public void clickItem(final int pos, final int itemId) {
                                switch (pos) {
                                    case 0:
                                        delSingleMessage(fileRecv.getBid(),
                                                fileRecv.getPeer(), position);
                                        break;
                                    case 1:
                                        mMessageController.forwardMessage(fileRecv, 5);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        dialog.show();
                        return true;
                    }
                });
            }
            // The path is set after the listeners are attached but before any tap can run, and the
            // balloon handlers read it from here.
            holder.balloon.setTag(fileRecv.getFilepath());
            handleMsgTimestamp(fileRecv, holder, position);
        }
    }

    public void bindSystemMessageViewHolder(final SystemMessageViewHolder holder, final BaseMessage msg, final int position) {
        // System rows show the body text and follow the same five-minute timestamp rule as other
        // rows.
        SystemMessage sysMsg = (SystemMessage) msg;
        holder.chat_system_message.setText(sysMsg.getBody());
        handleMsgTimestamp(sysMsg, holder, position);
    }

    public void bindNewsMessageViewHolder(final NewsMessageViewHolder holder, final BaseMessage msg, final int position) {
        // The news block is rebuilt on each bind: existing children are removed and fresh header
        // and item views are inflated, so nothing from a reused holder remains.
        if (msg instanceof NewsMessage) {
            final List<Article> articles = ((NewsMessage) msg).getArticles();
            // Only the multi-article branch goes through handleMsgTimestamp; the single-article
            // branch sets this text but leaves the date's visibility as the holder had it.
            holder.chat_msg_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext,
                    msg.getTimeStamp()));

            holder.newsItemLayout.removeAllViews();
            ViewGroup applicationView = (ViewGroup) ((ChatActivity) mContext).getLayoutInflater()
                    .inflate(R.layout.news_application_item, null);
            final CircleImageView applicationImage = (CircleImageView) applicationView
                    .findViewById(R.id.application_image);
            final TextView applicationTitle = (TextView) applicationView
                    .findViewById(R.id.application_title);

            ViewGroup newsFirstItemView = (ViewGroup) ((ChatActivity) mContext).getLayoutInflater()
                    .inflate(R.layout.news_first_item, null);
            RelativeLayout fristTitleLayout = (RelativeLayout) newsFirstItemView
                    .findViewById(R.id.frist_title_layout);
            TextView fristTitle = (TextView) newsFirstItemView.findViewById(R.id.frist_title);
            ImageView fristImage = (ImageView) newsFirstItemView.findViewById(R.id.frist_image);
            TextView singleTitle = (TextView) newsFirstItemView.findViewById(R.id.single_title);
            TextView description = (TextView) newsFirstItemView.findViewById(R.id.description_text);
            TextView readDetails = (TextView) newsFirstItemView
                    .findViewById(R.id.read_details_text);

            // Long press on the first item offers delete only; the listener returns false, so it
            // does not consume the press.
            newsFirstItemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext
                            .getResources().getString(R.string.contexual_menu), itemsDeleteNonText,
                            1);
                    dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                        @Override
                        public void clickItem(final int pos, final int itemId) {
                            switch (pos) {
                                case 0:
                                    delSingleMessage(msg.getBid(),
                                            msg.getParticipant(), position);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    dialog.show();
                    return false;
                }
            });

            // A single article uses the large layout with one title, a description and a
            // read-details link.
            if (articles.size() == 1) {
                final Article article = articles.get(0);
                String url = article.getPicUrl();
                // Picture URLs have their domain replaced through JeApplication.mServerAddr and
                // get a "token" parameter appended.
                if (!TextUtils.isEmpty(url)) {
                    url = JeApplication.mServerAddr.replaceUrlDomain(url);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("token", PrefUtils.getDownloadToken(mContext));
                    url = Utils.getUrlWithParams(url, params);
                }
                fristTitleLayout.setVisibility(View.GONE);
                singleTitle.setVisibility(View.VISIBLE);
                singleTitle.setText(article.getTitle());

                // A sender id containing "jeapp" adds an application header, titled with the
                // sender name and showing the app icon from AppHelper; the item background differs
                // according to whether the header is present.
                if (!TextUtils.isEmpty(((NewsMessage) msg).getSenderId())
                        && ((NewsMessage) msg).getSenderId().contains("jeapp")) {
                    String appTitle = ((NewsMessage) msg).getSenderName();
                    String appIcon = AppHelper.getHelperInstance(mContext).getAppIconByAppID(
                            ((NewsMessage) msg).getSenderId());
                    applicationTitle.setText(appTitle);

                    Drawable defaultDrawable;
                    // The getDrawable overload that takes a theme exists from Lollipop; older
                    // versions use the single-argument call.
                    if (AndroidVersion.isLollipopOrHigher()) {
                        defaultDrawable = mContext.getResources().getDrawable(R.drawable.icon_attendance, mContext.getTheme());
                    } else {
                        defaultDrawable = mContext.getResources().getDrawable(R.drawable.icon_attendance);
                    }
                    applicationImage.setImageDrawable(defaultDrawable);
                    // The icon is fetched only when both the icon URL and the title are non-empty;
                    // otherwise the default drawable set above stays.
                    if (!TextUtils.isEmpty(appIcon) && !TextUtils.isEmpty(appTitle)) {
                        appIcon = JeApplication.mServerAddr.replaceUrlDomain(appIcon);
                        StringBuilder sb = new StringBuilder(appIcon);
                        GlideUrl glideUrl = new GlideUrlWithToken(sb.toString(), PrefUtils.getDownloadToken(mContext));
                        Glide.with(mContext).load(glideUrl).asBitmap().centerCrop().placeholder(defaultDrawable)
                                .error(defaultDrawable)
                                .fallback(defaultDrawable)
                                .into(applicationImage);
                    }

                    holder.newsItemLayout.addView(applicationView);
                    newsFirstItemView.setBackgroundResource(R.drawable.news_selector_3);
                } else {
                    newsFirstItemView.setBackgroundResource(R.drawable.news_selector_6);
                }

                if (!TextUtils.isEmpty(url)) {
                    GlideUrl glideUrl = new GlideUrlWithToken(url, PrefUtils.getDownloadToken(mContext));
                    Glide.with(mContext)
                            .load(glideUrl)
                            .asBitmap()
                            .centerCrop()
                            .error(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                            .placeholder(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                            .into(fristImage);
                } else {
                    // Without a picture the image is hidden and the description is anchored below
                    // the single title, with margins of 24 pixels on the left, top and right,
                    // since setMargins takes pixels.
                    fristImage.setBackgroundResource(R.drawable.news_default);
                    fristImage.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.BELOW, singleTitle.getId());
                    lp.setMargins(24, 24, 24, 0);
                    description.setLayoutParams(lp);
                }

                newsFirstItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        performNewsItemClick(article);
                    }
                });

                holder.newsItemLayout.addView(newsFirstItemView);

                description.setVisibility(View.VISIBLE);
                readDetails.setVisibility(View.VISIBLE);
                description.setText(article.getDesc());
                // Read details opens the article URL as stored, without the "#chat_redirect"
                // rewrite that performNewsItemClick applies, and does nothing for an empty URL.
                readDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (!TextUtils.isEmpty(article.getUrl())) {
                            Intent intent = new Intent(mContext, WebViewActivity.class);
                            intent.putExtra("url", article.getUrl());
                            intent.putExtra("showTitle", "yes");
                            mContext.startActivity(intent);
                        }
                    }
                });

            } else {
                // With several articles the first becomes the large item and each later one a
                // divider plus a small item. An empty article list takes this path too and adds
                // nothing beyond the date.
                for (int i = 0; i < articles.size(); i++) {
                    final Article article = articles.get(i);
                    String url = article.getPicUrl();
                    if (!TextUtils.isEmpty(url)) {
                        url = JeApplication.mServerAddr.replaceUrlDomain(url);
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("token", PrefUtils.getDownloadToken(mContext));
                        url = Utils.getUrlWithParams(url, params);
                    }

                    if (i == 0) {
                        fristTitle.setText(article.getTitle());

                        if (!TextUtils.isEmpty(((NewsMessage) msg).getSenderId())
                                && ((NewsMessage) msg).getSenderId().contains(
                                "jeapp")) {
                            String appTitle = ((NewsMessage) msg).getSenderName();
                            String appIcon = AppHelper.getHelperInstance(mContext)
                                    .getAppIconByAppID(((NewsMessage) msg).getSenderId());
                            applicationTitle.setText(appTitle);
                            Drawable defaultDrawable;
                            if (AndroidVersion.isLollipopOrHigher()) {
                                defaultDrawable = mContext.getResources().getDrawable(R.drawable.icon_twodimensioncode, mContext.getTheme());
                            } else {
                                defaultDrawable = mContext.getResources().getDrawable(R.drawable.icon_twodimensioncode);
                            }
                            applicationImage.setImageDrawable(defaultDrawable);
                            // This icon URL goes to Glide without the replaceUrlDomain step that
                            // the single-article branch applies.
                            if (!TextUtils.isEmpty(appIcon) && !TextUtils.isEmpty(appTitle)) {
                                GlideUrl glideUrl = new GlideUrlWithToken(appIcon, PrefUtils.getDownloadToken(mContext));
                                Glide.with(mContext).load(glideUrl).asBitmap().centerCrop().placeholder(defaultDrawable)
                                        .error(defaultDrawable).fallback(defaultDrawable).into(applicationImage);
                            }
                            holder.newsItemLayout.addView(applicationView);
                            newsFirstItemView.setBackgroundResource(R.drawable.news_selector_2);
                        } else {
                            newsFirstItemView.setBackgroundResource(R.drawable.news_selector_1);
                        }

                        if (!TextUtils.isEmpty(url)) {
                            GlideUrl glideUrl = new GlideUrlWithToken(url, PrefUtils.getDownloadToken(mContext));
                            Glide.with(mContext)
                                    .load(glideUrl)
                                    .asBitmap()
                                    .centerCrop()
                                    .error(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                                    .placeholder(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                                    .into(fristImage);
                        } else {
                            fristImage.setBackgroundResource(R.drawable.news_default);
                        }

                        newsFirstItemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                performNewsItemClick(article);
                            }
                        });

                        holder.newsItemLayout.addView(newsFirstItemView);
                    } else {

                        ((ChatActivity) mContext).getLayoutInflater().inflate(
                                R.layout.divider_newsgray_layout, holder.newsItemLayout);

                        // The divider is inflated straight into newsItemLayout because a parent is
                        // passed; the item view is inflated with no parent and added explicitly.
                        ViewGroup newsSecondItemView = (ViewGroup) ((ChatActivity) mContext)
                                .getLayoutInflater().inflate(R.layout.news_second_item, null);
                        TextView secondTitle = (TextView) newsSecondItemView
                                .findViewById(R.id.second_title);
                        ImageView secondImage = (ImageView) newsSecondItemView
                                .findViewById(R.id.second_image);
                        // The last article gets news_selector_3 and earlier ones news_selector_2.
                        if (i == (articles.size() - 1)) {
                            newsSecondItemView.setBackgroundResource(R.drawable.news_selector_3);
                        } else {
                            newsSecondItemView.setBackgroundResource(R.drawable.news_selector_2);
                        }
                        secondTitle.setText(article.getTitle());
                        if (!TextUtils.isEmpty(url)) {
                            GlideUrl glideUrl = new GlideUrlWithToken(url, PrefUtils.getDownloadToken(mContext));
                            Glide.with(mContext).load(glideUrl)
                                    .asBitmap()
                                    .centerCrop()
                                    .error(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                                    .placeholder(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                                    .into(secondImage);
                        } else {
                            secondImage.setVisibility(View.GONE);
                        }

                        newsSecondItemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                performNewsItemClick(article);
                            }
                        });
                        holder.newsItemLayout.addView(newsSecondItemView);
                        newsSecondItemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext
                                        .getResources().getString(R.string.contexual_menu), itemsDeleteNonText,
                                        1);
                                dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                                    @Override
                                    public void clickItem(final int pos, final int itemId) {
                                        switch (pos) {
                                            case 0:
                                                delSingleMessage(msg.getBid(),
                                                        msg.getParticipant(), position);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                dialog.show();
                                return false;
                            }
                        });
                    }
                }
                handleMsgTimestamp(msg, holder, position);
            }
        }
    }

    /**
     * call back when url clicked
     */
    @Override
    public void onUrlClick(final String url, final String msgBody) {
        // "tel:" links are dialled and any other link opens in WebViewActivity. The number is the
        // text after the colon, so "tel:1234" gives "1234".
        String s = url.toString();
        try {
            String number = s;
            if (url.startsWith("tel:")) {
                try {
                    // A softphone call already in progress makes the tap do nothing; a
                    // RemoteException from that check is logged and the call flow continues.
                    if (mCoreService.getSipPhoneManager().isCalling()) {
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // A number known as a SIP account goes straight to the softphone if allowed,
                // otherwise to the no-support dialog.
                if (VcardHelper.getHelperInstance(mContext).isSipAccountExist2(
                        number.split(":")[1])) {
                    if (PhoneUtils.isAllowUseSoftphone(mContext)) {
                        // The own SIP account is passed through replaceSipCodeFromWorkPager before
                        // comparing, so tapping one's own number shows a toast instead of calling.
                        String newNum = PhoneUtils.replaceSipCodeFromWorkPager(mContext,
                                PrefUtils.getSipAccountFromPreference(mContext));
                        if (newNum.equals(number.split(":")[1])) {
                            Toast.makeText(mContext, R.string.not_support_call_myself,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(mContext, InCallActivity.class);
                            intent.setAction("make_call_action");
                            intent.putExtra("makecall", number.split(":")[1]);
                            intent.putExtra("always_add_callprefix", true);
                            intent.putExtra("name", "");
                            intent.putExtra("participant", "");
                            mContext.startActivity(intent);
                        }
                    } else {
                        DialogUtils.showNoSupportSipDialog(mContext);
                    }
                } else if (!PrefUtils.getIsVoiceGatawayEnabledFromPreferece(mContext)) {
                    // 电话融合不允许网关通话的状态下， 所有非sip账号一律使用系统电话功能
                    PhoneUtils.callPhone(mContext, number.split(":")[1]);
                } else {
                    // With the voice gateway enabled, a non-SIP number asks how to call: row 0
                    // uses the softphone, row 1 the system dialer.
                    ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext
                            .getResources().getString(R.string.choice_type), itemsCallTypeText, 1);
                    dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                        @Override
                        public void clickItem(final int pos, final int itemId) {
                            switch (pos) {
                                case 0:
                                    if (!PhoneUtils.isAllowUseSoftphone(mContext)) {
                                        DialogUtils.showNoSupportSipDialog(mContext);
                                    } else {
                                        String newNum = PhoneUtils.replaceSipCodeFromWorkPager(
                                                mContext,
                                                PrefUtils.getSipAccountFromPreference(mContext));
                                        if (newNum.equals(number.split(":")[1])) {
                                            Toast.makeText(mContext, R.string.not_support_call_myself,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            // This softphone path also turns away numbers longer
                                            // than 24 characters, a check the SIP-account path
                                            // does not make.
                                            if (number.split(":")[1].length() > 24) {
                                                Toast.makeText(mContext, R.string.number_exceed_length,
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                Intent intent = new Intent(mContext,
                                                        InCallActivity.class);
                                                intent.setAction("make_call_action");
                                                intent.putExtra("makecall", number.split(":")[1]);
                                                intent.putExtra("always_add_callprefix", true);
                                                intent.putExtra("name", "");
                                                intent.putExtra("participant", "");
                                                mContext.startActivity(intent);
                                            }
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
                    dialog.show();
                }
            } else {
                Intent urlIntent = new Intent(mContext, WebViewActivity.class);
                urlIntent.putExtra("url", url);
                mContext.startActivity(urlIntent);
            }
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            // 如果起不了相应的Activity，即没有装处理该类型应用
        }
    }

    /**
     * 按发送时间比较两条消息的大小
     */
    private class ComparatorMessageListByTimestamp<T> implements Comparator<T> {
        public ComparatorMessageListByTimestamp() {
        }

        @SuppressWarnings("rawtypes")
        @Override
        public int compare(final T t1, final T t2) {
            // Orders by timestamp. Equal timestamps fall back to the base message ids, compared as
            // numbers. If either timestamp or either id is null, the pair counts as equal, and the stable
            // Collections.sort keeps their current order. Each tie costs two database lookups,
            // made during the sort.
            BaseMessage m1 = (BaseMessage) t1;
            BaseMessage m2 = (BaseMessage) t2;
            // 时间相同时按id排序
            int i = 0;
            if (m1.getTimeStamp() != null && m2.getTimeStamp() != null) {
                if (m1.getTimeStamp().getTime() == m2.getTimeStamp().getTime()) {
                    String id_1 = BaseMessageHelper.getHelperInstance(mContext).getBasseMessageId(
                            m1.getBid());
                    String id_2 = BaseMessageHelper.getHelperInstance(mContext).getBasseMessageId(
                            m2.getBid());
                    if (id_1 != null && id_2 != null) {
                        // Example: ids "9" and "41" compare as 9 < 41, so "9" comes first, where a
                        // string comparison would put "41" first.
                        i = Long.valueOf(id_1).compareTo(Long.valueOf(id_2));
                    }
                } else {
                    // Different timestamps use Date.compareTo, giving ascending time order with
                    // the earliest first.
                    i = m1.getTimeStamp().compareTo(m2.getTimeStamp());
                }
            }
            return i;
        }
    }

    /**
     * 处理长按之后弹出的对话框选项点击之后的消息
     *
     */
    class MessageConfirm implements MessageConfirmDialog.MessageConfirmDialogClickListener {

        @Override
        public void onConfirm(final String type, final BaseMessage msg) {
            // Each dialog type string set in the bind methods maps to one controller call. The
            // resend types delete the failed row through the controller before resending, and
            // resendFile gets 1 for "resend_offline" and 2 for "resend_shared". An unknown type
            // does nothing.
            if (type.equals("resend_msg")) {
                mMessageController.delMessage(((TextMessage) msg).getBid());
                mMessageController.resendMessage(((TextMessage) msg).getBody());
            } else if (type.equals("resend_offline")) {
                mMessageController.delOfflineFile(((OfflineFile) msg).getBid());
                mMessageController.resendFile(((OfflineFile) msg), 1);
            } else if (type.equals("resend_shared")) {
                mMessageController.delOfflineFile(((OfflineFile) msg).getBid());
                mMessageController.resendFile(((OfflineFile) msg), 2);
            } else if (type.equals("resend_nontext")) {
                mMessageController.delNonTextMessage(((NonTextMessage) msg).getBid());
                mMessageController.resendNonTextMessage((NonTextMessage) msg,
                        ((NonTextMessage) msg).getMimeType());
            } else if (type.equals("cancel_transfer")) {
                // The file's current status is re-read by file id at confirm time: 6 and 4 only
                // show a toast explaining why nothing was cancelled, and any other status cancels
                // and confirms it.
                int status = OfflineFileHelper.getHelperInstance(mContext)
                        .getOfflineFileByFileId(((OfflineFile) msg).getFileId()).getStatus();
                if (status == 6) {
                    Toast.makeText(
                            mContext,
                            mContext.getResources().getString(
                                    R.string.stoped_transfer_fail_for_error), Toast.LENGTH_SHORT)
                            .show();
                } else if (status == 4) {
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.stoped_transfer_fail_for_completed),
                            Toast.LENGTH_SHORT).show();
                } else {
                    mMessageController.cancelFile(((OfflineFile) msg).getBid());
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.stoped_transfer),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (type.equals("handle_offline") || type.equals("handle_shared")) {
                int status = OfflineFileHelper.getHelperInstance(mContext)
                        .getOfflineFileByFileId(((OfflineFile) msg).getFileId()).getStatus();
                // "handle_offline" and "handle_shared" accept only while the stored status is 1 or
                // 4; the controller is asked to receive and the bid's stored status is set to 2.
                if (status == 1
                        || status == 4) {
                    mMessageController.recvFile(((OfflineFile) msg).getBid());
                    OfflineFileHelper
                            .getHelperInstance(mContext)
                            .updateOfflineFile(((OfflineFile) msg).getBid(), 2);
                }
            } else if (type.equals("resume_send_file")) {
                mMessageController.resumeSendFile(msg.getBid(), 1);
            } else if (type.equals("resume_send_shared")) {
                mMessageController.resumeSendFile(msg.getBid(), 2);
            } else if (type.equals("resume_recv_file")) {
                mMessageController.resumeRecvFile(msg.getBid());
            } else if (type.equals("resume_nontext")) {
                mMessageController.resumeRecvMimeImage(msg.getBid());
            }
        }

        @Override
        public void onCancel(final String type, final BaseMessage msg) {

            // Only "handle_offline" has a cancel action. The stored status is read before the
            // file-id test; an empty file id shows the refuse-failed toast, statuses 6 and 4
            // explain why refusing failed, and any other status refuses the file.
            if (type.equals("handle_offline")) {
                int status = OfflineFileHelper.getHelperInstance(mContext)
                        .getOfflineFileByFileId(((OfflineFile) msg).getFileId()).getStatus();
                if (TextUtils.isEmpty(((OfflineFile) msg).getFileId())) {
                    Toast.makeText(
                            mContext,
                            mContext.getResources().getString(R.string.refuse_offline_file_fail),
                            Toast.LENGTH_SHORT).show();
                } else if (status == 6) {
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.refuse_fail_for_error),
                            Toast.LENGTH_SHORT).show();
                } else if (status == 4) {
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.refuse_fail_for_completed),
                            Toast.LENGTH_SHORT).show();
                } else {
                    mMessageController.refuseofflineFile((OfflineFile) msg);
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.refuse_offline_file),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
