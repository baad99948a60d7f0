/*
 * Lets the user pick contacts for a conference, a new or enlarged chat room, a single-chat
 * upgrade, an org invitation or a web caller, then acts on the picks. The activity binds to the
 * core service first, and only when the binder arrives does it fetch the contact, chat-room,
 * conference and XMPP managers and build the action bar, views and listeners, so every view field
 * is null before that. The picked set lives in the contact manager's pick list. mImgList mirrors
 * the picked jids for the gallery, and the cached selected and total counts gate the add and
 * confirm actions. A debounced search box queries through a UniversalSearcher. Confirming branches
 * by pick type into background work, into an AsyncTask whose new room comes back through a
 * chat-room listener and mHandler, or into a direct intent.
 */
package com.renlelia.qixin.ui.pickmember;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.search.UniversalSearcher;
import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IChatRoomManager;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.threadsupport.ThreadGlide;
import com.renlelia.qixin.threadsupport.core.Task;
import com.renlelia.qixin.threadsupport.target.SimpleTarget;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.WelcomeActivity;
import com.renlelia.qixin.ui.adapter.ConfMembersSearchAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.ChatRoomSettingActivity;
import com.renlelia.qixin.ui.listener.ChatRoomListener;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.HorizontalListView;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Also serves as a PickMemberListener itself: refreshListViews and setCheckBoxDisable do nothing
 * here, and clearEditext empties the search box.
 */
public class PickMemberActivity extends JeActivity implements
		View.OnClickListener, PickMemberListener {

	private static final String TAG = PickMemberActivity.class.getSimpleName();
	/**
	 * Passed as the jid to updateGalleryView, it makes the gallery list be rebuilt from the whole
	 * pick list instead of adding or removing one jid.
	 */
	public static final String SELECT_ALL = "all";
	/**
	 * Pick types come from the "pick_member_type" extra, and a missing extra means
	 * PICK_MEMBER_FOR_CONFERENCE; the type picks the title, search hint, search token, limit and
	 * confirm branch.
	 */
	public static final int PICK_MEMBER_FOR_CONFERENCE = 300;
	public static final int PICK_MEMBER_FOR_ROOM = 301;
	public static final int ADD_MEMBER_FOR_ROOM = 302;
	public static final int ADD_MEMBER_FOR_SINGLECHAT = 303;
	public static final int PICK_MEMBER_FOR_ORG = 304;
	public static final int PICK_MEMBER_FOR_WEB = 305;
	/**
	 * Static, so every onCreate overwrites it and it keeps the type of the last created instance
	 * even after that activity is gone.
	 */
	public static int mPickMemberType = -1;
	private static final String NUM_REG = "\\d+";
	/**
	 * Matches any text whose first character is a digit, whatever follows: after showAddBtnLayout
	 * strips dashes, "010-1234" becomes "0101234" and matches, "12ab" matches, and "a12" does not.
	 */
	private static final String PHONE_NUM_REG = "^[0-9]+.*$";
	private HorizontalListView mMembersGallery;
	private Button mAddPhoneNumBtn;
	private RelativeLayout mAddPhoneLayout;
	private EditText mSearchEdit;
	private RelativeLayout mSearchLayout;
	private TextView mPhoneNumText;
	private ListView mSearchListView;
	private TextView mHeadTitleText;
	private ImageView mCancleBtn;
	private View mHeadView;
	private View mOkBtn;
	private TextView textView;
	private TextView mConfSelectText;
	private ImageAdapter mImgAdapter;
	private ConfMembersSearchAdapter mSearchAdapter;
	private ICoreService mCoreService;
	private IContactManager mContactManager;
	private IChatRoomManager mChatRoomManager;
	private IConferenceManager mConferenceManager;
	private IXmppConnection mXmppConnection;
	private MyChatRoomListener mChatRoomListener = new MyChatRoomListener();
	/**
	 * Static, but initViews builds a new one each time the service connects.
	 */
	private static UniversalSearcher mUniversalSearcher;
	private PickMemberMainFragment mPickMemberMainFragment;
	private CreateChatRoomAsyncTask mCreateChatRoomAsyncTask;
	private Dialog mProgressDialog;
	/**
	 * Jids shown in the gallery, in pick order; updateGalleryView and gallery taps keep it in step
	 * with the pick list, and the ORG and ADD_MEMBER_FOR_ROOM confirm paths read it.
	 */
	private ArrayList<String> mImgList = new ArrayList<String>();
	/**
	 * Filled by confirmAndFinish for PICK_MEMBER_FOR_ORG with jids on the XMPP service's domain
	 * and phone numbers for the rest, then passed to inviteMembers.
	 */
	private ArrayList<String> orgInviteList = new ArrayList<String>();
	/**
	 * Filled in the background for PICK_MEMBER_FOR_WEB with the vcards of picked contacts, then
	 * returned as the "contacts" extra.
	 */
	private ArrayList<Vcard> vcardList = new ArrayList<Vcard>();
	/**
	 * Debounce timer for search: each text change replaces it, so only the task from the last
	 * keystroke fires; onDestroy cancels it and sets it to null.
	 */
	private Timer mSearchIntervalTime = new Timer();
	private PickMemberListener pickMemberListener = null;
	private PickMemberFragment mCurFragment;
	/**
	 * Read from the "from" extra; the values 1 and 2 choose which ConfOperationActivity extras
	 * confirmation sends, and 2 also changes back navigation.
	 */
	private int mFromFlag = 0;
	private String mRoomAdminName = "";
	private String mJid = "";
	private String mOperatorTid = "";
	private String mAddPhone = "";
	private String mTenementId = "";
	/**
	 * -1 until onCreate sets it; for PICK_MEMBER_FOR_WEB, -1 means confirmation checks no limit.
	 */
	private int mLimit = -1;
	/**
	 * Refreshed from the pick list's getCount(true) after each change; the room and ORG branches
	 * compare it, not the total, with zero and one.
	 */
	private int mCurMemberCount = 0;
	/**
	 * Refreshed from the pick list's getCount(); it is what the limits and the count label use,
	 * and it starts at 1 until the service connects.
	 */
	private int mAllMemberCount = 1;
	protected Resources mRes;
	/**
	 * Built once when the class loads; the static block below gives it the explicit component.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();

	static {
		// An explicit component makes the bind reach CoreService in the com.renlelia.qixin package.
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}

	/**
	 * Its onServiceConnected is where the managers are fetched and the whole UI is built.
	 */
	private final ServiceConnection mServConn = new MyServiceConnection();
	/**
	 * True only when bindService succeeded, so onDestroy unbinds only a binding that exists.
	 */
	private boolean mBinded = false;

	/**
	 * When the core service is not running, it sends the user to WelcomeActivity and finishes
	 * without binding, so mBinded stays false and no UI is built. Otherwise it reads the extras,
	 * derives mLimit and binds; the views come later from onServiceConnected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!JeApplication.isCoreServiceRunning(this)) {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
		} else {
			setContentView(R.layout.activity_pick_member);
			mRes = getResources();
			mFromFlag = getIntent().getIntExtra("from", 0);
			mPickMemberType = getIntent().getIntExtra("pick_member_type", PICK_MEMBER_FOR_CONFERENCE);
			mRoomAdminName = getIntent().getStringExtra("admin_name");
			mJid = getIntent().getStringExtra("jid");
			mOperatorTid = getIntent().getStringExtra("tid");
			mTenementId = getIntent().getStringExtra("pick_tenement_id");
			// Limit by type: 1000 for both room types; for web the "limit" extra, so "5" gives 5,
			// empty or missing gives -1, and non-numeric text throws NumberFormatException from
			// Integer.valueOf; 60 for conference, org and single chat.
			if (mPickMemberType == PICK_MEMBER_FOR_ROOM || mPickMemberType == ADD_MEMBER_FOR_ROOM) {
				mLimit = 1000;
			} else if (mPickMemberType == PICK_MEMBER_FOR_WEB) {
				if (TextUtils.isEmpty(getIntent().getStringExtra("limit"))) {
					mLimit = -1;
				} else {
					mLimit = Integer.valueOf(getIntent().getStringExtra("limit"));
				}
			} else {
				mLimit = 60;
			}
			// The return value is kept so onDestroy knows whether to unbind;
			// BIND_ADJUST_WITH_ACTIVITY ties the service's priority to this activity's visibility.
			mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
		}
		JeLog.d(TAG, "onCreate");
	}
	
	/**
	 * Undoes the setup made once the service is bound. Removing the chat-room listener stops room
	 * events from reaching mHandler after destruction. Cancelling the timer stops a pending search
	 * from firing.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (mBinded) {
			unbindService(mServConn);
			this.mBinded = false;
		}
		if (null != mChatRoomManager) {
			try {
				mChatRoomManager.removeChatRoomListener(mChatRoomListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (null != mSearchIntervalTime) {
			mSearchIntervalTime.cancel();
            mSearchIntervalTime.purge();
            mSearchIntervalTime = null;
		}
		// The tokens cancelled here are the ones searchByInput passes to startQuery.
		if (null != mUniversalSearcher && null != mSearchAdapter) {
			mUniversalSearcher.cancelOperation(1);
			mUniversalSearcher.cancelOperation(3);
			mUniversalSearcher.cancelOperation(3);
			mUniversalSearcher.cancelOperation(65536);
			mSearchAdapter = null;
		}
	}

	/**
	 * Runs from onServiceConnected after the managers are fetched, so the adapter and searcher get
	 * the live mCoreService. The main fragment is added into R.id.vPager with the tenement id.
	 * Conference and org get the search_or_add hint because only those types show the add-phone
	 * row in showAddBtnLayout.
	 */
	@Override
	protected void initViews() {
		mAddPhoneLayout = (RelativeLayout) getViewById(R.id.pick_members_search_add_layout);
		mPhoneNumText = (TextView) getViewById(R.id.pick_members_search_add_phone);
		mAddPhoneNumBtn = (Button) getViewById(R.id.pick_members_search_add_btn);
		mConfSelectText = (TextView) getViewById(R.id.conf_select_tips);
		mConfSelectText.setVisibility(mPickMemberType == PICK_MEMBER_FOR_CONFERENCE ? View.VISIBLE : View.GONE);
		mSearchListView = (ListView) getViewById(R.id.pick_members_search_list);
		mSearchAdapter = new ConfMembersSearchAdapter(this, getLayoutInflater(), mCoreService);
		mSearchListView.setAdapter(mSearchAdapter);
		mSearchLayout = (RelativeLayout) getViewById(R.id.pick_members_search_list_layout);
		mSearchEdit = (EditText) getViewById(R.id.pick_members_search_edit);
		
		String searchHint = getResources().getString( 
				(mPickMemberType == PICK_MEMBER_FOR_CONFERENCE || mPickMemberType == PICK_MEMBER_FOR_ORG) ? 
				R.string.search_or_add : R.string.search_hint);
		mSearchEdit.setHint(searchHint);
		mCancleBtn = (ImageView) getViewById(R.id.pick_members_contact_clear_img);
		mPickMemberMainFragment = PickMemberMainFragment.newInstance(mTenementId);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.vPager, mPickMemberMainFragment);
		transaction.commit();
		buildGallery();
		buildTextView();
		// Results arrive here for every startQuery: null shows the empty view; otherwise the list
		// goes to the adapter with the cookie cast to String, and removeMessages drops messages
		// still queued on the searcher under the same token.
		mUniversalSearcher = new UniversalSearcher(this, this.getContentResolver(), mCoreService) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Object results) {
				super.onQueryComplete(token, cookie, results);
				if (null == results) {
					Log.e(PickMemberActivity.TAG, "results is null");
					getViewById(R.id.pick_members_search_empty).setVisibility(View.VISIBLE);
				} else {
					getViewById(R.id.pick_members_search_empty).setVisibility(View.GONE);
					List<SearchUpshot> queryResults = (List<SearchUpshot>) results;
					mSearchAdapter.setSearchUpshot((String) cookie, queryResults);
					removeMessages(token);
				}
			}
		};
	}

	/**
	 * Called once, after initViews, because every listener reads the fields that initViews fills.
	 */
	@Override
	protected void setListeners() {
		// Adds the typed number as a member. The limit check uses the total count, so with the
		// conference limit of 60 and 60 picked it shows the dialog instead. The button is made
		// unclickable before the add, and it stays so until showAddBtnLayout or a gallery removal
		// sets it clickable again, including after the too-long toast.
		mAddPhoneNumBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//判断有没超过加人的最大数
				if (mAllMemberCount >= mLimit) {
					DialogUtils.showExceededMaxDialog(PickMemberActivity.this,
							getResources().getString(R.string.exceeded_max_menber));
				} else {
					mAddPhoneNumBtn.setClickable(false);
					Utils.hideKeyBoard(PickMemberActivity.this);
					if (mPhoneNumText.getText().toString().length() > 16) {
						Toast.makeText(
								PickMemberActivity.this,
								getResources().getString(
										R.string.conf_phone_too_long),
								Toast.LENGTH_SHORT).show();
					} else {
						try {
							String phoneNum = mPhoneNumText.getText().toString();
							//先查通讯录是否有这个号码
							String tempJid = VcardHelper.getHelperInstance(PickMemberActivity.this).searchJidByKeyword(phoneNum);
							if (!TextUtils.isEmpty(tempJid)) {
								mContactManager.getPickList().addPickedContact(new PickContact(tempJid, phoneNum, 1, true));
							} else {
								//再查本地电话
								tempJid = LocalContactHelper.getHelperInstance(PickMemberActivity.this).searchJidByPhoneNum(phoneNum);
								if (!TextUtils.isEmpty(tempJid)) {
									mContactManager.getPickList().addPickedContact(new PickContact(tempJid, phoneNum, 8, true));
								} else {
									long id = PrefUtils.getOutlinePhoneId(PickMemberActivity.this);
									tempJid = "OutPhone_" + id;
									PrefUtils.saveOutlinePhoneIdToPreference(PickMemberActivity.this, id+1);
									mContactManager.getPickList().addPickedContact(new PickContact(tempJid, phoneNum, 8, true));
								}
							}
							// updateGalleryView refreshes both counts from the pick list before
							// refreshGalleryAndTitle reads them. Clearing the box then fires
							// afterTextChanged with empty text, which hides the add row.
							mSearchAdapter.notifyDataSetChanged();
							updateGalleryView(tempJid, true);
							refreshGalleryAndTitle();
							clearEditext();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		mSearchLayout.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyBoard(PickMemberActivity.this);
			}
		});

		// A touch on an empty result list, with the add row hidden, closes the search like the
		// cancel button. Returning false lets the list still handle the touch.
		mSearchListView
				.setOnTouchListener(new android.view.View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (mSearchAdapter.getCount() == 0 && mAddPhoneLayout.getVisibility() == View.GONE) {
							mSearchEdit.setText("");
							mSearchAdapter.notifyDataSetChanged();
							mCancleBtn.setVisibility(View.GONE);
							mSearchLayout.setVisibility(View.GONE);
							refreshFragment();
						}
						Utils.hideKeyBoard(PickMemberActivity.this);
						return false;
					}
				});

		// 搜索框
		mSearchEdit
				.addTextChangedListener(new android.text.TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						// Drops the previous query's results as soon as the text starts to change,
						// so they are not shown while the new query waits out the delay.
						mSearchAdapter.setSearchUpshot(null, null);
					}

					@Override
					public void afterTextChanged(Editable s) {
						// A cancelled java.util.Timer cannot schedule again, so a fresh Timer
						// replaces it each time.
						if (null != mSearchIntervalTime) {
							mSearchIntervalTime.cancel();
							mSearchIntervalTime = new Timer();
						}
						mAddPhone = s.toString();
						if (s.length() > 0) {
							mCancleBtn.setVisibility(View.VISIBLE);
							showAddBtnLayout(s.toString());
							mPhoneNumText.setText(s.toString());
							// The TimerTask runs on the timer's own thread. mHandler was created
							// on the main thread, so posting to it moves the query and adapter
							// work to the UI thread.
							mSearchIntervalTime.schedule(new TimerTask() {
								@Override
			                    public void run() {
			                        mHandler.post(new Runnable() {
			                            @Override
			                            public void run() {
			                                // s is read when the task runs, not when it was
			                                // scheduled.
			                                searchByInput(s.toString());
			                            }

			                            private void searchByInput(String inputed) {
			                                // Input of only whitespace clears the results; any
			                                // other input is queried untrimmed. The token follows
			                                // the pick type: 1 for the room types, 3 for org,
			                                // 65536 plus the tenement id for web when one was
			                                // given, and 3 otherwise.
			                                if (inputed.trim().toLowerCase(
			                                        Locale.ENGLISH).length() == 0) {
			                                	mSearchAdapter.setSearchUpshot(null, null);
			                                } else {
			                                    if (mPickMemberType == PICK_MEMBER_FOR_ROOM || mPickMemberType == ADD_MEMBER_FOR_ROOM) {
			                                    	mUniversalSearcher.startQuery(1, s.toString());
			                                    } else if (mPickMemberType == PICK_MEMBER_FOR_ORG) {
			                                    	mUniversalSearcher.startQuery(3, s.toString());
			                                    } else if (mPickMemberType == PICK_MEMBER_FOR_WEB && !TextUtils.isEmpty(mTenementId)) {
			                                    	mUniversalSearcher.startQuery(65536, s.toString(), mTenementId);
			                                    } else {
			                                    	mUniversalSearcher.startQuery(3, s.toString());
			                                    }
			                                }
			                            }
			                        });
								}
							}, JeApplication.SEARCH_INTERVAL_TIME);
						} else {
							// Empty text hides the clear button and the add row, but it leaves the
							// search list layout as it is.
							mSearchAdapter.notifyDataSetChanged();
							getViewById(R.id.pick_members_contact_clear_img)
									.setVisibility(View.GONE);
							mAddPhoneLayout.setVisibility(View.GONE);
						}
					}
				});

		mSearchEdit
				.setOnTouchListener(new android.view.View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// This analytics event is logged on every touch event, moves included, not
						// only on the down.
						MobclickAgent.onEvent(PickMemberActivity.this, "Search");
						// On ACTION_DOWN the search layout opens. Returning false lets the
						// EditText still take focus and place the cursor.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							mSearchLayout.setVisibility(View.VISIBLE);
							mCancleBtn.setVisibility(View.VISIBLE);
						}
						return false;
					}
				});

		// Any editor action confirms at once. Unlike the OK button, this path skips the org
		// connectivity check and the keyboard hide.
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int keycode, KeyEvent keyevent) {
				confirmAndFinish();
				return false;
			}
		});

		// Resets the search state and refreshes the fragments' lists; onKeyDown uses performClick
		// on this button to close an open search with back.
		mCancleBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(PickMemberActivity.this, "pick_members_contact_cancel");
				MobclickAgent.onEvent(PickMemberActivity.this, "forward_search_close_btn");
				mCancleBtn.setVisibility(View.GONE);
				mSearchEdit.setText("");
				mSearchAdapter.notifyDataSetChanged();
				mSearchLayout.setVisibility(View.GONE);
				getViewById(R.id.pick_members_search_empty).setVisibility(View.GONE);
				Utils.hideKeyBoard(PickMemberActivity.this);
				refreshFragment();
			}
		});
	}

	/**
	 * The title follows the pick type. The bar's add-members button is hidden but still takes up
	 * space (INVISIBLE), and back goes to onClick.
	 */
	@Override
	protected void initActionBar() {
		mHeadView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout3, null);
		mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
		
		String headTitle;
		if (mPickMemberType == PICK_MEMBER_FOR_ROOM 
				|| mPickMemberType == ADD_MEMBER_FOR_ROOM) {
			headTitle = mRes.getString(R.string.new_room);
		} else if (mPickMemberType == PICK_MEMBER_FOR_ORG) {
			headTitle = mRes.getString(R.string.sub_add_member);
		} else if(mPickMemberType == PICK_MEMBER_FOR_WEB){
            headTitle =mRes.getString(R.string.room_pick_session_participator);
        } else {
			headTitle = mRes.getString(R.string.sub_make_conference);
		}
		mHeadTitleText .setText(headTitle);
		// setTextSize(float) takes scaled pixels, so this is 20sp.
		mHeadTitleText.setTextSize(20);

		mHeadView.findViewById(R.id.tab_back).setOnClickListener(this);
		mHeadView.findViewById(R.id.tab_add_members).setVisibility(View.INVISIBLE);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(mHeadView);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		enforceCustomViewMatchActionbar(mHeadView);
	}


	/**
	 * Left empty: the managers and views are set up in MyServiceConnection.onServiceConnected.
	 */
	@Override
	protected void initOnService() {

	}

	/**
	 * A tap on a gallery avatar removes that member. The code finds the picked contact with the
	 * same jid, removes it from the pick list and from mImgList, and recounts. It marks the
	 * removed position so later avatars slide, then refreshes the search list, gallery, title and
	 * fragments. The add button is reset to "add" only when a matching contact was found.
	 */
	private void buildGallery() {
		mMembersGallery = (HorizontalListView) getViewById(R.id.pick_member_gallery);
		mImgAdapter = new ImageAdapter();
		mMembersGallery.setAdapter(mImgAdapter);
		mMembersGallery
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onItemClick(android.widget.AdapterView<?> parent,
							View v, int position, long id) {
						MobclickAgent.onEvent(PickMemberActivity.this, "ClickdeleteMembers");
						// Guards against a position that mImgList no longer holds.
						if (position < mImgList.size()) {
							PickContact pickContact = null;
							try {
								for (PickContact contact : mContactManager.getPickList().getPickedList()) {
									if (contact.getJid().equals(mImgList.get(position))) {
										pickContact = contact;
										mAddPhoneNumBtn.setClickable(true);
										mAddPhoneNumBtn.setText(mRes.getString(R.string.conf_pick_add_members));
										break;
									}
								}
								if (pickContact != null) {
									mContactManager.getPickList().removePickedContact(pickContact);
								}
								mImgList.remove(position);
								mCurMemberCount = mContactManager.getPickList().getCount(true);
								mAllMemberCount = mContactManager.getPickList().getCount();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							mSearchAdapter.notifyDataSetChanged();
							mImgAdapter.setDeltePosition(position);
							refreshGalleryAndTitle();
							refreshFragment();
						}
					}
				});
	}
	
	/**
	 * Either the listener from setPickListener or the current fragment may be null, and each
	 * present one is refreshed.
	 */
	private void refreshFragment() {
		if (pickMemberListener != null) {
			pickMemberListener.refreshListViews();
		}
		if (mCurFragment != null) {
			mCurFragment.refreshListViews();
		}
	}

	/**
	 * The label inside the OK button shows the total count formatted with str_count;
	 * refreshGalleryAndTitle updates it later.
	 */
	private void buildTextView() {
		mOkBtn = getViewById(R.id.pick_member_ok_btn);
		textView = (TextView) mOkBtn.findViewById(R.id.confirm_count);
		textView.setVisibility(View.VISIBLE);
		JeLog.d(TAG, "mCurMemberCount: " + mCurMemberCount + ", mAllMemberCount: " + mAllMemberCount);
		textView.setText(String.format(mRes.getString(R.string.str_count), mAllMemberCount));
		mOkBtn.setOnClickListener(this);
	}

	/**
	 * Fragments register here. onKeyDown and onClick check whether the listener is the
	 * PickMemberMainFragment to decide where back goes.
	 */
	public void setPickListener(PickMemberListener listener) {
		pickMemberListener = listener;
	}

	/**
	 * Back when the "from" extra was 2 and the main fragment is the listener opens
	 * ConfOperationActivity with pick_from_where 2 and finishes. Otherwise, while the clear button
	 * shows, back closes the search. Any other key, or back in any other case, goes to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mFromFlag == 2 && null != pickMemberListener && pickMemberListener instanceof PickMemberMainFragment) {
				Intent i = new Intent(this, ConfOperationActivity.class);
				i.putExtra("pick_from_where", 2);
				startActivity(i);
				finish();
				return true;
			} else if (mCancleBtn.getVisibility() != View.GONE) {
				mCancleBtn.performClick();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View arg0) {

		// The tab_back case is the action-bar back; the ok case refuses for org when the XMPP
		// connection is down. A RemoteException during that check is only printed, and
		// confirmation goes on.
		switch (arg0.getId()) {
		case R.id.tab_back:
			Utils.hideKeyBoard(this);
			if (mFromFlag == 2) {
				if (null != pickMemberListener
						&& pickMemberListener instanceof PickMemberMainFragment) {
					Intent i = new Intent(this, ConfOperationActivity.class);
					i.putExtra("pick_from_where", 2);
					startActivity(i);
					finish();
				} else {
					onBackPressed();
				}
			} else {
				onBackPressed();
			}
			break;
		case R.id.pick_members_contact_clear_img:
			mSearchEdit.setText("");
			mSearchAdapter.notifyDataSetChanged();
			refreshGalleryAndTitle();
			getViewById(R.id.pick_members_search_empty).setVisibility(
					View.GONE);
			getViewById(R.id.pick_members_contact_clear_img)
					.setVisibility(View.GONE);
			
			break;
		case R.id.pick_member_ok_btn:
			try {
				if (mPickMemberType == PICK_MEMBER_FOR_ORG && !mCoreService.getXmppConnection().isConnected()) {
					 Toast.makeText(this, getResources().getString(R.string.network_wrong), Toast.LENGTH_SHORT).show();
					 return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Utils.hideKeyBoard(this);
			confirmAndFinish();
			break;
		default:
			break;
		}
	}

	/**
	 * Synchronized; it always refreshes both counts from the pick list first. SELECT_ALL rebuilds
	 * the list from every picked contact except the user's own bare jid and non-editable ones. A
	 * check appends the jid if absent and resets the delete position to -1, so only the last
	 * avatar animates in. An uncheck removes the last matching index: [a,b,c] with b removed gives
	 * pos 1, list [a,c], and avatars from position 1 slide. Callers follow with
	 * refreshGalleryAndTitle.
	 */
	public synchronized void updateGalleryView(String jid, boolean isChecked) {
		try {
			mCurMemberCount = this.mContactManager.getPickList().getCount(true);
			mAllMemberCount = this.mContactManager.getPickList().getCount();
			if (jid.equals(SELECT_ALL)) {
				mImgList.clear();
				for (PickContact c : mContactManager.getPickList().getPickedList()) {
					if (!c.getJid().equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))
							&& c.isEditable()) {
						mImgList.add(c.getJid());
					}
				}
			} else {
				int pos = -1;
				if (isChecked) {
					this.mImgAdapter.setDeltePosition(pos);
					if (!this.mImgList.contains(jid)) {
						this.mImgList.add(jid);
					}
				} else {
					for (int i = 0; i < mImgList.size(); i++) {
						if (mImgList.get(i).equals(jid)) {
							pos = i;
							mImgAdapter.setDeltePosition(i);
						}
					}
					if (pos != -1 && pos < mImgList.size()) {
						mImgList.remove(pos);
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For org, OK is enabled only when the selected count is not zero. For conference, reaching
	 * the limit disables the checkboxes in the listener and search adapter, and the dialog shows
	 * only when strictly above it: with a limit of 60, 60 disables them without a dialog, and 61
	 * disables them and shows it. It then updates the count, shows the tip for a conference with
	 * an empty gallery, and scrolls to the last avatar.
	 */
	public void refreshGalleryAndTitle() {
		if (mPickMemberType == PICK_MEMBER_FOR_ORG) {
			if (mCurMemberCount == 0) {
				mOkBtn.setEnabled(false);
				textView.setTextColor(getResources().getColor(R.color.gray));
				((TextView) getViewById(R.id.confirm_sure)).setTextColor(getResources().getColor(R.color.gray));
			} else {
				mOkBtn.setEnabled(true);
				textView.setTextColor(getResources().getColor(R.color.main_red));
				((TextView) getViewById(R.id.confirm_sure))
						.setTextColor(getResources().getColor(R.color.main_red));
			}
		} else if (mPickMemberType == PICK_MEMBER_FOR_CONFERENCE) {
			if (mAllMemberCount >= mLimit) {
				if (mAllMemberCount > mLimit) {
					DialogUtils.showExceededMaxDialog(PickMemberActivity.this,
							getResources().getString(R.string.exceeded_max_menber));
				}
				if (null != pickMemberListener) {
					pickMemberListener.setCheckBoxDisable(true);
				}
				if (null != mSearchAdapter) {
					mSearchAdapter.setCheckBoxDisable(true);
					mSearchAdapter.notifyDataSetChanged();
				}
			} else {
				if (null != pickMemberListener) {
					pickMemberListener.setCheckBoxDisable(false);
				}
				if (null != mSearchAdapter) {
					mSearchAdapter.setCheckBoxDisable(false);
					mSearchAdapter.notifyDataSetChanged();
				}
			}
		}
		textView.setText(String.format(mRes.getString(R.string.str_count), mAllMemberCount));
		mConfSelectText.setVisibility(mImgList.size() == 0 
				&& mPickMemberType == PICK_MEMBER_FOR_CONFERENCE ? View.VISIBLE : View.GONE);
		mImgAdapter.notifyDataSetChanged();
		// With an empty gallery this passes -1.
		mMembersGallery.setSelection(mImgAdapter.getCount() - 1);
	}


	/**
	 * Compares with the static type field, which the latest onCreate set.
	 */
	public boolean isPickMemberType(int type) {
		return mPickMemberType == type;
	}

	@Override
	public void refreshListViews() {

	}

	/**
	 * Shows the keyboard again after clearing, so the next name or number can be typed at once.
	 */
	@Override
	public void clearEditext() {
		if (mSearchEdit != null) {
			mSearchEdit.setText("");
			Utils.showKeyBoard(this, mSearchEdit);
		}
	}

	@Override
	public void setCheckBoxDisable(boolean isDisable) {

	}

	/**
	 * Shows the add-phone row only for conference and org, and only when the text, without dashes,
	 * starts with a digit. The number counts as already added if the pick list contains the text
	 * as typed, dashes included, or if any picked SIP account's work cell equals it. The button
	 * then reads "added" and is not clickable.
	 */
	private void showAddBtnLayout(String text) {
		if (mPickMemberType == PICK_MEMBER_FOR_CONFERENCE 
				|| mPickMemberType == PICK_MEMBER_FOR_ORG) {
			if (text.replace("-", "").matches(PHONE_NUM_REG)) {
				boolean isAdded = false;
				try {
					if (mContactManager.getPickList().containPhone(text)) {
						isAdded = true;
					} else {
						List<PickContact> list = mContactManager.getPickList().getAllSipAccountContacts();
						for (PickContact contact : list) {
							if (VcardHelper.getHelperInstance(this).getWorkCellByJid(contact.getJid()).equals(text)) {
								isAdded = true;
								break;
							}
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				if (isAdded) {
					mAddPhoneNumBtn.setText(mRes
							.getString(R.string.conf_pick_added_members));
					mAddPhoneNumBtn.setClickable(false);
				} else {
					mAddPhoneNumBtn.setText(mRes
							.getString(R.string.conf_pick_add_members));
					mAddPhoneNumBtn.setClickable(true);
				}
				mAddPhoneLayout.setVisibility(View.VISIBLE);
			} else {
				mAddPhoneLayout.setVisibility(View.GONE);
			}
		} else {
			mAddPhoneLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Carries out the pick for each type. Room and single-chat picks above mLimit get a toast and
	 * stop here. Every branch reads the counts and lists that updateGalleryView and gallery taps
	 * keep current.
	 */
	private void confirmAndFinish() {
		if ((mPickMemberType == PICK_MEMBER_FOR_ROOM || mPickMemberType == ADD_MEMBER_FOR_ROOM || mPickMemberType == ADD_MEMBER_FOR_SINGLECHAT)
				&& (mAllMemberCount > mLimit)) {
			Toast.makeText(PickMemberActivity.this, R.string.room_member_limited, Toast.LENGTH_LONG).show();
			return;
		}
		// A conference needs a total above 1 and no more than mLimit. The dialog's key listener
		// consumes back, so it can't be dismissed while members are being added.
		if (mPickMemberType == PICK_MEMBER_FOR_CONFERENCE) {
			if (mAllMemberCount <= 1) {
				Toast.makeText(this, R.string.less_than_min_member, Toast.LENGTH_SHORT).show();
			} else if (mAllMemberCount > mLimit) {
				Toast.makeText(this, R.string.exceed_max_member, Toast.LENGTH_LONG).show();
			} else {
				mProgressDialog = DialogUtils.showDoingDialog(PickMemberActivity.this, 
						getResources().getString(R.string.tip),
						getResources().getString(R.string.adding_member));
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						}
						return false;
					}
				});
				// A one-element array, because the anonymous Task can only capture an effectively
				// final variable but must pass the flag to onFinished.
				final boolean[] phoneTooLong = new boolean[1];
				ThreadGlide.with(this).doInBackground("async_org_department", new Task<Void>() {
					@Override
					public Void doInBackground() {
						try {
							// The loop stops at the first number over 16 characters, so members
							// already added stay in the conference list. A contact with a vcard is
							// added unless its jid is there. Without one, it is added by phone
							// under its local contact name, unless that number is there or empty.
							for (PickContact contact : mContactManager.getPickList().getPickedList()) {
								Log.d(PickMemberActivity.TAG, "PickContact: " +contact.toString());
								if (contact.getPhoneNum().length() > 16) {
									phoneTooLong[0] = true;
									return null;
								} else {
									Vcard vcard = mCoreService.getVcardManager().getVcardFromDB(contact.getJid());
									if (vcard != null) {
										if (!mConferenceManager.containsMemberByJid(contact.getJid())) {
											mConferenceManager.getMembersList().add(new ConfMemberInfo(vcard, contact.getPhone()));
										}
									} else {
										String name = LocalContactHelper.getHelperInstance(PickMemberActivity.this).getLocalContactNameByJid(contact.getJid());
										if (!mConferenceManager.containsMemberByPhoneNum(contact.getPhoneNum()) && !TextUtils.isEmpty(contact.getPhoneNum())) {
											mConferenceManager.getMembersList().add(new ConfMemberInfo(name, contact.getJid(), contact.getPhoneNum(), 1));
										}
									}
								}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						return null;
					}
				}).forTarget(new SimpleTarget<Void>() {
					@Override
					public void onFinished(Void result) {
						super.onFinished(result);
						if (null != mProgressDialog && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						
						// After a too-long number the activity stays open, so the user can remove
						// it.
						if (phoneTooLong[0]) {
							Toast.makeText(PickMemberActivity.this,
									getResources().getString(R.string.conf_phone_too_long), Toast.LENGTH_SHORT).show();
							return;
						}
						if (mFromFlag == 1) {
							Intent i = new Intent(PickMemberActivity.this, ConfOperationActivity.class);
							i.putExtra("view_flag", 3);
							startActivity(i);
						} else if (mFromFlag == 2) {
							Intent i = new Intent(PickMemberActivity.this, ConfOperationActivity.class);
							i.putExtra("pick_from_where", 2);
							startActivity(i);
						}
						finish();
					}
				});
			}
		} else if (mPickMemberType == PICK_MEMBER_FOR_ROOM) {
			if (mCurMemberCount > 1) {
				mCreateChatRoomAsyncTask = new CreateChatRoomAsyncTask();
				
				// Each call builds a new cached thread pool for this one task.
				mCreateChatRoomAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
			} else if (mCurMemberCount == 1) {
				String participant = "";
				String name = "";
				try {
					for (PickContact c : mContactManager.getPickList().getPickedList()) {
						if (!c.getJid().equals(mXmppConnection.getBareXmppUser())) {
							participant = c.getJid();
							name = VcardHelper.getHelperInstance(this).getNickNameByJid(participant);
							break;
						}
					}
	
					Intent intent = new Intent(this, ChatActivity.class);
					intent.setData(Contact.makeXmppUri(participant));
					intent.putExtra("vcard_start_chat", true);
					intent.putExtra("chat_type", 1);
					intent.putExtra("participant_name", name);
					startActivity(intent);
					finish();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else if (mPickMemberType == ADD_MEMBER_FOR_ROOM) {
			// For a jid containing "@jeconference", the gallery jids go to
			// ChatRoomSettingActivity. The listener is removed first, so room events no longer
			// reach mHandler, and this activity is not finished. Other jids create a new room.
			if (mJid.contains("@jeconference")) {
				if (mCurMemberCount > 0) {
					if (mChatRoomManager != null) {
						try {
							mChatRoomManager.removeChatRoomListener(mChatRoomListener);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					Intent intent = new Intent(this, ChatRoomSettingActivity.class);
					intent.putExtra("add_member_for_room", true);
					intent.putStringArrayListExtra("add_members", mImgList);
					startActivity(intent);
				}
			} else {
				if (mCurMemberCount > 0) {
					mCreateChatRoomAsyncTask = new CreateChatRoomAsyncTask();
					mCreateChatRoomAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
				}
			}
		} else if (mPickMemberType == ADD_MEMBER_FOR_SINGLECHAT) {
			if (mCurMemberCount > 0) {
				mCreateChatRoomAsyncTask = new CreateChatRoomAsyncTask();
				mCreateChatRoomAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
			}
		} else if (mPickMemberType == PICK_MEMBER_FOR_ORG) {
			// Each gallery jid on the XMPP service's domain is invited as a jid. Others are
			// invited by local contact phone, or by the pick list's phone, and a jid with neither
			// is left out. Invitation failures are only printed, and the activity finishes either
			// way.
			try {
				for (String userJid : mImgList) {
					if (userJid.contains(mCoreService.getXmppConnection().getServiceName())) {
						orgInviteList.add(userJid);
					} else {
						if (!TextUtils.isEmpty(LocalContactHelper.getHelperInstance(this).getLocalContactPhoneNumByJid(userJid))) {
							orgInviteList.add(LocalContactHelper.getHelperInstance(this).getLocalContactPhoneNumByJid(userJid));
						} else {
							PhoneNum phone = mContactManager.getPickList().getPhoneByJid(userJid);
							if (phone != null) {
								orgInviteList.add(phone.getPhoneNum());
							}
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Log.i(TAG, "-------orgInviteList:"+orgInviteList.toString());
			try {
				mCoreService.getNewOrgManager().inviteMembers(mOperatorTid, orgInviteList);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			finish();
		} else if (mPickMemberType == PICK_MEMBER_FOR_WEB) {
			// A limit of -1 means no limit. With a limit of 5 and 6 picked, the toast shows "5".
			// Picked contacts without a vcard in the database are left out of the result sent back
			// with RESULT_OK.
			if (mLimit != -1 && mAllMemberCount > mLimit) {
				String formatString = String.format(getResources()
						.getString(R.string.web_member_limited), String.valueOf(mLimit));
				Toast.makeText(this, formatString, Toast.LENGTH_LONG).show();
			} else {
				mProgressDialog = DialogUtils.showDoingDialog(PickMemberActivity.this,
						getResources().getString(R.string.tip),
						getResources().getString(R.string.adding_member));
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						}
						return false;
					}
				});
				ThreadGlide.with(this).doInBackground("async_pick_web", new Task<Void>() {
					@Override
					public Void doInBackground() {
						try {
							for (PickContact contact : mContactManager.getPickList().getPickedList()) {
								Vcard vcard = mCoreService.getVcardManager().getVcardFromDB(contact.getJid());
								if (vcard != null) {
									vcardList.add(vcard);
								}	
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
	
						return null;
					}
				}).forTarget(new SimpleTarget<Void>() {
					@Override
					public void onFinished(Void result) {
						super.onFinished(result);
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}

						Intent intent = new Intent(PickMemberActivity.this, WebViewActivity.class);
						intent.putParcelableArrayListExtra("contacts", vcardList);
						intent.putExtra("with_share", false);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}

		}
	}
	
	public String getOperatorTid() {
		return this.mOperatorTid;
	}

	/**
	 * Returns the same static type as getCurrentPickType.
	 */
	public int getPickMemberType() {
		return mPickMemberType;
	}

	public int getCurrentPickType() {
		return mPickMemberType;
	}

	/** Jids of the operator's tenement ("tid" extra); an empty list without one. */
	public List<String> getOpeatorTenementJids() {
		if (TextUtils.isEmpty(mOperatorTid)) {
			return new ArrayList<String>();
		}
		return PositionHelper.getHelperInstance(this).getJidsByTids(mOperatorTid);
	}

	/** The list fragment shown now; it is redrawn with the gallery. */
	public void setCurFragment(PickMemberFragment fragment) {
		mCurFragment = fragment;
	}
	
	public ICoreService getCoreService() {
		return mCoreService;
	}
	
	/**
	 * Created on the main thread, so room changes posted by MyChatRoomListener are handled there.
	 * Message 6 dismisses the dialog and cancels the creation task. When the changed room's
	 * creator is the user's own bare jid, it opens the room chat and finishes; rooms created by
	 * others are ignored.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				if (null != mProgressDialog && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				cancelAsyncTasks();

				ChatRoom chatRoom = (ChatRoom) msg.obj;
				if (chatRoom != null && mCoreService != null) {
					try {
						if (chatRoom.getCreatorJid().equals(
								StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))) {
							Intent intent = new Intent(PickMemberActivity.this, ChatActivity.class);
							intent.setData(Contact.makeXmppUri(chatRoom.getChatRoomJid()));
							intent.putExtra("creat_room", true);
							intent.putExtra("chat_type", 2);
							intent.putExtra("participant_name", chatRoom.getSubject());
							startActivity(intent);
							finish();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				} else {
					JeLog.d(TAG, "chatRoom or mCoreService is null");
				}
				break;
			}
		}
	};

	
	/**
	 * cancel(true) also interrupts the running thread, but doInBackground checks isCancelled only
	 * before it starts.
	 */
	public void cancelAsyncTasks() {
		if (mCreateChatRoomAsyncTask != null && !mCreateChatRoomAsyncTask.isCancelled()) {
			mCreateChatRoomAsyncTask.cancel(true);
		}
	}

	/**
	 * When the service says it is not started, the user goes to WelcomeActivity. Otherwise the
	 * managers are fetched, the room listener is registered and both counts are read. Only then
	 * are the bar, views and listeners built, so buildTextView shows the real count. A
	 * RemoteException from isStarted is printed, and setup goes on.
	 */
	private final class MyServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			Log.d(TAG,
					"mCoreService is null ? " + (mCoreService == null ? "true"
							: "false"));
			try {
				if (!mCoreService.isStarted()) {

					startActivity(new Intent(PickMemberActivity.this,
							WelcomeActivity.class));

					finish();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			try {
				mXmppConnection = mCoreService.getXmppConnection();
				mContactManager = mCoreService.getContactManager();
				mChatRoomManager = mCoreService.getChatRoomManager();
				mConferenceManager = mCoreService.getConferenceManager();
				mChatRoomManager.addChatRoomListener(mChatRoomListener);
				mCurMemberCount = mContactManager.getPickList().getCount(true);
				mAllMemberCount = mContactManager.getPickList().getCount();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			initActionBar();
			initViews();
			setListeners();
		}

		/**
		 * Nothing is cleared here, so the manager fields keep their old binder references.
		 */
		public void onServiceDisconnected(ComponentName name) {
		}
	}

	/**
	 * Creates a chat room from every picked jid, named with the room_who_create format and the
	 * "admin_name" extra. Back can't close the progress dialog. A false result shows a toast and
	 * finishes. After success the dialog is dismissed, and navigation waits for the room event
	 * that mHandler handles.
	 */
	private class CreateChatRoomAsyncTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = DialogUtils.showDoingDialog(PickMemberActivity.this,
					getResources().getString(R.string.tip),
					getResources().getString(R.string.creating_room));
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			// Checks the field, meaning the latest task started, not necessarily this instance.
			if (!mCreateChatRoomAsyncTask.isCancelled()) {
				List<String> list = new ArrayList<String>();
				try {
					for (PickContact c : mContactManager.getPickList().getPickedList()) {
						list.add(c.getJid());
					}
					String formatString = getResources().getString(R.string.room_who_create);
					String subject = String.format(formatString, mRoomAdminName);
					result = mChatRoomManager.createChatRoom(
							subject, list);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (null != mProgressDialog && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (!result) {
				Toast.makeText(PickMemberActivity.this,
						R.string.create_room_fail, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Forwards each non-null room change, whatever its type, as message 6 to mHandler, so the UI
	 * work runs on the main thread.
	 */
	private class MyChatRoomListener extends ChatRoomListener {
		@Override
		public void onChatRoomChanged(ChatRoom chatRoom, int type) throws RemoteException {
			if (null != chatRoom) {
				Message msg = mHandler.obtainMessage();
				msg.what = 6;
				msg.obj = chatRoom;
				mHandler.sendMessage(msg);
			}
		};
	}

	//适配器
	private class ImageAdapter extends BaseAdapter {
		/**
		 * -1 means only the last avatar (the one just added) animates in; otherwise every avatar
		 * at or after this position slides back from one avatar width to the right.
		 */
		private int delPosition = -1;
		public ImageAdapter() {
		}

		@Override
		public int getCount() {
			return mImgList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the jid.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			// The title falls back in order: nickname, vcard work cell, local contact name (when
			// such a contact exists), then the pick list's phone number. The avatar loads from the
			// vcard URL over a default drawable built from the jid and name. Any exception is
			// printed, and the view is still returned.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(PickMemberActivity.this)
						.inflate(R.layout.pick_member_item_image, null);
				holder.img = (CircleImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (delPosition == -1) {
				if (position == getCount() - 1) {
					convertView.startAnimation(getNormalItemAnimation());
				}
			} else {
				if (position >= delPosition) {
					convertView.startAnimation(getDelItemAnimation(holder.img.getLayoutParams().width));
				}
			}

			if (position < mImgList.size()) {
				String jid = mImgList.get(position);
				holder.img.setBackgroundColor(jid);
				holder.img.setCharacterview(true);
				String name = "";
				try {
					if(!TextUtils.isEmpty(jid)){
						name = VcardHelper.getHelperInstance(PickMemberActivity.this).getNickNameByJid(jid);
						if (TextUtils.isEmpty(name)) {
							name = VcardHelper.getHelperInstance(PickMemberActivity.this).getWorkCellByJid(jid);
							if (TextUtils.isEmpty(name)) {
								if(LocalContactHelper.getHelperInstance(PickMemberActivity.this).isLocalContactExit("jid", jid)){
									name = LocalContactHelper.getHelperInstance(PickMemberActivity.this).getLocalContactNameByJid(jid);
								}
								if (TextUtils.isEmpty(name)) {
									PhoneNum phone = mContactManager.getPickList().getPhoneByJid(jid);
									if (phone != null) {
										name = phone.getPhoneNum();
									}
								}
							}
						}
						holder.img.setTitleText(name);
					}
					String avatarUrl = VcardHelper.getHelperInstance(PickMemberActivity.this).getAvatarUrlByJid(jid);
					Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(PickMemberActivity.this, jid, name);
					GlideImageLoader.loadAvaterImage(PickMemberActivity.this, holder.img, defAvaterDrawable, avatarUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

		/**
		 * It fades in over 200 ms and slides in over 300 ms. RELATIVE_TO_SELF with 30.0f starts
		 * the item 30 of its own widths to the right: a 40-pixel avatar starts 1200 pixels away.
		 */
		public AnimationSet getNormalItemAnimation() {
			AnimationSet set = new AnimationSet(true);

			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(200);
			set.addAnimation(animation);

			TranslateAnimation animationTranslate = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 30.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animationTranslate.setDuration(300);
			set.setInterpolator(PickMemberActivity.this,
					android.R.anim.accelerate_decelerate_interpolator);
			set.addAnimation(animationTranslate);
			return set;
		}
		/**
		 * fromX is in absolute pixels; getView passes the avatar's layout width, so a later item
		 * slides left by one slot as if filling the removed one.
		 */
		public AnimationSet getDelItemAnimation(float fromX) {
			AnimationSet set = new AnimationSet(true);
			TranslateAnimation animationTranslate = new TranslateAnimation(
					fromX, 0.0f, 0.0f, 0.0f);
			animationTranslate.setDuration(300);
			set.setInterpolator(PickMemberActivity.this,
					android.R.anim.accelerate_decelerate_interpolator);
			set.addAnimation(animationTranslate);
			return set;
		}

		/**
		 * Set by updateGalleryView and gallery taps before the next redraw reads it.
		 */
		public void setDeltePosition(int position) {
			this.delPosition = position;
		}

		public class ViewHolder {
			public CircleImageView img;
		}
	}

}
