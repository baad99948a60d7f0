package com.renlelia.qixin.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.ContactPerson;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.InvitePeopleAdapter;
import com.renlelia.qixin.ui.dialog.NoTitleDialog;
import com.renlelia.qixin.ui.listener.InvitePeopleListener;
import com.renlelia.qixin.utils.ChineseHelper;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button it wires up, so onClick dispatches on the view id.
 */
public class InviteMemberActivity extends JeActivity implements View.OnClickListener {
	private static final String TAG = InviteMemberActivity.class.getSimpleName();
	private ICoreService mCoreService;
	/**
	 * Points at the core service by explicit component; the component is set once in the static
	 * block below.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	
	private NoTitleDialog mDoDialog;// 查询中或者邀请中的对话框
	
	private View mHeadView;
	private TextView mHeadTitleText;
	private ImageView mClearInputBtn;
	private View mInvitePage;
	protected ListView mInvitePeopleListView;
	private View mSearchEditLayout;// 搜索框的layout
	private EditText mSearchEdit;// 搜索edittext
	private Button mCloseBtn;// 关闭按钮 
	/**
	 * Replaced with a new Timer on every text edit; each edit schedules its own delayed search.
	 */
	private Timer mSearchIntervalTime = new Timer();
	/**
	 * Filled by searchLocalMobilePhone in setListeners and not reloaded afterwards; holds one
	 * entry per distinct normalized mobile number.
	 */
	private List<ContactPerson> mBaseDataPersonList;// 该数据基于手机通讯录，只在第一次的时候加载
	/**
	 * The same list instance is handed to the adapter, so filtering clears and refills it in place
	 * and then only needs notifyDataSetChanged.
	 */
	private List<ContactPerson> mShowPersonList = new ArrayList<ContactPerson>();// 要显示的所有联系人
	private InvitePeopleAdapter mInvitePeopleAdapter;
	
	/* 增加手机号码部分 */
	private List<ContactPerson> mAddTempPersonList = new ArrayList<ContactPerson>();// 手动添加的临时存储列表
	private View mSearchAddLayout;// 增加手机号码部分layout
	private Button mAddNumBtn;// 添加按钮 
	private TextView mAddPhoneNumText;// 添加手机号码
	/* 增加手机号码部分 */
	private View mDoBtnView;// 查看选中用户的layout
	private View mDoLayout;
	private TextView mDoText;
	/**
	 * Accumulates everyone chosen for invitation; the status callbacks update entries here by
	 * matching phone numbers, and onDestroy clears it and sets it to null.
	 */
	private ArrayList<ContactPerson> mQueryPersonList = new ArrayList<ContactPerson>();// 查询出来的所有联系人列表
	/**
	 * Set by the listener callbacks after a check; a zero count makes the second confirm press do
	 * nothing.
	 */
	private int mNotRegNum = 0,mNotJoinedNum = 0;// 没有注册或没有加入企业的号码个数
	
	/* 无联系人的情况 */
	private View mNoContactsPage; 
	/**
	 * Last text seen by onTextChanged; the add button builds its new entry from this value.
	 */
	private String mTempPhoneNum;
	
	private View mTabRightBtn;// 右上角加号按钮
	
	/**
	 * Task codes; both task classes switch on the literals 1 and 2, which must stay equal to
	 * these.
	 */
	private static final int ASYNTASK_CHECK_PHONE = 1;
    private static final int ASYNTASK_SEND_INVITE = 2;
    private static final String[] PROJECTION = {
        Phone._ID,                          // 0
        Phone.DISPLAY_NAME_PRIMARY,    // 1
        Phone.NUMBER                        // 2
    };
	
	private final ServiceConnection mServiceConnection = new MyServiceConnection();
	private boolean mBinded = false;
	private MyInvitePeopleListener mInvitePeopleListener;
	
    /**
     * True while the user is choosing people (confirm runs a check); set false by the check
     * callbacks, after which confirm sends invites.
     */
    private boolean mSelecting = true;
    /**
     * Only the exact value "inviteTeamMembers" selects the team path; any other value, including
     * null, selects the registration path.
     */
    private String mToDo;// 邀请成员的标识，添加成员或者邀请团队成员
    private final int SEARCH_CODE = 1;
    /**
     * Created on the main thread with the activity, so work posted here from timer threads or
     * service callbacks runs where views may be touched.
     */
    private Handler mHandler = new Handler();
    
	static {
        CORE_SERVICE_INTENT
                .setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before setListeners, which uses the views it finds; binding comes
		// last, and mCoreService stays null until onServiceConnected fires.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_member);
		Intent intent = getIntent();
		mToDo = intent.getStringExtra("todo");
		initViews();
		setListeners();
		initActionBar();
		mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection,
				Context.BIND_ADJUST_WITH_ACTIVITY);
	}
	
	@Override
	protected void initViews() {
		mInvitePeopleListView = (ListView) getViewById(R.id.people_phone_num_list);
		mDoLayout = getViewById(R.id.do_layout);
		mDoBtnView = getViewById(R.id.query_invite);
		mDoBtnView.setOnClickListener(this);
		mDoText = (TextView)mDoBtnView.findViewById(R.id.confirm_query);//有选中联系人个数
		// The list is still empty at this point, so the counter first shows 0.
		mDoText.setText(String.format(getResources().getString(R.string.check_for_invite), mQueryPersonList.size()));
		mSearchEditLayout = getViewById(R.id.invite_search_layout);
		mSearchEdit = (EditText) getViewById(R.id.invite_search_edit);
		// Giving focus to the layout rather than the EditText keeps the edit box unfocused when
		// the screen opens.
		mSearchEditLayout.setFocusable(true);
		mSearchEditLayout.setFocusableInTouchMode(true);
		mSearchEditLayout.requestFocus();//搜索栏获得焦点
		mCloseBtn = (Button) getViewById(R.id.close_btn);
		mClearInputBtn = (ImageView) getViewById(R.id.clear_img);		
		/* 增加手机号码部分 */
		mSearchAddLayout = getViewById(R.id.search_add_layout);
		mAddNumBtn = (Button)getViewById(R.id.add_phone_btn);
		mAddPhoneNumText = (TextView)getViewById(R.id.add_phone_text);
		mInvitePage = getViewById(R.id.invite_page);
	}

	@Override
	protected void setListeners() {
		// Runs the contacts query synchronously while the screen is being set up.
		mBaseDataPersonList = searchLocalMobilePhone();
		for (ContactPerson contactPerson : mBaseDataPersonList) {
			Log.d(TAG, contactPerson.toString());
		}
		// With no usable contacts the stub page replaces the invite page, and only its contact
		// button is shown; the adapter and search listeners are created only in the else branch.
		if (mBaseDataPersonList.isEmpty()) {
			ViewStub stub = (ViewStub)getViewById(R.id.no_contacts_page);
			mNoContactsPage = stub.inflate();
			mInvitePage.setVisibility(View.GONE);
			mNoContactsPage.findViewById(R.id.to_start).setOnClickListener(this);
			mNoContactsPage.findViewById(R.id.contact_axin).setOnClickListener(this);
			mNoContactsPage.findViewById(R.id.to_start).setVisibility(View.GONE);
		} else {
			mInvitePage.setVisibility(View.VISIBLE);
			mShowPersonList.addAll(mBaseDataPersonList);  // 要显示的数据
			mInvitePeopleAdapter = new InvitePeopleAdapter(InviteMemberActivity.this, mShowPersonList);
			mInvitePeopleListView.setAdapter(mInvitePeopleAdapter);
			  
			mSearchEdit.setOnTouchListener(new View.OnTouchListener(){
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			    	// A press on the search box shows the close button and hides the confirm bar;
			    	// returning false lets the EditText still handle the touch.
			    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
			    		mCloseBtn.setVisibility(View.VISIBLE);
			    		mDoLayout.setVisibility(View.GONE);
			    	}
			        return false;
			    }
			});  
			  
			// 自定义搜索功能
			mSearchEdit.addTextChangedListener(new TextWatcher(){
			    @Override
			    public void onTextChanged(final CharSequence s, int start, int before, int count){
			    	
		    		mTempPhoneNum = s.toString();
			    	// Non-empty text shows the clear icon; empty text restores the normal layout
			    	// (no add row, confirm bar back, close button hidden).
			    	if (mTempPhoneNum.length() > 0) {
			    		mClearInputBtn.setVisibility(View.VISIBLE);				    		
			    		// 是数字的情况，提供添加手机号码
			    		if (Utils.isNumeric(mTempPhoneNum)) {
			    			mSearchAddLayout.setVisibility(View.VISIBLE);
			    			mAddPhoneNumText.setText(mTempPhoneNum);
			    			// The add button appears only for a mobile number present in neither
			    			// the manual list nor the contact list; a match in either list hides
			    			// it and returns early, so the same number is never added twice.
			    			boolean isMobilePhone = PhoneUtils.isMobileNumber(mTempPhoneNum);
			    			if (isMobilePhone) {
			    				for (ContactPerson person : mAddTempPersonList) {
			    					if (person.getAuthPhone().equals(mTempPhoneNum)) {
			    						mAddNumBtn.setVisibility(View.GONE);
			    						return;											
			    					}
			    				}
		    					for (ContactPerson person : mBaseDataPersonList) {
		    						if (person.getAuthPhone().equals(mTempPhoneNum)) {
			    						mAddNumBtn.setVisibility(View.GONE);
			    						return;											
			    					}
			    				}
			    				mAddNumBtn.setVisibility(View.VISIBLE);
			    			} else {
			    				mAddNumBtn.setVisibility(View.GONE);
			    			}
			    		} 
					} else {
						mSearchAddLayout.setVisibility(View.GONE);
						mClearInputBtn.setVisibility(View.GONE);
						mDoLayout.setVisibility(View.VISIBLE);
						mCloseBtn.setVisibility(View.GONE);
					}					

					
			    }
			    @Override
			    public void beforeTextChanged(CharSequence s, int start, int count,int after){
			   
			    }
			  
			    @Override
			    public void afterTextChanged(final Editable s) {
		    		// The timer thread may not touch views, so the delayed task posts the search
		    		// to mHandler. s is the EditText's live text, so each run reads the text as it
		    		// is when the run fires.
		    		mSearchIntervalTime = new Timer();
		    		mSearchIntervalTime.schedule(new TimerTask(){

						@Override
						public void run() {
							mHandler.post(new Runnable() { 
								@Override
								public void run() {
									searchByInput(s.toString());
									mInvitePeopleAdapter.notifyDataSetChanged();
								} 
								private void searchByInput(String inputed) {
									// Trimmed and lowercased with a fixed locale so matching does
									// not depend on the device language.
									inputed = inputed.trim().toLowerCase(Locale.ENGLISH);
									mShowPersonList.clear();
									// Empty input shows everything, manual entries first and then
									// contacts; otherwise Utils.doSearchLocalContact is called
									// once per source list to add matches into the shown list.
									if (inputed.length() == 0) {
										// 把手动添加的存储列表和初始化的联系人列表添加到展示列表中
										mShowPersonList.addAll(mAddTempPersonList);
										mShowPersonList.addAll(mBaseDataPersonList);
									} else {
										Utils.doSearchLocalContact(inputed, mShowPersonList, mBaseDataPersonList);
										Utils.doSearchLocalContact(inputed, mShowPersonList, mAddTempPersonList);
									}
								}
								
							});
						}
		    			
		    		}, JeApplication.SEARCH_INTERVAL_TIME);
			    	
			    } 
			});		
			
			
			mAddNumBtn.setOnClickListener(this);
			mCloseBtn.setOnClickListener(this);
			mClearInputBtn.setOnClickListener(this);
			// Keeps the keyboard hidden until the user taps the search box.
			Utils.hideKeyBoard(this);//默认隐藏键盘
		
		}
	}

	@Override
	protected void initActionBar() {
		// Custom action bar; the right button stays invisible until a team check result makes it
		// visible.
		mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout4, null);
        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        mHeadTitleText.setText(R.string.invite_member);
        mHeadView.findViewById(R.id.tab_back).setOnClickListener(this);
        mTabRightBtn = mHeadView.findViewById(R.id.tab_right_btn);
        mTabRightBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_conf_add_selector));
        mTabRightBtn.setVisibility(View.INVISIBLE);
        mTabRightBtn.setOnClickListener(this);
        
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(mHeadView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * Reads every phone row sorted by sort_key_alt, strips spaces, and reduces each number with
	 * PhoneUtils.getMobilePhoneBaseNumber. Rows that reduce to an empty string are skipped, and so
	 * are numbers already seen. A contact with two mobile numbers gives two entries, while a
	 * number shared by two contacts keeps only the first row in sort order.
	 */
	public List<ContactPerson> searchLocalMobilePhone() {
		List<ContactPerson> contactsList = new ArrayList<ContactPerson>();
		List<String> baseNamePhoneList = new ArrayList<String>(); 
		/*查询标准联系人数据提供者*/
		Cursor phonesCursor = this.getContentResolver().query(Phone.CONTENT_URI,PROJECTION,null,null,"sort_key_alt");
		if(phonesCursor.moveToFirst()){			
			while (!phonesCursor.isAfterLast()) {
		
				String name = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.DISPLAY_NAME));
				String oriPhone =phonesCursor.getString(phonesCursor.getColumnIndex(Phone.NUMBER));
				String requiredPhone = oriPhone.replace(" ", "");// 去掉号码中的空格
				
				// 得到手机号码
				String usefulPhone = PhoneUtils.getMobilePhoneBaseNumber(requiredPhone);
				// baseNamePhoneList exists only for this duplicate check and is cleared before
				// returning.
				if(!TextUtils.isEmpty(usefulPhone) && !baseNamePhoneList.contains(usefulPhone)){
					baseNamePhoneList.add(usefulPhone);
					contactsList.add(new ContactPerson(name, "", ChineseHelper.hanziToPinyin(name), 
							ChineseHelper.hanziToShortPinyin(name), usefulPhone, false, false));
				}
				phonesCursor.moveToNext();
			}
		}		
		// The cursor is closed once all rows are read; the returned entries hold copied strings,
		// not cursor data.
		if (!phonesCursor.isClosed()) {
			phonesCursor.close();
		}
		baseNamePhoneList.clear();
		
		return contactsList;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			MobclickAgent.onEvent(this, "tab_back_InvitePeople");
			Log.d(TAG, "clicked on tab_back Button");
			finish();
			break;
		// Returns to selecting mode: the confirm text comes back, the send views are hidden, and
		// the right button is hidden again.
		case R.id.tab_right_btn:// 邀请
			mSelecting = true;
			mInvitePeopleAdapter.setSelecting(true);
			mInvitePeopleAdapter.notifyDataSetChanged();
			mDoBtnView.findViewById(R.id.confirm_query).setVisibility(View.VISIBLE);					
			mDoBtnView.findViewById(R.id.send_invite).setVisibility(View.GONE);
			mDoBtnView.findViewById(R.id.ignore_registered_num).setVisibility(View.GONE);
			mTabRightBtn.setVisibility(View.INVISIBLE);
			break;
		case R.id.clear_img:
		// Setting empty text triggers the TextWatcher, which resets the layout and schedules a
		// search that restores the full list.
		case R.id.close_btn:
			mSearchEdit.setText("");
			Utils.hideKeyBoard(this);
			break;
		// The typed text is passed as both constructor arguments. The entry is also put straight
		// into the invite list. Clearing the text then rebuilds the shown list, with the new entry
		// at the top.
		case R.id.add_phone_btn:
			ContactPerson tempPerson = new ContactPerson(mTempPhoneNum, mTempPhoneNum);
			mAddTempPersonList.add(tempPerson);
			mQueryPersonList.add(tempPerson);//把联系人实体添加到邀请列表中
			mSearchEdit.setText("");
			((TextView)mDoBtnView.findViewById(R.id.confirm_query)).setText(
					String.format(getResources().getString(R.string.check_for_invite), mQueryPersonList.size()));
			Utils.hideKeyBoard(this);
			break;
		case R.id.query_invite:
			MobclickAgent.onEvent(this, "query_invite");
			// Two-stage flow. In selecting mode with at least one person chosen, a check task
			// runs. Once a callback sets mSelecting false, the next press sends. For example, with
			// 3 chosen and 1 unregistered, mNotRegNum is 1 and the send task invites only that
			// one.
			if (mSelecting) {
				if (!mQueryPersonList.isEmpty()) {
					if ("inviteTeamMembers".equals(mToDo)) {
						new InviteTeamMembersAsynTask(ASYNTASK_CHECK_PHONE).execute();
					} else {
						Log.d(TAG, "send query [isAuthKeyRegistered]");
						new InvitePeopleAsynTask(ASYNTASK_CHECK_PHONE).execute();
					}
				}				
			} else {
				if ("inviteTeamMembers".equals(mToDo)) {
					if (mNotJoinedNum != 0) {
						Log.d(TAG, "send Invite [inviteUsers]");
						new InviteTeamMembersAsynTask(ASYNTASK_SEND_INVITE).execute();
					}
				} else {
					if (mNotRegNum != 0) {
						Log.d(TAG, "send Invite [createUsers]");
						new InvitePeopleAsynTask(ASYNTASK_SEND_INVITE).execute();
					}
				}
			}
			break;
		case R.id.to_start:
			// The inner address is preferred, with the outer one as fallback. It fills the host
			// slot of the JSON-RPC endpoint on port 9090, and the listener opens the configured
			// customer-service page.
			String ip = SharePrefUtils.getEimInIp(this);
			if (TextUtils.isEmpty(ip)) {
				ip = SharePrefUtils.getEimOutIp(this);
			}
			String url = "http://%s:9090/plugins/eimplugin/jsonrpc";
			RPCGetGeneralCfgRequesterListener allInOnelistener = new
					RPCGetGeneralCfgRequesterListener("web.customerService.url");
            JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format(url, ip), ip);
	
            aRPCCaller.setOnRPCJsonRequestListener(allInOnelistener);
            aRPCCaller.getGeneralCfg("web.customerService.url");
			break;
		case R.id.contact_axin:
			// Starts a chat with the customer-service account on the XMPP service domain; this
			// needs mCoreService to be bound already.
			try {
				Utils.startChat(InviteMemberActivity.this, ChatActivity.class,
						"customerservice@jepublic." + mCoreService.getXmppConnection().getServiceName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds an "smsto:" URI with the numbers joined by ';' (two numbers give "smsto:a;b"). The
	 * trailing ';' is removed by lastIndexOf, so at least one person is required. The body is
	 * formatted with the nickname stored for the current user's bare JID.
	 */
	private void sendSMSMessages() throws RemoteException {
		StringBuilder address = new StringBuilder("smsto:");
		for (ContactPerson person : mQueryPersonList) {
			address.append(person.getAuthPhone()).append(";");
		}
		address.deleteCharAt(address.lastIndexOf(";"));
		Log.d(TAG, address.toString());
		String jid = StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser());
		VcardHelper contactHelper = new VcardHelper(this);
		String nickName = contactHelper.getNickNameByJid(jid);
		String text = "%s向您推荐免费的第一企信：支持企业通讯录、电话会议、即时通信的云模式企业通信工具。链接地址：http://www.app.example 。【第一企信】·【示例公司】";
		text = String.format(text, nickName);
		Log.d(TAG, text);
		Uri smsToUri = Uri.parse(address.toString());
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", text);
        startActivity(intent);
	}
	
	/* 查询异步--提交电话本给后台查询是否存在 */
	public class InvitePeopleAsynTask extends AsyncTask<ICoreService, Integer, Integer> {
		int mEvent = -1;
		List<ContactPerson> mInvitePeosonList = new ArrayList<ContactPerson>();
	
		public InvitePeopleAsynTask(int taskCode) {
			super();
			mEvent = taskCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.v(TAG, "InvitePeopleAsynTask onPreExecute");
			// The dialog cannot be cancelled, so the user cannot act until onPostExecute dismisses
			// it.
			mDoDialog = new NoTitleDialog();
			mDoDialog.setTip(InviteMemberActivity.this.getResources().getString(R.string.str_data_process));
			mDoDialog.show(InviteMemberActivity.this.getSupportFragmentManager(), "doingdialog");
			mDoDialog.setCancelable(false);
			switch (mEvent) {
			case 2:// 发送邀请
				// The filter runs on the main thread before the background call, using the
				// isRegistered flags set by the earlier check callback.
				for (ContactPerson person : mQueryPersonList) {
					if (!person.getIsRegistered()) {// 只邀请没有注册的联系人
						mInvitePeosonList.add(person);
					}
				}
				break;
			default:
				break;
			}
		}

		@Override
		protected Integer doInBackground(ICoreService... params) {
			Log.d(TAG, "InvitePeopleAsynTask doInBackground");
			switch (mEvent) {
			case 1:// 查询
				try {
					// Only sends the request; onIsAuthKeyRegistered later updates the flags and
					// counts.
					mCoreService.getContactManager().isAuthKeyRegistered(mQueryPersonList);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case 2:// 发送邀请
				try {
					mCoreService.getContactManager().sendInviteRequest(mInvitePeosonList);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mDoDialog.dismiss();
			switch (mEvent) {
			case 2:// 发送邀请
				// Only the send stage closes the screen; the check stage leaves it open for the
				// second press.
				finish();
				break;
			default:
				break;
			}
		}

	}
	/* 查询异步--提交电话本给后台查询是否已加入团队 */
	public class InviteTeamMembersAsynTask extends AsyncTask<ICoreService, Integer, Integer> {
		int mEvent = -1;
		List<ContactPerson> mInvitePeosonList = new ArrayList<ContactPerson>();
	
		public InviteTeamMembersAsynTask(int taskCode) {
			super();
			mEvent = taskCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.v(TAG, "InviteTeamMembersAsynTask onPreExecute");
			mDoDialog = new NoTitleDialog();
			mDoDialog.setTip(InviteMemberActivity.this.getResources().getString(R.string.str_data_process));
			mDoDialog.show(InviteMemberActivity.this.getSupportFragmentManager(), "doingdialog");
			mDoDialog.setCancelable(false);
			switch (mEvent) {
			case 2:// 发送邀请
				for (ContactPerson person : mQueryPersonList) {
					if (!person.getIsInvited()) {// 只邀请没有加入的联系人
						mInvitePeosonList.add(person);
					}
				}
				break;
			default:
				break;
			}
		}

		@Override
		protected Integer doInBackground(ICoreService... params) {
			Log.d(TAG, "InviteTeamMembersAsynTask doInBackground");
			switch (mEvent) {
			case 1:// 查询
				try {
					// Results arrive through onGetUsersWithAuthKey, not through this call.
					mCoreService.getContactManager().getUsersWithAuthKey(mQueryPersonList);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case 2:// 发送邀请
				try {
					mCoreService.getContactManager().inviteUsers(mInvitePeosonList);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mDoDialog.dismiss();
			switch (mEvent) {
			case 2:// 发送邀请
				finish();
				break;
			default:
				break;
			}
		}

	}
	/**
	 * Stores the service proxy and registers the invite listener on its contact manager; onDestroy
	 * removes that listener again.
	 */
	private final class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				mInvitePeopleListener = new MyInvitePeopleListener();
				mCoreService.getContactManager().addInvitePeopleListener(mInvitePeopleListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
	}
	/**
	 * Receives results from the core service. Shared fields are updated directly, but view changes
	 * are posted to mHandler so they run on the main thread.
	 */
	private class MyInvitePeopleListener extends InvitePeopleListener {
		
		/**
		 * Supplied by the service through setPassword and put into the SMS text built by
		 * onCreateUsers.
		 */
		private String mPassword;
		
		@Override
		public void setPassword(String password) {
			mPassword = password;
		}
		@Override
		public void onIsAuthKeyRegistered(List<ContactPerson> list) throws RemoteException {
			mNotRegNum = 0;
			for (ContactPerson person : list) {
				if (!person.getIsRegistered()) {
					mNotRegNum++;
				}
				for (ContactPerson queryPerson : mQueryPersonList) {
					if (queryPerson.getAuthPhone().equals(person.getAuthPhone())) {
						queryPerson.setIsRegistered(person.getIsRegistered());
						break;
					}
				}
			}
			mSelecting = false;
			mInvitePeopleAdapter.setSelecting(false);
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mInvitePeopleAdapter.notifyDataSetChanged();
					mHeadTitleText.setText(getResources().getString(R.string.title_invite));
					mDoBtnView.findViewById(R.id.confirm_query).setVisibility(View.GONE);
					mDoBtnView.findViewById(R.id.send_invite).setVisibility(View.VISIBLE);
					((TextView)mDoBtnView.findViewById(R.id.send_invite)).setText(String.format(getResources().getString(R.string.send_invite), mNotRegNum));
					mDoBtnView.findViewById(R.id.ignore_registered_num).setVisibility(View.VISIBLE);
				}
			});
			
		}
		@Override
		public void onCreateUsers(List<ContactPerson> list) throws RemoteException {
			
			if (!list.isEmpty()) {
				StringBuilder address = new StringBuilder();
				for (ContactPerson person : list) {
					address.append(person.getAuthPhone()).append(";");
				}
				address.deleteCharAt(address.lastIndexOf(";"));
				Log.d(TAG, address.toString());
				String jid = StringUtils.parseBareAddress(mCoreService.getXmppConnection()
						.getXmppUser());
				VcardHelper contactHelper = new VcardHelper(InviteMemberActivity.this);
				String nickName = contactHelper.getNickNameByJid(jid);
				String text = "%s邀请您加入第一企信。您的登陆信息如下，登陆帐号：您的手机号码，密码：%s。"
						+ "手机客户端下载请点击www.app.example 。【第一企信】·【示例公司】";
				text = String.format(text, nickName, mPassword);
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				intent.putExtra("address", address.toString());    
				intent.putExtra("sms_body", text);   
				intent.setType("vnd.android-dir/mms-sms");    
				startActivity(intent);
			}
		}

		@Override
		public void onGetUsersWithAuthKey(List<ContactPerson> list) throws RemoteException {
			mNotJoinedNum = 0;
			for (ContactPerson person : list) {
				Log.d(TAG, person.toString());
				if (!person.getIsInvited()) {
					mNotJoinedNum++;
				}
				for (ContactPerson queryPerson : mQueryPersonList) {
					if (queryPerson.getAuthPhone().equals(person.getAuthPhone())) {
						queryPerson.setIsRegistered(person.getIsRegistered());
						queryPerson.setIsInvited(person.getIsInvited());
						break;
					}
				}
			}
			mSelecting = false;
			mInvitePeopleAdapter.setSelecting(false);
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mInvitePeopleAdapter.notifyDataSetChanged();
					mHeadTitleText.setText(getResources().getString(R.string.title_invite));
					mDoBtnView.findViewById(R.id.confirm_query).setVisibility(View.GONE);
					mDoBtnView.findViewById(R.id.send_invite).setVisibility(View.VISIBLE);
					((TextView)mDoBtnView.findViewById(R.id.send_invite)).setText(String.format(getResources().getString(R.string.send_invite), mNotJoinedNum));
					mDoBtnView.findViewById(R.id.ignore_registered_num).setVisibility(View.VISIBLE);
					mTabRightBtn.setVisibility(View.VISIBLE);
				}
			});
			
		}

		@Override
		public void onInviteUsers(List<ContactPerson> list) throws RemoteException {
			
			try {
				Log.d(TAG, "to load Organization");
				if (mCoreService.getContactManager().updateOrganization(null, 2)) {
					TenementHelper.getHelperInstance(InviteMemberActivity.this).setAllTenementHasNoNewer();
					Log.d(TAG, "load from DB");
					mCoreService.getContactManager().loadFromDB();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					finish();
				}
			});
		}
		
	}
	
	/**
	 * mPropName selects what the success and failure handlers do; only "web.customerService.url"
	 * is handled.
	 */
	private class RPCGetGeneralCfgRequesterListener implements JSONRPCCaller.OnRPCJsonRequestListener {
        private String mPropName;

        public RPCGetGeneralCfgRequesterListener(String propName) {
            mPropName = propName;
        }

        @Override
        public void onRequestSuccess(String jsonStr) {
            
        	String url = "";
        	try {
				JSONObject globalPropJsonObj = new JSONObject(jsonStr);
				JSONArray propertiesJsonArr = globalPropJsonObj.getJSONArray("properties");
				for (int i = 0; i < propertiesJsonArr.length(); i++){
					JSONObject propertyJsonObj = propertiesJsonArr.getJSONObject(i);
					if ("web.customerService.url".equals(propertyJsonObj.getString("name"))) {
						url = propertyJsonObj.getString("value");
					}
				}
	        } catch (JSONException e) {
				e.printStackTrace();
			}
        	
            if (mPropName.equals("web.customerService.url")) {
            	Intent intent = new Intent(InviteMemberActivity.this, WebViewActivity.class);
            	intent.putExtra("url", url);
            	intent.putExtra("title", getResources().getString(R.string.title_service));
            	intent.putExtra("action", 1);
            	startActivity(intent);
            }
        }

        @Override
        public void onRequestFailed(JeJSONRPCException jeRPCException) {
            int errorCode = jeRPCException.getErrorCode();
            Log.e(TAG, "getUrl failed, errorCode is : " + errorCode);
            if (!ConnectivityUtil.isConnected(InviteMemberActivity.this)) {
            	Log.d(TAG, "network is not connected");
            	 Handler handler = new Handler(getMainLooper());  
		            // 执行Runnable  
		        handler.post(new Runnable() {  
		                     @Override  
		                     public void run() {  
		                    	 Toast.makeText(InviteMemberActivity.this , R.string.network_unavailable,Toast.LENGTH_SHORT).show();
		    					 DialogUtils.showNetworkCfgDialog(InviteMemberActivity.this);
		                     }  
		        }); 
            } else {
            	if (mPropName.equals("web.customerService.url")) {
                	Intent intent = new Intent(InviteMemberActivity.this, WebViewActivity.class);
                	intent.putExtra("url", "");
                	intent.putExtra("title", getResources().getString(R.string.title_service));
                	intent.putExtra("showTitle", "");
                	intent.putExtra("action", 1);
                	startActivity(intent);
                }
            	
            }
        }

    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unbinds only if binding succeeded. The listener is removed only if the service had
		// connected, since mCoreService is still null otherwise.
		if (mBinded) {
			unbindService(mServiceConnection);
			mBinded = false;
			if (mCoreService != null) {
				try {
					mCoreService.getContactManager().removeInvitePeopleListener(mInvitePeopleListener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mInvitePeopleListener = null;
		}
		// The list is nulled here, so getQueryPersonList returns null after destruction.
		mQueryPersonList.clear();
		mQueryPersonList = null;
		mInvitePeopleAdapter = null;
	}
	
	@Override
	protected void initOnService() {

	}

	/**
	 * 获取查询或者选择过的联系人列表
	 */
	public List<ContactPerson> getQueryPersonList() {
		return mQueryPersonList;
	}
	
	
	/**
	 * Request code whose result supplies extra phone numbers under one name.
	 */
	private static final int GET_TEMP = 1;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case GET_TEMP:
			Bundle bundle = data.getExtras();
			List<String> phoneslist = bundle.getStringArrayList("phoneList");
			String name = bundle.getString("name");
			Log.d(TAG, "before add: " + mQueryPersonList.toString());
			for(String phone : phoneslist){
				boolean b = true;
				for(ContactPerson person : mQueryPersonList){
					if (person.getAuthPhone().equals(phone)) {
						b = false;
						break;
					}
				}
				if (b) {
					ContactPerson p = new ContactPerson(name, phone);
					mQueryPersonList.add(p);//把联系人实体添加到邀请列表中
				}
			}
			
			Log.d(TAG, "after add: " + mQueryPersonList.toString());
			mInvitePeopleAdapter.notifyDataSetChanged();
			mDoText.setText(
					String.format(getResources().getString(R.string.check_for_invite), mQueryPersonList.size()));

			break;
		default:
			break;
		}
	}
}
