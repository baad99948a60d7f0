/*
 * Lists recent chat sessions and, on a tap, asks the host ForwardMemberActivity to confirm
 * forwarding to that participant. onActivityCreated calls initViews, which binds the adapter and
 * starts a CursorLoader on the sessions content URI. Each finished cursor replaces the adapter's
 * cursor. onDestroyView destroys the loader.
 */
package com.renlelia.qixin.ui.forwardmember;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.ui.ForwardMemberActivity;
import com.renlelia.qixin.ui.adapter.ForwardAdapter;

/**
 * 类作用描述 ：最近聊天
 */

public class ForwardRecentlyFragment extends JeFragment {
    /**
     * Set only by newInstance.
     */
    private Context mContext;
    /**
     * Session list; each row is a cursor row from the sessions query.
     */
    private ListView mSessionView;
    private ForwardAdapter mForwardAdapter;
    /**
     * Loader ids are scoped to each fragment's own LoaderManager, so sharing a value with another
     * fragment does not clash.
     */
    private static final int SESSION_LOADER_ID = 43652;
    /**
     * Subqueries look up the participant in the contacts, friends, chatRooms and topContacts
     * tables. The selection filters on those aliases. The last column takes its avatar from the
     * first matching row across vcards, chatRooms, tenements and publicAccounts.
     */
    private static final String[] PROJECTION = {
            "_id",
            "participant_name",
            "lastmessage",
            "participant",
            "timestamp",
            "unread",
            "lastmessage_owner",
            "send_state",
            "mimetype",
            "(select vcards.avatar_url from vcards where vcards.jid=sessions.participant) as avatar_url",
            "(select vcards.nickname from vcards where vcards.jid=sessions.participant) as name",
            "(select contacts.jid from contacts where contacts.jid=sessions.participant) as existContact",
            "(select friends.jid from friends where friends.jid=sessions.participant) as existFriend",
            "(select chatRooms.jid from chatRooms where chatRooms.jid=sessions.participant) as existroom",
            "(select topContacts.jid from topContacts where topContacts.jid=sessions.participant) as exist",
            "(SELECT vcards.avatar_url FROM vcards WHERE vcards.jid=sessions.participant " +
                    "UNION ALL SELECT chatRooms.avatar_url FROM chatRooms WHERE chatRooms.jid=sessions.participant " +
                    " UNION ALL SELECT tenements.icon FROM tenements WHERE tenements.tid=sessions.participant " +
                    " UNION ALL SELECT publicAccounts.icon_small_url FROM publicAccounts WHERE publicAccounts.jid=sessions.participant" +
                    ") as avatar_url"
    };

    /**
     * The context is set only here; creating the fragment by other means leaves it null.
     */
    public static ForwardRecentlyFragment newInstance(Context context) {
        ForwardRecentlyFragment fragment = new ForwardRecentlyFragment();
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_recently, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    protected void initViews() {
        mForwardAdapter = new ForwardAdapter(getActivity());
        mSessionView = (ListView) getViewById(getView(), R.id.fragment_recently);
        mSessionView.setOnItemClickListener(mSessionItemClickListener);
        mSessionView.setAdapter(mForwardAdapter);
        // Null args are fine because onCreateLoader ignores the bundle.
        getLoaderManager().initLoader(SESSION_LOADER_ID, null, mSessionLoaderCallback);
    }

    @Override
    protected void setListeners() {

    }

    /**
     * Session点击监听
     */
    private AdapterView.OnItemClickListener mSessionItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list item is the cursor moved to the clicked row, so its participant and
            // participant_name columns are read straight from it.
            Cursor cursor = (Cursor)parent.getItemAtPosition(position);
            if (cursor != null && !cursor.isClosed()) {
                String participant = cursor.getString(cursor.getColumnIndex("participant"));
                String participantName = cursor.getString(cursor.getColumnIndex("participant_name"));
                ((ForwardMemberActivity)getActivity()).buildForwardConfirmDialog(participant, participantName);
            }
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> mSessionLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mForwardAdapter.changeCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // changeCursor also closes the cursor it replaces.
            mForwardAdapter.changeCursor(data);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Passes 0,20 as the limit query parameter on the sessions URI.
            Uri uri = UserDataMeta.SessionsTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "0,20").build();
            // AND binds tighter than OR. A row passes if (participant is neither excluded id and
            // existContact or existFriend differs from "") or exist differs from "" or (existroom
            // and lastmessage both differ from ""). A NULL comparison counts as false.
            String selection = "participant!=? and participant!=? and (existContact !=? or existFriend !=?)  or (exist !=? or existroom != ? and lastmessage != ?)";
            // The seven arguments bind in placeholder order: the two excluded participant values,
            // then five empty strings. Sessions are sorted newest first.
            return new CursorLoader(getActivity(), uri, PROJECTION, selection, new String[]{"system_message","verfication_message","","","","",""},
                    "timestamp DESC");
        }
    };

    @Override
    protected void initOnService() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroys the loader with the view so the adapter's cursor is released.
        getLoaderManager().destroyLoader(SESSION_LOADER_ID);
    }
}
