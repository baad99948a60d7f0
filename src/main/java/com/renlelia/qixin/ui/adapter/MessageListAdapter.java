/*
 * Feeds a chat screen's message list. The constructor and the update methods look up the full
 * record for each entry by its bid, using a helper chosen by its type string, and keep them in one
 * synchronized list sorted by timestamp. getView turns each record into one of ten row layouts
 * chosen by getItemViewType, and attaches click and long-click handlers that open viewers, place
 * calls, show context menus or confirmation dialogs, and pass the chosen action to the hosting
 * ChatActivity. Answers from the confirmation dialogs come back through the inner MessageConfirm
 * listener, keyed by the type string each dialog was given. Voice playback state is shared by
 * playRecord, voiceAnimState, stopRecord and the player's completion listener: the player, the
 * running animation, its icon view and the message being played.
 */
package com.renlelia.qixin.ui.adapter;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.enhancedimageloader.ImageLoader;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.NewsHelper;
import com.renlelia.qixin.providers.NonTextMessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.SystemMessageHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Article;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.service.BaseMessage;
import com.renlelia.qixin.service.NewsMessage;
import com.renlelia.qixin.service.NonTextMessage;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.AXinVcardActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.ImagePagerBrowserActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.ShowTextActivity;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.dialog.MessageConfirmDialog;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.NumberProgressBar;
import com.renlelia.qixin.ui.widget.ReceiveLineProgressBar;
import com.renlelia.qixin.ui.widget.ScrollListView;
import com.renlelia.qixin.ui.widget.SendLineProgressBar;
import com.renlelia.qixin.ui.widget.SmileyUtils;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.FilenameUtils;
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
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The Adapter of Each Entry in the Chat Message List
 */
public class MessageListAdapter extends BaseAdapter {

	private static final String TAG = MessageListAdapter.class.getSimpleName();

	/**
	 * Used both as a plain Context and, through casts all over the class, as the hosting
	 * ChatActivity, so the adapter only works when created with that activity.
	 */
	private Context mContext;
	private ICoreService mCoreService;
	/**
	 * Fetched once in the constructor and reused by every bind and handler; it stays null if
	 * getXmppConnection itself threw.
	 */
	private IXmppConnection mXmppConnection;
	private String mParticipant;
	/**
	 * Holds the full records shown as rows, re-sorted with mComparator after each load; individual
	 * calls are synchronized by Collections.synchronizedList.
	 */
	private List<BaseMessage> mBaseMessages = Collections.synchronizedList(new ArrayList<BaseMessage>());
	// 上次播放的录音和当前点击是否是同一个
	private boolean mIsSameVocie;
	/**
	 * One player is reused for every voice row; playRecord resets it before loading a new file and
	 * recreates it only if it is null.
	 */
	public MediaPlayer mVoicePlayer;
	/**
	 * mTempAnima, mTmpImageView and mIsSendVoice remember the animation, icon view and direction
	 * of the last voice row that played, so a later tap, the completion listener or stopRecord can
	 * stop that animation and put back the matching static icon.
	 */
	private AnimationDrawable mTempAnima = null;
	private boolean mIsSendVoice;
	private ImageView mTmpImageView = null;
	/**
	 * Message currently playing; the balloon tap handlers set it, and completion, an IOException
	 * or stopRecord clear it. voiceAnimState compares rows against it when they are rebound.
	 */
	private BaseMessage mVoiceMsg;
	/**
	 * Nickname of the signed-in user, used as the title of outgoing avatars; it stays empty if the
	 * service call in the constructor failed.
	 */
	private String mMyname = "";
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * A single comparator instance shared by the constructor, updateMessage and updateDataSource.
	 */
	private final ComparatorMessageListByTimestamp<BaseMessage> mComparator = new ComparatorMessageListByTimestamp<BaseMessage>();
	// 用于判断文本消息的双击
	private long mLastClikTime = 0L;
	/**
	 * Together with mLastClikTime this forms one double-tap detector shared by all text rows, so a
	 * tap on a different message starts the count over.
	 */
	private String mLastClickId = "";

	/**
	 * For each incoming entry, the type string picks a helper and the bid fetches the full record.
	 * Records the helper cannot find are skipped, and entries whose type matches none of the five
	 * strings are dropped. Some send states are rewritten on the way in and may set the session's
	 * send state to 3, which the comment in delSingleMessage lists as failed. Sorting happens
	 * once, after all entries are added.
	 */
	public MessageListAdapter(Context context, List<BaseMessage> list, String participant, ICoreService coreservice) {
		this.mContext = context;
		this.mParticipant = participant;
		this.mCoreService = coreservice;
		// A RemoteException is only printed. In that case mMyname keeps its empty default, and the
		// later getBareXmppUser calls made while binding rows depend on this connection.
		try {
			mXmppConnection = mCoreService.getXmppConnection();
			this.mMyname = VcardHelper.getHelperInstance(mContext).getNickNameByJid(mXmppConnection.getBareXmppUser());
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// The player is created up front so playRecord can reset and reuse it instead of building
		// one per tap.
		mVoicePlayer = new MediaPlayer();
		if (list.size() > 0) {
			for (BaseMessage e : list) {
				String type = e.getType();
				if (type.equals("Text")) {
					String id = e.getBid();
					TextMessage tMessage = MessageHelper.getHelperInstance(mContext).getTextMessageById(id);
					if (tMessage != null) {
						// Text records with send state 5 or 6 are changed to state 4, which is the
						// value the long-press menu tests to offer resend. Example: a record
						// loaded with state 6 leaves this block with state 4, so it shows the
						// failure icon and its menu offers resend.
						if (tMessage.getSendState() == 5 || tMessage.getSendState() == 6) {
							tMessage.setSendState(4);

							if (tMessage.getDirection() == Constant.SEND_MESSAGE) {
								// The session summary is only touched when this outgoing message
								// is the one the session currently points to, compared by bid
								// against getSessionId.
								if (tMessage.getBid().equals(SessionHelper.getHelperInstance(mContext).getSessionId(participant))) {
									SessionHelper.getHelperInstance(mContext).updateSendState(participant, 3);
								}
							}
						}

						mBaseMessages.add(tMessage);
					}
				}
				if (type.equals("NonText")) {
					String id = e.getBid();
					NonTextMessage nMessage = NonTextMessageHelper.getHelperInstance(mContext).getNonMessageById(id);

					if (nMessage != null) {
						// Status 6 marks the session only for an outgoing message whose packet id
						// matches the session id. Status 7 sets session state 3 without checking
						// direction or id.
						if (nMessage.getStatus() == 6) {
							if (nMessage.getDirection() == Constant.SEND_MESSAGE) {
								if (nMessage.getPacketId().equals(SessionHelper.getHelperInstance(mContext).getSessionId(participant))) {
									SessionHelper.getHelperInstance(mContext).updateSendState(participant, 3);
								}
							}
						} else if (nMessage.getStatus() == 7) {
							SessionHelper.getHelperInstance(mContext).updateSendState(participant, 3);
						}

						mBaseMessages.add(nMessage);
					}
				}
				if (type.equals("OfflineFile")) {
					String id = e.getBid();
					OfflineFile oMessage = OfflineFileHelper.getHelperInstance(mContext).getOfflineFileById(id);
					if (oMessage != null) {
						// Offline files check status 9 and match the session id by bid rather than
						// by packet id.
						if (oMessage.getStatus() == 9) {
							if (oMessage.getDirection() == Constant.SEND_MESSAGE) {
								if (oMessage.getBid().equals(SessionHelper.getHelperInstance(mContext).getSessionId(participant))) {
									SessionHelper.getHelperInstance(mContext).updateSendState(participant, 3);
								}
							}
						}

						mBaseMessages.add(oMessage);
					}
				}
				if (type.equals("System")) {
					String id = e.getBid();

					SystemMessage sMessage = SystemMessageHelper.getHelperInstance(mContext).getSystemMessageById(id);
					if (sMessage != null) {

						mBaseMessages.add(sMessage);
					}

				}
				if (type.equals("News")) {
					String id = e.getBid();
					// News records are looked up with the entry's bid passed as the packet id.
					NewsMessage nMessage = NewsHelper.getHelperInstance(mContext).getNewsMessagesByPacketID(id);
					mBaseMessages.add(nMessage);
				}
			}
		}

		// Rows end up ordered by timestamp, with the stored database id breaking ties; see
		// ComparatorMessageListByTimestamp.
		Collections.sort(mBaseMessages, mComparator);
	}

	/**
	 * Replaces every row sharing msg's bid with a freshly loaded copy, then re-sorts. It does not
	 * call notifyDataSetChanged, so the caller has to refresh the view. If the Text, NonText,
	 * OfflineFile or System lookup returns null, the old rows are still removed and the message
	 * drops out of the list.
	 */
	public void updateMessage(BaseMessage msg) {
		// Iterator.remove lets matching entries be dropped during the scan, and the scan
		// continues, so all duplicates of the bid go, not only the first.
		Iterator<BaseMessage> it = mBaseMessages.iterator();
		while (it.hasNext()) {
			BaseMessage e = it.next();
			if (e.getBid().equals(msg.getBid())) {
				it.remove();
			}
		}
		String type = msg.getType();
		if (type.equals("Text")) {
			String id = msg.getBid();
			TextMessage tMessage = MessageHelper.getHelperInstance(mContext).getTextMessageById(id);
			if (tMessage != null) {
				mBaseMessages.add(tMessage);
			}
		}
		if (type.equals("NonText")) {
			String id = msg.getBid();
			NonTextMessage nMessage = NonTextMessageHelper.getHelperInstance(mContext).getNonMessageById(id);
			if (nMessage != null) {
				mBaseMessages.add(nMessage);
			}
		}
		if (type.equals("OfflineFile")) {
			String id = msg.getBid();
			OfflineFile oMessage = OfflineFileHelper.getHelperInstance(mContext).getOfflineFileById(id);
			if (oMessage != null) {
				mBaseMessages.add(oMessage);
			}
		}
		if (type.equals("System")) {
			String id = msg.getBid();

			SystemMessage sMessage = SystemMessageHelper.getHelperInstance(mContext).getSystemMessageById(id);
			if (sMessage != null) {
				mBaseMessages.add(sMessage);
			}
		}
		if (type.equals("News")) {
			String id = msg.getBid();
			NewsMessage nMessage = NewsHelper.getHelperInstance(mContext).getNewsMessagesByPacketID(id);
			mBaseMessages.add(nMessage);
		}
		Collections.sort(mBaseMessages, mComparator);
	}

	/**
	 * 更新list.
	 * @param msgs
	 */
	public void updateDataSource(List<BaseMessage> msgs) {
		// Appends a freshly loaded record for each entry and re-sorts. Existing rows are not
		// removed first, so an entry whose bid is already listed appears twice. Like
		// updateMessage, it leaves notifying the view to the caller.
		for (BaseMessage e : msgs) {
			String type = e.getType();
			if (type.equals("Text")) {
				String id = e.getBid();
				// The showTimeStamp flag is taken from the incoming entry and written onto the
				// loaded record, so the caller's value replaces whatever the loaded copy held.
				boolean isShowTimeStamp = e.isShowTimeStamp();
				TextMessage tMessage = MessageHelper.getHelperInstance(mContext).getTextMessageById(id);
				if (tMessage != null) {
					tMessage.setShowTimeStamp(isShowTimeStamp);
					mBaseMessages.add(tMessage);
				}
			}
			if (type.equals("NonText")) {
				String id = e.getBid();
				boolean isShowTimeStamp = e.isShowTimeStamp();
				NonTextMessage nMessage = NonTextMessageHelper.getHelperInstance(mContext).getNonMessageById(id);
				if (nMessage != null) {
					nMessage.setShowTimeStamp(isShowTimeStamp);
					mBaseMessages.add(nMessage);
				}
			}
			if (type.equals("OfflineFile")) {
				String id = e.getBid();
				boolean isShowTimeStamp = e.isShowTimeStamp();
				OfflineFile oMessage = OfflineFileHelper.getHelperInstance(mContext).getOfflineFileById(id);
				if (oMessage != null) {
					oMessage.setShowTimeStamp(isShowTimeStamp);
					mBaseMessages.add(oMessage);
				}
			}
			if (type.equals("System")) {
				String id = e.getBid();
				boolean isShowTimeStamp = e.isShowTimeStamp();

				SystemMessage sMessage = SystemMessageHelper.getHelperInstance(mContext).getSystemMessageById(id);
				if (sMessage != null) {
					sMessage.setShowTimeStamp(isShowTimeStamp);
					mBaseMessages.add(sMessage);
				}
			}
			if (type.equals("News")) {
				String id = e.getBid();

				NewsMessage nMessage = NewsHelper.getHelperInstance(mContext).getNewsMessagesByPacketID(id);
				mBaseMessages.add(nMessage);
			}
		}

		Collections.sort(mBaseMessages, mComparator);
	}

	/**
	 * Empties the list but keeps the same list object; clearData also sets the field to null.
	 */
	public void clearBaseMessage() {
		mBaseMessages.clear();
	}

	@Override
	public int getCount() {
		// The null test covers the state after clearData; in that state the list reports zero
		// rows.
		return mBaseMessages != null ? mBaseMessages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mBaseMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the message object's hashCode, so they are not positions and follow
		// however BaseMessage defines hashCode.
		return mBaseMessages.get(position).hashCode();
	}

	/**
	 * View types returned by getItemViewType. They run from 0 to 9 so ListView can keep a separate
	 * pool of recycled views for each layout.
	 */
	private static final int TEXT_SEND = 0;
	private static final int TEXT_RECV = 1;
	private static final int MIME_IMAGE_SEND = 2;
	private static final int MIME_IMAGE_RECV = 3;
	private static final int MIME_VOICE_SEND = 4;
	private static final int MIME_VOICE_RECV = 5;
	private static final int FILE_SEND = 6;
	private static final int FILE_RECV = 7;
	private static final int SYSTEM_MSG = 8;
	private static final int NEWS_MSG = 9;
	/**
	 * Must stay one more than the highest type constant, because ListView requires every type from
	 * getItemViewType, apart from -1, to be below getViewTypeCount.
	 */
	private static final int MESSAGE_TYPE_COUNT = 10; // total number of different
														// kind of return values of getItemViewType()

	@Override
	public int getItemViewType(int position) {
		// Picks the layout from the message class, from isLocal for direction, and for non-text
		// messages from the mime type (1 image, 2 voice). Example: a NonTextMessage with mime type
		// 2 and isLocal false gives MIME_VOICE_RECV, which is 5.
		BaseMessage msg = mBaseMessages.get(position);
		if (msg instanceof TextMessage) {
			if (msg.isLocal()) {
				return TEXT_SEND;
			} else if (!msg.isLocal()) {
				return TEXT_RECV;
			}
		} else if (msg instanceof NonTextMessage) {
			NonTextMessage nontext = (NonTextMessage) msg;
			// mime类型: 1为图片, 2为语音
			if ((nontext.getMimeType() == 1) && nontext.isLocal()) {
				return MIME_IMAGE_SEND;
			} else if ((nontext.getMimeType() == 1) && !nontext.isLocal()) {
				return MIME_IMAGE_RECV;
			} else if ((nontext.getMimeType() == 2) && nontext.isLocal()) {
				return MIME_VOICE_SEND;
			} else if ((nontext.getMimeType() == 2) && !nontext.isLocal()) {
				return MIME_VOICE_RECV;
			}
		} else if (msg instanceof OfflineFile) {
			return msg.isLocal() ? FILE_SEND : FILE_RECV;
		} else if (msg instanceof SystemMessage) {
			return SYSTEM_MSG;
		} else if (msg instanceof NewsMessage) {
			return NEWS_MSG;
		}
		// Reached for a non-text message with a mime type other than 1 or 2, or for an unknown
		// class. ListView treats -1 as AdapterView.ITEM_VIEW_TYPE_IGNORE and does not recycle such
		// rows.
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		return MESSAGE_TYPE_COUNT;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Works in two passes. The first switch inflates a layout and caches its child views in a
		// ViewHolder, and runs only when there is no view to reuse. The second switch binds the
		// current message into the holder on every call. A recycled convertView comes from the
		// pool of the same view type, so the holder fields that type filled are the ones that are
		// set.
		final int type = getItemViewType(position);
		// This cast, like the many ChatActivity casts in the handlers below, requires mContext to
		// be a ChatActivity.
		LayoutInflater inflater = ((ChatActivity) mContext).getLayoutInflater();
		ViewHolder holder;
		final BaseMessage msg = mBaseMessages.get(position);

		if (convertView == null) {
			holder = new ViewHolder();

			switch (type) {
			case TEXT_SEND:
				// With a null parent, the inflater does not apply the layout parameters declared
				// on the row's root element.
				convertView = inflater.inflate(R.layout.chat_send_text_item, null);
				holder.chat_msg_text = (TextView) convertView.findViewById(R.id.chat_msg_text);
				holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);

				holder.send_fail = (ImageView) convertView.findViewById(R.id.send_fail);
				holder.sending = (ProgressBar) convertView.findViewById(R.id.sending);
				holder.avatar_send = (CircleImageView) convertView.findViewById(R.id.avatar_view);
				break;

			case TEXT_RECV:
				convertView = inflater.inflate(R.layout.chat_recv_text_item, null);
				holder.chat_msg_text = (TextView) convertView.findViewById(R.id.chat_msg_text);
				holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);

				holder.avatar_recv = (CircleImageView) convertView.findViewById(R.id.avatar_view);
				holder.participant_name = (TextView) convertView.findViewById(R.id.participant_name);
				break;

			case MIME_IMAGE_SEND:
				convertView = inflater.inflate(R.layout.chat_send_mime_image_item, null);
				holder.send_image_progress = (SendLineProgressBar) convertView.findViewById(R.id.send_image);
				holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);

				holder.avatar_send = (CircleImageView) convertView.findViewById(R.id.avatar_view);
				holder.send_fail = (ImageView) convertView.findViewById(R.id.send_fail);
				holder.sending = (ProgressBar) convertView.findViewById(R.id.sending);
				break;

			case MIME_IMAGE_RECV:
				convertView = inflater.inflate(R.layout.chat_recv_mime_image_item, null);
				holder.receive_image_progress = (ReceiveLineProgressBar) convertView.findViewById(R.id.recevie_image);
				holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);

				holder.avatar_recv = (CircleImageView) convertView.findViewById(R.id.avatar_view);
				holder.participant_name = (TextView) convertView.findViewById(R.id.participant_name);
				holder.sending = (ProgressBar) convertView.findViewById(R.id.sending);
				holder.recv_fail = (ImageView) convertView.findViewById(R.id.recv_fail);
				break;

			case MIME_VOICE_SEND:
				convertView = inflater.inflate(R.layout.chat_send_mime_voice_item, null);
				holder.sending = (ProgressBar) convertView.findViewById(R.id.voice_sending);
				holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);
				holder.chat_msg_voice = (ImageView) convertView.findViewById(R.id.chat_msg_voice);
				holder.send_fail = (ImageView) convertView.findViewById(R.id.send_fail);

				holder.chat_voice_length = (TextView) convertView.findViewById(R.id.chat_voice_length);

				holder.balloon = (LinearLayout) convertView.findViewById(R.id.balloon);
				// Voice rows start with the animated drawable as the icon background; the bind
				// pass sets it again before deciding whether to show the static icon.
				holder.chat_msg_voice.setBackgroundResource(R.anim.send_voice);
				holder.avatar_send = (CircleImageView) convertView.findViewById(R.id.avatar_view);
				break;

			case MIME_VOICE_RECV:
				convertView = inflater.inflate(R.layout.chat_recv_mime_voice_item, null);
				holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);
				holder.chat_msg_voice = (ImageView) convertView.findViewById(R.id.chat_msg_voice);

				holder.chat_voice_length = (TextView) convertView.findViewById(R.id.chat_voice_length);

				holder.balloon = (LinearLayout) convertView.findViewById(R.id.balloon);
				holder.chat_msg_voice.setBackgroundResource(R.anim.receive_voice);
				holder.avatar_recv = (CircleImageView) convertView.findViewById(R.id.avatar_view);
				holder.participant_name = (TextView) convertView.findViewById(R.id.participant_name);
				break;

			case FILE_SEND:
				convertView = inflater.inflate(R.layout.chat_send_file_item, null);
				holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);
				holder.custom_progress = (NumberProgressBar) convertView.findViewById(R.id.custom_progress);
				holder.file_name = (TextView) convertView.findViewById(R.id.file_name);

				holder.file_icon = (ImageView) convertView.findViewById(R.id.send_file_icon);
				holder.transfer_size = (TextView) convertView.findViewById(R.id.transfer_size);

				holder.openFile = (TextView) convertView.findViewById(R.id.open_file);
				holder.cancelUpload = (TextView) convertView.findViewById(R.id.cancel_upload);
				holder.sendFileFail = (TextView) convertView.findViewById(R.id.sendFile_fail);
				holder.balloon = (LinearLayout) convertView.findViewById(R.id.balloon);
				holder.avatar_send = (CircleImageView) convertView.findViewById(R.id.avatar_view);
				holder.send_fail = (ImageView) convertView.findViewById(R.id.send_fail);
				holder.downLoadFile = (TextView) convertView.findViewById(R.id.download_file);
				break;

			case FILE_RECV:
				convertView = inflater.inflate(R.layout.chat_recv_file_item, null);
				holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);
				holder.custom_progress = (NumberProgressBar) convertView.findViewById(R.id.custom_progress);
				holder.file_name = (TextView) convertView.findViewById(R.id.file_name);

				holder.downLoadFile = (TextView) convertView.findViewById(R.id.download_file);
				holder.openFile = (TextView) convertView.findViewById(R.id.open_file);
				holder.cancelDownLoad = (TextView) convertView.findViewById(R.id.cancel_download);
				holder.downLoadFail = (TextView) convertView.findViewById(R.id.download_fail);
				holder.pauseDownLoad = (TextView) convertView.findViewById(R.id.pause_download);
				holder.file_icon = (ImageView) convertView.findViewById(R.id.receive_file_icon);
				holder.transfer_size = (TextView) convertView.findViewById(R.id.transfer_size);

				holder.balloon = (LinearLayout) convertView.findViewById(R.id.balloon);

				holder.avatar_recv = (CircleImageView) convertView.findViewById(R.id.avatar_view);
				holder.participant_name = (TextView) convertView.findViewById(R.id.participant_name);
				holder.send_fail = (ImageView) convertView.findViewById(R.id.send_fail);
				break;
			case SYSTEM_MSG:
				convertView = inflater.inflate(R.layout.chat_sysmsg_item, null);
				holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);
				holder.chat_system_message = (TextView) convertView.findViewById(R.id.chat_sysmsg_text);
				break;
			
			case NEWS_MSG:
				convertView = inflater.inflate(R.layout.chat_news_msg_item, null);
				holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);
				holder.news_msg_list = (ScrollListView) convertView.findViewById(R.id.news_msg_list);
				break;

			default:
				// Type -1 gets a bare View. The holder is still attached to it, and no case of the
				// bind switch matches, so the row stays empty.
				convertView = new View(mContext);
				break;
			}

			// Storing the holder on the view lets a recycled view skip the findViewById lookups
			// later.
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Listeners are set again on every bind because a recycled view still carries the handlers
		// of the message it showed before. Several branches set a listener to null for the same
		// reason, where the state needs no handler.
		switch (type) {
		case TEXT_SEND: {
			final TextMessage txtSend = (TextMessage) msg;
			try {
				// Outgoing rows show the user's own avatar from the connection's JID; a
				// RemoteException only skips the avatar setup.
				handleChatAvatarView(false, holder, mXmppConnection.getBareXmppUser(), mMyname);
			} catch (RemoteException e2) {
				e2.printStackTrace();
			}
			clickAvatarView(false, holder, txtSend.getSenderId(), txtSend.getSenderName());
			// The body is turned into a span string with smiley images before JeLinkify scans it
			// for links.
			holder.chat_msg_text.setText(SmileyUtils.parseSmileySpans(mContext, txtSend.getBody(), 38));
			JeLinkify.addLinks(holder.chat_msg_text, 5);
			// The listener is handed to JeLinkify through a class-level call, not attached to this
			// TextView. Links starting with tel: go through the calling choices below; any other
			// link opens WebViewActivity with the URL.
			JeLinkify.setListener(new JeLinkify.OnLinkClickListener() {
				@Override
				public void onUrlClick(String url,String msgBody) {
					final Context context = mContext;
					final String number = url.toString();
					try {
						// The number is the part after the first colon: for the link tel:12345,
						// split(":")[1] gives 12345.
						if (url.startsWith("tel:")) {
							try {
								// Taps on a number are ignored while a SIP call is in progress. If
								// the service cannot be asked, the exception is printed and the
								// tap is handled normally.
								if(mCoreService.getSipPhoneManager().isCalling()){
									//正在通话时不进行电话号码的呼出提示
									return;
								}
							} catch (RemoteException e4) {
								e4.printStackTrace();
							}
							 
							// A number known as a SIP account goes straight to the in-app call
							// screen, provided the softphone is allowed and the number differs
							// from the user's own SIP code. Otherwise the user sees a toast or the
							// no-support dialog.
							if (VcardHelper.getHelperInstance(mContext).isSipAccountExist2(number.split(":")[1]) ) {
								if(PhoneUtils.isAllowUseSoftphone(mContext)){//允许使用软电话
									String fromnum = PrefUtils.getSipAccountFromPreference(mContext);
									String sipcode = PhoneUtils.replaceSipCodeFromWorkPager(mContext,fromnum);
									if(sipcode.equals(number.split(":")[1])){
										Toast.makeText(mContext,R.string.not_support_call_myself,Toast.LENGTH_SHORT).show();//不支持呼叫自己
									}else{//走sip呼叫
										// InCallActivity receives the number under makecall, with
										// action make_call_action and always_add_callprefix set to
										// true; name and participant are left empty.
										Intent intent = new Intent(context, InCallActivity.class);
										intent.setAction("make_call_action");
										intent.putExtra("makecall", number.split(":")[1]);
										intent.putExtra("always_add_callprefix",true);
										intent.putExtra("name", "");
										intent.putExtra("participant", "");
										context.startActivity(intent);
										((ChatActivity)mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
									}
								}else{//不支持使用软电话
									DialogUtils.showNoSupportSipDialog(mContext);
								}
							}else{
								// For other numbers, the path depends on whether the tenant of the
								// user's bare JID has a voice gateway. Without a gateway,
								// PhoneUtils.callPhone dials the number directly. With one, the
								// user picks between the two entries of itemsCallTypeText.
								if (!TenementHelper.getHelperInstance(mContext).hasVoiceGateWay(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))) {
									PhoneUtils.callPhone(context, number.split(":")[1]);
								}else{//有语音网关时
									ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.choice_type), itemsCallTypeText, 1);
									dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
										@Override
										public void clickItem(int pos, int itemId) {
											switch (pos) {
											case 0://sip呼叫
											{
												String fromnum = PrefUtils.getSipAccountFromPreference(mContext);
												String sipcode = PhoneUtils.replaceSipCodeFromWorkPager(mContext,fromnum);
												if(sipcode.equals(number.split(":")[1])){
													Toast.makeText(mContext, R.string.not_support_call_myself,Toast.LENGTH_SHORT).show();//不支持呼叫自己
												}else{
													if(PhoneUtils.isAllowUseSoftphone(mContext)){//允许使用软电话
														// Only in the gateway dialog are numbers longer than
														// 24 characters refused with a toast before the call
														// screen starts.
														if (number.split(":")[1].length()>24) {
															Toast.makeText(mContext, R.string.number_exceed_length, Toast.LENGTH_SHORT).show();
														}else{
															Intent intent = new Intent(context, InCallActivity.class);
															intent.setAction("make_call_action");
															intent.putExtra("makecall", number.split(":")[1]);
															intent.putExtra("always_add_callprefix",true);
															intent.putExtra("name", "");
															intent.putExtra("participant", "");
															context.startActivity(intent);
															((ChatActivity)mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
														}
													}else{
														DialogUtils.showNoSupportSipDialog(mContext);
													}
												}
												
											}
												
												break;

											case 1://gsm呼叫
											{
												PhoneUtils.callPhone(mContext, number.split(":")[1]);
												
											}
												
												break;
											default:
												break;
											}

										}
									});
									dialog.show();
								}
							}
						} else {
							// Every non-tel link opens in WebViewActivity.
							// ActivityNotFoundException and RemoteException from the branches
							// above are only printed.
							Intent intent = new Intent(mContext, WebViewActivity.class);
							intent.putExtra("url", url);
							context.startActivity(intent);
						}
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}


				}
			});

			// handle longClick on TextMessage View
			holder.chat_msg_text.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {

					MobclickAgent.onEvent(mContext, "chat_msg_textLongclick");
					ContextMenuDialog dialog;
					// State 4 swaps the third menu entry from forward to resend. Position 2
					// therefore means different actions, which is why clickItem tests the state
					// again.
					if (txtSend.getSendState() == 4) {
						// resend the message
						dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsResendText, 1);
					} else {
						dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsText, 1);
					}
					dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
						@SuppressLint("NewApi")
						@Override
						public void clickItem(int pos, int itemId) {
							switch (pos) {

							// Positions follow the order of the item arrays: 0 copy, 1 delete, 2
							// forward or resend.
							case 0:
								// copy
								MobclickAgent.onEvent(mContext, "menu_copy");
								// ClipboardManager with ClipData exists only from Honeycomb on, so
								// on older versions the copy entry does nothing.
								if (AndroidVersion.isHoneycombOrHigher()) {

									try {
										ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
										ClipData clip = ClipData.newPlainText(null, txtSend.getBody());
										clipboard.setPrimaryClip(clip);

										Toast.makeText(mContext, R.string.copy_in_clipBroad, Toast.LENGTH_SHORT).show();
									} catch (NullPointerException e) {
										e.printStackTrace();
									}
								}

								break;
							case 1:
								// delete the message
								MobclickAgent.onEvent(mContext, "menu_delete");
								delSingleMessage(txtSend.getBid(), txtSend.getParticipant(), position);
								break;
							case 2:
								// forward message, or resend a failed one
								MobclickAgent.onEvent(mContext, "menu_transpond");
								// A failed message is resent by having the activity delete the old
								// record and then send its body again as a new message.
								if (txtSend.getSendState() == 4) {
									((ChatActivity) mContext).delMessage(txtSend.getBid());
									((ChatActivity) mContext).resendMessage(txtSend.getBody());
								} else {
									((ChatActivity) mContext).forwardMessage(txtSend, 1);
								}

								break;
							}

						}
					});
					dialog.show();

					return true;
				}

			});

			// showText
			holder.chat_msg_text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(mContext, "chat_msg_textClick");
					// Two taps on the same message within 800 ms open ShowTextActivity with the
					// body. Example: a tap at 1000 ms records the bid and the time; a second tap
					// at 1500 ms gives a gap of 500, so the text opens and both fields are reset,
					// and a third tap starts over.
					if (txtSend.getBid().equals(mLastClickId) && Math.abs(mLastClikTime - System.currentTimeMillis()) < 800) {
						Intent intent = new Intent(mContext, ShowTextActivity.class);
						intent.putExtra("show_text", txtSend.getBody());
						mContext.startActivity(intent);
						((ChatActivity) mContext).overridePendingTransition(R.anim.zoom_enter, 0);
						mLastClikTime = 0;
						mLastClickId = "";
					} else {
						mLastClickId = txtSend.getBid();
						mLastClikTime = System.currentTimeMillis();
					}
				}
			});

			// Decides whether this row's date header shows; see handleMsgTimestamp.
			handleMsgTimestamp(txtSend, holder, position);

			// Both indicators are hidden first so a recycled row never keeps the previous
			// message's icon; the checks below show at most one of them.
			holder.send_fail.setVisibility(View.GONE);
			holder.sending.setVisibility(View.GONE);
			// Send states 4, 5 and 6 show the failure icon. Any other state except 3 shows the
			// spinner, and state 3 shows neither.
			if (txtSend.getSendState() == 4 || txtSend.getSendState() == 5
					|| txtSend.getSendState() == 6) {
				holder.send_fail.setVisibility(View.VISIBLE);
				// The message is stored on the icon and read back in onClick, so the handler acts
				// on the message the row shows when it is tapped.
				holder.send_fail.setTag(txtSend);
				holder.send_fail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextMessage txtSend = (TextMessage) v.getTag();
						MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, txtSend);

						String title = mContext.getResources().getText(R.string.resend_message).toString();
						String msg = mContext.getResources().getText(R.string.resend_message_content).toString();
						dialog.setTitle(title);
						dialog.setTip(msg);
						dialog.setType("resend_msg");

						dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
						dialog.show();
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

			// handleParticipantname must run before the avatar is built, because in group chats it
			// fills participant_name, whose text becomes the avatar title.
			handleParticipantname(txtRecv.getSenderId(), holder);
			clickAvatarView(true, holder, txtRecv.getSenderId(), txtRecv.getSenderName());
			// In a group chat, a long press on a sender's avatar puts @, the sender's nickname and
			// a space into the input box. In other chats it only consumes the event.
			holder.avatar_recv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mParticipant.contains("@jeconference")) {
						String name = VcardHelper.getHelperInstance(mContext).getNickNameByJid(txtRecv.getSenderId());
						((ChatActivity)mContext).setMessgeInputText("@" + name + " ");
					}
					return true;
				}
			});

			holder.chat_msg_text.setText(SmileyUtils.parseSmileySpans(mContext, txtRecv.getBody(), 38));

			JeLinkify.addLinks(holder.chat_msg_text, 5);
			JeLinkify.setListener(new JeLinkify.OnLinkClickListener() {
				@Override
				public void onUrlClick(String url ,String msgBody) {
					final Context context = mContext;
					final String number = url.toString();
					try {
						if (url.startsWith("tel:")) {
							try {
								if(mCoreService.getSipPhoneManager().isCalling()){
									//正在通话时不进行电话号码的呼出提示
									return;
								}
							} catch (RemoteException e4) {
								e4.printStackTrace();
							}
							
							// Same link handling as for outgoing text, except that in the gateway
							// dialog the softphone check runs before the own-number check. That
							// changes only which message appears when both conditions apply.
							if(VcardHelper.getHelperInstance(mContext).isSipAccountExist2(number.split(":")[1])){
								if(PhoneUtils.isAllowUseSoftphone(mContext)){//允许使用软电话
									String fromnum = PrefUtils.getSipAccountFromPreference(mContext);
									String sipcode = PhoneUtils.replaceSipCodeFromWorkPager(mContext,fromnum);
									if(sipcode.equals(number.split(":")[1])){
										Toast.makeText(mContext, R.string.not_support_call_myself,Toast.LENGTH_SHORT).show();//不支持呼叫自己
									}else{//走sip呼叫
										Intent intent = new Intent(context, InCallActivity.class);
										intent.setAction("make_call_action");
										intent.putExtra("makecall", number.split(":")[1]);
										intent.putExtra("always_add_callprefix",true);
										intent.putExtra("name", "");
										intent.putExtra("participant", "");
										context.startActivity(intent);
										((ChatActivity)mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
									}
								}else{//不支持使用软电话
									DialogUtils.showNoSupportSipDialog(mContext);
								}
							}else{
								if (!TenementHelper.getHelperInstance(mContext).hasVoiceGateWay(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))) {
									PhoneUtils.callPhone(context, number.split(":")[1]);
								}else{//有语音网关时
									ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.choice_type), itemsCallTypeText, 1);
									dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

										@Override
										public void clickItem(int pos, int itemId) {
											switch (pos) {
											case 0://sip呼叫
												boolean isAllowUseSoftPhone = PhoneUtils.isAllowUseSoftphone(mContext);
												if(!isAllowUseSoftPhone){//不支持使用软电话
													DialogUtils.showNoSupportSipDialog(mContext);
												}else{//支持使用软电话
													String fromnum = PrefUtils.getSipAccountFromPreference(mContext);
													String sipcode = PhoneUtils.replaceSipCodeFromWorkPager(mContext,fromnum);
													if(sipcode.equals(number.split(":")[1])){
														Toast.makeText(mContext, R.string.not_support_call_myself,Toast.LENGTH_SHORT).show();//不支持呼叫自己
													}else{
														if (number.split(":")[1].length()>24) {
															Toast.makeText(mContext, R.string.number_exceed_length, Toast.LENGTH_SHORT).show();
														}else{
															Intent intent = new Intent(context, InCallActivity.class);
															intent.setAction("make_call_action");
															intent.putExtra("makecall", number.split(":")[1]);
															intent.putExtra("always_add_callprefix",true);
															intent.putExtra("name", "");
															intent.putExtra("participant", "");
															context.startActivity(intent);
															((ChatActivity)mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
														}
													}
												}
												break;
											case 1://gsm呼叫
												PhoneUtils.callPhone(mContext, number.split(":")[1]);
												break;
											default:
												break;
											}

										}
									});
									dialog.show();
								}
							}
							
								
						} else {
							Intent intent = new Intent(mContext, WebViewActivity.class);
							intent.putExtra("url", url);
							context.startActivity(intent);
						}
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}
			});

			// showText
			holder.chat_msg_text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(mContext, "chat_msg_textClick");
					if (txtRecv.getBid().equals(mLastClickId) && Math.abs(mLastClikTime - System.currentTimeMillis()) < 800) {
						Intent intent = new Intent(mContext, ShowTextActivity.class);
						intent.putExtra("show_text", txtRecv.getBody());
						mContext.startActivity(intent);
						((ChatActivity) mContext).overridePendingTransition(R.anim.zoom_enter, 0);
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

					// Received text has no resend variant, so its menu is always itemsText.
					ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsText, 1);
					dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
						@SuppressLint("NewApi")
						@Override
						public void clickItem(int pos, int itemId) {
							switch (pos) {
							case 0:
								// copy
								MobclickAgent.onEvent(mContext, "menu_copy");
								if (AndroidVersion.isHoneycombOrHigher()) {

									try {
										ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
										ClipData clip = ClipData.newPlainText(null, txtRecv.getBody());
										clipboard.setPrimaryClip(clip);

										Toast.makeText(mContext, R.string.copy_in_clipBroad, Toast.LENGTH_SHORT).show();
									} catch (NullPointerException e) {
										e.printStackTrace();
									}
								}

								break;
							case 1:
								// delete the message
								MobclickAgent.onEvent(mContext, "menu_delete");
								delSingleMessage(txtRecv.getBid(), txtRecv.getParticipant(), position);
								break;
							case 2:
								// forward message
								MobclickAgent.onEvent(mContext, "menu_transpond");
								((ChatActivity) mContext).forwardMessage(txtRecv, 1);
								break;
							}

						}
					});
					dialog.show();

					return true;
				}

			});

			handleMsgTimestamp(txtRecv, holder, position);
			break;
		}

		case MIME_IMAGE_SEND: {
			final NonTextMessage imgSend = (NonTextMessage) msg;
			// getProgress is scaled by 100 and truncated to a whole percent: 0.456 becomes 45.
			int progress = (int) (imgSend.getProgress() * 100);
			Bitmap bmpSend = null;
			try {
				handleChatAvatarView(false, holder, mXmppConnection.getBareXmppUser(), mMyname);
			} catch (RemoteException e2) {
				e2.printStackTrace();
			}
			clickAvatarView(false, holder, imgSend.getSenderId(), imgSend.getSenderName());
			holder.send_image_progress.setProgress(progress);
			// The tag is what the click and long-click handlers read back, so they act on the
			// message bound at tap time.
			holder.send_image_progress.setTag(imgSend);
			holder.send_image_progress.execute();
			// Error flags are cleared first, and the status branches below set them again where
			// needed, so a recycled bar does not keep an old error.
			holder.send_image_progress.setTransferError(false, false);

			holder.send_fail.setTag(imgSend);

			// For synced images a thumbnail is built only once status is 2. Before that, a zero
			// progress shows the mask bitmap, and otherwise this block sets no bitmap.
			if (imgSend.getDirection() == Constant.SYN_MESSAGE) {
				if (progress == 0) {
					holder.send_image_progress.setBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultBmpMask(holder.send_image_progress.getContext()));
				}
				if (imgSend.getStatus() == 2) {
					// The thumbnail is requested at size 150, and the default picture is used when
					// getThumbnail returns null.
					bmpSend = BitmapUtil.getThumbnail(mContext, imgSend.getFilepath(), FilenameUtils.getName(imgSend.getFilepath()), 150);
					if (bmpSend == null) {
						bmpSend = DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPic(mContext);
					}

				}
			} else {
				bmpSend = BitmapUtil.getThumbnail(mContext, imgSend.getFilepath(), FilenameUtils.getName(imgSend.getFilepath()), 150);
				if (bmpSend == null) {
					bmpSend = DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPic(mContext);
				}

				Bitmap maskBmp = null;
				// This getThumbnail overload builds a masked version from bmpSend; when it returns
				// null, the plain thumbnail is shown instead.
				maskBmp = BitmapUtil.getThumbnail(mContext, imgSend.getFilepath(), FilenameUtils.getName(imgSend.getFilepath()), bmpSend);

				holder.send_image_progress.setBitmap(maskBmp == null ? bmpSend : maskBmp);
			}

			holder.send_image_progress.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					MobclickAgent.onEvent(mContext, "send_image");
					final NonTextMessage imgSend = (NonTextMessage) view.getTag();
					String path = imgSend.getFilepath();

					// A synced image that has not reached status 2 is reported missing without
					// checking the disk. Otherwise the file must exist before the pager opens at
					// this image's id.
					if (imgSend.getDirection() == Constant.SYN_MESSAGE && imgSend.getStatus() != 2) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.image_not_exists), Toast.LENGTH_SHORT).show();
					} else {
						File file = new File(path);
						if (!file.exists()) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.image_not_exists), Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(mContext, ImagePagerBrowserActivity.class);
							intent.putExtra("participant", mParticipant);
							intent.putExtra("image_id", imgSend.getBid());
							mContext.startActivity(intent);
							((ChatActivity) mContext).overridePendingTransition(R.anim.zoom_enter, 0);
						}
					}

				}
			});

			// Status 2 completes the bubble. Statuses 3 and 6 show the failure icon, whose dialog
			// resends outgoing images or, for synced ones, resumes receiving them. Any other
			// status shows the spinner.
			if (imgSend.getStatus() == 2) {
				holder.send_image_progress.setSendCompleteStatus(true);
				holder.send_image_progress.setBitmap(bmpSend);
				holder.send_fail.setVisibility(View.GONE);
				holder.sending.setVisibility(View.GONE);
			} else if (imgSend.getStatus() == 3 || imgSend.getStatus() == 6) {
				if (imgSend.getDirection() != Constant.SYN_MESSAGE) {

					holder.send_fail.setVisibility(View.VISIBLE);
					holder.sending.setVisibility(View.GONE);
					holder.send_image_progress.setTransferError(true, false);
					holder.send_image_progress.setBitmap(bmpSend);
					holder.send_fail.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							NonTextMessage nonTextMsgSend = (NonTextMessage) view.getTag();
							MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, nonTextMsgSend);

							String title = mContext.getResources().getText(R.string.resend_message).toString();
							String msg = mContext.getResources().getText(R.string.resend_message_content).toString();
							dialog.setTitle(title);
							dialog.setTip(msg);
							dialog.setType("resend_nontext");

							dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
							dialog.show();
						}
					});
				} else {
					// A failed synced image has no local picture, so the default one is shown. The
					// resume_nontext type routes the confirmation to resumeRecvMimeImage.
					holder.send_image_progress.setBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPic(holder.send_image_progress.getContext()));

					holder.send_fail.setVisibility(View.VISIBLE);
					holder.sending.setVisibility(View.GONE);
					holder.send_image_progress.setTransferError(true, false);

					holder.send_fail.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							NonTextMessage nonTextMsgSend = (NonTextMessage) view.getTag();
							MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, nonTextMsgSend);

							String title = mContext.getResources().getText(R.string.rerev_message).toString();
							String msg = mContext.getResources().getText(R.string.syn_message_content).toString();
							dialog.setTitle(title);
							dialog.setTip(msg);
							dialog.setType("resume_nontext");

							dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
							dialog.show();
						}
					});
				}
			} else {
				holder.send_fail.setVisibility(View.GONE);
				holder.sending.setVisibility(View.VISIBLE);
			}

			// Only finished or failed images get a long-press menu. For other statuses the
			// listener is cleared so a recycled view loses the previous row's menu.
			if (imgSend.getStatus() == 3 || imgSend.getStatus() == 6 || imgSend.getStatus() == 2) {

				holder.send_image_progress.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {

						final NonTextMessage imgSend = (NonTextMessage) view.getTag();

						ContextMenuDialog dialog;
						// Status 3 or 6 gives delete + resend, except for SYN_MESSAGE, which gets
						// delete + forward. Position 1 then resends or forwards based on the same
						// status and direction test.
						if (imgSend.getStatus() == 3 || imgSend.getStatus() == 6) {
							if (imgSend.getDirection() == Constant.SYN_MESSAGE) {
								dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsForwardNonText, 1);
							} else {
								dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsResendNonText, 1);
							}
						} else {
							dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsForwardNonText, 1);
						}

						dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
							@Override
							public void clickItem(int pos, int itemId) {
								switch (pos) {

								case 0:
									// delete the message
									MobclickAgent.onEvent(mContext, "send_image_longclickDelete");
									delSingleMessage(imgSend.getBid(), imgSend.getParticipant(), position);
									break;
								case 1:
									// forward message, or resend a failed one
									MobclickAgent.onEvent(mContext, "send_image_longclickTranspond");
									if ((imgSend.getStatus() == 3 || imgSend.getStatus() == 6)
											&& imgSend.getDirection() != Constant.SYN_MESSAGE) {
										((ChatActivity) mContext).delNonTextMessage(imgSend.getBid());
										((ChatActivity) mContext).resendNonTextMessage(imgSend, imgSend.getMimeType());
									} else {
										((ChatActivity) mContext).forwardMessage(imgSend, 3);

									}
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
			break;
		}

		case MIME_IMAGE_RECV: {
			final NonTextMessage imgRecv = (NonTextMessage) msg;
			// Same truncation to a whole percent as for outgoing images.
			int progressImageRecv = (int) (imgRecv.getProgress() * 100);
			handleParticipantname(imgRecv.getSenderId(), holder);
			clickAvatarView(true, holder, imgRecv.getSenderId(), imgRecv.getSenderName());

			holder.avatar_recv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mParticipant.contains("@jeconference")) {
						String name = VcardHelper.getHelperInstance(mContext).getNickNameByJid(imgRecv.getSenderId());
						((ChatActivity)mContext).setMessgeInputText("@" + name + " ");
					}
					return true;
				}
			});

			holder.receive_image_progress.setProgress(progressImageRecv);
			holder.receive_image_progress.setTag(imgRecv);
			holder.receive_image_progress.execute();
			// The gif flag is worked out from the file path on every bind.
			holder.receive_image_progress.setGifFlag(BitmapUtil.isGif(imgRecv.getFilepath()));

			holder.recv_fail.setTag(imgRecv);
			// Only status 2 installs a click handler. For other statuses a handler from an earlier
			// bind may remain, but it reads the message from the view tag and tests status 2
			// itself, so it can only show the missing-image toast.
			if (imgRecv.getStatus() == 2) {
				Bitmap bmpRecv = null;
				bmpRecv = BitmapUtil.getThumbnail(mContext, imgRecv.getFilepath(), new File(imgRecv.getFilepath()).getName(), 150);
				if (bmpRecv == null) {
					bmpRecv = DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPic(mContext);
				}
				holder.recv_fail.setVisibility(View.GONE);
				holder.sending.setVisibility(View.GONE);
				holder.receive_image_progress.setBitmap(bmpRecv);
				holder.receive_image_progress.setRevCompleteStatus(true);
				holder.receive_image_progress.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						final NonTextMessage imgRecv = (NonTextMessage) view.getTag();
						String path = imgRecv.getFilepath();
						if (imgRecv.getStatus() != 2) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.image_not_exists), Toast.LENGTH_SHORT).show();
						} else {
							File file = new File(path);
							if (!file.exists()) {
								Toast.makeText(mContext, mContext.getResources().getString(R.string.image_not_exists), Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent(mContext, ImagePagerBrowserActivity.class);
								intent.putExtra("participant", mParticipant);
								intent.putExtra("image_id", imgRecv.getBid());
								mContext.startActivity(intent);
								((ChatActivity) mContext).overridePendingTransition(R.anim.zoom_enter, 0);
							}
						}

					}
				});

			} else if (imgRecv.getStatus() == 3 || imgRecv.getStatus() == 6) {
				// Statuses 3 and 6 show the retry icon and the default picture; confirming calls
				// resumeRecvMimeImage through the resume_nontext type.
				holder.recv_fail.setVisibility(View.VISIBLE);
				holder.receive_image_progress.setNeed2ResumeRecv(false);
				holder.sending.setVisibility(View.GONE);
				holder.receive_image_progress.setBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPic(holder.receive_image_progress.getContext()));

				holder.recv_fail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						NonTextMessage nonTextMsgSend = (NonTextMessage) view.getTag();
						MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, nonTextMsgSend);

						String title = mContext.getResources().getText(R.string.rerev_message).toString();
						String msg = mContext.getResources().getText(R.string.rerev_message_content).toString();
						dialog.setTitle(title);
						dialog.setTip(msg);
						dialog.setType("resume_nontext");

						dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
						dialog.show();
					}
				});
			} else if (imgRecv.getStatus() == 4 || imgRecv.getStatus() == 9) {
				// Statuses 4 and 9 mark the bar as a transfer error and show no retry icon.
				holder.recv_fail.setVisibility(View.GONE);
				holder.receive_image_progress.setTransferError(true);
				holder.sending.setVisibility(View.GONE);
				holder.receive_image_progress.setBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPic(holder.receive_image_progress.getContext()));
			} else {
				// Any other status shows the spinner, turns completion off and displays the mask
				// bitmap.
				holder.recv_fail.setVisibility(View.GONE);
				holder.sending.setVisibility(View.VISIBLE);
				holder.receive_image_progress.setRevCompleteStatus(false);
				holder.receive_image_progress.setBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultBmpMask(holder.receive_image_progress.getContext()));
			}

			if (imgRecv.getStatus() == 3 || imgRecv.getStatus() == 6 || imgRecv.getStatus() == 2) {

				holder.receive_image_progress.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						final NonTextMessage imgRecv = (NonTextMessage) view.getTag();

						ContextMenuDialog dialog;
						// A finished image offers delete and forward; a failed one offers only
						// delete.
						if (imgRecv.getStatus() == 2) {
							dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsForwardNonText, 1);
						} else {
							dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsDeleteNonText, 1);
						}

						dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
							@Override
							public void clickItem(int pos, int itemId) {
								switch (pos) {

								case 0:
									// delete the message
									delSingleMessage(imgRecv.getBid(), imgRecv.getParticipant(), position);
									break;
								case 1:
									// forward message
									((ChatActivity) mContext).forwardMessage(imgRecv, 3);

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

			break;
		}

		case MIME_VOICE_SEND: {
			final NonTextMessage voiceSend = (NonTextMessage) msg;

			try {
				handleChatAvatarView(false, holder, mXmppConnection.getBareXmppUser(), mMyname);
			} catch (RemoteException e2) {
				e2.printStackTrace();
			}
			clickAvatarView(false, holder, voiceSend.getSenderId(), voiceSend.getSenderName());
			long len = voiceSend.getVoiceLength();
			// The length is divided by 1000 with integer division and shown with a trailing double
			// quote: 4500 becomes 4".
			holder.chat_voice_length.setText(len / 1000 + "\"");
			holder.balloon.setTag(voiceSend);
			holder.chat_msg_voice.setTag(voiceSend);

			// The spinner starts visible and is hidden only by statuses 2, 3 and 6 below.
			holder.sending.setVisibility(View.VISIBLE);
			holder.send_fail.setTag(voiceSend);
			holder.send_fail.setVisibility(View.GONE);

			// The anonymous listener needs a final reference; holderRef lets the tap restart the
			// animation on this row's own icon.
			final ViewHolder holderRef = holder;
			holder.balloon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					NonTextMessage voiceSend = (NonTextMessage) view.getTag();
					String path = voiceSend.getFilepath();
					File file = new File(path);

					if (!file.exists()) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.voice_file_not_exists), Toast.LENGTH_SHORT).show();
					} else {
						// Recording the message here lets voiceAnimState restart its animation if
						// the row is rebound while it is still playing.
						mVoiceMsg = voiceSend;
						holderRef.chat_msg_voice.setBackgroundResource(R.anim.send_voice);
						playRecord(path, (AnimationDrawable) holderRef.chat_msg_voice.getBackground(), holderRef.chat_msg_voice, true);
					}
				}
			});

			// The animated background is set again before voiceAnimState, which returns true when
			// the static icon should show instead, for example when an animation is running but
			// the message is not mVoiceMsg.
			holder.chat_msg_voice.setBackgroundResource(R.anim.send_voice);
			if (voiceAnimState(voiceSend, holder.chat_msg_voice, true)) {
				holder.chat_msg_voice.setBackgroundResource(R.drawable.record_me_normal);
			}

			if (voiceSend.getStatus() == 2) {
				holder.sending.setVisibility(View.GONE);
			} else if (voiceSend.getStatus() == 3 || voiceSend.getStatus() == 6) {

				holder.sending.setVisibility(View.GONE);
				holder.send_fail.setVisibility(View.VISIBLE);
				holder.send_fail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						NonTextMessage nonTextMsgSend = (NonTextMessage) view.getTag();
						MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, nonTextMsgSend);

						String title = mContext.getResources().getText(R.string.resend_message).toString();
						String msg = mContext.getResources().getText(R.string.resend_message_content).toString();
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
				public boolean onLongClick(View view) {
					final NonTextMessage voiceSend = (NonTextMessage) view.getTag();
					ContextMenuDialog dialog;
					// Status 3 offers resend at position 1; any other status gets the delete-only
					// menu.
					if (voiceSend.getStatus() == 3) {
						dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsResendNonText, 1);
					} else {
						dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsDeleteNonText, 1);
					}

					dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
						@Override
						public void clickItem(int pos, int itemId) {
							switch (pos) {

							case 0:
								// delete the message
								delSingleMessage(voiceSend.getBid(), voiceSend.getParticipant(), position);
								break;
							case 1:
								// resend a failed message, otherwise forward it
								if (voiceSend.getStatus() == 3) {
									((ChatActivity) mContext).delNonTextMessage(voiceSend.getBid());
									((ChatActivity) mContext).resendNonTextMessage(voiceSend, voiceSend.getMimeType());
								} else {
									((ChatActivity) mContext).forwardMessage(voiceSend, 2);
								}

								break;
							}

						}
					});
					dialog.show();

					return true;
				}

			});

			handleMsgTimestamp(voiceSend, holder, position);
			break;
		}

		case MIME_VOICE_RECV: {
			final NonTextMessage voiceRecv = (NonTextMessage) msg;

			handleParticipantname(voiceRecv.getSenderId(), holder);
			clickAvatarView(true, holder, voiceRecv.getSenderId(), voiceRecv.getSenderName());

			holder.avatar_recv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mParticipant.contains("@jeconference")) {
						String name = VcardHelper.getHelperInstance(mContext).getNickNameByJid(voiceRecv.getSenderId());
						((ChatActivity)mContext).setMessgeInputText("@" + name + " ");
					}
					return true;
				}
			});

			holder.balloon.setTag(voiceRecv);
			holder.chat_msg_voice.setTag(voiceRecv);

			// The length text is cleared first and only filled for status 2, so a recycled row
			// never shows another message's length.
			holder.chat_voice_length.setText("");
			holder.chat_msg_voice.setBackgroundResource(R.anim.receive_voice);

			if (voiceAnimState(voiceRecv, holder.chat_msg_voice, false)) {
				holder.chat_msg_voice.setBackgroundResource(R.drawable.record_other_normal);
			}

			// For status 1, a tap only shows the voice_file_not_exists toast.
			if (voiceRecv.getStatus() == 1) {
				holder.chat_voice_length.setText("");

				holder.balloon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.voice_file_not_exists), Toast.LENGTH_SHORT).show();
					}
				});

			} else if (voiceRecv.getStatus() == 3 || voiceRecv.getStatus() == 6) {
				// Statuses 3 and 6 replace the icon with voice_fail and install no new tap
				// handler.
				holder.chat_voice_length.setText("");
				holder.chat_msg_voice.setBackgroundResource(R.drawable.voice_fail);
			} else if (voiceRecv.getStatus() == 2) {

				// Only a status 2 row is playable. Its tap handler checks that the file exists,
				// then plays it with the receive animation.
				long len = voiceRecv.getVoiceLength();
				holder.chat_voice_length.setText(len / 1000 + "\"");

				final ViewHolder holderRef = holder;
				holder.balloon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MobclickAgent.onEvent(view.getContext(), "mVoicemsg");
						NonTextMessage voiceRecv = (NonTextMessage) view.getTag();
						String path = voiceRecv.getFilepath();
						File file = new File(path);

						if (!file.exists()) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.voice_file_not_exists), Toast.LENGTH_SHORT).show();
						} else {
							mVoiceMsg = voiceRecv;
							holderRef.chat_msg_voice.setBackgroundResource(R.anim.receive_voice);

							playRecord(path, (AnimationDrawable) holderRef.chat_msg_voice.getBackground(), holderRef.chat_msg_voice, false);
						}
					}
				});
			}

			holder.balloon.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					final NonTextMessage voiceRecv = (NonTextMessage) view.getTag();
					// Received voice messages always get the one-entry delete menu.
					ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsDeleteNonText, 1);
					dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
						@Override
						public void clickItem(int pos, int itemId) {
							switch (pos) {
							case 0:
								// delete the message
								delSingleMessage(voiceRecv.getBid(), voiceRecv.getParticipant(), position);
								break;
							case 1:
								// forward message
								((ChatActivity) mContext).forwardMessage(voiceRecv, 2);
								break;
							}
						}
					});
					dialog.show();
					return true;
				}
			});

			handleMsgTimestamp(voiceRecv, holder, position);
			break;
		}

		case FILE_SEND: {
			final OfflineFile fileSend = (OfflineFile) msg;

			try {
				handleChatAvatarView(false, holder, mXmppConnection.getBareXmppUser(), mMyname);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			clickAvatarView(false, holder, fileSend.getSenderId(), fileSend.getSenderName());

			holder.file_name.setText(fileSend.getFilename());
			holder.file_icon.setBackgroundResource(FileManageUtil.matchFileIconID(mContext, fileSend.getFilename()));

			// Progress is truncated to a whole percent as in the image rows, while transfer_size
			// shows only the total size for outgoing files.
			int progress = (int) (fileSend.getProgress() * 100);
			long size1 = fileSend.getFilesize();

			holder.transfer_size.setText(FileManageUtil.convertSize(size1));
			holder.custom_progress.setProgress(progress);
			holder.custom_progress.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
			// The cancel and download buttons carry the OfflineFile, and balloon carries the file
			// path as a String; each handler reads its tag at tap time.
			holder.cancelUpload.setTag(fileSend);
			holder.downLoadFile.setTag(fileSend);

			holder.file_icon.setVisibility(View.VISIBLE);
			holder.balloon.setTag(fileSend.getFilepath());

			holder.send_fail.setVisibility(View.GONE);
			holder.send_fail.setTag(fileSend);

			// Status 3 shows the progress bar and a cancel button whose confirmation goes through
			// cancel_transfer. Balloon taps and long presses are turned off in this state.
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
					public void onClick(View view) {
						OfflineFile offFileSend = (OfflineFile) view.getTag();
						MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, offFileSend);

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

				holder.downLoadFile.setVisibility(View.GONE);
				holder.custom_progress.setVisibility(View.GONE);
				holder.openFile.setVisibility(View.VISIBLE);
				holder.cancelUpload.setVisibility(View.GONE);
				holder.sendFileFail.setVisibility(View.GONE);

				holder.file_icon.setVisibility(View.VISIBLE);
				holder.transfer_size.setText(FileManageUtil.convertSize(size1));

				final ViewHolder holderRef = holder;
				// Open just forwards to the balloon's click handler. callOnClick needs API 15, so
				// older versions use performClick, which also plays the click sound.
				holder.openFile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
							holderRef.balloon.callOnClick();
						} else {
							holderRef.balloon.performClick();
						}
					}
				});

				holder.balloon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String path = (String) v.getTag();
						File file = new File(path);

						// If the file is gone, files that arrived by sync or receive switch the
						// row to a download-again button, which either reports a dead file or asks
						// through handle_offline whether to fetch it. Outgoing files only get a
						// toast.
						if (!file.exists()) {
							if (fileSend.getDirection() == Constant.SYN_MESSAGE || fileSend.getDirection() == Constant.RECV_MESSAGE) {
								Toast.makeText(mContext, mContext.getResources().getString(R.string.offline_file_not_find), Toast.LENGTH_SHORT).show();
								holderRef.downLoadFile.setVisibility(View.VISIBLE);
								holderRef.openFile.setVisibility(View.GONE);
								holderRef.downLoadFile.setText(R.string.download_again);

								holderRef.downLoadFile.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										// A file status of dead shows offline_file_not_exist with
										// the file name and replaces the button with the
										// file_no_exit label.
										if ("dead".equals(fileSend.getFilestatus())) {
											Toast.makeText(mContext, String.format((mContext.getString(R.string.offline_file_not_exist)), fileSend.getFilename()),
													Toast.LENGTH_SHORT).show();
											holderRef.sendFileFail.setVisibility(View.VISIBLE);
											holderRef.downLoadFile.setVisibility(View.GONE);
											holderRef.sendFileFail.setText(R.string.file_no_exit);
										} else {
											OfflineFile fileSend = (OfflineFile) view.getTag();
											MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, fileSend);
											String title = mContext.getResources().getString(R.string.tip);
											String msg = mContext.getResources().getString(R.string.choose_handle_file);
											dialog.setTitle(title);
											dialog.setTip(msg);
											dialog.setType("handle_offline");

											dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
											dialog.show();
										}
									}
								});

							} else {
								Toast.makeText(mContext, mContext.getResources().getString(R.string.offline_file_not_find), Toast.LENGTH_SHORT).show();
							}
						} else {
							FileManageUtil.openFileByType(mContext, file);
						}
					}
				});
			} else if (fileSend.getStatus() == 6 || fileSend.getStatus() == 9) {
				// Statuses 6 and 9 show the failure icon. The icon, the balloon and the
				// download-again button all lead to the same send_fail handler, which resumes
				// receiving for synced or received files and resumes sending otherwise.
				holder.send_fail.setVisibility(View.VISIBLE);

				holder.cancelUpload.setVisibility(View.GONE);
				holder.openFile.setVisibility(View.GONE);
				holder.custom_progress.setVisibility(View.GONE);
				holder.sendFileFail.setText(R.string.send_fail);

				if (fileSend.getDirection() == Constant.SYN_MESSAGE || fileSend.getDirection() == Constant.RECV_MESSAGE) {
					holder.downLoadFile.setVisibility(View.VISIBLE);
					holder.downLoadFile.setText(R.string.download_again);
					holder.sendFileFail.setVisibility(View.GONE);
					final ViewHolder holderRef = holder;
					holder.downLoadFile.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
								holderRef.send_fail.callOnClick();
							} else {
								holderRef.send_fail.performClick();
							}
						}
					});
				} else {
					holder.sendFileFail.setVisibility(View.VISIBLE);
					holder.downLoadFile.setVisibility(View.GONE);
				}

				holder.send_fail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						OfflineFile offLiseFileSend = (OfflineFile) view.getTag();

						if (fileSend.getDirection() == Constant.SYN_MESSAGE || fileSend.getDirection() == Constant.RECV_MESSAGE) {
							MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, offLiseFileSend);
							String title = mContext.getResources().getString(R.string.tip);
							String msg = mContext.getResources().getString(R.string.resume_file_recv);
							dialog.setTitle(title);
							dialog.setTip(msg);
							dialog.setButtonYes(mContext.getResources().getString(R.string.accept));
							dialog.setButtonNo(mContext.getResources().getString(R.string.cancel));
							dialog.setType("resume_recv_file");

							dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
							dialog.show();
						} else {
							MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, offLiseFileSend);
							String title = mContext.getResources().getString(R.string.tip);
							String msg = mContext.getResources().getString(R.string.resume_file_send);
							dialog.setTitle(title);
							dialog.setTip(msg);
							// Group peers containing @jeconference use the shared variant, which
							// MessageConfirm turns into resumeSendFile with 2 instead of 1.
							dialog.setType(offLiseFileSend.getPeer().contains("@jeconference") ? "resume_send_shared" : "resume_send_file");

							dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
							dialog.show();
						}
					}
				});

				final ViewHolder holderRef = holder;
				holder.balloon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
							holderRef.send_fail.callOnClick();
						} else {
							holderRef.send_fail.performClick();
						}
					}
				});
			} else if (fileSend.getStatus() == 5) {
				// Status 5 is laid out like the failed case, but outgoing files are labelled
				// canceled. When confirmed, they are resent through resend_offline or
				// resend_shared rather than resumed.
				holder.send_fail.setVisibility(View.GONE);

				holder.file_icon.setVisibility(View.VISIBLE);
				holder.custom_progress.setVisibility(View.GONE);
				holder.openFile.setVisibility(View.GONE);
				holder.cancelUpload.setVisibility(View.GONE);
				if (fileSend.getDirection() == Constant.SYN_MESSAGE || fileSend.getDirection() == Constant.RECV_MESSAGE) {
					holder.downLoadFile.setVisibility(View.VISIBLE);
					holder.downLoadFile.setText(R.string.download_file);
					holder.sendFileFail.setVisibility(View.GONE);
					final ViewHolder holderRef = holder;
					holder.downLoadFile.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
								holderRef.send_fail.callOnClick();
							} else {
								holderRef.send_fail.performClick();
							}
						}
					});
				} else {
					holder.sendFileFail.setVisibility(View.VISIBLE);
					holder.downLoadFile.setVisibility(View.GONE);
					holder.sendFileFail.setText(R.string.canceled);
				}

				holder.send_fail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						OfflineFile offLiseFileSend = (OfflineFile) view.getTag();

						if (fileSend.getDirection() == Constant.SYN_MESSAGE || fileSend.getDirection() == Constant.RECV_MESSAGE) {
							MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, offLiseFileSend);

							String title = mContext.getResources().getString(R.string.tip);
							String msg = mContext.getResources().getString(R.string.resume_file_recv);
							dialog.setTitle(title);
							dialog.setTip(msg);
							dialog.setButtonYes(mContext.getResources().getString(R.string.accept));
							dialog.setButtonNo(mContext.getResources().getString(R.string.cancel));
							dialog.setType("resume_recv_file");

							dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
							dialog.show();
						} else {
							MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, offLiseFileSend);

							// The title and text depend on isLocal: resend wording for the user's
							// own files, re-receive wording for others.
							String title = mContext.getResources().getText(offLiseFileSend.isLocal() ? R.string.resend_message : R.string.rerev_message).toString();
							String msg = mContext.getResources().getText(offLiseFileSend.isLocal() ? R.string.resend_message_content : R.string.rerev_message_content)
									.toString();
							dialog.setTitle(title);
							dialog.setTip(msg);
							dialog.setType(offLiseFileSend.getPeer().contains("@jeconference") ? "resend_shared" : "resend_offline");

							dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
							dialog.show();
						}
					}
				});

				final ViewHolder holderRef = holder;
				holder.balloon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
							holderRef.send_fail.callOnClick();
						} else {
							holderRef.send_fail.performClick();
						}
					}
				});
			} else if (fileSend.getStatus() == 1) {
				// Status 1: a synced file offers a download button, while other directions hide
				// open and download and show the progress bar.
				holder.balloon.setOnLongClickListener(null);
				holder.sendFileFail.setVisibility(View.GONE);
				if (fileSend.getDirection() == Constant.SYN_MESSAGE) {

					holder.openFile.setVisibility(View.GONE);

					holder.downLoadFile.setVisibility(View.VISIBLE);
					holder.downLoadFile.setText(R.string.download_file);

					final ViewHolder holderRef = holder;
					holder.downLoadFile.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if ("dead".equals(fileSend.getFilestatus())) {
								Toast.makeText(mContext, String.format((mContext.getString(R.string.offline_file_not_exist)), fileSend.getFilename()), Toast.LENGTH_SHORT)
										.show();
								holderRef.sendFileFail.setVisibility(View.VISIBLE);
								holderRef.downLoadFile.setVisibility(View.GONE);
								holderRef.sendFileFail.setText(R.string.file_no_exit);
							} else {
								OfflineFile fileSend = (OfflineFile) view.getTag();
								MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, fileSend);
								String title = mContext.getResources().getString(R.string.tip);
								String msg = mContext.getResources().getString(R.string.choose_handle_file);
								dialog.setTitle(title);
								dialog.setTip(msg);
								dialog.setType("handle_offline");

								dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
								dialog.show();
							}
						}
					});
				} else {
					holder.downLoadFile.setVisibility(View.GONE);
					holder.openFile.setVisibility(View.GONE);
					holder.custom_progress.setVisibility(View.VISIBLE);

					final ViewHolder holderRef = holder;
					holder.openFile.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
								holderRef.balloon.callOnClick();
							} else {
								holderRef.balloon.performClick();
							}
						}
					});
				}
				// Balloon taps are turned off for status 1 in both directions.
				holder.balloon.setOnClickListener(null);
			}

			// Statuses 1, 3 and 0 get no new long-press menu. Every other status installs one
			// whose entries depend on failure status and direction.
			if (fileSend.getStatus() != 1 && fileSend.getStatus() != 3 && fileSend.getStatus() != 0) {
				holder.balloon.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						String path = (String) v.getTag();
						final File file = new File(path);

						ContextMenuDialog dialog;
						// Statuses 6, 5 and 9 give delete plus resend, or delete only for synced
						// files; all other statuses give delete plus forward.
						if (fileSend.getStatus() == 6 || fileSend.getStatus() == 5 || fileSend.getStatus() == 9) {
							if (fileSend.getDirection() == Constant.SYN_MESSAGE) {
								dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsDeleteNonText, 1);
							} else {
								dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsResendFile, 1);
							}

						} else {
							dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsForwardFile, 1);
						}

						dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
							@Override
							public void clickItem(int pos, int itemId) {
								switch (pos) {
								case 0:
									// delete the message
									delSingleMessage(fileSend.getBid(), fileSend.getPeer(), position);
									break;
								case 1:
									// resend a failed file, otherwise forward it
									if (fileSend.getStatus() == 6 || fileSend.getStatus() == 5 || fileSend.getStatus() == 9) {
										((ChatActivity) mContext).delOfflineFile(fileSend.getBid());
										((ChatActivity) mContext).resendFile(fileSend, fileSend.getPeer().contains("@jeconference") ? 2 : 1);
									} else {
										// Forwarding needs the local file; its path comes from the
										// balloon tag read when the menu opened.
										if (!file.exists()) {
											Toast.makeText(mContext, mContext.getResources().getString(R.string.offline_file_not_find), Toast.LENGTH_SHORT).show();
										} else {
											((ChatActivity) mContext).forwardMessage(fileSend, 5);
										}
									}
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
			break;
		}

		case FILE_RECV: {

			final OfflineFile fileRecv = (OfflineFile) msg;

			handleParticipantname(fileRecv.getSenderId(), holder);
			clickAvatarView(true, holder, fileRecv.getSenderId(), fileRecv.getSenderName());

			holder.avatar_recv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mParticipant.contains("@jeconference")) {
						String name = VcardHelper.getHelperInstance(mContext).getNickNameByJid(fileRecv.getSenderId());
						((ChatActivity)mContext).setMessgeInputText("@" + name + " ");
					}
					return true;
				}
			});

			holder.file_name.setText(fileRecv.getFilename());
			holder.file_icon.setBackgroundResource(FileManageUtil.matchFileIconID(mContext, fileRecv.getFilename()));
			int progress2 = (int) (fileRecv.getProgress() * 100);
			final long size1 = fileRecv.getFilesize();
			// Bytes received are estimated as progress times total size. With 2,000,000 bytes at
			// progress 0.25 this gives 500,000, and transfer_size2 reads
			// convertSize(500000)/convertSize(2000000). Only status 10 displays it.
			long size2 = (long) (fileRecv.getProgress() * size1);
			String transfer_size2 = FileManageUtil.convertSize(size2) + "/" + FileManageUtil.convertSize(size1);

			holder.transfer_size.setText(FileManageUtil.convertSize(size1));
			holder.custom_progress.setProgress(progress2);
			holder.custom_progress.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
			holder.downLoadFile.setTag(fileRecv);
			holder.cancelDownLoad.setTag(fileRecv);
			holder.file_icon.setVisibility(View.VISIBLE);
			holder.send_fail.setTag(fileRecv);
			// Status 1 shows only the download button. Group files use handle_shared and keep the
			// dialog's default buttons; one-to-one files get accept and refuse.
			// MessageConfirm.onCancel reacts only to handle_offline.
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
					public void onClick(View view) {

						if ("dead".equals(fileRecv.getFilestatus())) {
							Toast.makeText(mContext, String.format((mContext.getString(R.string.offline_file_not_exist)), fileRecv.getFilename()), Toast.LENGTH_SHORT)
									.show();
						} else {
							OfflineFile fileRecv = (OfflineFile) view.getTag();
							MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, fileRecv);
							String title = mContext.getResources().getString(R.string.tip);
							String msg = mContext.getResources().getString(R.string.choose_handle_file);
							dialog.setTitle(title);
							dialog.setTip(msg);
							if (!fileRecv.getPeer().contains("@jeconference")) {
								dialog.setButtonYes(mContext.getResources().getString(R.string.accept));
								dialog.setButtonNo(mContext.getResources().getString(R.string.refuse));
							}
							dialog.setType(fileRecv.getPeer().contains("@jeconference") ? "handle_shared" : "handle_offline");

							dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
							dialog.show();
						}
					}
				});

				// The balloon handler tests the status of the fileRecv captured at bind time, so
				// before completion it only shows not_transport_compeleted.
				holder.balloon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String path = (String) v.getTag();
						final File file = new File(path);
						if (fileRecv.getStatus() != 4) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.not_transport_compeleted), Toast.LENGTH_SHORT).show();
						} else if (!file.exists()) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.file_not_exists_or_open), Toast.LENGTH_SHORT).show();
						} else {
							FileManageUtil.openFileByType(mContext, file);
						}
					}

				});

			} else if (fileRecv.getStatus() == 3) {
				holder.downLoadFile.setVisibility(View.GONE);
				holder.openFile.setVisibility(View.GONE);
				holder.downLoadFail.setVisibility(View.GONE);
				holder.send_fail.setVisibility(View.GONE);
				holder.custom_progress.setVisibility(View.VISIBLE);
				holder.pauseDownLoad.setVisibility(View.GONE);
				holder.cancelDownLoad.setVisibility(View.VISIBLE);

				holder.balloon.setOnLongClickListener(null);

				final ViewHolder holderRef = holder;
				holder.pauseDownLoad.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Pausing is tied to the button label: pauseFile runs only while the label
						// reads the pause string.
						if (holderRef.pauseDownLoad.getText().equals(view.getContext().getResources().getString(R.string.pause))) {
							((ChatActivity) mContext).pauseFile(((OfflineFile) msg).getBid());
						}
					}

				});

				holder.cancelDownLoad.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						OfflineFile fileRecv = (OfflineFile) view.getTag();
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

				holder.downLoadFile.setVisibility(View.GONE);
				holder.send_fail.setVisibility(View.GONE);
				holder.openFile.setVisibility(View.GONE);
				holder.downLoadFail.setVisibility(View.GONE);
				holder.pauseDownLoad.setVisibility(View.VISIBLE);
				holder.cancelDownLoad.setVisibility(View.VISIBLE);
				holder.custom_progress.setVisibility(View.VISIBLE);
				// Status 10 shows the go_on label, the bytes-so-far over total text, and cancel.
				holder.pauseDownLoad.setText(R.string.go_on);
				holder.transfer_size.setText(transfer_size2);

				final ViewHolder holderRef = holder;
				holder.pauseDownLoad.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// On resume the label flips back to pause and the size shows only the
						// total before resumeRecvPauseFile runs. A second tap then fails the go_on
						// test, so it does nothing.
						if (holderRef.pauseDownLoad.getText().equals(view.getContext().getResources().getString(R.string.go_on))) {
							holderRef.pauseDownLoad.setText(R.string.pause);
							holderRef.transfer_size.setText(FileManageUtil.convertSize(size1));
							((ChatActivity) mContext).resumeRecvPauseFile(((OfflineFile) msg).getBid());
						}
					}

				});

				holder.cancelDownLoad.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						OfflineFile fileRecv = (OfflineFile) view.getTag();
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

			} else if (fileRecv.getStatus() == 6 || fileRecv.getStatus() == 9) {

				// Statuses 6 and 9: download again, the retry icon and the balloon all open the
				// resume_recv_file dialog.
				holder.downLoadFile.setVisibility(View.VISIBLE);
				holder.downLoadFile.setText(R.string.download_again);
				holder.openFile.setVisibility(View.GONE);
				holder.custom_progress.setVisibility(View.GONE);
				holder.pauseDownLoad.setVisibility(View.GONE);
				holder.cancelDownLoad.setVisibility(View.GONE);
				holder.downLoadFail.setVisibility(View.GONE);

				final ViewHolder holderRef = holder;
				holder.downLoadFile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
							holderRef.send_fail.callOnClick();
						} else {
							holderRef.send_fail.performClick();
						}
					}
				});

				holder.send_fail.setVisibility(View.VISIBLE);
				holder.send_fail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						OfflineFile fileRecv = (OfflineFile) view.getTag();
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
					public void onClick(View v) {
						if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
							holderRef.send_fail.callOnClick();
						} else {
							holderRef.send_fail.performClick();
						}
					}
				});
			} else if (fileRecv.getStatus() == 5 || fileRecv.getStatus() == 7) {
				// Statuses 5 and 7 show a plain download button that asks to resume receiving; the
				// balloon handler still requires status 4 before opening anything.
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
					public void onClick(View view) {
						OfflineFile fileRecv = (OfflineFile) view.getTag();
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
					public void onClick(View v) {
						String path = (String) v.getTag();
						final File file = new File(path);
						if (fileRecv.getStatus() != 4) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.not_transport_compeleted), Toast.LENGTH_SHORT).show();
						} else if (!file.exists()) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.file_not_exists_or_open), Toast.LENGTH_SHORT).show();
						} else {
							FileManageUtil.openFileByType(mContext, file);
						}
					}

				});

			} else if (fileRecv.getStatus() == 4) {

				// Status 4 offers open. If the file has since gone, the row switches to download
				// again, which hides the button and calls recvFile directly without a dialog.
				holder.file_icon.setVisibility(View.VISIBLE);
				holder.downLoadFile.setVisibility(View.GONE);
				holder.pauseDownLoad.setVisibility(View.GONE);
				holder.cancelDownLoad.setVisibility(View.GONE);
				holder.downLoadFail.setVisibility(View.GONE);
				holder.custom_progress.setVisibility(View.GONE);
				holder.send_fail.setVisibility(View.GONE);
				holder.openFile.setVisibility(View.VISIBLE);

				final ViewHolder holderRef = holder;
				holder.openFile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
							holderRef.balloon.callOnClick();
						} else {
							holderRef.balloon.performClick();
						}
					}
				});

				holder.balloon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String path = (String) v.getTag();
						final File file = new File(path);

						if (fileRecv.getStatus() != 4) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.not_transport_compeleted), Toast.LENGTH_SHORT).show();
						} else if (!file.exists()) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.file_not_exists_or_open), Toast.LENGTH_SHORT).show();

							holderRef.downLoadFile.setVisibility(View.VISIBLE);
							holderRef.downLoadFile.setText(R.string.download_again);
							holderRef.openFile.setVisibility(View.GONE);

							holderRef.downLoadFile.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									holderRef.downLoadFile.setVisibility(View.GONE);
									((ChatActivity) mContext).recvFile(((OfflineFile) msg).getBid());
								}
							});
						} else {
							FileManageUtil.openFileByType(mContext, file);
						}
					}

				});
			}

			// Uses the same status gate as the outgoing long press: completed files get delete and
			// forward, others get delete only.
			if (fileRecv.getStatus() != 1 && fileRecv.getStatus() != 3 && fileRecv.getStatus() != 0) {
				holder.balloon.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						ContextMenuDialog dialog;
						if (fileRecv.getStatus() == 4) {
							dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsForwardFile, 1);
						} else {
							dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsDeleteNonText, 1);
						}

						dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
							@Override
							public void clickItem(int pos, int itemId) {
								switch (pos) {
								case 0:
									// delete the message
									delSingleMessage(fileRecv.getBid(), fileRecv.getPeer(), position);
									break;
								case 1:
									// forward message
									((ChatActivity) mContext).forwardMessage(fileRecv, 5);
									break;
								}
							}
						});
						dialog.show();

						return true;
					}
				});
			}

			// Setting balloon's tag after the listeners works because each handler reads it only
			// when tapped.
			holder.balloon.setTag(fileRecv.getFilepath());

			handleMsgTimestamp(fileRecv, holder, position);
			break;
		}
		case SYSTEM_MSG: {
			SystemMessage sysMsg = (SystemMessage) msg;
			// System rows show just the body and the date header.
			holder.chat_system_message.setText(sysMsg.getBody());

			handleMsgTimestamp(sysMsg, holder, position);
			break;
		}
		case NEWS_MSG:
			// The instanceof test guards the cast; when it fails, the case falls out of the switch
			// and the row is returned unbound.
			if (msg instanceof NewsMessage) {
				final NewsMessage newsMsg = (NewsMessage) msg;
				final List<Article> articles = newsMsg.getArticles();
				holder.chat_msg_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext, msg.getTimeStamp()));
				// A new NewsMessageAdapter is built on every bind, so the nested list shows this
				// row's articles even in a recycled view.
				NewsMessageAdapter newsMessageAdapter = new NewsMessageAdapter(mContext,articles,newsMsg,mCoreService);
				holder.news_msg_list.setAdapter(newsMessageAdapter);
            	holder.news_msg_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Here position is the article index within the nested list, and it
						// shadows getView's row position.
						String mUrl = articles.get(position).getUrl();
						if(! TextUtils.isEmpty(mUrl) ){
							Intent intent = new Intent(mContext, WebViewActivity.class);
							// For links containing #chat_redirect, the marker is replaced by
							// &userIdentify= followed by the value read from the connection
							// property client.oauth.userIdentify, which is also kept in
							// JeApplication.mIdentify. If the read fails, the previously stored
							// value is used.
							if(mUrl.contains("#chat_redirect")){
								try {
									JeApplication.mIdentify = mCoreService.getXmppConnection().getSystemProperty("client.oauth.userIdentify");
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								intent.putExtra("url", mUrl.replace("#chat_redirect", String.format("&userIdentify=%s", JeApplication.mIdentify)));
							}else{
								intent.putExtra("url", mUrl);
							}
            				intent.putExtra("showTitle", "yes");
            				mContext.startActivity(intent);
            			}
					}
				});

            	holder.news_msg_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
						// This handler names its own index parameter index, so the delete below
						// uses the row position captured from getView.
						ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsDeleteNonText, 1);
						dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
							@Override
							public void clickItem(int pos, int itemId) {
								switch (pos) {
								case 0:
									// delete the message
									delSingleMessage(newsMsg.getBid(),newsMsg.getParticipant(), position);
									break;
								}
							}
						});
						dialog.show();
						return true;
					}
				});
				// handleMsgTimestamp rewrites the date text set above and may hide it.
				handleMsgTimestamp(newsMsg, holder, position);
				break;
			}
		}

		return convertView;
	}

	/**
	 * Caches the child views of one row. Each layout fills only its own subset and the rest stay
	 * null, which is why the bind switch only touches the fields of the matching type.
	 */
	public class ViewHolder {
		// both
		public TextView chat_msg_date;

		// MIME and File
		public String jid;
		public int status;

		// text
		public TextView chat_msg_text;

		// MIME
		public CircleImageView avatar_recv;
		public CircleImageView avatar_send;
		public ImageView chat_msg_image;
		public LinearLayout balloon;
		public TextView participant_name;

		public ImageView recv_fail;

		public SendLineProgressBar send_image_progress;

		public ReceiveLineProgressBar receive_image_progress;

		// voice
		public ImageView chat_msg_voice;
		public ProgressBar sending;
		public TextView chat_voice_length;

		public ImageView send_fail;

		// File
		public ImageView file_icon;
		public TextView file_name;
		public TextView transfer_size;
		public TextView openFile;
		public NumberProgressBar custom_progress;
		public TextView cancelUpload;
		public TextView sendFileFail;
		public TextView downLoadFile;
		public TextView cancelDownLoad;
		public TextView pauseDownLoad;
		public TextView downLoadFail;
		// System Message

		public TextView chat_system_message;
		
		// News Message
		public ScrollListView news_msg_list;
	}

	private void handleChatAvatarView(boolean isRecv, ViewHolder viewHolder, String userJid, String name) {
		if (!isRecv) {// 发送方.
			try {
				viewHolder.avatar_send.setBackgroundColor(mXmppConnection.getBareXmppUser());
				viewHolder.avatar_send.setCharacterview(true);
				viewHolder.avatar_send.setTitleText(mMyname);
				imageLoader.loadAndDisplayImage(mContext, viewHolder.avatar_send, new AvatarBitmap(mXmppConnection.getXmppUser()), -1,mCoreService);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {// 接收方.
			viewHolder.avatar_recv.setTag(userJid);
			if (mParticipant.contains("@jeconference")) {// 群聊
				viewHolder.avatar_recv.setBackgroundColor(userJid);
				viewHolder.avatar_recv.setCharacterview(true);
				viewHolder.avatar_recv.setTitleText(viewHolder.participant_name.getText().toString());
				imageLoader.loadAndDisplayImage(mContext, viewHolder.avatar_recv, new AvatarBitmap(userJid),mCoreService);
			} else if (mParticipant.contains("@jepublic")) {
				viewHolder.avatar_recv.setCharacterview(false);
				viewHolder.avatar_recv.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultDYQX(viewHolder.avatar_recv.getContext()));
				imageLoader.loadAndDisplayImage(mContext, viewHolder.avatar_recv, new AvatarBitmap(mParticipant),mCoreService);
			} else {

				viewHolder.avatar_recv.setBackgroundColor(mParticipant);
				viewHolder.avatar_recv.setCharacterview(true);
				viewHolder.avatar_recv.setTitleText(name);
				imageLoader.loadAndDisplayImage(mContext, viewHolder.avatar_recv, new AvatarBitmap(mParticipant),mCoreService);
			}
		}
	}

	/**
	 * 判断时间戳, 控制显示与否.<br>
	 * <b>当前逻辑: 大于5分钟则显示, 开始的那条一定显示.
	 * 
	 * @param msg
	 * @param holder
	 * @param position
	 */
	private void handleMsgTimestamp(BaseMessage msg, ViewHolder holder, int position) {
		// Shows the date above a row when it is the first row or comes more than 300000 ms after
		// the previous row. Example: a previous row at 10:00:00 and this one at 10:06:00 give
		// 360000, so the date shows; at 10:04:00 the gap is 240000 and it is hidden. A gap of
		// exactly 300000 also hides it.
		if (position - 1 >= 0) {
			BaseMessage message = mBaseMessages.get(position - 1);
			if (msg.getTime() - message.getTime() > 300000) {// 300000毫秒 = 5分钟
				holder.chat_msg_date.setVisibility(View.VISIBLE);
				holder.chat_msg_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext, msg.getTimeStamp()));
			} else {
				holder.chat_msg_date.setVisibility(View.GONE);
			}
		} else {
			holder.chat_msg_date.setVisibility(View.VISIBLE);
			holder.chat_msg_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext, msg.getTimeStamp()));
		}
	}

	/**
	 * Group chats show each sender's nickname, or unknown_name when none is found, and pass it on
	 * as the avatar title. One-to-one chats hide the name and use the participant's nickname
	 * instead.
	 */
	private void handleParticipantname(String senderId, ViewHolder holder) {
		if (mParticipant.contains("@jeconference.")) {
			String name = VcardHelper.getHelperInstance(mContext).getNickNameByJid(senderId);
			holder.participant_name.setVisibility(View.VISIBLE);
			holder.participant_name.setText(!TextUtils.isEmpty(name) ? name : mContext.getResources().getString(R.string.unknown_name));
			handleChatAvatarView(true, holder, senderId, holder.participant_name.getText().toString());
		} else {
			String name = VcardHelper.getHelperInstance(mContext).getNickNameByJid(mParticipant);
			holder.participant_name.setVisibility(View.GONE);// 单聊不显示名字
			handleChatAvatarView(true, holder, senderId, name);
		}
	}

	/**
	 * Installs the avatar tap handler; isRecv chooses between the other party's avatar and the
	 * user's own.
	 */
	private void clickAvatarView(boolean isRecv, ViewHolder holder, final String senderId, final String senderName) {
		if (isRecv) {// 对方好友.
			holder.avatar_recv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					MobclickAgent.onEvent(v.getContext(), "avatar_send");
					// In @jepublic chats only the customer service account, matched on the bare
					// address, opens a card; other public accounts ignore the tap.
					if (mParticipant.contains("@jepublic")) {
						if (StringUtils.parseBareAddress(mParticipant).contains("customerservice@jepublic")) {
							Utils.startVcard(mContext, AXinVcardActivity.class, mParticipant);
						}
					} else {// 单聊与群聊.
						// The JID is chosen in order: the sender id, else the participant in a
						// one-to-one chat, else in a group a lookup by the sender's nickname.
						String jid = null;

						if (!TextUtils.isEmpty(senderId)) {
							jid = senderId;
						} else {
							if (!mParticipant.contains("@jeconference")) {
								jid = mParticipant;
							} else {
								if (!TextUtils.isEmpty(senderName)) {
									jid = VcardHelper.getHelperInstance(mContext).getJidByNickName(senderName);
								}
							}
						}
						try {
							// Comparing bare addresses drops the resource part, so the user's own
							// messages open MyNameCardActivity even when the full JIDs differ only
							// in resource.
							if (StringUtils.parseBareAddress(jid).equals(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))) {
								Utils.startVcard(mContext, MyNameCardActivity.class, jid);
							} else {
								Utils.startVcard(mContext, OfficeVcardActivity.class, jid);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} else {// 自己.
			holder.avatar_send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Utils.startVcard(mContext, MyNameCardActivity.class, mXmppConnection.getXmppUser());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Clears the list and sets the field to null; getCount checks for that and reports zero rows.
	 */
	public void clearData() {
		mBaseMessages.clear();
		mBaseMessages = null;
	}

	/**
	 * Plays a voice file, or stops it on a second tap. If the last started animation is still
	 * running, it is stopped. When it is the same drawable as this tap's, the tap counts as a
	 * second tap on the playing message and only stops playback; otherwise the previous icon is
	 * reset. The new drawable, view and direction are then remembered for stopRecord and the
	 * completion listener.
	 */
	private void playRecord(String path, final AnimationDrawable soundAnima, final ImageView iv, boolean isSend) {

		mIsSameVocie = false;

		if (mTempAnima != null && mTempAnima.isRunning()) {
			mTempAnima.stop();
			if (mTempAnima == soundAnima) {
				mIsSameVocie = true;
				if (mVoicePlayer.isPlaying()) {
					stopRecord();
				}
			} else if (mTmpImageView != null) {// 恢复上次语音播放控件状态.
				// The previous row's icon is reset using the direction stored with it, not this
				// tap's direction.
				mTmpImageView.setBackgroundResource(mIsSendVoice ? R.drawable.record_me_normal : R.drawable.record_other_normal);
			}
		}

		mTempAnima = soundAnima;// 记录当前语音播放控件状态.
		mTmpImageView = iv;
		mIsSendVoice = isSend;

		// Playback reuses one MediaPlayer, and the activity's sensor listener is registered before
		// loading. The completion listener and the IOException path unregister it.
		if (!mIsSameVocie) {// 播放录音.
			try {
				soundAnima.start();
				// reset returns the existing player to its idle state so setDataSource can be
				// called again; the null branch covers a player that was cleared.
				if (mVoicePlayer == null) {
					mVoicePlayer = new MediaPlayer();
				} else {
					mVoicePlayer.reset();
				}

				((ChatActivity) mContext).registerSensorChanged();
				// prepare is synchronous, so the file is read on the calling thread before start.
				mVoicePlayer.setDataSource(path);
				mVoicePlayer.prepare();
				mVoicePlayer.start();
				// On completion, mVoiceMsg is cleared and the last remembered animation and icon
				// are stopped and reset. These may belong to a different row if another voice was
				// tapped meanwhile.
				mVoicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						mVoiceMsg = null;
						if (mTempAnima != null) {
							mTempAnima.stop();
							((ChatActivity) mContext).unregisterSensorChanged();
						}
						if (mTmpImageView != null) {
							mTmpImageView.setBackgroundResource(mIsSendVoice ? R.drawable.record_me_normal : R.drawable.record_other_normal);
						}
					}
				});

			} catch (IOException e) {
				// An unreadable file undoes the started animation and the sensor registration;
				// IllegalArgumentException and NullPointerException are only printed.
				e.printStackTrace();
				mVoiceMsg = null;

				if (mTempAnima != null) {
					mTempAnima.stop();
					((ChatActivity) mContext).unregisterSensorChanged();
				}
				iv.setBackgroundResource(mIsSendVoice ? R.drawable.record_me_normal : R.drawable.record_other_normal);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Syncs a bound voice icon with playback and returns true when the caller should show the
	 * static icon. A null background or one that is not an AnimationDrawable returns true. A
	 * running animation for another message is stopped and returns true. For the playing message
	 * with a stopped animation, the animation restarts and is registered as mTempAnima and
	 * mTmpImageView, so completion and stopRecord reach the new view. All other cases return
	 * false.
	 */
	public boolean voiceAnimState(BaseMessage voiceSend, ImageView voiceImg, boolean isSend) {
		boolean result = true;
		AnimationDrawable anim;
		try {
			anim = (AnimationDrawable) voiceImg.getBackground();
			if (anim == null) {
				return result;
			}
		} catch (ClassCastException e) {
			return result;
		}

		if (anim != null && mVoiceMsg != voiceSend && anim.isRunning()) {
			anim.stop();
		} else if (anim != null && mVoiceMsg == voiceSend && !anim.isRunning()) {
			mTempAnima = anim;
			mTmpImageView = voiceImg;
			mTempAnima.start();
			result = false;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * 停止语音播放并恢复播放图标
	 */
	public void stopRecord() {
		((ChatActivity) mContext).unregisterSensorChanged();
		// The sensor listener is unregistered before anything else. Clearing mVoiceMsg stops
		// voiceAnimState from restarting the icon on rebinding; then the player and animation stop
		// and the last remembered icon is reset by its direction.
		mVoiceMsg = null;
		if (mVoicePlayer != null && mVoicePlayer.isPlaying()) {
			mVoicePlayer.stop();
		}

		if (mTempAnima != null && mTempAnima.isRunning()) {
			mTempAnima.stop();
		}

		if (mTmpImageView != null) {
			mTmpImageView.setBackgroundResource(mIsSendVoice ? R.drawable.record_me_normal : R.drawable.record_other_normal);
		}

	}

	/**
	 * Menu arrays for ContextMenuDialog. Each string's index is the position clickItem receives,
	 * so reordering an array changes what the switch that handles it does.
	 */
	int[] itemsText = { R.string.copy, R.string.delete, R.string.forward };
	int[] itemsResendText = { R.string.copy, R.string.delete, R.string.resend_message };
	int[] itemsForwardNonText = { R.string.delete, R.string.forward };
	int[] itemsDeleteNonText = { R.string.delete };
	int[] itemsResendNonText = { R.string.delete, R.string.resend_message };
	/**
	 * Position 0 takes the SIP path and position 1 calls PhoneUtils.callPhone, matching the
	 * comments in the call-type handlers.
	 */
	int[] itemsCallTypeText = { R.string.qixin_call, R.string.sub_gsm_call };
	int[] itemsForwardFile = { R.string.delete, R.string.forward };
	int[] itemsResendFile = { R.string.delete, R.string.resend_message };

	/**
	 * Deletes one message by bid from the list, from the base and type-specific stores and from
	 * the service's archive, then refreshes the view. position is the row the menu was opened on;
	 * when it equals the list size after removal, the deleted row was the last one and the session
	 * summary is rebuilt from the row before it.
	 */
	public void delSingleMessage(String id, String participant, int position) {
		BaseMessage delMessage;
		String delMessageId = "";

		String lastMsg = "";
		String senderId = "";
		String senderName = "";
		int sessionSendState = 0;// 1 接收状态,2表示发送完成,3表示失败

		// Removing inside a for-each loop works here only because the loop breaks right after the
		// remove, so the iterator is never advanced over the changed list.
		for (BaseMessage message : mBaseMessages) {
			String bid = message.getBid();
			// delMessageId starts as the bid. For non-text and file messages it is replaced by the
			// packet id or file id, and that value is what delSingleArchiveMessage receives.
			delMessageId = bid;

			if (bid.equals(id)) {
				delMessage = message;
				mBaseMessages.remove(delMessage);
				BaseMessageHelper.getHelperInstance(mContext).delMessagesByMessageId(bid, mParticipant);
				if (delMessage instanceof TextMessage) {
					MessageHelper.getHelperInstance(mContext).delMessagesByMessageId(bid);
				} else if (delMessage instanceof NonTextMessage) {
					// The packet id is read before the record is deleted, because it comes from
					// the same store.
					delMessageId = NonTextMessageHelper.getHelperInstance(mContext).getPacketId(bid);
					NonTextMessageHelper.getHelperInstance(mContext).delMessageById(bid);
				} else if (delMessage instanceof OfflineFile) {
					delMessageId = OfflineFileHelper.getHelperInstance(mContext).getFileidById(bid);
					OfflineFileHelper.getHelperInstance(mContext).delMessageById(bid);
				}else if (delMessage instanceof NewsMessage) {
					NewsHelper.getHelperInstance(mContext).delNew(bid);
				}
				((ChatActivity)mContext).setNewMsgDropLayoutStatus(false);
				// 删除后第一条消息一定显示时间戳
				{
					if (mBaseMessages.size() > 0) {
						mBaseMessages.get(0).setShowTimeStamp(true);
					}
				}

				// Example: with ten rows, deleting position 9 leaves nine, so 9 equals the size
				// and row 8 becomes the session's last message. Deleting the only row gives 0
				// equal to 0 with no row before it, so the summary is written with empty text and
				// ids and state 0.
				if (position == mBaseMessages.size()) {
					// update the last message of the session
					int sendState;
					if (position > 0) {
						final BaseMessage baseMessage = mBaseMessages.get(position - 1);
						if (baseMessage instanceof TextMessage) {
							TextMessage msg = (TextMessage) baseMessage;
							lastMsg = msg.getBody();
							senderId = msg.getSenderId();
							senderName = msg.getSenderName();
							sendState = msg.getSendState();
							// Text send state 1 maps to session state 1, state 4 maps to 3, and
							// any other state maps to 2.
							if (sendState == 1) {
								sessionSendState = 1;
							} else if (sendState == 4) {
								sessionSendState = 3;
							} else {
								sessionSendState = 2;
							}
						} else if (baseMessage instanceof NonTextMessage) {
							NonTextMessage msg = (NonTextMessage) baseMessage;
							senderId = msg.getSenderId();
							senderName = msg.getSenderName();
							sendState = msg.getStatus();
							if (msg.getDirection() == Constant.SEND_MESSAGE) {
								// For outgoing non-text messages, statuses 3, 4, 6 and 7 map to 3
								// and all others to 2; received ones keep session state 0.
								if (sendState == 3 || sendState == 4 || sendState == 6
										|| sendState == 7) {
									sessionSendState = 3;

								} else {
									sessionSendState = 2;
								}
							}

							// The summary text is a bracketed label chosen by mime type; any other
							// mime type leaves it empty.
							if (msg.getMimeType() == 1) {
								lastMsg = "[" + mContext.getResources().getString(R.string.picture) + "]";
							} else if (msg.getMimeType() == 2) {
								lastMsg = "[" + mContext.getResources().getString(R.string.session_voice) + "]";
							} else if (msg.getMimeType() == 3) {
								lastMsg = "[" + mContext.getResources().getString(R.string.session_offline) + "]";
							}

						} else if (baseMessage instanceof OfflineFile) {
							OfflineFile msg = (OfflineFile) baseMessage;
							senderId = msg.getSenderId();
							senderName = msg.getSenderName();
							lastMsg = "[" + mContext.getResources().getString(R.string.session_offline) + "]";
							sendState = msg.getStatus();
							if (msg.getDirection() == Constant.SEND_MESSAGE) {
								if (sendState == 6 || sendState == 5 || sendState == 9) {
									sessionSendState = 3;
								} else {
									sessionSendState = 2;
								}
							}
						} else if (baseMessage instanceof NewsMessage) {
							NewsMessage msg = (NewsMessage) baseMessage;
							// News rows use the title of their first article.
							lastMsg = msg.getArticles().get(0).getTitle();
							senderId = msg.getSenderId();
							senderName = msg.getSenderName();
						}
					}

					// An empty participant skips the session update.
					if (!TextUtils.isEmpty(participant)) {

						SessionHelper.getHelperInstance(mContext).updateLastMsg(participant, senderName, senderId, lastMsg, sessionSendState);
					}
				}

				try {
					// The archive delete runs for every matched deletion, whether or not it was
					// the last row.
					mCoreService.getSessionManager().delSingleArchiveMessage(delMessageId);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			}
		}

		// notifyDataSetChanged runs even when no bid matched and nothing was removed.
		notifyDataSetChanged();
	}

	/**
	 * Handles the confirmation dialogs opened in getView. The string passed to setType selects the
	 * action, and the message is cast to the class that type was set up for.
	 */
	class MessageConfirm implements MessageConfirmDialog.MessageConfirmDialogClickListener {

		@Override
		public void onConfirm(String type, BaseMessage msg) {
			if (type.equals("resend_msg")) {
				((ChatActivity) mContext).delMessage(((TextMessage) msg).getBid());
				((ChatActivity) mContext).resendMessage(((TextMessage) msg).getBody());
			} else if (type.equals("resend_offline")) {
				((ChatActivity) mContext).delOfflineFile(((OfflineFile) msg).getBid());
				((ChatActivity) mContext).resendFile((OfflineFile) msg, 1);
			} else if (type.equals("resend_shared")) {
				((ChatActivity) mContext).delOfflineFile(((OfflineFile) msg).getBid());
				((ChatActivity) mContext).resendFile((OfflineFile) msg, 2);
			} else if (type.equals("resend_nontext")) {
				((ChatActivity) mContext).delNonTextMessage(((NonTextMessage) msg).getBid());
				((ChatActivity) mContext).resendNonTextMessage((NonTextMessage) msg, ((NonTextMessage) msg).getMimeType());
			} else if (type.equals("cancel_transfer")) {
				// cancel_transfer looks the file up again by file id before cancelling. Status 6
				// or 4 only shows a toast saying the transfer could not be stopped; any other
				// status calls cancelFile.
				int status = OfflineFileHelper.getHelperInstance(mContext).getOfflineFileByFileId(((OfflineFile) msg).getFileId()).getStatus();
				if (status == 6) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.stoped_transfer_fail_for_error), Toast.LENGTH_SHORT).show();
				} else if (status == 4) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.stoped_transfer_fail_for_completed), Toast.LENGTH_SHORT).show();
				} else {
					((ChatActivity) mContext).cancelFile(((OfflineFile) msg).getBid());
					Toast.makeText(mContext, mContext.getResources().getString(R.string.stoped_transfer), Toast.LENGTH_SHORT).show();
				}
			} else if (type.equals("handle_offline") || type.equals("handle_shared")) {

				int status = OfflineFileHelper.getHelperInstance(mContext).getOfflineFileByFileId(((OfflineFile) msg).getFileId()).getStatus();
				if (status == 1 || status == 4) {
					((ChatActivity) mContext).recvFile(((OfflineFile) msg).getBid());
					// Accepting starts the receive and writes status 2 for the bid, but only while
					// the stored status is 1 or 4; otherwise nothing happens.
					OfflineFileHelper.getHelperInstance(mContext).updateOfflineFile(((OfflineFile) msg).getBid(), 2);
				}

			} else if (type.equals("resume_send_file")) {
				((ChatActivity) mContext).resumeSendFile(msg.getBid(), 1);
			} else if (type.equals("resume_send_shared")) {
				((ChatActivity) mContext).resumeSendFile(msg.getBid(), 2);
			} else if (type.equals("resume_recv_file")) {
				((ChatActivity) mContext).resumeRecvFile(msg.getBid());
			} else if (type.equals("resume_nontext")) {
				((ChatActivity) mContext).resumeRecvMimeImage(msg.getBid());
			}

		}

		@Override
		public void onCancel(String type, BaseMessage msg) {
			// Only handle_offline reacts to the negative button. An empty file id fails at once,
			// status 6 or 4 shows why refusing failed, and any other status calls
			// refuseofflineFile.
			if (type.equals("handle_offline")) {

				if (TextUtils.isEmpty(((OfflineFile) msg).getFileId())) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.refuse_offline_file_fail), Toast.LENGTH_SHORT).show();
				} else {
					int status = OfflineFileHelper.getHelperInstance(mContext).getOfflineFileByFileId(((OfflineFile) msg).getFileId()).getStatus();
					if (status == 6) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.refuse_fail_for_error), Toast.LENGTH_SHORT).show();
					} else if (status == 4) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.refuse_fail_for_completed), Toast.LENGTH_SHORT).show();
					} else {
						((ChatActivity) mContext).refuseofflineFile((OfflineFile) msg);
						Toast.makeText(mContext, mContext.getResources().getString(R.string.refuse_offline_file), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

	}

	/** 按时间戳排序消息的比较器 */
	private class ComparatorMessageListByTimestamp<T> implements Comparator<T> {

		// 比较时间戳
		@Override
		public int compare(T t1, T t2) {
			// Orders by timestamp, and for equal timestamps by the numeric database id that
			// BaseMessageHelper holds for each bid, which costs two helper lookups per tie.
			// Example: two messages in the same millisecond with ids 12 and 9 compare as Long, so
			// 9 sorts first, whereas comparing the strings would put 12 first. A null timestamp or
			// a missing id makes the pair compare equal.
			int result = 0;

			BaseMessage m1 = (BaseMessage) t1;
			BaseMessage m2 = (BaseMessage) t2;
			if (m1.getTimeStamp() != null && m2.getTimeStamp() != null) {

				if (m1.getTimeStamp().getTime() == m2.getTimeStamp().getTime()) {
					// 时间戳相同时,再比id
					String id_1 = BaseMessageHelper.getHelperInstance(mContext).getBasseMessageId(m1.getBid());
					String id_2 = BaseMessageHelper.getHelperInstance(mContext).getBasseMessageId(m2.getBid());
					if (id_1 != null && id_2 != null) {
						result = Long.valueOf(id_1).compareTo(Long.valueOf(id_2));
					}
				} else {
					result = m1.getTimeStamp().compareTo(m2.getTimeStamp());
				}
			}
			return result;
		}
	}
}
