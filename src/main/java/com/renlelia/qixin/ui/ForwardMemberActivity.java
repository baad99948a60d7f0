/*
 * Lets the user pick a contact or session to receive a chat message being forwarded, content
 * shared from another app, or, when launched from the web view, a contact handed back as the
 * activity result. onCreate sorts the launch into mType, reads the payload and binds the core
 * service. Views, listeners and the picker fragment are set up only in onServiceConnected, because
 * the search helper and adapter take the ICoreService. A tapped row or search hit goes to
 * buildForwardConfirmDialog, which shows a ConfirmDialog directly for text and system content, or
 * after ValidateThread has reported through ViewHandler how a file can be sent. Confirming sends
 * through the per-participant chat and transfer proxies and finishes.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.search.UniversalSearcher;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.NonTextMessage;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IChat;
import com.renlelia.qixin.service.aidl.IChatManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.INonTextChat;
import com.renlelia.qixin.service.aidl.INonTextChatManager;
import com.renlelia.qixin.service.aidl.IOfflineTransfer;
import com.renlelia.qixin.service.aidl.IOfflineTransferManager;
import com.renlelia.qixin.ui.adapter.SearchUpshotAdapter2;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.dialog.ConfirmDialog;
import com.renlelia.qixin.ui.dialog.ConfirmDialogClickListener;
import com.renlelia.qixin.ui.pickmember.PickMemberMainFragment;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.ShareMsgUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 获取转发或分享到MM消息对象
 */
public class ForwardMemberActivity extends JeActivity implements
		View.OnClickListener {

	private static final String TAG = ForwardMemberActivity.class
			.getSimpleName();

	/**
	 * Launch sources kept in mType: a share from another app, a forward from a chat, or a contact
	 * pick for the web view.
	 */
	public static final int FORWARD_FROM_SHARE = 0;

	public static final int FORWARD_FROM_CHAT = 1;

	public static final int FORWARD_FROM_WEB = 2;

	/**
	 * 前往选择成员界面做区分, 1表示转发文本消息, 2表示转发语音消息, 3表示转发图片消息 4表示转发群组文件消息 &离线文件消息, 5:表示转发单聊文件消息
	 */
	public static final int FORWARD_TEXT_MSG = 1;
	public static final int FORWARD_VOICE_MSG = 2;
	public static final int FORWARD_IMAGE_MSG = 3;
	/**
	 * Multi, single and session file types map to transfer modes 2, 1 and 3 in forwardMessage;
	 * disposeMixFileForward rewrites between them according to the chosen participant.
	 */
	public static final int FORWARD_MULTI_FILE_MSG = 4;
	public static final int FORWARD_SINGLE_FILE_MSG = 5;
	public static final int FORWARD_SESSION_FILE_MSG = 6;
	public static final int FORWARD_SYSTEM_MSG = 7;
	/**
	 * Forward of several files whose list is read from the "forward_offlines" extra instead of
	 * "forward_content".
	 */
	public static final int FORWARD_FILES_MSG = 8;
	/**
	 * Sent in arg2 by ValidateThread when more than one file is forwarded, so that ViewHandler
	 * picks the forward_selected tip.
	 */
	public static final int FORWARD_FILES_BEYONDTWO = 9;

	/**
	 * doWhat code given to the confirm dialog; the click listener does not read it.
	 */
	private static final int CONFIRM_FORWARD = 1;

	private static final int WHAT_FORWARD_VALIDATE = 1;

	/**
	 * Loader id destroyed both when search mode starts and in onDestroy.
	 */
	private static final int SESSION_LOADER_ID = 43652;

	/**
	 * Static, so the value outlives a single activity instance; onCreate overwrites it on every
	 * launch before anything reads it.
	 */
	public static int mType = 0;

	/**
	 * Explicit component, so binding reaches the core service by class name without an intent
	 * filter.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();

	private ConfirmDialog mForwardDialog;

	/**
	 * Proxies below are fetched again for each tapped participant in buildForwardConfirmDialog and
	 * are read when the send is confirmed.
	 */
	private IChat mChat = null;

	private IChatManager mChatManager;
	private INonTextChatManager mNonTextChatManager;
	private INonTextChat mNonTextChat;
	private IOfflineTransferManager mOfflineTransferManager;
	private IOfflineTransfer mOfflineTransfer;
	private ICoreService mCoreService;

	/**
	 * Payload from the "forward_content" extra; its runtime type (TextMessage, SystemMessage,
	 * NonTextMessage or OfflineFile) must match mForwardType or the casts in forwardMessage throw.
	 */
	private Parcelable mForwardMsg;

	private ListView mSessionView;

	/**
	 * Debounce timer for search input; each keystroke cancels it and creates a fresh one.
	 */
	private Timer mSearchIntervalTime = new Timer();

	/**
	 * Created in initViews on the main thread; timer tasks and ValidateThread hand their work to
	 * the UI through it.
	 */
	private Handler mHandler;

	private SearchUpshotAdapter2 mForwardQueryAdapter;

	protected Resources mRes;

	private ImageView searchClearBtn;

	private UniversalSearcher mForwardQueryHandler;

	private EditText mSearchEditView;

	/**
	 * 正在转发或者分享的消息类型
	 */
	private int mForwardType = -1;

	/**
	 * 转发、分享的方式(发送新消息、直接转发)
	 */
	private int mForwardWay = 200;

	/**
	 * Holds the bindService result; onDestroy unbinds only when true, and query results are
	 * dropped while false.
	 */
	private boolean mBinded = false;

	/**
	 * 用于验证msg是否有效的线程
	 */
	private Thread mValidateThread;

	/**
	 * 查询到0项结果时显示此view
	 */
	private View mQueryEmptyView;

	/**
	 * PickMemberMainFragment的容器
	 */
	private View mViewpagerLayout;

	/**
	 * Share codes as handled in shareMessage: 11 text, 22 image, 33 file, 44 VCF; 0 leaves
	 * mShareMsg unset.
	 */
	private int mShareType;

	private String mShareMsg;

	private Intent mShareIntent;

	/**
	 * Tenant id from "pick_tenement_id"; passed to the picker fragment and, for web picks, to the
	 * tenant-scoped search token 65536.
	 */
	private String mTenementId = "";

	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShareIntent = getIntent();
		// ACTION_SEND is a share from another app, whatever an earlier forward left in the static
		// mType.
		if (getIntent().getAction() != null&&getIntent().getAction().equals(Intent.ACTION_SEND)) {
			mType = FORWARD_FROM_SHARE;
			JeLog.d(TAG, "type is " + getIntent().getType()
					+ " extra_stream is "
					+ getIntent()
							.getParcelableExtra(Intent.EXTRA_STREAM));
		} else {
			mType = mShareIntent.getIntExtra("forward_from",
					FORWARD_FROM_CHAT);
		}

		// When the core service is not running, the share content is handed to WelcomeActivity and
		// this activity finishes. If there is nothing to share, a toast is shown and the activity
		// finishes as well.
		if (!JeApplication.isCoreServiceRunning(this)) {
			Intent i = new Intent(this, WelcomeActivity.class);
			// Traced: type 11 takes the text extra; any other non-zero type takes the EXTRA_STREAM
			// Uri as a string; type 0 reads nothing, so mShareMsg stays null.
			mShareType = Utils.getShareMsgType(this, mShareIntent);

			if (mShareType == 11) {
				mShareMsg = mShareIntent.getStringExtra(Intent.EXTRA_TEXT);
			} else if (mShareType != 0) {
				Uri imageUri = mShareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
				mShareMsg = imageUri.toString();
			}
			
			if (TextUtils.isEmpty(mShareMsg)) {
				Toast.makeText(this, getResources().getString(R.string.cannot_share), Toast.LENGTH_SHORT).show();
				finish();
			}else {
				i.putExtra("forward_content", mShareMsg);
				i.putExtra("share_type", mShareType);
				startActivity(i);
				finish();
			}

		} else {
			setContentView(R.layout.activity_pick_forward_member);

			// May be null when the extra is absent; later uses go through TextUtils.isEmpty, which
			// treats null as empty.
			mTenementId = mShareIntent.getStringExtra("pick_tenement_id");
			if (mType == FORWARD_FROM_SHARE) {
				if (!initShareData()) {
					finish();
					return;
				}

			} else if (mType == FORWARD_FROM_WEB) {
				if (!initWebData()) {
					finish();
					return;
				}
			} else {
				if (!initForwardData()) {
					finish();
					return;
				}
			}

			// Binding comes last; everything that needs the service, including the views, waits
			// for mServiceConnection.onServiceConnected.
			mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection,
					BIND_ADJUST_WITH_ACTIVITY);

		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding is guarded because bindService may have failed or never run on the
		// early-finish paths.
		if (mBinded) {
			unbindService(mServiceConnection);
			mBinded = false;
		}
		getSupportLoaderManager().destroyLoader(SESSION_LOADER_ID);
		// Cancelling the timer stops a pending debounced search from posting into a destroyed
		// activity.
		if (mSearchIntervalTime != null) {
			mSearchIntervalTime.cancel();
			mSearchIntervalTime.purge();
			mSearchIntervalTime = null;
		}

		// Both search tokens are cancelled so no late onQueryComplete reaches the adapter.
		if (mForwardQueryHandler != null && mForwardQueryAdapter != null) {
			mForwardQueryHandler.cancelOperation(13);
			mForwardQueryHandler.cancelOperation(65536);
			mForwardQueryAdapter = null;
		}
		JeLog.d(TAG, "onDestroy...");
	}

	/**
	 * Fails only when there is no intent; missing extras leave a null payload and type -1.
	 */
	private boolean initForwardData() {
		Intent intent = getIntent();
		if (intent == null) {
			return false;
		}
		mForwardMsg = intent
				.getParcelableExtra("forward_content");
		mForwardType = intent.getIntExtra("forward_type", -1);
		return true;
	}

	private boolean initShareData() {
		boolean result = true;
		if (mShareIntent == null) {
			result = false;
		} else {
			mShareType = Utils.getShareMsgType(this, mShareIntent);

			if (mShareType == 11) {
				mShareMsg = mShareIntent.getStringExtra(Intent.EXTRA_TEXT);
			} else if (mShareType != 0) {
				Uri imageUri = mShareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
				mShareMsg = imageUri.toString();
			}
			// Share payloads are forced to FORWARD_TEXT_MSG, so buildForwardConfirmDialog shows
			// the dialog directly and picks the tip from mShareType instead of starting
			// ValidateThread.
			mForwardType = 1;
		}
		return result;

	}

	/**
	 * Same extras as initForwardData; in web mode the payload is never sent, since a pick only
	 * returns a Vcard.
	 */
	private boolean initWebData() {
		Intent intent = getIntent();
		if (intent == null) {
			return false;
		}
		mForwardMsg = intent
				.getParcelableExtra("forward_content");
		mForwardType = intent.getIntExtra("forward_type", -1);

		return true;
	}

	@Override
	protected void initViews() {

		mHandler = new ViewHandler(this);
		mRes = getResources();
		searchClearBtn = (ImageView) getViewById(R.id.forward_search_clear_btn);

		mSessionView = (ListView) getViewById(R.id.forward_picker_list);
		mSessionView.setOnItemClickListener(mSessionItemClickListener);

		mForwardQueryAdapter = new SearchUpshotAdapter2(this, mCoreService);

		TextView title = (TextView) getViewById(R.id.titleText);
		if (mType == FORWARD_FROM_WEB) {
			title.setText(R.string.room_pick_session_participator);
		} else {
			title.setText(R.string.forward_pick_title);
		}

		mQueryEmptyView = getViewById(R.id.forward_picker_search_empty);
		mViewpagerLayout = getViewById(R.id.vPager);

		searchClearBtn.setVisibility(View.GONE);
		mForwardQueryHandler = new UniversalSearcher(this,
				getContentResolver(), mCoreService) {
			@Override
			protected void onQueryComplete(int token, Object cookie,
					Object result) {
				super.onQueryComplete(token, cookie, result);
				// Results are ignored when null or when the service was unbound after the query
				// started.
				if(result==null){
					return;
				}
				if (!mBinded) {
					JeLog.w(TAG, "Service is unbind, please return!");
					return;
				}
				switch (token) {
				case 13: {
					// Results are applied only while search mode is on (clear button not GONE);
					// after the clear button is pressed, late results are discarded.
					if (searchClearBtn.getVisibility() != View.GONE) {
						List<SearchUpshot> queryResults = (List<SearchUpshot>) result;
						mQueryEmptyView
								.setVisibility(queryResults == null
										|| queryResults.isEmpty() ? View.VISIBLE
										: View.GONE);
						mForwardQueryAdapter.setSearchUpshot((String) cookie,
								queryResults);
						// Removes any queued handler messages using the same token as their what
						// value.
						removeMessages(token);
					}
					break;
				}
				case 65536:{
					if (searchClearBtn.getVisibility() != View.GONE) {
						List<SearchUpshot> queryResults = (List<SearchUpshot>) result;
						mQueryEmptyView
								.setVisibility(queryResults == null
										|| queryResults.isEmpty() ? View.VISIBLE
										: View.GONE);
						mForwardQueryAdapter.setSearchUpshot((String) cookie,
								queryResults);
						removeMessages(token);
					}
					break;
				}
				default: {
					break;
				}
				}
			}
		};

		// Local variable shadowing the field, but it resolves to the same view id, so this is the
		// same clear button.
		View searchClearBtn = getViewById(R.id.forward_search_clear_btn);
		searchClearBtn.setOnClickListener(this);
		mSearchEditView = (EditText) getViewById(R.id.forward_search_edit);
	}

	@Override
	protected void initOnService() {
	}

	@Override
	protected void initActionBar() {
	}

	@Override
	protected void setListeners() {
		getViewById(R.id.tab_back).setOnClickListener(this);
		searchClearBtn.setOnClickListener(this);
		// While searching, touching the list with no hits acts like pressing clear and returns to
		// the picker; with hits it only hides the keyboard. Returning false lets the list still
		// handle the touch.
		mSessionView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (searchClearBtn.getVisibility() == View.VISIBLE) {
					if (mForwardQueryAdapter.getCount() == 0) {
						searchClearBtn.performClick();
					} else {
						Utils.hideKeyBoard(ForwardMemberActivity.this);
					}
				}

				return false;
			}
		});
		mSearchEditView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Only the last edit within SEARCH_INTERVAL_TIME runs a search, because every edit
				// cancels the previous schedule.
				if (mSearchIntervalTime != null) {
					mSearchIntervalTime.cancel();
					mSearchIntervalTime = new Timer();
				}

				mSearchIntervalTime.schedule(new TimerTask() {
					@Override
					public void run() {
						// Timer tasks run on the timer thread, so view changes are posted to the
						// main-thread handler.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Empty text makes the button INVISIBLE, not GONE, so
								// searchByInput still runs and empties the results.
								searchClearBtn.setVisibility(s.length() > 0 ? View.VISIBLE
										: View.INVISIBLE);
								mQueryEmptyView.setVisibility(View.GONE);
								if (searchClearBtn.getVisibility() != View.GONE) {
									searchByInput(s.toString());
								}

							}

							private void searchByInput(String inputed) {
								// Whitespace-only input such as "   " trims to empty and clears
								// the adapter without a query.
								String s = inputed.trim();
								if (s.length() == 0) {
									mForwardQueryAdapter.setSearchUpshot(null, null);
								} else {
									// Web picks with a tenant id use token 65536 with the id as an
									// extra argument; all other searches use token 13.
									if(mType==FORWARD_FROM_WEB&&!TextUtils.isEmpty(mTenementId)){
										mForwardQueryHandler.startQuery(
												65536, s, mTenementId);
									}else{
										mForwardQueryHandler.startQuery(
												13, s);
									}
								}
							}
						});
					}
				}, JeApplication.SEARCH_INTERVAL_TIME);

			}
		});
		// Touching the search box switches to search mode: the picker container is hidden and, on
		// ACTION_DOWN, the session loader is dropped and the list gets the search adapter and the
		// search click listener.
		mSearchEditView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mViewpagerLayout.setVisibility(View.GONE);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					getSupportLoaderManager()
							.destroyLoader(SESSION_LOADER_ID);
					searchClearBtn.setVisibility(View.VISIBLE);
					mSessionView.setOnItemClickListener(mSessionQueryItemClickListener);
					mSessionView.setAdapter(mForwardQueryAdapter);
				}
				return false;
			}
		});

	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Handling order: the proxy is stored first, then views and listeners read it, then
			// the picker fragment is added into R.id.vPager.
			mCoreService = ICoreService.Stub.asInterface(service);
			// 服务初始化

			initViews();
			setListeners();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.vPager, PickMemberMainFragment.newInstance(mTenementId));
			fragmentTransaction.commit();
			JeLog.d(TAG, "onServiceConnected... mCoreService is null " + (mCoreService == null));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			JeLog.d(TAG, "onServiceDisconnected...");
		}
	};

	/**
	 * 监听联系人点击,构建分享转发窗口
	 */
	private AdapterView.OnItemClickListener mSessionItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			// Session rows come from a Cursor; a closed cursor can appear after the loader is
			// destroyed, so that tap is ignored.
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
			if (cursor == null || cursor.isClosed()) {
				return;
			}

			String participant = cursor.getString(cursor
					.getColumnIndex("participant"));
			String name = cursor.getString(cursor
					.getColumnIndex("participant_name"));
			buildForwardConfirmDialog(participant, name);
		}
	};
	private AdapterView.OnItemClickListener mSessionQueryItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			// A hit name is cut at the first space, so "Ann Lee" shows as "Ann"; an empty or null
			// name is passed on unchanged.
			SearchUpshot result = (SearchUpshot) parent.getItemAtPosition(position);
			if(TextUtils.isEmpty(result.getName())){
				buildForwardConfirmDialog(result.getJid(), result.getName());
			}else{
				String[] name = result.getName().split(" ");
				buildForwardConfirmDialog(result.getJid(), name[0]);
			}
		}
	};

	public void buildForwardConfirmDialog(String participant, String name) {
		// Web picks return the participant's Vcard as the result and finish without using the
		// service or a dialog.
		if (mType == FORWARD_FROM_WEB) {
			Vcard vcard = VcardHelper.getHelperInstance(this).getVcardById(
					participant);
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("contact", vcard);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		// A RemoteException is only logged, leaving the proxies from any earlier tap in place.
		try {
			mChatManager = mCoreService.getChatManager();
			mNonTextChatManager = mCoreService.getNonTextChatManager();
			mOfflineTransferManager = mCoreService.getOfflineTransferManager();
			mChat = mChatManager.getChat(participant);
			mNonTextChat = mNonTextChatManager.getChat(participant);
			mOfflineTransfer = mOfflineTransferManager.getTransfer(participant);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (mType == FORWARD_FROM_SHARE && TextUtils.isEmpty(mShareMsg)) {
			Toast.makeText(this, getResources().getString(R.string.cannot_share), Toast.LENGTH_SHORT).show();
			return;
		}
		// Public accounts ("@jepublic") are rejected unless they are the customer service account
		// or the helper reports them as interactive.
		if (!participant.contains("customerservice@jepublic")
				&& participant.contains("@jepublic")
				&& !PublicAccountHelper.getHelperInstance(this).isInteractive(
						participant)) {
			Toast.makeText(this,
					getResources().getString(R.string.not_support_forward_public), Toast.LENGTH_SHORT).show();
			return;
		}

		mForwardDialog = new ConfirmDialog();
		// The title uses the share wording only for shares from another app; the chosen name fills
		// the format.
		mForwardDialog
				.setTitle(mType != FORWARD_FROM_SHARE ? String.format(
						getString(R.string.forward_title), name)
						: String.format(getString(R.string.share_title), name));
		mForwardDialog.setDoWhat(CONFIRM_FORWARD);
		mForwardDialog
				.setDialogClickListener(new ConfirmDialogClickListener() {
					@Override
					public void onYesClick(int doWhat) {
						// Sending is posted to the handler and so runs on the main thread after
						// the dialog callback returns.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								// Must run before forwardMessage, which reads mForwardType and
								// mForwardMsg after they are adjusted for this participant.
								disposeMixFileForward(participant);
								Intent intent = new Intent(
										ForwardMemberActivity.this,
										ChatActivity.class);
								intent.setData(Contact
										.makeXmppUri(participant));
								intent.putExtra(
										"forward_type",
										mForwardType);
								if (mType == FORWARD_FROM_SHARE) {
									shareMessage(mShareMsg, mShareType,
											participant);
								} else {
									// Each OfflineFile in the list is forwarded separately, all
									// with the same mForwardWay.
									if (mForwardType == FORWARD_FILES_MSG) {
										List<OfflineFile> offlines = getIntent()
												.getParcelableArrayListExtra(
														"forward_offlines");
										for (final Parcelable offlinetemp : offlines) {

											forwardMessage(
													offlinetemp,
													mForwardType,
													mForwardWay);
										}
									} else {
										forwardMessage(mForwardMsg,
												mForwardType, mForwardWay);
									}

									// The toast reports only whether the XMPP connection is up at
									// that moment, not whether the sends succeeded.
									try {
										if (mCoreService.getXmppConnection()
												.isConnected()) {
											Toast.makeText(
													ForwardMemberActivity.this,
													getResources()
															.getString(
																	R.string.send_over),
													Toast.LENGTH_SHORT).show();

										} else {
											Toast.makeText(
													ForwardMemberActivity.this,
													getResources()
															.getString(
																	R.string.network_wrong),
													Toast.LENGTH_SHORT).show();
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
									}
								}
								
								intent.putExtra(
										"forward_way",
										mForwardWay);
								finish();
							}
						});
					}

					@Override
					public void onNoClick(int doWhat) {
					}
				});

		// Text and system content needs no file check, so the way is fixed at 200 and the dialog
		// shows at once.
		if (mForwardType == FORWARD_TEXT_MSG
				|| mForwardType == FORWARD_SYSTEM_MSG) {
			mForwardWay = 200;
			if (mType == FORWARD_FROM_SHARE) {
				String tip = "";
				// Share tips show a bracketed kind label: text for 11, image for 22, file for 33
				// and 44; other codes leave the tip empty.
				if (mShareType == 11) {
					String msgbody = "[" + getResources().getString(R.string.share_text) + "]";
					tip = String.format(getString(R.string.share_content),
										msgbody);
				}else if (mShareType == 22) {
					String msgbody = "[" + getResources().getString(R.string.share_image) + "]";
					tip = String.format(getString(R.string.share_content),
										msgbody);
				}else if (mShareType == 33||mShareType == 44) {
					String msgbody = "[" + getResources().getString(R.string.share_file) + "]";
					tip = String.format(getString(R.string.share_content),
										msgbody);
				}
				mForwardDialog.setTip(tip);
			} else {
				if (mForwardType == FORWARD_SYSTEM_MSG) {
					mForwardDialog.setTip(String.format(
							getString(R.string.forward_content),
							((SystemMessage) mForwardMsg).getBody()));
				} else {
					mForwardDialog.setTip(String.format(
							getString(R.string.forward_content),
							((TextMessage) mForwardMsg).getBody()));
				}

			}

			mForwardDialog.show(getSupportFragmentManager(),
					"ForwardDialog");
		} else {
			// A repeated tap while validation is still running is ignored; the running thread will
			// show the dialog.
			if (mValidateThread != null && mValidateThread.isAlive()) {
				JeLog.i(TAG, "Validating the msg.");
				return;
			}
			// The dialog is shown later by ViewHandler after the thread reports the forward way.
			mValidateThread = new ValidateThread();
			mValidateThread.start();
		}
	}

	/**
	 * 分割复合消息中的文件转发
	 * 
	 * @param participant
	 */
	private void disposeMixFileForward(String participant) {
		// Single and multi file types are rewritten by participant: "conference" gives multi (mode
		// 2), "@jepublic" gives session (mode 3), any other gives single (mode 1). The cast throws
		// if the payload is not an OfflineFile.
		int mForwardtype = mForwardType;
		if (mForwardtype == FORWARD_MULTI_FILE_MSG
				|| mForwardtype == FORWARD_SINGLE_FILE_MSG) {
			if (participant.contains("conference")) {
				OfflineFile testfile = (OfflineFile) mForwardMsg;
				mForwardMsg = testfile;
				mForwardType = FORWARD_MULTI_FILE_MSG;
			} else if (participant.contains("@jepublic")) {
				OfflineFile testfile = (OfflineFile) mForwardMsg;
				mForwardMsg = testfile;
				mForwardType = FORWARD_SESSION_FILE_MSG;
			} else {
				OfflineFile testfile = (OfflineFile) mForwardMsg;
				mForwardMsg = testfile;
				mForwardType = FORWARD_SINGLE_FILE_MSG;
			}
		}
	}

	public ICoreService getCoreService() {
		return mCoreService;
	}

	/**
	 * Sends one payload through the proxies fetched for the current participant: text and system
	 * bodies go to mChat, file types to mOfflineTransfer with mode 1, 2 or 3, a FORWARD_FILES_MSG
	 * item to forwardFile, and image or voice to mNonTextChat.
	 */
	private void forwardMessage(Parcelable msg, int forwartype, int forwardway) {
		// 500: the message cannot be sent
		if (forwardway == 500) {
			return;
		}

		if (forwartype == FORWARD_TEXT_MSG) {
			try {
				mChat.sendMessage(((TextMessage) msg).getBody());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (forwartype == FORWARD_SYSTEM_MSG) {
			try {
				mChat.sendMessage((((SystemMessage) msg).getBody()));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (forwartype == FORWARD_SINGLE_FILE_MSG) {
			try {
				mOfflineTransfer.sendFile(((OfflineFile) msg)
						.getFilepath(), 1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (forwartype == FORWARD_MULTI_FILE_MSG) {
			try {
				mOfflineTransfer.sendFile(((OfflineFile) msg)
						.getFilepath(), 2);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (forwartype == FORWARD_SESSION_FILE_MSG) {
			try {
				mOfflineTransfer.sendFile(((OfflineFile) msg)
						.getFilepath(), 3);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (forwartype == FORWARD_FILES_MSG) {
			try {
				mOfflineTransfer.forwardFile(((OfflineFile) msg),
						1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// Every remaining type is cast to NonTextMessage; only image and voice types lead to a
			// send.
			NonTextMessage msg2 = ((NonTextMessage) msg);
			// 200: forward the existing remote file, otherwise send the local file anew
			if (forwardway == 200) {
				try {
					if (forwartype == FORWARD_IMAGE_MSG) {
						this.mNonTextChat.forwardImageMessage(msg2);
					} else if (forwartype == FORWARD_VOICE_MSG) {
						this.mNonTextChat.forwardVoiceMessage(msg2);
					}

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				try {
					if (forwartype == FORWARD_IMAGE_MSG) {
						// Way 404 re-uploads from the local path; voice also passes its stored
						// length.
						this.mNonTextChat.sendImageMessage(
								msg2.getFilepath(), false);
					} else if (forwartype == FORWARD_VOICE_MSG) {
						this.mNonTextChat.sendVoiceMessage(
								msg2.getFilepath(),
								msg2.getVoiceLength());
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		}

	}

	private void shareMessage(final String content, final int sharetype,
			final String mParticipant) {
		switch (sharetype) {
		case 11:
			try {
				mChat.sendMessage(content);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case 22:
			mHandler.post(new Runnable() {
				public void run() {
					try {
						String filePath = BitmapUtil
								.getRealPath(
										ForwardMemberActivity.this,
										Uri.parse(content));
						// Files inside this app's own data directory are refused, so a share
						// cannot send the app's private files.
						if (isPrivateAppFile(filePath)) {
							Toast.makeText(ForwardMemberActivity.this,
									getString(R.string.cannot_share),
									Toast.LENGTH_SHORT).show();
							return;
						}
						// The bitmap is scaled with a bound of 1024 and written as a copy under
						// IMAGE_COMPRESS_PATH; that copy is what gets sent, not the shared
						// original.
						Bitmap bitmap = BitmapUtil
								.getAppositeBitmap(
										ForwardMemberActivity.this,
										Uri.parse(content),
										filePath, 1024);

						String path = BitmapUtil
								.getBitmapPath(
										bitmap,
										PathUtils.IMAGE_COMPRESS_PATH,
										filePath);
						mNonTextChat.sendImageMessage(path,
								false);

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
			break;
		case 33:
			mHandler.post(new Runnable() {
				public void run() {
					try {
						String path = BitmapUtil
								.getRealPath(
										ForwardMemberActivity.this,
										Uri.parse(content));
						if (isPrivateAppFile(path)) {
							Toast.makeText(ForwardMemberActivity.this,
									getString(R.string.cannot_share),
									Toast.LENGTH_SHORT).show();
							return;
						}
						// Participants containing "@jeconference" use transfer mode 2, all others
						// mode 1.
						if (mParticipant
								.contains("@jeconference")) {
							mOfflineTransfer
									.sendFile(path, 2);
						} else {
							mOfflineTransfer
									.sendFile(path, 1);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
			break;
		case 44:
			mHandler.post(new Runnable() {
				public void run() {
					try {
						String path = ShareMsgUtils.getVCFPath(
								ForwardMemberActivity.this,
								Uri.parse(content));
						Log.d(TAG, "SHARE_VCARD_MSG path "
								+ content);
						// An empty VCF path sends nothing; any exception here is caught and only
						// logged.
						if (!path.equals("") && mParticipant.contains("@jeconference")) {
							mOfflineTransfer
									.sendFile(path, 2);
						}else if(!path.equals("")) {
							mOfflineTransfer
									.sendFile(path, 1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			break;
		default:
			break;
		}
	}

	private boolean isPrivateAppFile(String path) {
		// An empty path is not treated as private, so the caller goes on.
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		try {
			// Canonical paths resolve symlinks and ".." segments before comparing, so
			// "/sdcard/../data/data/<pkg>/x" is compared as its real location.
			String dataDir = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			// The separator suffix keeps sibling directories from matching: with dataDir
			// "/data/data/com.renlelia.qixin", "/data/data/com.renlelia.qixin/files/a" matches but
			// "/data/data/com.renlelia.qixin2/a" does not.
			return filePath.equals(dataDir)
					|| filePath.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as private, so the share is refused.
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			MobclickAgent.onEvent(this,
					"tab_back_ForwardMember");
			onBackPressed();
			break;
		case R.id.forward_search_clear_btn:
			// Clearing leaves search mode: picker shown, clear button GONE (so late results are
			// dropped), queries cancelled, results emptied and the session click listener
			// restored.
			mSearchEditView.setText("");
			MobclickAgent.onEvent(this,
					"forward_search_close_btn");
			mViewpagerLayout.setVisibility(View.VISIBLE);
			v.setVisibility(View.GONE);
			mSearchEditView.setText("");
			mQueryEmptyView.setVisibility(View.GONE);
			Utils.hideKeyBoard(this);
			mSessionView.setOnItemClickListener(mSessionItemClickListener);
			mForwardQueryHandler.cancelOperation(13);
			mForwardQueryHandler.cancelOperation(65536);
			mForwardQueryAdapter.setSearchUpshot(null, null);
			break;
	}
	}

	/**
	 * Holds the activity weakly, so a pending validation message does not keep a finished activity
	 * alive; such messages are dropped.
	 */
	private static class ViewHandler extends Handler {

		private WeakReference<ForwardMemberActivity> mActivityReference;

		public ViewHandler(ForwardMemberActivity activity) {
			mActivityReference = new WeakReference<ForwardMemberActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ForwardMemberActivity activity = mActivityReference.get();
			if (activity == null) {
				JeLog.i(TAG, "Activity is recycle...");
				return;
			}

			switch (msg.what) {
			case WHAT_FORWARD_VALIDATE:
				// arg1 is stored as the forward way before the dialog shows, so the confirm click
				// sends with the validated way.
				activity.mForwardWay = msg.arg1;
				String fileName = (String) msg.obj;
				if (activity.mForwardWay == 200) {
					// arg2 of 9 marks several files and selects the forward_selected tip;
					// otherwise the tip names the single file or kind.
					if (msg.arg2==9) {
						activity.mForwardDialog.setTip(String.format(activity.getString(R.string.forward_selected), fileName));
					}else {
						activity.mForwardDialog.setTip(String.format(activity.getString(R.string.forward_content),
								fileName));
					}
				} else if (activity.mForwardWay == 404) {
					activity.mForwardDialog.setTip(String.format(
							activity.getString(R.string.forward_tips), fileName));
				} else if (activity.mForwardWay == 500) {
					// Way 500 shows a failure toast and returns before show, so no dialog appears.
					Toast.makeText(
									activity,
									activity.getString(R.string.forward_failed),
									Toast.LENGTH_SHORT).show();
					return;
				}
				activity.mForwardDialog.show(
						activity.getSupportFragmentManager(), "ForwardDialog");
				break;
			}
		}
	}

	// Validate the msg, if the msg content can be forwarded, send to the
	// handler.
	private class ValidateThread extends Thread {

		private ValidateThread() {
		}

		@Override
		public void run() {
			String fileAddress = null;
			String fileId = null;
			String filePath = null;
			String fileName = null;
			long fileSize = 0;
			if (mForwardMsg instanceof NonTextMessage) {
				fileId = ((NonTextMessage) mForwardMsg).getPacketId();
				filePath = ((NonTextMessage) mForwardMsg).getFilepath();
				if (mForwardType == FORWARD_IMAGE_MSG) {
					fileName = getResources().getString(R.string.picture);
				} else if (mForwardType == FORWARD_VOICE_MSG) {
					fileName = getResources().getString(R.string.session_voice);
				} else {
					fileName = getResources().getString(R.string.extend_input_file);
				}
				fileSize = ((NonTextMessage) mForwardMsg).getFileLength();
				fileAddress = ((NonTextMessage) mForwardMsg).getFileaddr();
			} else if (mForwardMsg instanceof OfflineFile){
				fileId = ((OfflineFile) mForwardMsg).getFileId();
				filePath = ((OfflineFile) mForwardMsg).getFilepath();
				fileName = getResources().getString(R.string.extend_input_file);
				fileSize = ((OfflineFile) mForwardMsg).getFilesize();
				fileAddress = ((OfflineFile) mForwardMsg).getFileaddr();
			}
			// Covers payloads that are neither NonTextMessage nor OfflineFile.
			if (TextUtils.isEmpty(fileName)) {
				fileName = getString(R.string.unknown);
			}
			Message msg = mHandler.obtainMessage(WHAT_FORWARD_VALIDATE);
			msg.arg1 = validateFile(fileAddress, fileId, fileSize, filePath);
			// Several-file label traced: files a.pdf, b.doc and c.txt give ["a.pdf", X] with X the
			// more_file text formatted with 3, and after stripping commas and brackets "a.pdf X".
			// Commas in file names are stripped as well.
			if (mForwardType==FORWARD_FILES_MSG) {
				List<String> mStrings = new ArrayList<String>();
				mStrings.add(((OfflineFile)getIntent().getParcelableArrayListExtra("forward_offlines").get(0)).getFilename());
				if (getIntent().getParcelableArrayListExtra("forward_offlines").size()>1) {
					msg.arg2 = FORWARD_FILES_BEYONDTWO;
					mStrings.add(String.format(getResources().getString(R.string.more_file), getIntent().getParcelableArrayListExtra("forward_offlines").size()));
				}
				msg.obj = mStrings.toString().replace(",", "").replace("[", "").replace("]", "");
			}else {
			msg.obj = fileName;
			}
			msg.sendToTarget();
		}

		/**
		 * 200: remote file available (or multiple files), 404: only the local
		 * file exists, 500: nothing to send
		 */
		private int validateFile(String mRemoteUrl, String mFileId,
				long fileSize, String filePath) {
			int result = 500;

			if (!TextUtils.isEmpty(filePath)) {
				File file = new File(filePath);
				if (file.exists()) {
					result = 404;
				}
			}
			boolean mflag = false;
			if (!TextUtils.isEmpty(mRemoteUrl)
					&& mRemoteUrl.startsWith("http://")) {
				mflag = true;
			}
			if (mflag == true || mForwardType == FORWARD_FILES_MSG) {
			
				result = 200;
			}
			return result;
		}
	}

}
