/*
 * Runs a full-screen search page that searches as the user types and sends each hit to a contact
 * card, a chat or the message search screen. Startup happens in two steps: onCreate only inflates
 * the list footer and binds the core service. Views and listeners are built in the service
 * callback, and only if the service reports it has started, so every view field stays null until
 * then. Each edit cancels the pending timer and clears the list. A new timer then fires after a
 * pause, hops back through mHandler and passes the trimmed, lower-cased keyword to the searcher
 * under token 15. The searcher's completion callback fills the adapter and toggles the list,
 * empty-state and footer views.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.search.UniversalSearcher;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.SearchUpshotAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.widget.ClearEditText;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;

public class UniverseSearchActivity extends JeActivity implements
		View.OnClickListener, WeakHandler.IHandler {

	private static final String TAG = UniverseSearchActivity.class
			.getSimpleName();

	private Button mCancleBtn;

	private Button mSearchMsgBtn;

	private ListView mSearchListView;

	private RelativeLayout mSearchBgLayout;
	private RelativeLayout mSearchEmptyLayout;
	private RelativeLayout mSearchListLayout;

	private ClearEditText mSearchEdit;

	/**
	 * Built in initViews with the connected service and stays null until the service connects.
	 */
	private SearchUpshotAdapter mSearchUpshotAdapter = null;

	private UniversalSearcher mUniversalSearcher;

	private Button mSearchFootBtn;

	private View mFooterView;

	private final static Intent CORE_SERVICE_INTENT = new Intent();

	/**
	 * Debounce timer for typed input. Each edit cancels it and afterTextChanged replaces it with a
	 * fresh Timer, because a cancelled java.util.Timer cannot be scheduled again.
	 */
	private Timer mSearchIntervalTime = new Timer();

	static {
		// The explicit component makes this intent bind to com.renlelia.qixin.CoreService only.
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}

	private final ServiceConnection mServiceConnection = new MyServiceConnection();

	/**
	 * Set in onServiceConnected before initViews runs, so the adapter and searcher built there
	 * receive a live binder.
	 */
	private ICoreService mCoreService;

	/**
	 * Holds the result of bindService, so onDestroy unbinds only a connection that was actually
	 * made.
	 */
	private boolean mBinded = false;

	/**
	 * Used only to post timer callbacks back to the thread that created it; handleMessage ignores
	 * messages.
	 */
	private final WeakHandler mHandler = new WeakHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_universe_search);
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFooterView = mLayoutInflater.inflate(R.layout.search_list_footview,
				null);
		// BIND_ADJUST_WITH_ACTIVITY lets the service process's priority follow this activity's
		// visibility. No views are set up here; that waits for onServiceConnected.
		mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection,
				Context.BIND_ADJUST_WITH_ACTIVITY);
	}

	@Override
	protected void initViews() {
		mCancleBtn = (Button) getViewById(R.id.cancel_btn);
		mSearchMsgBtn = (Button) getViewById(R.id.search_msg_btn);
		mSearchListView = (ListView) getViewById(R.id.search_listview);
		mSearchBgLayout = (RelativeLayout) getViewById(R.id.search_bg_layout);
		mSearchEmptyLayout = (RelativeLayout) getViewById(R.id.search_empty_layout);
		mSearchFootBtn = (Button) mFooterView.findViewById(R.id.search_foot_btn);
		mSearchUpshotAdapter = new SearchUpshotAdapter(
				UniverseSearchActivity.this, mCoreService);
		mSearchListView.setAdapter(mSearchUpshotAdapter);
		mSearchListView.addFooterView(mFooterView);
		mFooterView.setVisibility(View.GONE);
		// A negative top padding equal to the footer's height collapses the hidden footer, so the
		// list keeps no space for it. The same pair of calls hides it again wherever results are
		// cleared.
		mFooterView.setPadding(0, -mFooterView.getHeight(), 0, 0);
		mSearchListLayout = (RelativeLayout) getViewById(R.id.search_list_layout);
		mSearchEdit = (ClearEditText) getViewById(R.id.search_edit);
		mSearchListView.setAdapter(mSearchUpshotAdapter);

		// The anonymous subclass applies results when a query completes. Results that arrive after
		// the cancel button is gone are dropped.
		mUniversalSearcher = new UniversalSearcher(
				UniverseSearchActivity.this, getContentResolver(), mCoreService) {
			@Override
			protected void onQueryComplete(int token, Object cookie,
					Object results) {
				super.onQueryComplete(token, cookie, results);
				mSearchBgLayout.setBackgroundResource(R.color.global_bg);
				if (results != null) {
					switch (token) {
					// Token 15 is the only query this screen starts, from searchByInput.
					case 15:
						if (mCancleBtn.getVisibility() != View.GONE) {
							List<SearchUpshot> queryResults = (List<SearchUpshot>) results;
							// A null or empty list shows the empty-state layout and collapses the
							// footer and list. With three hits, for example, the empty layout is
							// hidden, the list is shown and the footer gets 20 pixels of bottom
							// padding.
							mSearchEmptyLayout
									.setVisibility((queryResults != null && !queryResults
											.isEmpty()) ? View.GONE
											: View.VISIBLE);
							mSearchUpshotAdapter.setSearchUpshot(
									(String) cookie, queryResults);
							if (queryResults != null && !queryResults.isEmpty()) {
								mFooterView.setVisibility(View.VISIBLE);
								mFooterView.setPadding(0, 0, 0, 20);
								mSearchListLayout.setVisibility(View.VISIBLE);
							} else {
								mFooterView.setVisibility(View.GONE);
								mFooterView.setPadding(0, -mFooterView
										.getHeight(), 0, 0);
								mSearchListLayout.setVisibility(View.GONE);
							}
							removeMessages(token);
						}
						break;
					}
				}
			}
		};
	}

	@Override
	protected void setListeners() {
		mCancleBtn.setOnClickListener(this);
		mSearchMsgBtn.setOnClickListener(this);
		mSearchFootBtn.setOnClickListener(this);
		// Tapping the footer row opens message search on top and keeps this page on the back
		// stack. The footer's button, by contrast, also finishes this page.
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UniverseSearchActivity.this,
						MsgSearchActivity.class);
				intent.putExtra("search_key", mSearchEdit.getText().toString());
				UniverseSearchActivity.this.startActivity(intent);
				UniverseSearchActivity.this.overridePendingTransition(
						R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		mSearchBgLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyBoard(UniverseSearchActivity.this);
				// The background closes the page only when nothing has been typed; with text in
				// the box it just dismisses the keyboard.
				if (TextUtils.isEmpty(mSearchEdit.getText())) {
					UniverseSearchActivity.this.finish();
					UniverseSearchActivity.this.overridePendingTransition(
							R.anim.alpha_in, R.anim.alpha_out);
				}
			}
		});
		mSearchListLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyBoard(UniverseSearchActivity.this);
			}
		});
		mSearchListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so the list still scrolls and its
				// items still receive clicks.
				Utils.hideKeyBoard(UniverseSearchActivity.this);
				return false;
			}
		});
		mCancleBtn.setOnClickListener(this);
		mSearchMsgBtn.setOnClickListener(this);
		mSearchFootBtn.setOnClickListener(this);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UniverseSearchActivity.this,
						MsgSearchActivity.class);
				intent.putExtra("search_key", mSearchEdit.getText().toString());
				UniverseSearchActivity.this.startActivity(intent);
				UniverseSearchActivity.this.overridePendingTransition(
						R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		mSearchListLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyBoard(UniverseSearchActivity.this);
			}
		});
		mSearchListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.hideKeyBoard(UniverseSearchActivity.this);
				return false;
			}
		});
		mSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Cancelling here stops a search for the previous text from firing mid-typing. For
				// example, typing a then b quickly cancels the timer set for a, so only ab is
				// searched after the pause.
				if (mSearchIntervalTime != null) {
					mSearchIntervalTime.cancel();
					mSearchIntervalTime = null;
				}
				// Old results are cleared at once so stale hits never sit next to the changed
				// text.
				mSearchUpshotAdapter.setSearchUpshot(null, null);
				mFooterView.setVisibility(View.GONE);
				mFooterView.setPadding(0, -mFooterView.getHeight(), 0, 0);
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// 增加定时器,间隔一段时间后搜索
				mSearchIntervalTime = new Timer();
				mSearchIntervalTime.schedule(new TimerTask() {
					@Override
					public void run() {
						// A TimerTask runs on the Timer's own thread, so the search and its view
						// changes are posted through mHandler instead of running there.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Searches, and the results below, are applied only while the
								// cancel button is not GONE and the screen is not destroyed.
								if (mUniversalSearcher != null && mCancleBtn.getVisibility() != View.GONE) {
									searchByInput(s.toString());
								}
							}
						});
					}

					private void searchByInput(String inputed) {
						// Locale.ENGLISH keeps lower-casing independent of the device locale, so "
						// Zhang " becomes "zhang". Input made only of spaces trims to empty and
						// resets the screen instead of querying.
						String keyword = inputed.trim().toLowerCase(
								Locale.ENGLISH);
						if (keyword.length() == 0) {
							mSearchUpshotAdapter.setSearchUpshot(null, null);
							mSearchListLayout.setVisibility(View.GONE);
							mSearchEmptyLayout.setVisibility(View.GONE);
							mSearchBgLayout.setBackgroundDrawable(null);
						} else {
							int token = 15;
							mUniversalSearcher.startQuery(token, keyword);
						}
					}
				}, JeApplication.SEARCH_INTERVAL_TIME);
			}
		});
		mSearchListView
				.setOnItemClickListener(mSessionQueryItemClickListener);
		// Passing null removes any long-press handler, so long presses on results do nothing.
		mSearchListView.setOnItemLongClickListener(null);
	}

	@Override
	protected void initOnService() {

	}

	@Override
	protected void initActionBar() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel stops the token-15 query and clears results before finishing, so a late
		// completion has nothing visible to update.
		case R.id.cancel_btn:
			MobclickAgent.onEvent(UniverseSearchActivity.this,
					"search_cancel_btn");
			mSearchListLayout.setVisibility(View.GONE);
			mUniversalSearcher
					.cancelOperation(15);
			mSearchUpshotAdapter.setSearchUpshot(null, null);
			Utils.hideKeyBoard(UniverseSearchActivity.this);
			UniverseSearchActivity.this.finish();
			UniverseSearchActivity.this.overridePendingTransition(
					R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.search_msg_btn:
		// Both buttons pass the current text to message search under the key search_key and finish
		// this page, unlike a tap on the footer row.
		case R.id.search_foot_btn:
			Intent intent = new Intent(this, MsgSearchActivity.class);
			intent.putExtra("search_key", mSearchEdit.getText().toString());
			this.startActivity(intent);
			UniverseSearchActivity.this.finish();
			UniverseSearchActivity.this.overridePendingTransition(
					R.anim.alpha_in, R.anim.alpha_out);
			break;
		default:
			break;
		}

	}

	private AdapterView.OnItemClickListener mSessionQueryItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer was added without data, so tapping it returns null here and the null
			// check ignores it. Upshot types other than 1, 2, 4 and 7 also do nothing.
			SearchUpshot result = (SearchUpshot) parent
					.getItemAtPosition(position);
			if (result != null) {
				if (result.getUpshotType() == 2) {
					Intent intent = new Intent(UniverseSearchActivity.this,
							PersonalVcardActivity.class);
					intent.putExtra("jid", result.getJid());
					intent.putExtra("phonenum",
							result.getUpshotString());
					UniverseSearchActivity.this.startActivity(intent);
				} else if (result.getUpshotType() == 1) {
					Intent intent = null;
					try {
						// Comparing bare addresses ignores any resource part, so the user's own
						// entry opens their own name card instead of an office card. A
						// RemoteException from the service ends the tap without opening anything.
						if (StringUtils.parseBareAddress(result.getJid())
								.equals(StringUtils.parseBareAddress(mCoreService
										.getXmppConnection().getXmppUser()))) {
							intent = new Intent(UniverseSearchActivity.this,
									MyNameCardActivity.class);
						} else {
							intent = new Intent(UniverseSearchActivity.this,
									OfficeVcardActivity.class);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						return;
					}
					intent.putExtra("jid", result.getJid());
					UniverseSearchActivity.this.startActivity(intent);
				}else if (result.getUpshotType() == 7){
					// Entries whose bare address contains the customer-service address open a
					// dedicated card; other type-7 entries go straight to chat.
					if(StringUtils.parseBareAddress(result.getJid()).contains("customerservice@jepublic")){
						Intent intent = new Intent(UniverseSearchActivity.this,
								AXinVcardActivity.class);
						intent.putExtra("jid", result.getJid());
						UniverseSearchActivity.this.startActivity(intent);
					}else{
						Utils.startChat(UniverseSearchActivity.this,
								ChatActivity.class, result.getJid(),
								result.getName(), 4);
					}
				} else if (result.getUpshotType() == 4) {
					Utils.startChat(UniverseSearchActivity.this, ChatActivity.class,
							result.getJid(), result.getName(),
							2);
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBinded) {
			// Detach our existing connection.
			unbindService(mServiceConnection);
			mBinded = false;
		}
		// Nulling the searcher after cancelling its query makes any timer callback still queued
		// skip the search.
		if (mUniversalSearcher != null) {
			mUniversalSearcher
					.cancelOperation(15);
			mUniversalSearcher = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// Back is consumed here so the page closes with the same fade as the cancel button instead
		// of the default transition.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UniverseSearchActivity.this.finish();
			UniverseSearchActivity.this.overridePendingTransition(
					R.anim.alpha_in, R.anim.alpha_out);
			isHandled = true;
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}

	private final class MyServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If the service reports it has not started, the user is sent to the welcome screen
			// and views are never built. A RemoteException from isStarted is only logged, and
			// setup continues.
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				if (!mCoreService.isStarted()) {
					startActivity(new Intent(UniverseSearchActivity.this,
							WelcomeActivity.class));
					UniverseSearchActivity.this.finish();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			initViews();
			setListeners();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	}

	/**
	 * Required by WeakHandler.IHandler; messages delivered here are ignored, since mHandler is
	 * only used to post runnables.
	 */
	@Override
	public void handleMessage(Message msg) {

	}
}
