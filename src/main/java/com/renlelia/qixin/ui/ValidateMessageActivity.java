/*
 * Lists verification messages from the ValidateMessagesTable provider and sends the user's answers
 * to the core service. Building the screen waits for the service: onCreate only binds to it, and
 * onServiceConnected then builds the action bar, the list and the loader, so the adapter is
 * created with a live service. Answers first check the XMPP connection on the calling thread, then
 * make the remote calls and the database update on the shared executor. The service binding is
 * released in onDestroy only if it succeeded.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.UnreadHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.ValidateMessageHelper;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.ValidateMessageAdapter;
import com.renlelia.qixin.ui.widget.Toast;

/**
 * Verification messages: friend requests and company invites, newest first. The rows'
 * accept/refuse buttons call back here (acceptApply/refuseApply). For a company invite (type 1)
 * the ids are the inviting admin and the company; for a friend request they are the requester
 * and "". Opening the screen clears the verification badge.
 */
public class ValidateMessageActivity extends JeActivity {

    /**
     * Any id works here as long as it is unique among this activity's loaders.
     */
    private static final int VALIDATE_LOADER_ID = 43654;
    /** validateState values written once the server took the answer. */
    private static final int STATE_ACCEPTED = 2;
    private static final int STATE_REFUSED = 3;

    /**
     * Each message row is joined to the participant's vcard for a nickname, and to either the
     * vcard avatar or the tenement icon for avatar_url, so company invites also get a picture.
     */
    private static final String[] PROJECTION = {
            "_id", "participant", "operator_jid", "name", "body", "timestamp", "validateState",
            "unread", "validateType",
            "(SELECT vcards.nickname FROM vcards WHERE vcards.jid=validateMessages.participant) as vcard_name",
            "(SELECT vcards.avatar_url FROM vcards WHERE vcards.jid=validateMessages.participant "
                    + "UNION ALL SELECT tenements.icon FROM tenements WHERE tenements.tid=validateMessages.participant"
                    + ") as avatar_url"
    };

    /**
     * An explicit component so bindService targets CoreService directly.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    private final ServiceConnection mServiceConnection = new MyServiceConnection();
    private boolean mBinded = false;
    private ICoreService mCoreService;
    private ListView mListView;
    private ValidateMessageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_message);
        // mBinded keeps the result so onDestroy unbinds only a connection that was actually made.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    /**
     * The custom header replaces the default title and hides the tab_more slot. It is called from
     * onServiceConnected, not from onCreate.
     */
    @Override
    protected void initActionBar() {
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout6, null);
        ((TextView) headView.findViewById(R.id.titleText)).setText(R.string.validate_message_title);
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
        mListView = getViewById(R.id.validate_list);
        mListView.setEmptyView(getViewById(R.id.validate_empty));
        // mCoreService is already set when this runs, because initViews is only called from
        // onServiceConnected.
        mAdapter = new ValidateMessageAdapter(this, mCoreService);
        mListView.setAdapter(mAdapter);
        getSupportLoaderManager().initLoader(VALIDATE_LOADER_ID, null, mLoaderCallbacks);
        // Opening the list counts as reading it, so the badge is cleared at once.
        clearUnread();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tab_back) {
            finish();
        }
    }

    public void acceptApply(int validateType, String id, String secondId) {
        answer(true, validateType, id, secondId);
    }

    public void refuseApply(int validateType, String id, String secondId) {
        answer(false, validateType, id, secondId);
    }

    /**
     * Returns silently before the service connects. If the service is up but not online it shows a
     * toast and returns. Otherwise the remote calls run on the shared executor, away from the UI
     * thread.
     */
    private void answer(final boolean accept, final int validateType, final String id, final String secondId) {
        if (mCoreService == null) {
            return;
        }
        try {
            if (!mCoreService.getXmppConnection().isConnected()) {
                Toast.makeText(this, R.string.network_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }
        // The background task holds the application context for the helper, not the activity.
        final Context context = getApplicationContext();
        ShareExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // The row is keyed by its participant: the company for an invite, the requester
                // otherwise.
                String participant = validateType == 1 ? secondId : id;
                try {
                    if (validateType == 1) {
                        if (accept) {
                            mCoreService.getNewOrgManager().acceptOrgInvite(id, secondId);
                        } else {
                            mCoreService.getNewOrgManager().refuseOrgInvite(id, secondId);
                        }
                    } else if (accept) {
                        mCoreService.getFriendManager().acceptFriend(id);
                    } else {
                        mCoreService.getFriendManager().refuseFriend(id);
                    }
                    // The state is written only when the remote call returned without a
                    // RemoteException; on failure the row keeps its old state and can be answered
                    // again.
                    ValidateMessageHelper.getHelperInstance(context).updateValidate(participant,
                            accept ? STATE_ACCEPTED : STATE_REFUSED);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The "verfication_message" key is cleared in both the unread table and the session list, so
     * neither keeps a count.
     */
    private void clearUnread() {
        UnreadHelper.getHelperInstance(this).deleteUnRead("verfication_message", 0);
        SessionHelper.getHelperInstance(this).deleteUnRead("verfication_message");
    }

    /**
     * All rows are loaded with the joined projection, newest first. Each new cursor goes to the
     * adapter, and null is passed on reset so the adapter drops the old one.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(ValidateMessageActivity.this,
                    UserDataMeta.ValidateMessagesTable.CONTENT_URI, PROJECTION, null, null, "timestamp DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mAdapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.changeCursor(null);
        }
    };

    /**
     * Unbinds only if bindService succeeded; mBinded is then reset so the unbind cannot happen
     * twice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBinded) {
            unbindService(mServiceConnection);
            mBinded = false;
        }
    }

    /**
     * Connecting builds the whole screen. Disconnecting clears mCoreService, which makes answer
     * return early.
     */
    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            initActionBar();
            initViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCoreService = null;
        }
    }
}
