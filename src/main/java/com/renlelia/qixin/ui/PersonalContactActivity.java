/*
 * Shows the phone's local contacts as an A–Z sectioned list with a letter sidebar, plus a
 * delayed-search mode that swaps the list for search results. Nothing is built in onCreate except
 * binding the core service; once it connects, contacts are loaded from the local database, sorted
 * and split into sections, and the views and listeners are set up in a fixed order. A background
 * task then re-imports system contacts if their version changed and asks the contact manager which
 * phone numbers belong to registered users. The answers come back through an invite listener,
 * which updates the database and posts a message that rebuilds the list on the handler.
 */
package com.renlelia.qixin.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.search.UniversalSearcher;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.ContactPerson;
import com.renlelia.qixin.service.LocalContact;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ILocalContactManager;
import com.renlelia.qixin.ui.adapter.PersonalListAdapter;
import com.renlelia.qixin.ui.adapter.SearchUpshotAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.listener.InvitePeopleListener;
import com.renlelia.qixin.ui.widget.LetterListView;
import com.renlelia.qixin.ui.widget.SectionListItem;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.ComparatorUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Implements WeakHandler.IHandler so that messages posted to mHandler, such as REFRESHLISTVIEW,
 * are delivered to handleMessage.
 */
public class PersonalContactActivity extends JeActivity implements
        WeakHandler.IHandler {

	protected String											TAG					= PersonalContactActivity.class.getSimpleName();
	// 好友列表
	protected List<LocalContact>								mPersonalContactList;
	/**
	 * Sectioned rows built by generateSectionAndLetter. The adapter, click listeners and
	 * mAlphaIndexer all index into this same list, so positions must match between them.
	 */
	protected List<SectionListItem>								mSectionList		= new ArrayList<SectionListItem>();

	// listViews
	protected ListView											mSectionListView;									// A-Z排序并集成列表
	protected PersonalListAdapter							mSectionListAdapter;							// A-Z排序并集成列表适配器
	protected RelativeLayout									mTipslayout;
	protected TextView											aXinText;
	/**
	 * Letter sidebar. It is only shown when there are at least 10 rows.
	 */
	protected LetterListView									mLetterListView;
	/**
	 * Letters in the order each first starts a run in the sorted list.
	 */
	protected List<String>										mLetterList			= new ArrayList<String>();
	/**
	 * Maps a letter such as "Z" to the mSectionList position where its run starts. The sidebar
	 * listener uses it to jump the list.
	 */
	protected HashMap<String, Integer>							mAlphaIndexer		= new HashMap<String, Integer>();
	/**
	 * Stored through the public setters. The long-click listener also sets mJid.
	 */
	protected String											mName, mJid, mPhoneNum;
	/**
	 * Message code sent by MyInvitePeopleListener to request a full list rebuild.
	 */
	public static final int										REFRESHLISTVIEW		= 1;

	// 服务
	protected ICoreService										mCoreService;
	protected IContactManager									mContactManager;
	protected MyInvitePeopleListener							mInvitePeopleListener;
	protected ILocalContactManager								mLocalContactManager;

	protected JeApplication										mApplication;

	// 通用查询
	private UniversalSearcher									mUniversalSearcher;

	/**
	 * Timer for the delayed search. It is replaced on every edit, so only the last edit within the
	 * interval runs a query.
	 */
	private Timer												mSearchIntervalTime;

	private EditText											mSearchEdit;

	private ImageView											mCancelBtn;

	private RelativeLayout										mSectionListLayout;				// A-Z排序并集成列表Layout

	private RelativeLayout										mSearchEmptyLayout;					// 没有搜索结果的布局

	private ListView											mSearchListView;

	/**
	 * Filled by GetUserWithAuthKeyTask before the lookup. The same object is the task's execute
	 * argument, so phones[0] sees the numbers added here.
	 */
	private ArrayList<String>									phoneNums			= new ArrayList<String>();

	
	private SearchUpshotAdapter									mSearchUpshotAdapter	= null;

	/**
	 * Read from the voice-gateway preference and passed to each PersonalListAdapter that is built.
	 */
	private boolean												isNTXUser			= false;

	// 结果点击跳转
	private AdapterView.OnItemClickListener									mSessionQueryItemClickListener	= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Each search result's getUpshotType picks where to go: 2 opens the personal vCard
			// with its phone, 1 opens an office or own card, 7 opens a customer-service card or
			// chat, and 4 opens a chat.
			SearchUpshot result = (SearchUpshot) parent.getItemAtPosition(position);
			if (result != null) {

				if (result.getUpshotType() == 2) {
					Intent intent = new Intent(PersonalContactActivity.this, PersonalVcardActivity.class);
					intent.putExtra("jid", result.getJid());
					
					intent.putExtra("phonenum", result.getUpshotString());
					
					startActivity(intent);
					
				} else if (result.getUpshotType() == 1) {
					Intent intent = null;

					try {
						// parseBareAddress strips the resource part, so "a@host/res" and "a@host"
						// compare equal. A result for the logged-in user opens MyNameCardActivity
						// instead of OfficeVcardActivity.
						if (StringUtils.parseBareAddress(result.getJid())
								.equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))) {

							intent = new Intent(PersonalContactActivity.this, MyNameCardActivity.class);
						} else {
							intent = new Intent(PersonalContactActivity.this, OfficeVcardActivity.class);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					intent.putExtra("jid", result.getJid());
					
					startActivity(intent);

				} else if (result.getUpshotType() == 7) {

					if (StringUtils.parseBareAddress(result.getJid()).contains("customerservice@jepublic")){
						Intent intent = new Intent(PersonalContactActivity.this, AXinVcardActivity.class);
						intent.putExtra("jid", result.getJid());
						startActivity(intent);
					}else{
						// For type 7 the chat starts with type 4, while type 4 results start chat
						// type 2.
						Utils.startChat(PersonalContactActivity.this, ChatActivity.class, result.getJid(), result.getName(),  4);
					}

				} else if (result.getUpshotType() == 4) {
					Utils.startChat(PersonalContactActivity.this, ChatActivity.class, result.getJid(), result.getName(),  2);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_personal);
		// Only binds here. All view setup waits for onServiceConnected, because the views,
		// adapters and searcher need mCoreService. BIND_ADJUST_WITH_ACTIVITY ties the service's
		// priority to this activity's visibility.
		mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
	}

	/**
	 * 绑定CoreService服务的 servConn
	 */
	private final ServiceConnection	mServConn					= new MyServiceConnection();
	protected WeakHandler								mHandler					= new WeakHandler(this);
	/**
	 * Records bindService's result so that onDestroy calls unbindService only after a successful
	 * bind.
	 */
	private boolean	mBinded	= false;
	private static final Intent	CORE_SERVICE_INTENT	= new Intent();
	static {
		// Explicit component intent for the core service inside this app's package.
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the invite listener first, so a late service callback cannot post a refresh for
		// lists that are being cleared.
		destorySelf();
		if(mLetterListView != null){
			mLetterListView.removeOverlay();
		}
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
		
		// Interrupts the contact lookup if it is still running when the activity goes away.
		if(mGetUserWithAuthKeyTask != null && !mGetUserWithAuthKeyTask.isCancelled()) {
			mGetUserWithAuthKeyTask.cancel(true);
		}
	}

	@Override
	protected void initOnService() {
		mApplication = (JeApplication)getApplication();
		try {
			mLocalContactManager = mCoreService.getLocalContactManager();
			mContactManager = mCoreService.getContactManager();
			mInvitePeopleListener = new MyInvitePeopleListener();
		    mContactManager.addInvitePeopleListener(mInvitePeopleListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initViews() {
		mSearchEdit = (EditText) getViewById(R.id.search_edit);
		mCancelBtn = (ImageView) getViewById(R.id.search_clear_img);
		mSectionListLayout = (RelativeLayout) getViewById(R.id.section_list_layout);
		mSearchEmptyLayout = (RelativeLayout) getViewById(R.id.search_empty_layout);
		mSearchListView = (ListView) getViewById(R.id.search_listview);
		// The search adapter also needs mCoreService, which is one reason views are built only
		// after the connection.
		mSearchUpshotAdapter = new SearchUpshotAdapter(this, mCoreService);
		mSearchListView.setAdapter(mSearchUpshotAdapter);

		mLetterListView = (LetterListView) getViewById(R.id.letterList);
		mLetterListView.init(this);
		
		mTipslayout = (RelativeLayout) getViewById(R.id.contact_tips_layout);
		aXinText = (TextView) getViewById(R.id.aXin);
		// With no contacts, the tip layout shows an underlined link that opens the
		// customer-service chat (see aXinText's click listener).
		if (mSectionList.size() == 0){
			mTipslayout.setVisibility(View.VISIBLE);
			aXinText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
			aXinText.setText(getResources().getString(R.string.axin));
		}
		mSectionListView = (ListView) getViewById(R.id.sectionList);
		// mSectionListAdapter was created in onServiceConnected just before this call, so the list
		// is filled as soon as it is bound.
		mSectionListView.setAdapter(mSectionListAdapter);

		// Fewer than 10 rows leaves the sidebar hidden. For example, 9 contacts gives GONE and 10
		// gives VISIBLE.
		if (mSectionList.size() < 10) {
			if(mLetterListView != null){
				mLetterListView.setVisibility(View.GONE);
			}
		} else {
			if(mLetterListView != null){
				mLetterListView.setVisibility(View.VISIBLE);
			}
		}
		
		// Searcher whose completion callback runs the result UI. Token 2 is the only token started
		// by this class, and the cookie carries the query text.
		mUniversalSearcher = new UniversalSearcher(this, getContentResolver(), mCoreService) {

			@Override
			protected void onQueryComplete(int token, Object cookie,
					Object results) {
				super.onQueryComplete(token, cookie, results);
				if (results != null) {
					switch (token) {
					case 2:
						List<SearchUpshot> queryResults = (List<SearchUpshot>) results;

						// Exactly one of the result list and the empty layout is shown. A null or
						// empty result shows the empty layout.
						mSearchListView.setVisibility((queryResults != null && !queryResults.isEmpty()) ? View.VISIBLE : View.GONE);
						mSearchEmptyLayout.setVisibility((queryResults == null || queryResults.isEmpty()) ? View.VISIBLE : View.GONE);
						mSearchUpshotAdapter.setSearchUpshot((String) cookie, queryResults);
						
						removeMessages(token);
						break;

					default:
						break;
					}
				}
			}

		};
	}

	@Override
	protected void initActionBar() {
		ActionBar aBar = getSupportActionBar();
		// mHeadView must be inflated here before setListeners attaches the back button's click
		// listener to it.
		mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout4, null);
		((TextView) mHeadView.findViewById(R.id.titleText)).setText(getResources().getString(R.string.local_contacts));
		aBar.setCustomView(mHeadView);
		aBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		aBar.setDisplayShowCustomEnabled(true); // 显示自定义
		enforceCustomViewMatchActionbar(mHeadView);
	}
	
	private View	mHeadView;

	@Override
	protected void setListeners() {

		mHeadView.findViewById(R.id.tab_back).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Utils.hideKeyBoard(PersonalContactActivity.this);
						ActivityUtils.finishActivity(PersonalContactActivity.this);
					}
				});

		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(PersonalContactActivity.this, "pick_members_contact_cancel");
				MobclickAgent.onEvent(PersonalContactActivity.this, "forward_search_close_btn");
				mCancelBtn.setVisibility(View.GONE);
				mSearchEdit.setText("");
				mSearchListView.setVisibility(View.GONE);
				mSearchEmptyLayout.setVisibility(View.GONE);
				mSectionListLayout.setVisibility(View.VISIBLE);
				Utils.hideKeyBoard(PersonalContactActivity.this);
			}
		});

		// Touching a letter with no run, so that it has no entry in mAlphaIndexer, leaves the list
		// where it is.
		mLetterListView.setOnTouchLetterChangedListener(new LetterListView.OnTouchLetterChangedListener() {
			@Override
			public void onTouchLetterChanged(String s) {
				// 该字母首次出现的位置
				if (mAlphaIndexer.get(s) != null) {
					int position = mAlphaIndexer.get(s);
					mSectionListView.setSelection(position);
				}
			}
		});

		aXinText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(PersonalContactActivity.this, ChatActivity.class);
					// The service JID is "customerservice@jepublic." followed by the XMPP service
					// name, opened as chat type 4.
					intent.setData(Contact.makeXmppUri("customerservice@jepublic." + mCoreService.getXmppConnection().getServiceName()));
					intent.putExtra("chat_type", 4);
					intent.putExtra("participant_name", getResources().getString(R.string.axin));
					startActivity(intent);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		mSectionListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
						// Only records the pressed contact's JID. Returning true consumes the long
						// press, so no normal click follows it.
						mJid = ((LocalContact) mSectionList
								.get(position).getItem()).getJid();
						return true;
					}
				});

		mSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			    MobclickAgent.onEvent(PersonalContactActivity.this,"SectionListViewClick");
			    SectionListItem currentItem = mSectionList.get(arg2);
				LocalContact lc = (LocalContact)currentItem.getItem();
                // Opens the vCard screen with the row's JID and phone number. The row position is
                // used directly as an index into mSectionList.
                startVcard(lc.getJid(), lc.getPhoneNum(), lc.isCheck());
			}
		});

		mSearchEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MobclickAgent.onEvent(PersonalContactActivity.this, "Search");

				// Pressing the search box switches to search mode. Returning false lets the
				// EditText still handle focus and cursor placement.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mSearchListView.setVisibility(View.VISIBLE);
					mSectionListLayout.setVisibility(View.GONE);
					mSearchEmptyLayout.setVisibility(View.GONE);
					mCancelBtn.setVisibility(View.VISIBLE);
				}

				return false;
			}
		});

		mSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				// Every edit cancels the pending search and clears shown results, so results for
				// stale text never stay on screen.
				if (mSearchIntervalTime != null) {
					mSearchIntervalTime.cancel();
					mSearchIntervalTime = null;
				}
				mSearchUpshotAdapter.setSearchUpshot(null, null);
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Schedules the query after JeApplication.SEARCH_INTERVAL_TIME. The Timer thread
				// posts to mHandler, so the query and its UI updates run on the handler's thread.
				mSearchIntervalTime = new Timer();
				mSearchIntervalTime.schedule(new TimerTask() {

					@Override
					public void run() {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								searchByInput(s.toString());
							}

							private void searchByInput(String inputed) {
								// Text that is blank after trimming clears the results instead of
								// querying. For example, "  " clears and " li" queries.
								if(inputed.trim().toLowerCase(Locale.ENGLISH).length() == 0){
									mSearchUpshotAdapter.setSearchUpshot(null, null);
								} 
								else {
									mUniversalSearcher.startQuery(2, s.toString());
								}

							}
						});
					}
				}, JeApplication.SEARCH_INTERVAL_TIME);
			}
			
		});
		
		// Tapping the empty-results area leaves search mode and clears the text. That text change
		// runs the TextWatcher again, which just clears results.
		mSearchEmptyLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.hideKeyBoard(PersonalContactActivity.this);
				mSearchEmptyLayout.setVisibility(View.GONE);
				mCancelBtn.setVisibility(View.GONE);
				mSectionListLayout.setVisibility(View.VISIBLE);
				mSearchEdit.setText("");
			}
		});
		
		mSearchListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the result list while the search text is empty goes back to the contact
				// list. Returning false keeps scrolling and item clicks working.
				if(TextUtils.isEmpty(mSearchEdit.getText())) {
					mCancelBtn.setVisibility(View.GONE);
					mSearchListView.setVisibility(View.GONE);
					mSectionListLayout.setVisibility(View.VISIBLE);
				}
				Utils.hideKeyBoard(PersonalContactActivity.this);
				return false;
			}
		});
		mSearchListView.setOnItemClickListener(mSessionQueryItemClickListener);
		// The search results have no long-press action.
		mSearchListView.setOnItemLongClickListener(null);
	}

	/**
	 * Unregisters from the contact manager and drops the adapter and lists. Afterwards
	 * refreshListViews does nothing, because mSectionListAdapter is null.
	 */
	public void destorySelf() {
		try {
			if (mContactManager != null) {
				mContactManager.removeInvitePeopleListener(mInvitePeopleListener);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (mSectionListAdapter != null) {
			mSectionListAdapter.clearList();
			mSectionListAdapter = null;
		}
		if(mPersonalContactList != null) {
			mPersonalContactList.clear();
			mPersonalContactList = null;
		}
		mSectionList = null;
	}

	/**
	 * 生成列表字母头和分段显示
	 * 
	 * @param contactList
	 */
	@SuppressLint("DefaultLocale")
	public void generateSectionAndLetter(List<LocalContact> contactList) { 
		// Section letters come from the uppercased, trimmed pinyin. Text starting with A–Z goes
		// under its first letter, anything else under "#". For example, "zhangsan" gives Z and
		// "123" gives #.
		String reg = "^[A-Z]+.*$";
		char preLetter = 0, tempChar;
		SectionListItem item;
		// All three structures are rebuilt from scratch, so calling this again for a refresh
		// leaves no old entries behind.
		mSectionList.clear();
		mAlphaIndexer.clear();
		mLetterList.clear();
	for (int i = 0; i < contactList.size(); i++) {
		LocalContact c = contactList.get(i);
		if (!c.getPinYin().toUpperCase().trim().matches(reg)) {
			// A new index entry is made only when the letter differs from the previous row's, so
			// each entry marks the start of a run in the already sorted list.
			if( preLetter != '#'){
				preLetter = '#';
				mAlphaIndexer.put("#", i);
				mLetterList.add(preLetter+"");
			}
			item = new SectionListItem(c, preLetter+"");
		}else{
			if (c.getPinYin().equals("")){
				tempChar = ' ';
			}else{
				tempChar = c.getPinYin().toUpperCase().charAt(0);
			}
			item = new SectionListItem(c, preLetter+"");
			// For pinyin "li", "liu", "ma", positions 0 and 2 become the starts of L and M, and
			// mLetterList gets [L, M].
			if(tempChar != preLetter){
				preLetter = tempChar;
				mAlphaIndexer.put(preLetter+"", i);
				mLetterList.add(preLetter+"");
			}
			item = new SectionListItem(c, preLetter+"");
		}
		mSectionList.add(item);
		}
	}

	public void refreshListViews() {
		// A null adapter means the service has not connected yet or the activity was destroyed. In
		// that case the refresh request is ignored.
		if(mSectionListAdapter != null) {
			// Reloads from the database, because MyInvitePeopleListener has just written JIDs,
			// relationships and registration flags there.
			mPersonalContactList = LocalContactHelper.getHelperInstance(this).getAllLocalContactFromDB();
			Collections.sort(mPersonalContactList, new ComparatorUtils.ComparatorLocalContactListByStatusAndName());
			generateSectionAndLetter(mPersonalContactList);
			//刷新联系人列表
			mSectionListAdapter = new PersonalListAdapter(getLayoutInflater(), mSectionList, this, mCoreService, isNTXUser);
			mSectionListView.setAdapter(mSectionListAdapter);
			mSectionListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 启动vCard获取用户信息
	 */
	void startVcard(String jid, String phoneNum, boolean isQiXinUser) {
		Intent intent = new Intent(this,PersonalVcardActivity.class);
		intent.putExtra("jid", jid);
		intent.putExtra("phonenum", phoneNum);
		ActivityUtils.showActivity(this, intent);
	}

	private final class MyServiceConnection implements ServiceConnection {

		public MyServiceConnection() {}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Converts the binder into the AIDL ICoreService interface used by every later remote
			// call.
			mCoreService = ICoreService.Stub.asInterface(service);
			
			try {
				// If the core service has not started, the user is sent to the welcome screen and
				// nothing on this page is set up.
				if(!mCoreService.isStarted()){
					ActivityUtils.skip2Activity(PersonalContactActivity.this, WelcomeActivity.class);
		    		return;
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}

			mPersonalContactList = LocalContactHelper.getHelperInstance(PersonalContactActivity.this).getAllLocalContactFromDB();
			Collections.sort(mPersonalContactList, new ComparatorUtils.ComparatorLocalContactListByStatusAndName());
		    generateSectionAndLetter(mPersonalContactList);
			isNTXUser = PrefUtils.getIsVoiceGatawayEnabledFromPreferece(PersonalContactActivity.this);
			// The adapter must exist before initViews, which attaches it to the section list.
			mSectionListAdapter = new PersonalListAdapter(getLayoutInflater(), mSectionList, PersonalContactActivity.this, mCoreService, isNTXUser);
			

			// The order is required: initOnService needs mCoreService, setListeners needs
			// mHeadView from initActionBar and the views from initViews, and the task below uses
			// mContactManager from initOnService.
			initOnService();

			initActionBar();

			initViews();

			setListeners();

			// Runs on a new cached thread pool rather than AsyncTask's default serial executor.
			// The AsyncTask object is a single field, so it can be executed only once per activity
			// instance.
			mGetUserWithAuthKeyTask.executeOnExecutor(Executors.newCachedThreadPool(), phoneNums);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

	}

	public void setPhoneNum(String phoneNum) {
		this.mPhoneNum = phoneNum;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setJid(String jid) {
		this.mJid = jid;
	}

	private class MyInvitePeopleListener extends InvitePeopleListener {

		@Override
		public void onGetUsersWithAuthKey(List<ContactPerson> personList)
				throws RemoteException {
			
			if (personList != null && !personList.isEmpty()) {
				for (ContactPerson mPerson : personList) {
					if (!TextUtils.isEmpty(mPerson.getUserId())) {
						LocalContactHelper.getHelperInstance(PersonalContactActivity.this).updateJidWithPhoneNum(mPerson.getAuthPhone(), mPerson.getUserId() + "@" + mCoreService.getXmppConnection().getServiceName());
						LocalContactHelper.getHelperInstance(PersonalContactActivity.this).updateRelationShipWithPhoneNum(mPerson.getAuthPhone(), 1);
					}
					LocalContactHelper.getHelperInstance(PersonalContactActivity.this).updateRegistered(mPerson.getAuthPhone(), mPerson.getIsRegistered() ? 1 : 0);
				}
				// The database writes happen in this callback. The list itself is rebuilt later by
				// handleMessage through mHandler.
				Message message = mHandler.obtainMessage();
				message.what = REFRESHLISTVIEW;
				mHandler.sendMessage(message);

			}
		}
	}
	
	private GetUserWithAuthKeyTask mGetUserWithAuthKeyTask = new GetUserWithAuthKeyTask();
	class GetUserWithAuthKeyTask extends AsyncTask<List<String>, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(List<String>... phones) {
			try {
				
				// Compares the saved system-contact version with the current one and always stores
				// the current one. When they differ, for example saved "5" and current "6",
				// contacts are re-imported into the database and the local contact manager reloads
				// them.
				String preVersion = PrefUtils.getSysContactVersion(PersonalContactActivity.this); 
				String version = LocalContactHelper.getHelperInstance(PersonalContactActivity.this).getSystemContactVersion();
				PrefUtils.saveSysContactVersion(PersonalContactActivity.this, version);
				if (!preVersion.equals(version)) {
					LocalContactHelper.getHelperInstance(PersonalContactActivity.this).saveContactsToDB();
					mCoreService.getLocalContactManager().loadFromDB();
				}

				phoneNums.addAll(LocalContactHelper.getHelperInstance(PersonalContactActivity.this).getLocalContactPhoneNum());

				// Only sends the request. Results arrive asynchronously through
				// MyInvitePeopleListener.onGetUsersWithAuthKey, and the task's own result is
				// always null.
				mContactManager.getUsersWithPhoneNum(phones[0]);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case REFRESHLISTVIEW:
			refreshListViews();
			break;
		}
	}

	
}
