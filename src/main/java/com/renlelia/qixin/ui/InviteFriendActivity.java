/*
 * Lets the user add business friends, either by typing a mobile number or from address-book
 * contacts, and shows one incoming friend or organization request with accept and refuse buttons.
 * onCreate only reads the intent extras and binds the core service. The connection callback runs
 * initOnService, which registers three remote listeners and only then builds the views, because
 * every later step needs mCoreService and its managers. User actions either post message codes to
 * mHandler or start AsyncTasks and executor jobs that call the managers. The listeners answer by
 * posting codes back to handleMessage, which updates the screen. Shared flags such as
 * isLocalContact and isQiXinUser decide how each answer is read.
 */
package com.renlelia.qixin.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.UnreadHelper;
import com.renlelia.qixin.providers.ValidateMessageHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ContactPerson;
import com.renlelia.qixin.service.LocalContact;
import com.renlelia.qixin.service.TenementInfo;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IFriendManager;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.listener.AddFriendListener;
import com.renlelia.qixin.ui.listener.InvitePeopleListener;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.ComparatorUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.WeakHandler;
import com.renlelia.qixin.utils.WeakHandler.IHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements IHandler so that the WeakHandler in mHandler delivers its messages to handleMessage
 * below.
 */
public class InviteFriendActivity extends JeActivity implements OnClickListener ,IHandler{

	private static final String TAG = InviteFriendActivity.class.getSimpleName();
	
	private View headView;
	/**
	 * Current user's jid from the "jid" extra; used to find the own work cell and to stop users
	 * from adding themselves.
	 */
	private String mJid;
	
	private RelativeLayout inviteBusinessLayout;//邀请增加商务好友
	
	private EditText addNumText;
	private Button addBusinessBtn;
	private Button contactBtn;
	private Button recommendBtn;
	private Button resetBtn;
	private Button acceptBtn;
	private Button refuseBtn;
	
	private ViewStub noBusinessStub;
	private RelativeLayout noBusinessLayout;
	private LinearLayout dividerLayout;
	private TextView noFoundNumText;
	
	/**
	 * Normalized number from the input box, set only when the add button is clicked; the SMS
	 * recommendation and onAcceptFriendSuccess read it later.
	 */
	private String applyNum;
	
	/**
	 * Chooses how MyInvitePeopleListener reads a lookup result: true means a bulk address-book
	 * sync that stores registration flags, false means a single number being added as a friend.
	 */
	private boolean isLocalContact = false;
	private boolean isQiXinUser = false;//是否是启信用户，其余的是通信录里的本地联系人
	/**
	 * Set from the lookup result of the last person found in single-add mode; onAddFriendSuccess
	 * ORs it into the decision of which success text to show.
	 */
	private boolean isRegistered = false;//是否是启信用户
	
	/**
	 * Message codes handled in handleMessage; remote listener callbacks post these instead of
	 * touching views directly.
	 */
	public static final int ADDFRIEND = 1;
	public static final int GETUSER = 2;
	public static final int GETUESRS = 3;
	public static final int FRIENDNOTFOUND = 4;
	public static final int ADDFRIENDSUCCESS = 5;
	public static final int REFUSEFRIENDSUCCESS = 6;
	public static final int ACCEPTFRIENDSUCCESS = 7;
	public static final int REFUSEORGINVITESUCCESS = 8;
	public static final int ORGCANCEL = 9;
	public static final int NOTIFYDATASETCHANGE = 10;
	
	/**
	 * Search-box matches, cleared and refilled on every text change, then sorted by similarity.
	 */
	private List<Vcard> mSearchList = new ArrayList<Vcard>();
	/**
	 * Address-book vcards loaded for mobileNumber; this is the full list shown when the search box
	 * is empty.
	 */
	private List<Vcard> mLocalVcard = new ArrayList<Vcard>();
	
	private ListView mLocalContactListView;
	private InviteLocalContactAdapter mLocalContactAdapter;
	
	/**
	 * Holds the single number being added; its first entry fills the success dialog, and the list
	 * is sent to addNotQiXinUser when the number has no account.
	 */
	private List<String> mUserMobiles = new ArrayList<String>();
	
	// 纯数字（1到20位）的正则表达式
	private String reg = "(^\\d{1,20}$)";

	/**
	 * Own work cell, looked up from mJid in onCreate and used as the key for loading address-book
	 * vcards.
	 */
	private String mobileNumber = "";
	
	/* 验证好友相关控件*/
	private RelativeLayout friendMessageLayout;//验证好友信息布局
	
	private CircleImageView avatarView;//头像
	private TextView nameText;//好友名称
	private TextView addFriendText;//添加好友消息
	private TextView numberText;//电话号码
	private LinearLayout companyLayout;//职务/单位布局
	private TextView companyText;//职务/单位
	private TextView refusedText;//拒绝好友邀请提示
	
	/* 组织相关控件定义*/
	private ViewStub validateBusinessStub;
	
	private RelativeLayout orgMessageLayout;//验证组织信息布局
	
	private TextView tenementNameText;//企业名称
	private TextView creationDateText;//创建时间
	private TextView adminNameText;//企业管理员
	private TextView addOrgText;//邀请文本
	private TextView orgRefuseText;//验证被拒绝提示
	
	private String name;
	private String tenementName;
	private String creationDate;
	private String admin;
	private String addOrgTips;
	private String userCount;
	
	private String tenementId;
	
	private CircleImageView orgAvatarView;//组织头像
	
	/**
	 * Request state from the intent; initViews switches on the values 2, 3, 4, 6 and 7, and any
	 * other value leaves the buttons as laid out.
	 */
	private int mValidateState = 0;
	/**
	 * Value 1 selects the organization-invite layout and the org manager calls; any other value
	 * means a friend request.
	 */
	private int mValidateType = 0;
	/**
	 * Requester's jid for a friend request; for an organization invite the same extra is used as
	 * the tenement id.
	 */
	private String participant;
	
	private String adminJid;
	
	/**
	 * User ids collected from a lookup or from the picker, passed to AddFriendsTask through an
	 * ADDFRIEND message.
	 */
	private ArrayList<String> userIdList = new ArrayList<String>();
	
	/**
	 * Numbers sent to getUsersWithAuthKey; the address-book sync fills it with every local
	 * contact, and the single-add paths clear it and put in one entry.
	 */
	private ArrayList<ContactPerson> personList = new ArrayList<ContactPerson>();
	
	private List<LocalContact> localContactList = new ArrayList<LocalContact>();
	
	private IContactManager mContactManager;
	private IFriendManager mFriendManager;
	private INewOrgManager mNewOrgManager;
	/**
	 * Null until onServiceConnected assigns it, which is why view setup waits for initOnService
	 * instead of running in onCreate.
	 */
	private static ICoreService mCoreService;
	
	/**
	 * Records whether bindService succeeded, so onDestroy unbinds only a live binding.
	 */
	private boolean mBinded = false;
	/**
	 * Explicit component intent for the core service; the static block sets its component once.
	 */
	private final static Intent CORE_SERVICE_INTENT = new Intent();
	private final ServiceConnection mServConn = new MyServiceConnection();

	private MyInvitePeopleListener mInvitePeopleListener;
	private MyAddFriendListener mAddFriendListener;
	private MyNewOrgListener mNewOrgListener;
	
	private Dialog mInvitedDialog;
	
	/**
	 * Messages posted here, including those from remote listener callbacks, end up in
	 * handleMessage.
	 */
	private WeakHandler mHandler = new WeakHandler(this);
	
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName(
				"com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
	}
	
	/**
	 * Dispatches on msg.what; each branch either starts a background task or changes views, so
	 * remote callbacks never update widgets themselves.
	 */
	public void handleMessage(android.os.Message msg){
		if (msg.what == ADDFRIEND) {//通信录选择了常用联系人添加为好友
			// Marks the ids as registered users, so AddFriendsTask calls addFriends rather than
			// addNotQiXinUser.
			userIdList = msg.getData().getStringArrayList("userIdList");
			isQiXinUser = true;
			new AddFriendsTask().execute(userIdList);
		} else if (msg.what == GETUSER) {
			personList = msg.getData().getParcelableArrayList("personList");
			new GetUserWithAuthKeyTask().execute(personList);
		} else if (msg.what == FRIENDNOTFOUND) {
			isQiXinUser = false;
			new AddFriendsTask().execute(mUserMobiles);
		} else if (msg.what == ADDFRIENDSUCCESS) {
			if (!isFinishing()) {
				OnClickListener onClickListener = new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						finish();
					}
				};
				Bundle bundle = msg.getData();
				// mUserMobiles is filled only by the add button and the list row button, so a
				// friend added through the picker shows no dialog here.
				if(mUserMobiles.size()>0){
					// A true "isFromQiXinUser" picks the added-friend text; false picks the
					// SMS-recommendation-sent text. Both are formatted with the number.
					if (bundle.getBoolean("isFromQiXinUser"))
						mInvitedDialog = DialogUtils.showInvitedDialog(this, String.format(getResources().getString(R.string.add_business_success2), mUserMobiles.get(0)), onClickListener, addNumText);
					else
						mInvitedDialog = DialogUtils.showInvitedDialog(this, String.format(getResources().getString(R.string.send_recommend_success), mUserMobiles.get(0)), onClickListener, addNumText);
					
 				}
			}
		} else if (msg.what == REFUSEFRIENDSUCCESS) {
			refusedText.setVisibility(View.VISIBLE);
			acceptBtn.setVisibility(View.GONE);
			refuseBtn.setVisibility(View.GONE);
		} else if (msg.what == ACCEPTFRIENDSUCCESS) {
			// msg.obj carries the accepted jid; the button then opens a chat with that user and
			// closes this screen.
			final String jid = (String) msg.obj;
			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					String name = VcardHelper.getHelperInstance(InviteFriendActivity.this).getNickNameByJid(jid);
					Utils.startChat(InviteFriendActivity.this, ChatActivity.class, jid, name, 1);//跳转到与对方聊天界面
					finish();
				}
			};
			
			// If a dialog from an earlier add is still held, its title, tip and button are reused
			// instead of stacking a second dialog.
			if (mInvitedDialog != null) {
				((TextView)mInvitedDialog.findViewById(R.id.title)).setText(null);
				((TextView)mInvitedDialog.findViewById(R.id.tip)).setText(getResources().getString(R.string.friend_add_suc));
				((Button) mInvitedDialog.findViewById(R.id.btn_yes)).setOnClickListener(onClickListener);
			} else {
				mInvitedDialog = DialogUtils.showInvitedDialog2(this, getResources().getString(R.string.friend_add_suc), onClickListener);
			}

		} else if (msg.what == REFUSEORGINVITESUCCESS) {
			orgRefuseText.setVisibility(View.VISIBLE);
			acceptBtn.setVisibility(View.GONE);
			refuseBtn.setVisibility(View.GONE);
		} else if (msg.what == ORGCANCEL) {
			orgRefuseText.setVisibility(View.VISIBLE);
			orgRefuseText.setText(getResources().getString(R.string.org_canceled));
			acceptBtn.setVisibility(View.GONE);
			refuseBtn.setVisibility(View.GONE);
		}else if (msg.what == NOTIFYDATASETCHANGE) {
			
			mLocalVcard = LocalContactHelper.getHelperInstance(InviteFriendActivity.this).getLocalContactVcard(mobileNumber);
			mLocalContactAdapter = new InviteLocalContactAdapter(InviteFriendActivity.this, mLocalVcard, mCoreService);
			mLocalContactListView.setAdapter(mLocalContactAdapter);
			mLocalContactAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Only reads extras and binds the service; all view setup happens later in initOnService, once
	 * the service is connected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friend);
		
		mJid = getIntent().getStringExtra("jid");
		participant = getIntent().getStringExtra("participant");
		mValidateState = getIntent().getIntExtra("validateState", 0);
		mValidateType = getIntent().getIntExtra("validateType", 0);
		adminJid = getIntent().getStringExtra("adminJid");
		
		mobileNumber = VcardHelper.getHelperInstance(this).getWorkCellByJid(mJid);
		// BIND_ADJUST_WITH_ACTIVITY ties the service process priority to this activity's
		// visibility.
		mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
	}

	/**
	 * Puts a custom bar into the action bar; headView is kept because initViews later replaces its
	 * title with the requester's name.
	 */
	@Override
	protected void initActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout2, null);
		actionBar.setCustomView(headView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		enforceCustomViewMatchActionbar(headView);
		headView.findViewById(R.id.tab_back).setOnClickListener(this);
		((TextView) headView.findViewById(R.id.titleText)).setText(getResources().getString(R.string.sub_business_friend));
	}

	/**
	 * Runs from initOnService, so mCoreService and the managers are already set. It starts the
	 * address-book sync, fills the contact list, and then, when "isValidate" is true, swaps to the
	 * request layout for the given type and state.
	 */
	@Override
	protected void initViews() {
		inviteBusinessLayout = getViewById(R.id.invite_business_layout);
		
		addNumText = getViewById(R.id.add_number_text);
		addBusinessBtn = getViewById(R.id.add_btn);
		contactBtn = getViewById(R.id.contact_btn);
		
		// Both stubs are inflated at once, so the views inside them exist for the getViewById
		// calls that follow.
		noBusinessStub = getViewById(R.id.no_business_stub);
		noBusinessStub.inflate();
		
		dividerLayout = getViewById(R.id.divider_layout);
		
		noFoundNumText = getViewById(R.id.no_foundnum_text);
		recommendBtn = getViewById(R.id.recommend_btn);
		resetBtn = getViewById(R.id.reset_btn);
		
		validateBusinessStub = getViewById(R.id.validate_business_stub);
		validateBusinessStub.inflate();
		
		friendMessageLayout = getViewById(R.id.friend_message_layout);
		orgMessageLayout = getViewById(R.id.org_message_layout);
		avatarView = getViewById(R.id.avatar_img);
		orgAvatarView = getViewById(R.id.org_avatar_img);
		nameText = getViewById( R.id.inviter_name_text);
		companyLayout = getViewById(R.id.company_layout);
		numberText = getViewById(R.id.number_text);
		refusedText = getViewById(R.id.refused_text);
		addFriendText = getViewById(R.id.addfriend_text);
		tenementNameText = getViewById(R.id.tenement_name_text);
		creationDateText = getViewById(R.id.creation_date_text);
		adminNameText = getViewById(R.id.admin_name_text);
		addOrgText = getViewById(R.id.add_org_text);
		orgRefuseText = getViewById(R.id.org_refused_text);
		acceptBtn = getViewById(R.id.accept_btn);
		refuseBtn = getViewById(R.id.refuse_btn);

		// The add button stays disabled until the text watcher sees a valid mobile number.
		addBusinessBtn.setEnabled(false);
		addBusinessBtn.setTextColor(getResources().getColor(R.color.divider_color2));
		
		// Bulk sync: every local contact number is sent through GETUSER to GetUserWithAuthKeyTask,
		// and with isLocalContact true the result only updates registration data in the database.
		isLocalContact = true;
		
		localContactList = LocalContactHelper.getHelperInstance(this).getLocalContactFromDB();
		for (LocalContact localContact : localContactList) {
			
			String number = Utils.parsePhoneNum(localContact.getPhoneNum());
		
			personList.add(new ContactPerson(null, number));

		}
		
		Message message = mHandler.obtainMessage();
		message.what = GETUSER;
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("personList", personList);
		message.setData(bundle);
		mHandler.sendMessage(message);
		
		mLocalContactListView = getViewById(R.id.localcontatct_list);
		mLocalVcard = LocalContactHelper.getHelperInstance(this).getLocalContactVcard(mobileNumber);
		
		// mCoreService is non-null here because this method runs only after the service has
		// connected; the adapter needs it for the connection check in each row's button.
		mLocalContactAdapter = new InviteLocalContactAdapter(this, mLocalVcard, mCoreService);
		mLocalContactListView.setAdapter(mLocalContactAdapter);

		// The divider above the list shows only when there is at least one contact vcard.
		if (mLocalVcard.size() == 0) {
			dividerLayout.setVisibility(View.GONE);
		} else {
			dividerLayout.setVisibility(View.VISIBLE);
		}
		
		// Request mode hides the whole invite form and shows the validation layout instead.
		if (getIntent().getBooleanExtra("isValidate", false)) {
			inviteBusinessLayout.setVisibility(View.GONE);
			validateBusinessStub.setVisibility(View.VISIBLE);
			
			if (mValidateType == 1) {
				friendMessageLayout.setVisibility(View.GONE);
				orgMessageLayout.setVisibility(View.VISIBLE);
				
				// For organization invites the participant extra holds the tenement id, and tenant
				// name, date and user count are looked up by it.
				tenementId = participant;
				tenementName = TenementHelper.getHelperInstance(this).getTenementNameByTid(tenementId);
				creationDate = TenementHelper.getHelperInstance(this).getCreationDateByTid(tenementId);
				userCount = TenementHelper.getHelperInstance(this).getUserCountByTid(tenementId) + "";
				admin = ValidateMessageHelper.getHelperInstance(this).getNameByJid(participant);
				addOrgTips = String.format(getResources().getString(R.string.add_org_tips), tenementName);
				Log.d(TAG, "tenementId "+tenementId);
				acceptBtn.setVisibility(View.GONE);
				refuseBtn.setVisibility(View.GONE);
				tenementNameText.setText(tenementName);
				// An empty date shows the unknown string; otherwise only the first ten bytes of
				// the stored date text are shown.
				creationDateText.setText(TextUtils.isEmpty(creationDate)?getResources().getString(R.string.unknown):new String((creationDate).getBytes(), 0, 10));
				adminNameText.setText(admin);
				addOrgText.setText(addOrgTips);
				((TextView) headView.findViewById(R.id.titleText)).setText(admin);
				orgAvatarView.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultTenementIcon(orgAvatarView.getContext()));
			}else{
				friendMessageLayout.setVisibility(View.VISIBLE);
				orgMessageLayout.setVisibility(View.GONE);
				
				name = VcardHelper.getHelperInstance(this).getNickNameByJid(participant);
				((TextView) headView.findViewById(R.id.titleText)).setText(name);
				
				Drawable defaultAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(this, participant, name);
				GlideImageLoader.loadAvaterImage(this, avatarView, defaultAvaterDrawable, VcardHelper.getHelperInstance(this).getAvatarUrlByJid(participant));
				nameText.setText(name);
				// Each stored position of the requester becomes its own centred TextView with the
				// company name, added below the name in companyLayout.
				List<TenementInfo> positionList = new ArrayList<TenementInfo>();
				positionList = PositionHelper.getHelperInstance(this).getPositionByJid(participant);
				for (TenementInfo ti : positionList) {
					companyText = new TextView(this);
					companyText.setTextSize(19);
					companyText.setTextColor(getResources().getColor(R.color.main_title_color));
					companyText.setText(ti.getCompanyName());
					companyText.setGravity(Gravity.CENTER_HORIZONTAL);
					companyLayout.addView(companyText);
				}
				numberText.setText(VcardHelper.getHelperInstance(this).getWorkCellByJid(participant));
				((TextView) headView.findViewById(R.id.titleText)).setText(name);
			}
			// Each listed state hides both buttons and sets the status texts on both layouts,
			// since only one layout is visible. States 2 and 3 show the accepted or refused text,
			// 4 shows the refused-friend text, 6 the deleted-message text and 7 the refused or
			// cancelled text.
			switch (mValidateState) {
			case 2:
				acceptBtn.setVisibility(View.GONE);
				refuseBtn.setVisibility(View.GONE);
				refusedText.setVisibility(View.VISIBLE);
				orgRefuseText.setVisibility(View.VISIBLE);
				refusedText.setText(getResources().getString(R.string.accept_apply));
				orgRefuseText.setText(getResources().getString(R.string.accept_apply));
				break;
			case 3:
				acceptBtn.setVisibility(View.GONE);
				refuseBtn.setVisibility(View.GONE);
				refusedText.setVisibility(View.VISIBLE);
				orgRefuseText.setVisibility(View.VISIBLE);
				refusedText.setText(getResources().getString(R.string.refuse_apply));
				orgRefuseText.setText(getResources().getString(R.string.refuse_apply));
				break;
			case 4:
				acceptBtn.setVisibility(View.GONE);
				refuseBtn.setVisibility(View.GONE);
				refusedText.setVisibility(View.GONE);
				orgRefuseText.setVisibility(View.GONE);
				// When no contact name is stored for the requester, the work cell number is used
				// as name and title, and the avatar switches to a character avatar.
				if (TextUtils.isEmpty(ContactHelper.getHelperInstance(this).getUserNameByJid(participant))) {
					numberText.setVisibility(View.VISIBLE);
					addFriendText.setVisibility(View.GONE);
					nameText.setText(VcardHelper.getHelperInstance(this).getWorkCellByJid(participant));
					companyLayout.removeAllViews();
					numberText.setText(getResources().getString(R.string.friend_refused));
					avatarView.setBackgroundColor(participant);
					avatarView.setCharacterview(true);
					avatarView.setTitleText(name);
					orgAvatarView.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultTenementIcon(orgAvatarView.getContext()));
					((TextView) headView.findViewById(R.id.titleText)).setText(VcardHelper.getHelperInstance(this).getWorkCellByJid(participant));
				} else {
					nameText.setText(name);
					((TextView) headView.findViewById(R.id.titleText)).setText(name);
					addFriendText.setText(getResources().getString(R.string.friend_refused));
				}
				break;
			case 6:
				acceptBtn.setVisibility(View.GONE);
				refuseBtn.setVisibility(View.GONE);
				refusedText.setVisibility(View.GONE);
				orgRefuseText.setVisibility(View.GONE);
				String formatString = getResources().getString(R.string.friend_msg_delete);
				// The deleted-message format string is filled with an empty string.
				addFriendText.setText(String.format(formatString, ""));
				
				break;
			case 7:
				acceptBtn.setVisibility(View.GONE);
				refuseBtn.setVisibility(View.GONE);
				refusedText.setVisibility(View.VISIBLE);
				orgRefuseText.setVisibility(View.VISIBLE);
				refusedText.setText(getResources().getString(R.string.refuse_apply));
				orgRefuseText.setText(getResources().getString(R.string.org_canceled));
				break;
			}
		}
	}

	/**
	 * Runs after initViews, because it attaches to the list and buttons found there.
	 */
	@Override
	protected void setListeners() {
		// Any scroll-state change in the list hides the soft keyboard.
		mLocalContactListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Utils.hideSoftInput(InviteFriendActivity.this, addNumText);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
		
		// Returning false lets the touch go on to the child views after the keyboard is hidden.
		getViewById(R.id.invite_business_layout).setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				Utils.hideSoftInput(InviteFriendActivity.this, addNumText);
				return false;
			}
			
		});

		addNumText.addTextChangedListener(new TextWatcher() {

			// On every edit, spaces are removed from the input, mSearchList is rebuilt from
			// mLocalVcard by Utils.doSearchLocalContact2, and the list switches between the full
			// and the filtered adapter.
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				if (mSearchList != null) {
					mSearchList.clear();
					String searchInput = addNumText.getText().toString().trim()
							.replace(" ", "");
					Utils.doSearchLocalContact2(searchInput, mSearchList, mLocalVcard);
					Collections.sort(mSearchList, new ComparatorUtils.ComparatorVcardListBySimilarity());
					// Only the divider visibility set here lasts; the button state is decided
					// again below by the mobile-number check.
					if (mSearchList.size() > 0) {
						addBusinessBtn.setEnabled(false);
						addBusinessBtn.setTextColor(getResources().getColor(R.color.divider_color2));
						dividerLayout.setVisibility(View.VISIBLE);
					} else {
						addBusinessBtn.setEnabled(true);
						addBusinessBtn.setTextColor(getResources().getColor(R.color.white_transparent_all));
						dividerLayout.setVisibility(View.GONE);
					}
					// Empty input restores the full contact list, and the divider returns when
					// that list is non-empty.
					if (searchInput.length() == 0) {
						mLocalContactListView = getViewById(R.id.localcontatct_list);
						mLocalContactAdapter = new InviteLocalContactAdapter(InviteFriendActivity.this, mLocalVcard,
								mCoreService);
						mLocalContactListView.setAdapter(mLocalContactAdapter);
						mLocalContactAdapter.notifyDataSetChanged();
						if(mLocalVcard.size()>0){
							dividerLayout.setVisibility(View.VISIBLE);
						}
					} else {
						// Non-empty input shows the filtered list; getView then highlights the
						// matched text in each row.
						mLocalContactAdapter = new InviteLocalContactAdapter(InviteFriendActivity.this, mSearchList,
								mCoreService);
						mLocalContactListView.setAdapter(mLocalContactAdapter);
						mLocalContactAdapter.notifyDataSetChanged();
					}
					// The add button is enabled only when the cleaned input passes
					// PhoneUtils.isMobileNumber.
					if(PhoneUtils.isMobileNumber(searchInput)){
						addBusinessBtn.setEnabled(true);
						addBusinessBtn.setTextColor(getResources().getColor(R.color.white_transparent_all));
					}else{
						addBusinessBtn.setEnabled(false);
						addBusinessBtn.setTextColor(getResources().getColor(R.color.divider_color2));
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable text) {
			}
		});

		addBusinessBtn.setOnClickListener(this);
		contactBtn.setOnClickListener(this);
		recommendBtn.setOnClickListener(this);
		resetBtn.setOnClickListener(this);
		acceptBtn.setOnClickListener(this);
		refuseBtn.setOnClickListener(this);
	}

	/**
	 * Called once the core service is bound and started. Listeners are registered before initViews
	 * runs, because initViews immediately posts GETUSER and the lookup answer comes back through
	 * mInvitePeopleListener.
	 */
	@Override
	protected void initOnService() {
		// Opening a request counts it as read; deleteUnread does nothing when participant is
		// empty.
		deleteUnread(participant);
		try {
			mInvitePeopleListener = new MyInvitePeopleListener();
			mAddFriendListener = new MyAddFriendListener();
			mNewOrgListener = new MyNewOrgListener();
			
			mContactManager = mCoreService.getContactManager();
			mFriendManager = mCoreService.getFriendManager();
			mNewOrgManager = mCoreService.getNewOrgManager();
			// Each manager may be null, so each listener is registered only on the managers that
			// exist.
			if (mContactManager != null) {
				mContactManager.addInvitePeopleListener(mInvitePeopleListener);
			}
			if (mFriendManager != null) {
				mFriendManager.addAddFriendsListener(mAddFriendListener);
			}
			if (mNewOrgManager != null) {
				mNewOrgManager.addNewOrgListener(mNewOrgListener);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		// The action bar is set up here rather than in onCreate, together with views and
		// listeners, once the service can be used.
		initActionBar();
		initViews();
		setListeners();
	}

	/**
	 * Unbinds only if the bind succeeded, clears and drops the shared lists, and unregisters the
	 * three remote listeners on the managers that were obtained.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the request's unread marks a second time, which also covers anything that arrived
		// while the screen was open.
		deleteUnread(participant);
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
		
		if(userIdList != null){
			userIdList.clear();
			userIdList = null;
		}
		if(personList != null){
			personList.clear();
			personList = null;
		}
		if(localContactList != null){
			localContactList.clear();
			localContactList = null;
		}
		if(mLocalVcard != null){
			mLocalVcard.clear();
			mLocalVcard = null;
		}
		if(mUserMobiles != null){
			mUserMobiles.clear();
			mUserMobiles = null;
		}
		
		try {
			if (mContactManager != null) {
				mContactManager.removeInvitePeopleListener(mInvitePeopleListener);
			}
			if (mFriendManager != null) {
				mFriendManager.removeAddFriendsListener(mAddFriendListener);
			}
			if (mNewOrgManager != null) {
				mNewOrgManager.removeNewOrgListener(mNewOrgListener);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each button dispatches here; the network-dependent actions check the XMPP connection first
	 * and show a toast when it is offline.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			// 手动隐藏软键盘
			Utils.hideKeyBoard(this);
			finish();
			break;
		case R.id.add_btn:
			// Spaces are removed so that a spaced number matches the mobile-number check and the
			// work-cell lookup.
			applyNum = addNumText.getText().toString().trim()
			.replace(" ", "");
			String userJid = VcardHelper.getHelperInstance(this).getJidByWorkCell(
					this, applyNum);
			// Order of checks: empty input, not a mobile number, own number (its jid equals mJid),
			// no connection; only when all pass is the lookup posted.
			if (TextUtils.isEmpty(applyNum)) {
				Toast.makeText(this, getResources().getString(R.string.number_is_empty), Toast.LENGTH_SHORT)
				.show();
			} else {
				if (!PhoneUtils.isMobileNumber(applyNum)) {
					
					Toast.makeText(this, getResources().getString(R.string.number_is_irregular), Toast.LENGTH_SHORT)
					.show();
					
				} else if (mJid.equals(userJid)) {
					Toast.makeText(this, getResources().getString(R.string.no_support_addyourself), Toast.LENGTH_SHORT)
					.show();
				} else {
					try {
						if (!mCoreService.getXmppConnection().isConnected()) {
							Toast.makeText(this, getResources().getString(R.string.network_wrong),
									Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
					// Single-add mode: personList becomes one ContactPerson with an empty id for
					// this number, and mUserMobiles holds the number for the later dialog or
					// invitation.
					isLocalContact = false;
					
					personList.clear();
					ContactPerson contactPerson = new ContactPerson("", applyNum);
					personList.add(contactPerson);
					mUserMobiles.clear();
					mUserMobiles.add(applyNum);
					Message message = mHandler.obtainMessage();
					message.what = GETUSER;
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("personList",
							personList);
					message.setData(bundle);
					mHandler.sendMessage(message);
				}
			}
			break;
		case R.id.contact_btn:
			// 打开通信录子界面
			try {
				// The shared pick list and the conference member list are cleared so the picker
				// starts empty.
				mContactManager.getPickList().clearPickList();
				mCoreService.getConferenceManager().clearMembersList(); 
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(this, PickMemberActivity.class);
			// Picker type 304; the chosen ids are expected back in the "pickList" extra that
			// onNewIntent reads.
			intent.putExtra("pick_member_type", 304);
			startActivity(intent);
			// The address-book sync is run again, so registration flags are refreshed while the
			// picker is open.
			isLocalContact = true;
			
			localContactList = LocalContactHelper.getHelperInstance(this).getLocalContactFromDB();
			for (LocalContact localContact : localContactList) {
				
				String number = Utils.parsePhoneNum(localContact.getPhoneNum());
				
				ContactPerson contactPerson = new ContactPerson(null, number);
				personList.add(contactPerson);

			}
			
			Message message = mHandler.obtainMessage();
			message.what = GETUSER;
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("personList", personList);
			message.setData(bundle);
			mHandler.sendMessage(message);
			
			break;
		case R.id.recommend_btn:
			// The sender's nickname fills the %s in the SMS text, with the unknown-name string
			// when there is none; the composer is addressed to applyNum.
			String name = VcardHelper.getHelperInstance(this).getNickNameByJid(mJid);
			Intent it = new Intent(Intent.ACTION_SENDTO);
			it.setData(Uri.parse("smsto:"+applyNum));
			String shareWithFriend = String.format("%s向您推荐免费的工作宝：支持企业通讯录、电话会议、即时通信的云模式企业通信工具。链接地址：http://www.app.example 。【工作宝】·【示例公司】", name==null?getResources().getString(R.string.unknown_name):name);
			it.putExtra("sms_body", shareWithFriend);
			startActivity(it);
			break;
		case R.id.reset_btn:
			// Reset shows the invite form again, clears the input (which runs the text watcher)
			// and hides the not-found layout.
			inviteBusinessLayout.setVisibility(View.VISIBLE);
			addNumText.setText(null);
			noBusinessStub.setVisibility(View.GONE);
			break;
		case R.id.accept_btn:
			try {
				if(!mCoreService.getXmppConnection().isConnected()){
					Toast.makeText(this, R.string.network_wrong, Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			// The accept call is a remote binder call, so it runs on the shared executor; its
			// result comes back through MyAddFriendListener or MyNewOrgListener.
			Runnable rA = new Runnable() {
				
				@Override
				public void run() {
					try {
						// Organization invites are accepted with the admin jid and tenement id;
						// friend requests with the requester's jid.
						if (mValidateType == 1) {
							mNewOrgManager.acceptOrgInvite(adminJid, tenementId);
						} else {
							mFriendManager.acceptFriend(participant);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
			ShareExecutorService.execute(rA);
			 
			
			break;
		case R.id.refuse_btn:
			try {
				if(!mCoreService.getXmppConnection().isConnected()){
					Toast.makeText(this, R.string.network_wrong, Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			
			// Refusal follows the same path as accept, and its success callbacks post
			// REFUSEFRIENDSUCCESS or REFUSEORGINVITESUCCESS.
			Runnable rR = new Runnable() {
				
				@Override
				public void run() {
					try {
						if (mValidateType == 1) {
							mNewOrgManager.refuseOrgInvite(adminJid, tenementId);
						} else {
							mFriendManager.refuseFriend(participant);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
				}
			};
			
			ShareExecutorService.execute(rR);
			break;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The "pickList" extra of the new intent carries the user ids chosen in the picker.
		ArrayList<String> userIdList = intent.getStringArrayListExtra("pickList");
		addFriendFromContact(userIdList);
	}
	
	/**
	 * 处理选人界面选择通信录常用联系人加为好友
	 * addFriendFromContact方法：将选择的常用联系人添加为好友
	 * @param userIdList
	 */
	public void addFriendFromContact(ArrayList<String> userIdList) {
		// Goes through the handler so that isQiXinUser is set and AddFriendsTask starts in the
		// same place as for looked-up users.
		Message message = mHandler.obtainMessage();
		message.what = ADDFRIEND;
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("userIdList", userIdList);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}
	
	/**
	 * 业务端监听回调方法
	 * MyInvitePeopleListener该类用于监听IContactManager中的IInvitePeopleListener获取发送通知Handler消息
	 */
	private class MyInvitePeopleListener extends InvitePeopleListener {
		
		/**
		 * Receives the answer to getUsersWithAuthKey; the branch taken depends on isLocalContact
		 * as it is at the time of the callback.
		 */
		public void onGetUsersWithAuthKey(List<ContactPerson> personList)throws RemoteException {
			
			// Single-add branch: an empty result, or any person without a user id, means the
			// number has no account, and FRIENDNOTFOUND sends an invitation instead.
			if (!isLocalContact) {
				// 通过启信账号找到的用户(非本地通信录邀请好友)
				userIdList.clear();
				if (personList == null || personList.isEmpty()) {
					Message message = mHandler.obtainMessage();
					message.what = FRIENDNOTFOUND;
					Bundle bundle = new Bundle();
					boolean isUserNotFound = true;
					bundle.putBoolean("isUserNotFound", isUserNotFound);
					message.setData(bundle);
					mHandler.sendMessage(message);
				} else {
					for (ContactPerson contactPerson : personList) {
						Log.d(TAG, contactPerson.toString());
						if (TextUtils.isEmpty(contactPerson.getUserId())) {
							Message message = mHandler.obtainMessage();
							message.what = FRIENDNOTFOUND;
							Bundle bundle = new Bundle();
							boolean isUserNotFound = true;
							bundle.putBoolean("isUserNotFound", isUserNotFound);
							message.setData(bundle);
							mHandler.sendMessage(message);
							return;
						}
						String jid = contactPerson.getUserId() + "@"
								+ mCoreService.getXmppConnection().getServiceName();
						// If the person is already a friend, their vcard page opens and the method
						// returns without adding anyone.
						if (FriendHelper.getHelperInstance(InviteFriendActivity.this).isFriendExist(jid)) {
							// 是好友
							Utils.startVcard(InviteFriendActivity.this, OfficeVcardActivity.class, jid);
							return;
						} else {
							userIdList.add(contactPerson.getUserId());
							// Overwritten on each person, so the last person in the list decides
							// the flag.
							isRegistered = contactPerson.getIsRegistered();
						}
					}

					// Posts the collected ids so that handleMessage starts AddFriendsTask with
					// addFriends.
					Message message = mHandler.obtainMessage();
					message.what = ADDFRIEND;
					Bundle bundle = new Bundle();

					bundle.putStringArrayList("userIdList",
							userIdList);
					message.setData(bundle);
					mHandler.sendMessage(message);
				}
			} else {
				// Bulk sync branch: people with a user id get their jid and relationship 1 stored
				// by phone; every returned person gets a registered flag of 1 or 0. An empty or
				// null result posts no refresh.
				if (personList != null && !personList.isEmpty()) {
					for (ContactPerson contactPerson : personList) {
						if (!TextUtils.isEmpty(contactPerson.getUserId())) {
							LocalContactHelper.getHelperInstance(InviteFriendActivity.this).updateJidWithPhoneNum(
									contactPerson.getAuthPhone(), contactPerson.getUserId() + "@"
											+ mCoreService.getXmppConnection().getServiceName());
							LocalContactHelper.getHelperInstance(InviteFriendActivity.this).updateRelationShipWithPhoneNum(
									contactPerson.getAuthPhone(), 1);
						}
						LocalContactHelper.getHelperInstance(InviteFriendActivity.this).updateRegistered(
								contactPerson.getAuthPhone(),
								contactPerson.getIsRegistered() ? 1 : 0);
					}

					Message message = mHandler.obtainMessage();
					message.what = NOTIFYDATASETCHANGE;
					mHandler.sendMessage(message);
				}
			}
		}
	}
	
	private class MyAddFriendListener extends AddFriendListener {
		
		@Override
		public void onAddFriendSuccess(List<String> userIdlist) throws RemoteException {
			Message message = mHandler.obtainMessage();
			message.what = ADDFRIENDSUCCESS;
			Bundle bundle = new Bundle();
			for (String id : userIdlist) {
				if (LocalContactHelper.getHelperInstance(InviteFriendActivity.this).JudgeIsRegisteredByContactId(id + "@"
						+ mCoreService.getXmppConnection().getServiceName()) || isRegistered) {
					bundle.putBoolean("isFromQiXinUser", true);
				} else{
					bundle.putBoolean("isFromQiXinUser", false);
				}
			}
			message.setData(bundle);
			mHandler.sendMessage(message);
		}
		
		@Override
		public void onAcceptFriendSuccess(String jid) throws RemoteException {
			if (VcardHelper.getHelperInstance(InviteFriendActivity.this).getJidByWorkCell(InviteFriendActivity.this,
					applyNum).equals(jid)) {
				Message message = mHandler.obtainMessage();
				message.what = ACCEPTFRIENDSUCCESS;
				message.obj = jid;
				mHandler.sendMessage(message);
			}else if(jid.equals(participant)){
				String name = VcardHelper.getHelperInstance(InviteFriendActivity.this).getNickNameByJid(participant);
				Utils.startChat(InviteFriendActivity.this, ChatActivity.class, participant, name, 1);//跳转到与对方聊天界面
				finish();
			}
			
		}
		
		@Override
		public void onRefuseFriendSuccess() throws RemoteException {
			Message message = mHandler.obtainMessage();
			message.what = REFUSEFRIENDSUCCESS;
			mHandler.sendMessage(message);
			
		}

	}
	
	private class MyNewOrgListener  extends NewOrgListener {
		
		@Override
		public void onAcceptOrgInviteSuccess(String JID, String adminID, String orgID) throws RemoteException {
			
			// 返回到主界面
			Intent intent = new Intent(InviteFriendActivity.this, MainActivity.class);
			intent.putExtra("need_to_contact", true);
			startActivity(intent);
			finish();
			
		}
		
		@Override
		public void onRefuseOrgInviteSuccess(String JID, String adminID, String orgID) throws RemoteException {
			Message message = mHandler.obtainMessage();
			message.what = REFUSEORGINVITESUCCESS;
			mHandler.sendMessage(message);
		}

		@Override
		public void onReceiveOrgCancel(String JID, String orgID) throws RemoteException {
			Message message = mHandler.obtainMessage();
			message.what = ORGCANCEL;
			mHandler.sendMessage(message);
		}
		
	}
	
	/**
	 * Runs the friend request off the UI thread; isQiXinUser, read when the task runs, chooses
	 * addFriends for registered ids or addNotQiXinUser for raw numbers. Only the first argument
	 * list is used.
	 */
	class AddFriendsTask extends AsyncTask<List<String>, Integer, String> {

		@Override
		protected String doInBackground(List<String>... params) {
			try {
				if (params != null) {
					if(isQiXinUser){
						mFriendManager.addFriends(params[0]);
					}else{
						mFriendManager.addNotQiXinUser(params[0]);
					}
				}
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Before the lookup it checks whether the system contact version has changed. If it has,
	 * contacts are saved to the database again and the local contact manager reloads them. The
	 * answer arrives asynchronously in MyInvitePeopleListener.onGetUsersWithAuthKey.
	 */
	class GetUserWithAuthKeyTask extends AsyncTask<List<ContactPerson>, String, String> {

		@Override
		protected String doInBackground(List<ContactPerson>... params) {
			try {
				String mVersion = PrefUtils.getSysContactVersion(InviteFriendActivity.this);
				String sys_version = LocalContactHelper.getHelperInstance(InviteFriendActivity.this).getSystemContactVersion();
				// The stored version is read before the new one is saved, so the comparison below
				// still sees the old value.
				PrefUtils.saveSysContactVersion(InviteFriendActivity.this, sys_version);
				
				if(!mVersion.equals(sys_version)){//系统通讯录版本有变化时，重新保存本地通讯录并从数据库加载
					LocalContactHelper.getHelperInstance(InviteFriendActivity.this).saveContactsToDB();
					mCoreService.getLocalContactManager().loadFromDB();
				}
				
				
				// Only the first argument list is sent for lookup.
				mContactManager.getUsersWithAuthKey(params[0]);
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * 邀请业务好友界面：去通信录选择框内容适配器
	 */
	public class InviteLocalContactAdapter extends BaseAdapter {

		private Activity mContext;
		private List<Vcard> mLocalVcards;
		private ICoreService mCoreService;

		/**
		 * Keeps the given list itself; the activity swaps adapters rather than changing this list
		 * when the search text changes.
		 */
		public InviteLocalContactAdapter(Activity ctx, List<Vcard> list, ICoreService service) {
			mContext = ctx;
			mLocalVcards = list;
			mCoreService = service;
		}

		@Override
		public int getCount() {
			return mLocalVcards.size();
		}

		@Override
		public Object getItem(int position) {
			return mLocalVcards.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			LayoutInflater mInflater = mContext.getLayoutInflater();
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.invite_localcontact_list_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.localcontact_name);
				holder.num = (TextView) convertView.findViewById(R.id.localcontact_num);

				holder.addButton = (Button) convertView.findViewById(R.id.localcontact_add_btn);
				holder.dyqxImg = (ImageView) convertView.findViewById(R.id.dyqx_img);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Vcard vcard = mLocalVcards.get(position);
			// The search text is read and cleaned again for each row, so highlighting follows what
			// is in the box when the row is drawn.
			String searchInput = addNumText.getText().toString().trim()
			.replace(" ", "");
			if(searchInput.length()==0){
				holder.name.setText(vcard.getNickName());
				holder.num.setText(vcard.getWorkCell().getPhoneNum());
			}else{
				// Input of one to twenty digits highlights the number; digits have no regex
				// meaning, so the raw input works as a pattern. For example, "138" wraps the first
				// "138" in the number in a red font tag.
				if (searchInput.replace(" ", "").matches(reg)) {
					holder.name.setText(vcard.getNickName());
					holder.num.setText(Html.fromHtml(vcard.getWorkCell().getPhoneNum()
							.replaceFirst("(?i)" + searchInput,"<font color='#E00000'>" + searchInput + "</font>")));
				} else {
					// 输入按普通文本匹配，避免特殊字符被当作正则
					holder.name.setText(Html.fromHtml(vcard.getNickName().replaceFirst("(?i)"
							+ Pattern.quote(searchInput), Matcher.quoteReplacement("<font color='#E00000'>" + searchInput + "</font>"))));
					holder.num.setText(vcard.getWorkCell().getPhoneNum());
				}
			}
			// A registered value of 1 shows the badge image; any other value hides it.
			boolean IsRegistered = vcard.getRegistered() == 1 ? true : false;
			holder.dyqxImg.setVisibility(IsRegistered ? View.VISIBLE : View.GONE);

			String name = vcard.getJid();
			// Non-friends get an enabled green button that reads add for registered users and
			// invite otherwise; existing friends get a disabled, transparent "added" button.
			if (!FriendHelper.getHelperInstance(mContext).isFriendExist(name)) {
				if (IsRegistered) {
					holder.addButton.setText(mContext.getResources().getString(
                            R.string.conf_pick_add_members));
				} else {
					holder.addButton.setText(mContext.getResources().getString(R.string.friend_invite));
				}
				holder.addButton.setEnabled(true);
				holder.addButton.setTextColor(mContext.getResources().getColor(R.color.white_transparent_all));
				holder.addButton.setBackgroundResource(R.drawable.button_bottle_green);
			} else {
				holder.addButton.setText(mContext.getResources()
						.getString(R.string.conf_pick_added_members));
				holder.addButton.setEnabled(false);
				holder.addButton.setTextColor(mContext.getResources().getColor(R.color.edit_hint_color));
				holder.addButton.setBackgroundResource(R.drawable.transparent_drawable);
			}
			
			// The row button puts the row's number into single-add mode and starts the lookup task
			// directly, without the handler; the result then follows the same path as the add
			// button.
			holder.addButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (!mCoreService.getXmppConnection().isConnected()) {
							Toast.makeText(InviteFriendActivity.this, getResources().getString(R.string.network_wrong),
									Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					mUserMobiles.clear();
					mUserMobiles.add(vcard.getWorkCell().getPhoneNum());
					isLocalContact = false;
					
					personList.clear();

					ContactPerson contactPerson = new ContactPerson("", vcard.getWorkCell().getPhoneNum());
					personList.add(contactPerson);
					
					new GetUserWithAuthKeyTask().execute(personList);
				}
			});

			return convertView;
		}

		public class ViewHolder {
			public TextView name;
			public TextView num;
			public Button addButton;
			public ImageView dyqxImg;
		}

	}
	
	/**
	 * Clears unread marks for the jid in validation messages, in base messages of type "Validate"
	 * and in the session list. The shared verification-message counter is cleared only when no
	 * validation message stays unread. An empty jid does nothing.
	 */
	void deleteUnread(String mJid){
		if (!TextUtils.isEmpty(mJid)) {
			ValidateMessageHelper.getHelperInstance(this).deleteUnRead(mJid);
			BaseMessageHelper.getHelperInstance(this).deleteUnread(mJid, 0, "Validate"); 
			if (ValidateMessageHelper.getHelperInstance(this).getUnRead() < 1) {
				UnreadHelper.getHelperInstance(this).deleteUnRead("verfication_message", 0);
			}
			SessionHelper.getHelperInstance(this).deleteUnRead(mJid);
		}
	}
	
	private final class MyServiceConnection implements ServiceConnection {

		public MyServiceConnection() {
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				if (!mCoreService.isStarted()) {
					startActivity(new Intent(InviteFriendActivity.this, WelcomeActivity.class));
					finish();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			initOnService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	}
	
	
}
