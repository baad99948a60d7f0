/*
 * Searches contacts as the user types and opens the matching vcard, profile or chat screen for a
 * tapped result. The screen binds to the core service in onCreate, and builds its views, adapter
 * and searcher only once that connection arrives and the service reports it has started; otherwise
 * it sends the user to the welcome screen. Each edit cancels the pending delay timer, clears the
 * list and shows the searching text. A fresh timer then waits JeApplication.SEARCH_INTERVAL_TIME
 * before posting the query to the main thread. The query, its results and its cancellation are
 * tied together by the token 150, which both the cancel button and onDestroy cancel.
 */
package com.renlelia.qixin.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.search.UniversalSearcher;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.SearchUpshotAdapter;
import com.renlelia.qixin.ui.widget.ClearEditText;
import com.renlelia.qixin.ui.widget.PinnedHeaderListView2;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Hosts the search screen and handles the cancel button through its own onClick.
 */
public class SearchActivity extends SherlockFragmentActivity implements View.OnClickListener{
	private static final String TAG = SearchActivity.class.getSimpleName();
	/**
	 * Explicit intent naming the core service component, shared by every instance and filled once
	 * in the static block below.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();

	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}

	/** the listview showing the result */
	private PinnedHeaderListView2 mSearchListView;
	/** the result adapter used by the result listview */
	private SearchUpshotAdapter mSearchUpshotAdapter = null;
	
	/** the timer delaying the search until the input pauses */
    private Timer mSearchIntervalTime = new Timer();
    
	/** the empty view to show the query empty */
	private TextView mQueryResultEmptyView;
	
	/** the bound core service */
	private ICoreService mCoreService;
	private final ServiceConnection mServiceConnection = new MyServiceConnection();
	/**
	 * True only when bindService reported success, so onDestroy unbinds only a connection that was
	 * actually made.
	 */
	private boolean mBinded = false;
	
	/** the searcher to search the contact */
	private UniversalSearcher mUniversalSearcher;
	
	private Button mCancleBtn;
	private ClearEditText mSearchEdit;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the timer thread run where views may be touched.
	 */
	@SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// buildView is not called here; it waits for MyServiceConnection, so the view fields, the
		// adapter and the searcher stay null until the service connects.
		mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, 128);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	// opens the vcard, profile or chat for the clicked search result
	private AdapterView.OnItemClickListener mSessionQueryItemClickListener = new AdapterView.OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    // The clicked item is a SearchUpshot whose upshot type picks the screen: 2 opens the
		    // personal vcard, 1 opens either the own profile editor or the office vcard, and any
		    // other value starts a chat.
		    SearchUpshot result = (SearchUpshot)parent.getItemAtPosition(position);		
    	    if(result != null){
		        if(result.getUpshotType() == 2){
		            Intent intent = new Intent(SearchActivity.this, PersonalVcardActivity.class);
		            intent.putExtra("jid", result.getJid());
		            startActivity(intent);
		        } else if(result.getUpshotType() == 1){
		            Intent intent = null;
		            try {
		                // Both addresses are reduced to their bare form before comparing, so a
		                // result "a@host/phone" matches the own user "a@host/desktop" and opens
		                // the profile editor instead of a vcard.
		                if (StringUtils.parseBareAddress(result.getJid()).equals(
		                    StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser())))
                        {
		                    intent = new Intent(SearchActivity.this,EditMyProfileActivity.class);
		                } else {
		                    intent = new Intent(SearchActivity.this, OfficeVcardActivity.class);
		                }
		                
		            } catch (RemoteException e) {
        	            e.printStackTrace();
        	        }
		            
		            intent.putExtra("jid", result.getJid());
                    startActivity(intent);
		        } else{
		            startChat(result.getJid());
		        }
		    }
		}
	};
    private RelativeLayout mSearchListLayout;
    private RelativeLayout mSearchLayout;

	private void buildView() {
        mCancleBtn = (Button) findViewById(R.id.cancel_btn);
        mCancleBtn.setOnClickListener(this);

        mSearchListView = (PinnedHeaderListView2)findViewById(R.id.pinnedListView);
        mQueryResultEmptyView = (TextView) findViewById(R.id.search_empty);
        mSearchUpshotAdapter = new SearchUpshotAdapter(this, mCoreService);
        mSearchListView.setAdapter(mSearchUpshotAdapter);
        
        mSearchListLayout = (RelativeLayout) findViewById(R.id.search_list_layout);
        mSearchLayout = (RelativeLayout) findViewById(R.id.search_bg_layout);

        mSearchListLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Tapping the list area outside the items only dismisses the soft keyboard.
                Utils.hideKeyBoard(SearchActivity.this);
            }
        });
        mSearchListView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyBoard(SearchActivity.this);
                // Returning false lets the list still handle the touch as a scroll or item click
                // after the keyboard is hidden.
                return false;
            }
        });
        
        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
            }
        });

        mSearchEdit = (ClearEditText) findViewById(R.id.search_edit);
        
        // This listener replaces the empty one set just above, so taps go to the upshot-type
        // dispatch.
        mSearchListView.setOnItemClickListener(mSessionQueryItemClickListener);
        mSearchListView.setOnItemLongClickListener(null);
        mSearchListView.setAdapter(mSearchUpshotAdapter);

        
        mSearchListLayout.setVisibility(View.VISIBLE);
        
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, final int start, int count,
                   int after) {
                // Every keystroke cancels the still-pending search so only the last edit in a
                // burst runs a query; a cancelled Timer cannot schedule again, hence the null here
                // and the new Timer in afterTextChanged.
                if (mSearchIntervalTime != null) {
                    mSearchIntervalTime.cancel();
                    mSearchIntervalTime = null;
                }

                // Clearing the adapter before each edit keeps stale results from staying visible
                // while the new query waits.
                mSearchUpshotAdapter.setSearchUpshot(null, null);
                mQueryResultEmptyView.setText(getResources().getString(R.string.searching));
                mQueryResultEmptyView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onTextChanged(CharSequence s, final int start, int before,
                   int count) {
               
            }
            @Override
            public void afterTextChanged(final Editable s) {
                // The delay restarts from zero on every edit, so typing "abc" quickly schedules
                // one query for "abc" rather than three.
                mSearchIntervalTime = new Timer();
                mSearchIntervalTime.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The empty view is hidden and given the no-contact text now, so
                                // onQueryComplete only has to toggle its visibility.
                                mQueryResultEmptyView.setVisibility(View.GONE);
                                mQueryResultEmptyView.setText(getResources().getString(R.string.search_contact_empty));
                                
                                // The search runs only while the cancel button is not GONE;
                                // otherwise the posted run does nothing.
                                if(mCancleBtn.getVisibility() != View.GONE){
                                    searchByInput(s.toString());
                                }
                            }

                            private void searchByInput(String inputed) {
                                // Whitespace-only input counts as empty: "  " trims to length 0
                                // and just clears the list, while "ab " is passed untrimmed to the
                                // searcher.
                                if (inputed.trim().toLowerCase(Locale.ENGLISH).length() == 0) {
                                    // This means that the user didn't enter any
                                    // letter to be searched at.
                                    // reload the adapter and return directly
                                    mSearchUpshotAdapter.setSearchUpshot(null, null);
                                } else {
                                    // 150 is the search query token
                                    mUniversalSearcher.startQuery(150, s.toString());
                                }
                            }
                        });
                    }
                }, JeApplication.SEARCH_INTERVAL_TIME);
            }
        });
        
        /** the searcher delivering the query results */
        mUniversalSearcher = new UniversalSearcher(this, getContentResolver(), mCoreService) {
            
            @Override
            protected void onQueryComplete(int token, Object cookie, Object results) {
                super.onQueryComplete(token, cookie, results);
                // A null result set leaves the list cleared and the empty view hidden, as the
                // timer step left them.
                if (results == null) {
                    return;
                }
                
                switch (token) {
                case 150:
                    if(mCancleBtn.getVisibility() != View.GONE){
                        List<SearchUpshot> queryResults = (List<SearchUpshot>) results;
                        // The empty view shows the no-contact text only when the result list is
                        // null or empty.
                        mQueryResultEmptyView.setVisibility((queryResults == null || queryResults.isEmpty()) ? View.VISIBLE : View.GONE);
                        // The cookie is cast to String and handed to the adapter together with the
                        // results.
                        mSearchUpshotAdapter.setSearchUpshot((String) cookie, queryResults);
                        // removeMessages is the Handler method the searcher inherits; it drops
                        // messages still queued under token 150.
                        removeMessages(token);
                    }
                    break;

                default:
                    break;
                }
            }
        };
	}
	 
	private void startChat(String participant){
		Intent intent = new Intent(SearchActivity.this, ChatActivity.class);
		intent.setData(Contact.makeXmppUri(participant));
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	private final class MyServiceConnection implements ServiceConnection {	    
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
				// If the service is not started, the user goes to the welcome screen and this
				// activity finishes before any view is built; a RemoteException from the check
				// falls through to buildView.
				if(!mCoreService.isStarted()){
					startActivity(new Intent(SearchActivity.this, WelcomeActivity.class));
					SearchActivity.this.finish();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
            buildView();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.cancel_btn:
            MobclickAgent.onEvent(this, "search_cancel_btn");
            // Cancelling token 150 stops an in-flight query so its results are not delivered after
            // finish.
            mUniversalSearcher.cancelOperation(150);

            mSearchUpshotAdapter.setSearchUpshot(null, null);
            finish();
            // Called right after finish so the closing transition uses the alpha_in and alpha_out
            // animations instead of the default one.
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bindService may have failed in onCreate, so unbinding happens only when mBinded says a
        // binding exists.
        if (mBinded) {
            unbindService(mServiceConnection);
            mBinded = false;
        }

        // The searcher is null if the service never connected, since only buildView creates it.
        if(mUniversalSearcher != null){
            mUniversalSearcher.cancelOperation(150); 
        }
    }
}
