/*
 * Shows the files exchanged with one peer, whose id arrives in the "participant" intent extra.
 * Creating the activity only binds to the core service. The connection callback then checks that
 * the service is started and runs initOnService, which asks the service to fetch the file list and
 * starts a loader over the local offline-files table. Loader results feed a FileListAdapter, which
 * is created on the first result and is handed the service handle. Every later step needs
 * mCoreService, so nothing runs until the bind completes. Destroying the activity unbinds and
 * tears down the loader.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.FileListAdapter;
import com.renlelia.qixin.ui.pulltorefresh.PullToRefreshBase;
import com.renlelia.qixin.ui.pulltorefresh.PullToRefreshListView;
import com.renlelia.qixin.utils.PrefUtils;
import com.umeng.analytics.MobclickAgent;

public class FileExchangeActivity extends SherlockFragmentActivity {
    private static final String TAG = FileExchangeActivity.class.getSimpleName();

    /**
     * Identifies this loader within the activity's LoaderManager; initLoader and destroyLoader
     * must use the same value.
     */
    private static final int FILE_EXCHANGE_LOADER_ID = 0x3131;
    /**
     * Columns read from the offline-files table; the same array is also passed to FileListAdapter.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "oid",
            "fileid",
            "filename",
            "filepath",
            "fileaddr",
            "filesize",
            "progress",
            "timestamp",
            "status",
            "islocal",
            "iserror",
            "transfer_size",
            "download_url",
            "peer",
            "senderId",
            "senderName",
            };

    /**
     * Explicit intent naming the service by package and class, built once in the static block and
     * shared by every instance.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    private final ServiceConnection mServConn = new MyServiceConnection();
    
    /**
     * Assigned only in onServiceConnected and null before that, which is why all code using it is
     * reached through initOnService.
     */
    private ICoreService mCoreService;
    /**
     * Holds the bindService result so that onDestroy unbinds only after a successful bind.
     */
    private boolean mBinded = false;
    private PullToRefreshListView mFileListView;
    private FileListAdapter mFileListAdapter;
    private Cursor mCursor;
    private TextView mTitleText;
    private TextView mSubject;
    private TextView mChineseName;
    private TextView mEngName;
    /**
     * Peer whose files are listed; it is an empty string when the extra is missing, and it serves
     * as both the loader's selection argument and the service's transfer key.
     */
    private String mParticipant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_exchange);
        // Binding is asynchronous, so the rest of setup waits for MyServiceConnection.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, 128);
    }

    /**
     * Builds a custom action bar from the "ch_name" and "eng_name" extras; its back tab logs an
     * analytics event and closes the activity.
     */
    private void buileActionBar(){
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout7,null);
        mChineseName = (TextView) headView.findViewById(R.id.ch_name);
        mEngName = (TextView) headView.findViewById(R.id.eng_name);
        mTitleText = (TextView) headView.findViewById(R.id.participant_status);
        mSubject = (TextView) headView.findViewById(R.id.group_name);

        mTitleText.setText(R.string.title_files_exchange);
        mChineseName.setText(getIntent().getStringExtra("ch_name"));
        // A null or empty English name is shown as blank text.
        mEngName.setText(TextUtils.isEmpty(getIntent().getStringExtra("eng_name")) ? "" : getIntent().getStringExtra("eng_name"));

        headView.findViewById(R.id.tab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(FileExchangeActivity.this, "tab_back_FileExchange");
                finish();
            }
        });
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(headView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Runs once the service is connected and started. mParticipant must be set before the loader
     * is created, because it is the selection argument. mFileListView must be assigned before
     * initLoader, because onLoadFinished attaches the adapter to it.
     */
    private void initOnService() {
        buileActionBar();
        mParticipant = getIntent().getStringExtra("participant");
        // Normalizing null here keeps the contains() call in GetOfflineFilesTask from throwing
        // NullPointerException.
        if (TextUtils.isEmpty(mParticipant))
        {
            mParticipant = "";
        }
        /**
         * 取xml的头部。
         */
        buileActionBar();

        // Saved timestamp of the last received message, used as the start point for the first
        // request.
        final String lastRecvMsgTime = PrefUtils.getLastRevMsgStampFromPreferece(this);
        /**
         * 通过aidl去向服务器请求文件列表。
         */
        new GetOfflineFilesTask(lastRecvMsgTime).execute();

        mFileListView = (PullToRefreshListView) findViewById(R.id.file_exchange_list);

        /**
         * 下拉刷新的监听.
         */
        mFileListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Once an adapter exists, a refresh continues from its last timestamp; before the
                // first load finishes, it falls back to the saved one.
                new GetOfflineFilesTask(mFileListAdapter != null
                        ? mFileListAdapter.getLastTimeStamp() : lastRecvMsgTime).execute();
            }
        });

        /**
         * 本地离线文件数据的刷新。
         */
        getSupportLoaderManager().initLoader(FILE_EXCHANGE_LOADER_ID, null,
                mLoaderCallback);

    }

    /**
     * Queries rows whose peer equals mParticipant, oldest first. The adapter is built on the first
     * result and reused for later ones; a reset detaches the cursor.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
            String selection = "peer=?";
            String[] selectionArgs = new String[] {mParticipant};
            String sortOrder = "timestamp ASC";

            return new CursorLoader(FileExchangeActivity.this,
                    UserDataMeta.OfflineFilesTable.CONTENT_URI, PROJECTION,
                    selection, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
            mCursor = c;
            // The adapter is created once, with whatever mCoreService holds at that moment.
            if (mFileListAdapter == null) {
                mFileListAdapter = new FileListAdapter(FileExchangeActivity.this,
                        mCursor, PROJECTION, mParticipant, mCoreService);
                mFileListView.setAdapter(mFileListAdapter);
            }
            mFileListAdapter.swapCursor(mCursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (mFileListAdapter != null) {
                mFileListAdapter.swapCursor(null);
            }
        }
    };

    /**
     * Refuses a file through the service's transfer object for the current peer. It needs a bound
     * service, and remote failures are printed, not rethrown.
     */
    public void refuseofflineFile(OfflineFile offlineFile) {
        try {
            mCoreService.getOfflineTransferManager().getTransfer(mParticipant).refuseOffineFile(offlineFile);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a request only while the XMPP connection is up. Peers whose id contains "jeconference"
     * get a shared-file request with no timestamp; all others get an offline-files request
     * starting from lastTimeStamp. The task's result is always null.
     */
    private class GetOfflineFilesTask extends AsyncTask<Void, Void, Integer> {
        private String lastTimeStamp;

        public GetOfflineFilesTask(String lastTimeStamp) {
            this.lastTimeStamp = lastTimeStamp;
        }
        @Override
        protected Integer doInBackground(Void... arg0) {
            try {
                if (mCoreService.getXmppConnection().isConnected()) {
                	if(mParticipant.contains("jeconference")){
                		mCoreService.getOfflineTransferManager().getSharedFile(mCoreService.getSessionManager(), mParticipant);
                	}
                    else{
                    	mCoreService.getOfflineTransferManager().getOfflineFiles(mCoreService.getSessionManager(), mParticipant, lastTimeStamp, 2);
                     }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs even when no request was sent or a RemoteException occurred, so the refresh
            // indicator always stops.
            mFileListView.onRefreshComplete();
        }
    };
    private final class MyServiceConnection implements ServiceConnection {
        public MyServiceConnection() {
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // If the service is not started, the user is sent to the welcome screen and
                // initOnService is skipped. If the isStarted call itself fails, setup still
                // proceeds.
                if (!mCoreService.isStarted()) {
                    // 在服务没有开启的情况下需要强制用户执行登录，然后开启服务
                    startActivity(new Intent(FileExchangeActivity.this, WelcomeActivity.class));
                    finish();
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            initOnService();
        }
        /**
         * Disconnection is ignored; mCoreService keeps the last proxy.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    
    /**
     * Pairs with onPause to mark the analytics session for this screen.
     */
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
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared after unbinding, so a second pass cannot unbind again.
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
        // Removes the loader and its cursor; this runs whether or not the bind had succeeded.
        getSupportLoaderManager().destroyLoader(FILE_EXCHANGE_LOADER_ID);
    }

}
