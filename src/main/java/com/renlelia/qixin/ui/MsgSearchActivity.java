/*
 * Runs a message search for a key passed in the launching intent, lists the results and opens the
 * matching chat when one is tapped. onCreate only shows a progress dialog and binds to the core
 * service. Views and listeners are built in onServiceConnected, because the result adapter and the
 * searcher both take the bound service handle. The initial query and every later typed query use
 * token 48, and their results come back through the searcher's onQueryComplete. Typing restarts a
 * Timer-based delay whose task posts its work to mHandler.
 */
package com.renlelia.qixin.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.SearchUpshotAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.widget.ClearEditText;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.WeakHandler;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MsgSearchActivity extends JeActivity implements View.OnClickListener, WeakHandler.IHandler {
    private static final String TAG = MsgSearchActivity.class.getSimpleName();
    /**
     * Explicit component, so bindService targets the core service by package and class name.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }

    private Button mCancleBtn;
    private ClearEditText mSearchEdit;
    private SearchUpshotAdapter mSearchUpshotAdapter = null;
    private String mSearchKey;
    private UniversalSearcher mUniversalSearcher;
    private ListView mSearchListView;
    private Dialog mProgressDialog;
    private RelativeLayout mSearchEmptyLayout;
    private  RelativeLayout mSearchListLayout;
    /**
     * Debounce timer: beforeTextChanged cancels it and afterTextChanged creates a fresh one, so
     * only the last edit within SEARCH_INTERVAL_TIME runs a query.
     */
    private Timer mSearchIntervalTime = new Timer();

    private ICoreService mCoreService;
    private final ServiceConnection mServiceConnection = new MyServiceConnection();
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a connection that was
     * actually made.
     */
    private boolean mBinded = false;

    private WeakHandler mHandler = new WeakHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_search);
        // The dialog stays up until the first query completes, since onQueryComplete is what
        // dismisses it.
        mProgressDialog = DialogUtils.showDoingDialog(this, getResources().getString(R.string.tip),
                getResources().getString(R.string.searching_message));
        // initViews calls length() on this value, so the activity must be started with a
        // "search_key" extra.
        mSearchKey = getIntent().getStringExtra("search_key");
        // BIND_ADJUST_WITH_ACTIVITY ties the service's importance to this activity; no views are
        // built here, only after the connection arrives.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    protected void initViews() {
        mCancleBtn = (Button) getViewById(R.id.cancel_btn);
        mSearchListView = (ListView) getViewById(R.id.search_listview);
        mSearchEmptyLayout = (RelativeLayout) getViewById(R.id.search_empty_layout);
        mSearchUpshotAdapter = new SearchUpshotAdapter(this, mCoreService);
        mSearchListView.setAdapter(mSearchUpshotAdapter);
        mSearchListLayout = (RelativeLayout) getViewById(R.id.search_list_layout);
        mSearchEdit = (ClearEditText) getViewById(R.id.search_edit);
        // setText runs before setListeners adds the TextWatcher, so prefilling the key does not
        // start a second, delayed search.
        mSearchEdit.setText(mSearchKey);
        // Puts the cursor after the prefilled key.
        mSearchEdit.setSelection(mSearchKey.length());
        mSearchListView.setAdapter(mSearchUpshotAdapter);

        mUniversalSearcher = new UniversalSearcher(this, getContentResolver(), mCoreService) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Object result) {
                // Any completed query dismisses the progress dialog, but only results for token 48
                // are shown.
                super.onQueryComplete(token, cookie, result);
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                if(result!=null) {
                    switch (token) {
                        case 48:
                            // Results are applied only while the cancel button is not GONE, the
                            // same validity check the delayed search makes before querying.
                            if (mCancleBtn.getVisibility() != View.GONE) {
                                List<SearchUpshot> searchUpshots = (List<SearchUpshot>) result;
                                // An empty list shows the empty layout and hides the list layout;
                                // a non-empty list does the reverse.
                                mSearchEmptyLayout.setVisibility(searchUpshots == null || searchUpshots.isEmpty() ? View.VISIBLE
                                        : View.GONE);
                                mSearchListLayout.setVisibility(searchUpshots == null || searchUpshots.isEmpty() ? View.GONE : View.VISIBLE);
                                // The cookie, cast to String, is passed to the adapter together
                                // with the results.
                                mSearchUpshotAdapter.setSearchUpshot((String) cookie, searchUpshots);
                                removeMessages(token);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }


        };
        // Initial search with the intent's key; onClick and onDestroy cancel the same token 48.
        mUniversalSearcher.startQuery(48, mSearchKey);
    }


    @Override
    protected void setListeners() {
        mCancleBtn.setOnClickListener(this);
        // Tapping the list area or touching the list hides the keyboard.
        mSearchListLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideKeyBoard(MsgSearchActivity.this);
            }
        });
        mSearchListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyBoard(MsgSearchActivity.this);
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // receives item clicks.
                return false;
            }
        });
        mSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cancels the pending delayed search, so an earlier edit never queries after a
                // newer one, and clears the shown results at once.
                if (mSearchIntervalTime != null) {
                    mSearchIntervalTime.cancel();
                    mSearchIntervalTime = null;
                }
                mSearchUpshotAdapter.setSearchUpshot(null, null);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The task runs on the timer's own thread, so it posts to mHandler instead of
                // touching views directly.
                mSearchIntervalTime = new Timer();
                mSearchIntervalTime.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 判断本次搜索是否还有效
                                if (mCancleBtn.getVisibility() != View.GONE) {
                                    searchByInput(s.toString());
                                }
                            }

                            private void searchByInput(String inputed) {
                                // Empty or whitespace-only input clears and hides the results
                                // instead of querying; for example "  " trims to length 0.
                                if (inputed.trim().toLowerCase(Locale.ENGLISH).length() == 0) {
                                    mSearchUpshotAdapter.setSearchUpshot(null, null);
                                    mSearchListLayout.setVisibility(View.GONE);
                                } else if (mUniversalSearcher != null) {
                                    mUniversalSearcher.startQuery(48, s.toString());
                                }
                            }
                        });
                    }
                }, JeApplication.SEARCH_INTERVAL_TIME);
            }
        });

        mSearchListView.setOnItemClickListener(mSessionQueryItemClickListener);
        // Long clicks on results are switched off.
        mSearchListView.setOnItemLongClickListener(null);

    }

    @Override
    protected void initOnService() {
    }

    @Override
    protected void initActionBar() {
    }

    private AdapterView.OnItemClickListener mSessionQueryItemClickListener = new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SearchUpshot searchUpshot = (SearchUpshot) parent.getItemAtPosition(position);
            if (searchUpshot != null && searchUpshot.getJid() != null) {
                Log.d(TAG, "onItemClick() called with: " + searchUpshot.getUpshotType() + " " + searchUpshot.getJid());
                if (searchUpshot.getJid().contains("conference")) {
                    startChat(searchUpshot.getJid(), searchUpshot.getMessageId(), searchUpshot.getName(), 2);
                } else if (searchUpshot.getJid().contains("customerservice@jepublic")
                        || searchUpshot.getJid().contains("@jepublic")) {
                    startChat(searchUpshot.getJid(), searchUpshot.getMessageId(), searchUpshot.getName(), 4);
                } else if ((searchUpshot.getJid()).equals("system_message")) {
                    startChat(searchUpshot.getJid(), searchUpshot.getMessageId(), searchUpshot.getName(), 1);
                } else {
                    if (searchUpshot.getJid().contains("@")) {
                        startChat(searchUpshot.getJid(), searchUpshot.getMessageId(), searchUpshot.getName(), 1);
                    } else {
                        startChat(searchUpshot.getJid(), searchUpshot.getMessageId(), searchUpshot.getName(), 32);
                    }

                }

            }


        }
    };

    /**
     * Opens ChatActivity with an xmpp URI built from the participant, plus the message id, chat
     * type and display name as extras.
     */
    private void startChat(String participant, String messageId, String name, int chatType) {
        Intent sessionQueryIntent = new Intent(MsgSearchActivity.this, ChatActivity.class);
        sessionQueryIntent.setData(Contact.makeXmppUri(participant));
        sessionQueryIntent.putExtra("message_id", messageId);
        sessionQueryIntent.putExtra("chat_type", chatType);
        sessionQueryIntent.putExtra("participant_name", name);

        startActivity(sessionQueryIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                // Hides the list, cancels any pending token-48 query and clears the adapter before
                // finishing. overridePendingTransition must follow finish to replace the exit
                // animation with a fade.
                mSearchListLayout.setVisibility(View.GONE);
                mUniversalSearcher.cancelOperation(48);
                mSearchUpshotAdapter.setSearchUpshot(null, null);
                finish();
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBinded) {
            // Unbinds only if the earlier bind succeeded, then clears the flag so it is never
            // unbound twice.
            unbindService(mServiceConnection);
            mBinded = false;
        }

        if (mUniversalSearcher != null) {
            // Cancels any outstanding query so a late result is not delivered to a destroyed
            // activity.
            mUniversalSearcher.cancelOperation(48);
            mUniversalSearcher = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {

    }

    private final class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the service reports it is not started, the user is sent to WelcomeActivity and
            // this activity finishes without building views. If isStarted throws RemoteException,
            // the exception is printed and the views are built anyway.
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                if (!mCoreService.isStarted()) {
                    MsgSearchActivity.this.startActivity(new Intent(MsgSearchActivity.this, WelcomeActivity.class));
                    MsgSearchActivity.this.finish();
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
}
