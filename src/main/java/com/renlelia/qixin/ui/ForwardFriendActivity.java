/*
 * Shows the recent chat sessions in a list so one can be picked as a forward target. onCreate
 * binds to the core service. Once connected, the connection fetches the contact and vcard managers
 * and then builds the action bar and the list, whose loader queries the sessions table and feeds
 * cursors to the ForwardAdapter. The action bar offers back, which finishes, and search, which
 * opens the universal search screen. onDestroy tears down the loader and unbinds if the bind
 * succeeded.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.ui.adapter.ForwardAdapter;
import com.renlelia.qixin.utils.WeakHandler;

public class ForwardFriendActivity extends JeActivity implements View.OnClickListener, WeakHandler.IHandler {

    /**
     * Loader id used by both initLoader and destroyLoader. The two calls must use the same value.
     */
    private static final int SESSION_LOADER_ID = 43652;
    private ListView mSessionView;
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    /**
     * The last column is a subquery that yields the matching chat room jid as existroom, or NULL
     * when the session's participant has no room. The selection in onCreateLoader filters on it.
     */
    private static final String[] PROJECTION = new String[] {
        "_id", "participant_name",
        "lastmessage", "participant",
        "timestamp", "unread",
        "lastmessage_owner", "send_state",
        "mimetype", 
        "(select chatRooms.jid from chatRooms where chatRooms.jid=sessions.participant) as existroom"
    };
    protected ICoreService mCoreService;
    protected IContactManager mContactManager;
    protected IVcardManager mVcardManager;

    private View mHeadView;

    private View mSearchLayout;

    private TextView mHeadTitleText;
    private Context mContext;

    private ForwardAdapter mForwardAdapter;
    static {
        // Explicit component, so the bind targets the core service in the app package.
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }

    private final ServiceConnection mServiceConnection = new CoreServiceConnection();

    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a real binding. Unbinding a
     * connection that was never bound throws IllegalArgumentException.
     */
    private boolean mBinded = false;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.fragment_recently);
        // BIND_AUTO_CREATE starts the service if it is not running. The views are built in the
        // connection callback, not here.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void initViews() {
        mForwardAdapter = new ForwardAdapter(this);
        mSessionView = (ListView) getViewById(R.id.fragment_recently);
        mSessionView.setOnItemClickListener(mSessionItemClickListener);
        mSessionView.setAdapter(mForwardAdapter);
        // Starts the session loader or reconnects to it. Results arrive in mSessionLoaderCallback,
        // which swaps them into the adapter.
        getSupportLoaderManager().initLoader(SESSION_LOADER_ID, null, mSessionLoaderCallback);
    }

    @Override
    protected void initOnService() {
    }

    @Override
    protected void setListeners() {

    }

    private AdapterView.OnItemClickListener mSessionItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is taken as a Cursor positioned at the clicked row. A null or closed cursor
            // is skipped.
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);
            if(cursor!=null && !cursor.isClosed()) {
                String address = cursor.getString(cursor.getColumnIndex("participant"));
                String name = cursor.getString(cursor.getColumnIndex("participant_name"));

            }
        }
    };

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout4, null);
        actionBar.setCustomView(mHeadView);
        // Shows only the custom view in the action bar.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);

        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        mHeadTitleText.setTextSize(20);
        mHeadTitleText.setText(getResources().getString(R.string.recent_contact));

        mSearchLayout = mHeadView.findViewById(R.id.tab_right_btn);
        mSearchLayout.setVisibility(View.VISIBLE);
        mSearchLayout.setBackgroundResource(R.drawable.tlb_search);
        mSearchLayout.setOnClickListener(this);
        mHeadView.findViewById(R.id.tab_back).setOnClickListener(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(SESSION_LOADER_ID);
        if (mBinded) {
            unbindService(mServiceConnection);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                finish();
                break;
                
            //搜索
            case R.id.tab_right_btn:
                Intent intent = new Intent(ForwardFriendActivity.this, UniverseSearchActivity.class);
                startActivity(intent);
                // Called right after startActivity so the fade applies to this transition.
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
        }
    }
    
    
    class CoreServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            try {
                // If a remote call throws, the exception is only logged and setup continues with
                // the managers left unassigned.
                mCoreService = ICoreService.Stub.asInterface(service);
                mContactManager = mCoreService.getContactManager();
                mVcardManager = mCoreService.getVcardManager();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Both setup steps run here, after the manager fields are assigned.
            initActionBar();
            initViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            
        }
    }
    
    public ICoreService getCoreService() {
        return mCoreService;
    }

    private LoaderManager.LoaderCallbacks<Cursor> mSessionLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {
            // On reset the adapter drops its cursor so it no longer reads the old data.
            mForwardAdapter.changeCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
            // Each finished load replaces the adapter's cursor with the fresh rows.
            mForwardAdapter.changeCursor(data);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Adds a limit parameter of offset 0 and 200 rows to the sessions URI for the provider
            // to apply.
            Uri uri = UserDataMeta.SessionsTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "0,200").build();
            // SQL AND binds tighter than OR. A row passes if it is a non-conference session other
            // than the system and verification entries, or a conference session whose existroom
            // differs from the given value, and the final lastmessage test applies to both
            // branches. A conference session with no room has NULL for existroom, and a comparison
            // with NULL is never true, so it fails the second branch.
            String selection = "(participant not like ? and participant!=? and participant!=? or (participant like ? and (existroom!=?))) and lastmessage!=?";
            
            // The arguments fill the six placeholders left to right. The first and fourth both
            // match any participant containing conference.
            String[] selectionArgs = new String[]{"%conference%", "system_message", "verfication_message","%conference%", "","" };
            // Newest sessions come first.
            String sortOrder = "timestamp DESC";
            CursorLoader cursorLoader = new CursorLoader(ForwardFriendActivity.this,
                    uri, PROJECTION, selection, selectionArgs, sortOrder);
            return cursorLoader;
        }
        
    };
}
