/*
 * Searches contacts by typed text and lists the results for sharing. onCreate binds to the core
 * service and reads an optional contact list from the intent. Views and listeners are built only
 * when the service reports it is started; otherwise the user goes to the welcome screen and the
 * activity finishes. Each edit cancels the pending search and clears the list, then a Timer waits
 * SEARCH_INTERVAL_TIME before posting the query to the main thread, so only the last of a burst of
 * keystrokes runs. Results for token 152 come back through the searcher's onQueryComplete and fill
 * the adapter.
 */
package com.renlelia.qixin.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.search.UniversalSearcher;
import com.renlelia.qixin.service.ContactPerson;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.ShareSearchAdapter;
import com.renlelia.qixin.ui.widget.ClearEditText;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 联系人搜索
 * 
 */
public class ShareSearchActivity extends JeActivity implements View.OnClickListener{

    private static final String TAG = ShareSearchActivity.class.getSimpleName();
    // 查询的ListView
    private ListView mSearchListView;// listview
    // listview没有任何内容时的提示空View
    private TextView mQueryResultEmptyView;// 查询结果为空时的view提示信息
    private RelativeLayout mSearchListLayout;// 用户搜索的listlayout
    private ClearEditText mSearchEdit;// 用户输入的搜索框监听
    private Button mCancleBtn;// 取消搜索按钮
    private ShareSearchAdapter mSearchAdapter = null;// 自定义的adapter

    // 搜索计时器
    private Timer mSearchIntervalTime = new Timer();
    /**
     * Built in initViews with the service binder. Its completion callback fills the list.
     */
    private UniversalSearcher mUniversalSearcher;

    private static final Intent CORE_SERVICE_INTENT = new Intent();
    private ICoreService mCoreService;
    static {
        CORE_SERVICE_INTENT.setComponent(
                new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }

    private final ServiceConnection mServiceConnection = new MyServiceConnection();

    private boolean mBinded = false;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler();
    /**
     * Stays null when the intent has no extras. It becomes an empty list when extras exist but
     * lack queryPersonList.
     */
    private ArrayList<ContactPerson> mQueryPersonList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_search);

        // BIND_ADJUST_WITH_ACTIVITY is used without BIND_AUTO_CREATE, so this bind does not create
        // the service. The connection callback arrives only once the service is running.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mQueryPersonList = getIntent().getParcelableArrayListExtra("queryPersonList");
            if(mQueryPersonList==null){
                mQueryPersonList = new ArrayList<ContactPerson>();
            }
        }
    }

    @Override
    protected void initViews() {

        mCancleBtn = (Button) getViewById(R.id.cancel_btn);
        mCancleBtn.setOnClickListener(this);

        mSearchListView = (ListView) getViewById(R.id.search_list);
        mQueryResultEmptyView = (TextView) getViewById(R.id.search_empty);

        // The adapter takes mCoreService, which is assigned before the connection callback calls
        // initViews.
        mSearchAdapter = new ShareSearchAdapter(this, mCoreService,mQueryPersonList);
        mSearchListView.setAdapter(mSearchAdapter);

        mSearchListLayout = (RelativeLayout) getViewById(R.id.search_list_layout);
        mSearchEdit = (ClearEditText) getViewById(R.id.search_edit);
        mSearchListLayout.setVisibility(View.VISIBLE);// 搜索View

        mUniversalSearcher = new UniversalSearcher(this, getContentResolver(), mCoreService) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Object results) {
                super.onQueryComplete(token, cookie, results);
           
                // A null result is ignored and the list keeps its current contents.
                if(null==results)
                    return;
                switch(token){
                    case 152:
                        // Results that arrive after the cancel button is gone are dropped.
                        if(mCancleBtn.getVisibility()==View.GONE){
                            return;
                        }
                        List<SearchUpshot> queryResults = (List<SearchUpshot>) results;
                        // 如果查询结果的listview结果为空
                        mQueryResultEmptyView.setVisibility((queryResults == null || queryResults.isEmpty()) ? View.VISIBLE : View.GONE);
                        // The cookie is the query string passed to startQuery, handed to the
                        // adapter together with the rows.
                        mSearchAdapter.setSearchUpshot((String) cookie, queryResults);
                        // Clears any messages still queued under this token once its result is
                        // shown.
                        removeMessages(token);
                    break;
                    default:
                        break;
                }
            };
        };
    }

    @Override
    protected void setListeners() {
        mSearchListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyBoard(ShareSearchActivity.this);
            }
        });
        mSearchListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyBoard(ShareSearchActivity.this);
                // Returning false lets the list still handle the touch for scrolling and item
                // clicks after the keyboard is hidden.
                return false;
            }
        });

        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }

        });

        // seachEdit监听字符改变
         mSearchEdit.addTextChangedListener(new TextWatcher() {
             @Override
             public void onTextChanged(CharSequence s, int start, int before, int count) {
             }

             @Override
             public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                 // Cancelling the pending timer stops a search for text that is about to change.
                 if (mSearchIntervalTime != null) {
                     mSearchIntervalTime.cancel();
                     mSearchIntervalTime = null;
                 }
                 // 改变后，清空之前的搜索
                 mSearchAdapter.setSearchUpshot(null, null);// 清空item数据

                 // The empty view serves as the searching notice until the timer fires.
                 mQueryResultEmptyView.setText(getResources().getString(R.string.searching));// 准备搜索的提示字段
                 // 设置提示信息搜索中
                 mQueryResultEmptyView.setVisibility(View.VISIBLE);
             }

             @Override
             public void afterTextChanged(final Editable s) {
                 // A fresh timer is scheduled after every edit. For example, typing a then b
                 // quickly cancels the timer set after a in beforeTextChanged, so only the one set
                 // after b fires and searches ab.
                 mSearchIntervalTime = new Timer();
                 mSearchIntervalTime.schedule(new TimerTask() {
                     @Override
                     public void run() {
                         // The TimerTask runs on the Timer's own thread, so the work is posted to
                         // mHandler to reach the main thread.
                         mHandler.post(new Runnable() {
                             @Override
                             public void run() {
                                 mQueryResultEmptyView.setVisibility(View.GONE);
                                 // The text is switched back to the no-contact message while
                                 // hidden, ready for onQueryComplete to show it if a search finds
                                 // nothing.
                                 mQueryResultEmptyView.setText(getResources().getString(R.string.search_contact_empty));
                                 if(mCancleBtn.getVisibility()==View.GONE){
                                     return;
                                 }
                                 // 开始查询搜索
                                 searchByInput(s.toString());

                             }

                             private void searchByInput(String inputed) {

                                 // Whitespace-only input clears the list instead of querying.
                                 // Other input is searched untrimmed under token 152.
                                 if (inputed.trim().toLowerCase(Locale.ENGLISH).length() == 0) {
                                     mSearchAdapter.setSearchUpshot(null, null);// 清空item数据
                                 } else {
                                     mUniversalSearcher.startQuery(152, s.toString());
                                 }

                             }
                         });
                     }
                 }, JeApplication.SEARCH_INTERVAL_TIME);

             }
         });
    }

    @Override
    protected void initActionBar() {

    }

    @Override
    protected void initOnService() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 点击取消按钮
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {// 取消按钮
            case R.id.cancel_btn:
                mUniversalSearcher.cancelOperation(150);
                mSearchAdapter.setSearchUpshot(null, null);// 清空item数据
                finish();
                // Called right after finish so the fade applies to leaving this screen.
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);// 点击取消，退出动画
                break;

            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mBinded){
            unbindService(mServiceConnection);
            mBinded = false;
        }
        if(mUniversalSearcher!=null){
            mUniversalSearcher.cancelOperation(150);
        }
        // Cancelling the timer keeps a pending search from posting after the screen is gone.
        if (mSearchIntervalTime != null) {
            mSearchIntervalTime.cancel();
            mSearchIntervalTime = null;
        }
        // A null token removes every callback and message, including a search runnable the timer
        // has already posted.
        mHandler.removeCallbacksAndMessages(null);
    }

    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // If the service is not started, the user is sent to the welcome screen and this
                // activity finishes without building views.
                if (!mCoreService.isStarted()) {
                    startActivity(new Intent(ShareSearchActivity.this, WelcomeActivity.class));
                    finish();
                    return;
                }
            } catch (RemoteException e) {
                // If the check throws RemoteException, it is only logged and setup continues.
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
