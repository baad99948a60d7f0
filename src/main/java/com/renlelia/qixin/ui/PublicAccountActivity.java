/*
 * Builds its views only after the core service connects, since the adapter takes the service
 * binder; initActionBar, initViews and setListeners all run from onServiceConnected, in that
 * order. A CursorLoader then queries the public account table sorted by pinyin, optionally
 * filtered to one company, and hands each cursor to the adapter. A tap moves the shared cursor to
 * the tapped row and opens that account's chat.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.PublicAccountAdapter;
import com.renlelia.qixin.ui.adapter.RecyclerViewCursorAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.utils.Utils;

/**
 * The public accounts (company broadcasts) of one company, extra "tenementId"; without it every
 * stored account is listed. A tap opens the account's chat.
 */
public class PublicAccountActivity extends JeActivity {

    /**
     * Identifies this query in the activity's loader manager; initLoader reuses a running loader
     * with this id instead of starting a new query.
     */
    private static final int PUBLIC_ACCOUNT_LOADER_ID = 43655;
    /** PublicAccountAdapter reads "avatarid", which the table stores as the small icon. */
    private static final String[] PROJECTION = {
            "_id", "jid", "name", "description", "icon_small_url", "ifnull(admins,'') as admins",
            "icon_small_url as avatarid"
    };

    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    private final ServiceConnection mServiceConnection = new MyServiceConnection();
    private boolean mBinded = false;
    /**
     * Null until the service connects, and null again after a disconnect; the adapter was built
     * with the value it had at connect time.
     */
    private ICoreService mCoreService;
    private String mTenementId;
    private PublicAccountAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_account);
        mTenementId = getIntent().getStringExtra("tenementId");
        // BIND_ADJUST_WITH_ACTIVITY does not include BIND_AUTO_CREATE, so the connection, and with
        // it the whole setup of the screen, waits until CoreService has been started elsewhere.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    protected void initActionBar() {
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout6, null);
        ((TextView) headView.findViewById(R.id.titleText)).setText(R.string.top_contact_public);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
        headView.findViewById(R.id.tab_more).setVisibility(View.INVISIBLE);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(headView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        enforceCustomViewMatchActionbar(headView);
    }

    @Override
    protected void initViews() {
        RecyclerView listView = getViewById(R.id.public_account_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // Here mCoreService is the binder just received, because initViews runs only from
        // onServiceConnected.
        mAdapter = new PublicAccountAdapter(this, mCoreService);
        listView.setAdapter(mAdapter);
        getSupportLoaderManager().initLoader(PUBLIC_ACCOUNT_LOADER_ID, null, mLoaderCallbacks);
    }

    @Override
    protected void setListeners() {
        mAdapter.setOnItemClickListener(new RecyclerViewCursorAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View itemView, Object itemData) {
                Cursor cursor = (Cursor) itemData;
                if (cursor == null || cursor.isClosed()) {
                    return;
                }
                // The tag is the shared cursor, so it is moved back to the tapped row first.
                RecyclerView.ViewHolder holder = ((RecyclerView) itemView.getParent()).getChildViewHolder(itemView);
                // getAdapterPosition is NO_POSITION (-1) while a layout is pending;
                // moveToPosition(-1) returns false, so such a tap is dropped.
                if (!cursor.moveToPosition(holder.getAdapterPosition())) {
                    return;
                }
                // Both column indexes come from PROJECTION, which always includes jid and name.
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                Utils.startChat(PublicAccountActivity.this, ChatActivity.class, jid, name, 4);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tab_back) {
            finish();
        }
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = null;
            String[] selectionArgs = null;
            if (!TextUtils.isEmpty(mTenementId)) {
                // Wrapping the stored comma list in commas lets one LIKE match a whole entry:
                // tenement_id "3,5,8" becomes ",3,5,8," and matches "%,5,%", while "15" becomes
                // ",15," and does not.
                selection = "',' || tenement_id || ',' like ?";
                selectionArgs = new String[]{"%," + mTenementId + ",%"};
            }
            return new CursorLoader(PublicAccountActivity.this, UserDataMeta.PublicAccountTable.CONTENT_URI,
                    PROJECTION, selection, selectionArgs, "pinyin");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Each finished load swaps the whole cursor into the adapter; onLoaderReset hands it
            // null so the old cursor is no longer used.
            mAdapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.changeCursor(null);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding only when bindService returned true avoids the IllegalArgumentException that
        // unbindService throws for a connection that was never bound.
        if (mBinded) {
            unbindService(mServiceConnection);
            mBinded = false;
        }
    }

    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            initActionBar();
            initViews();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the field is cleared; the views and the adapter built at connect time stay in
            // place.
            mCoreService = null;
        }
    }
}
