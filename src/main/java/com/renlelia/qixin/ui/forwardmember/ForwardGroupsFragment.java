/*
 * Shows the chat rooms that can be picked as a forward target. A CursorLoader reads the chat room
 * table, keeps rooms where the current user is admin or that have a row in topContacts, sorts them
 * by pinyin and feeds them to a RecyclerView adapter. onActivityCreated stores the activity as
 * context, gets the core service, builds the list and starts the loader, then attaches the click
 * handler. A tap reads the room's jid and subject and asks ForwardMemberActivity to confirm the
 * forward.
 */
package com.renlelia.qixin.ui.forwardmember;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ForwardMemberActivity;
import com.renlelia.qixin.ui.adapter.RoomAdapter;
import com.renlelia.qixin.utils.ItemClickSupport;

/**
 * 展示聊天群组列表
 */
public class ForwardGroupsFragment extends JeFragment {
    private static final String TAG = ForwardGroupsFragment.class.getSimpleName();

    /**
     * existRoom is the room's own jid when topContacts has an entry for it, otherwise null; the
     * selection filters on it.
     */
    private static final String[] PROJECTION = {
            "_id",
            "jid",
            "subject",
            "description",
            "avatar_url",
            "(select avatars.avatarid from avatars where avatars.jid=chatRooms.jid) as avatar_id",
            "(select topContacts.jid from topContacts where topContacts.jid=chatRooms.jid) as existRoom",
    };

    private ICoreService mCoreService;

    private Context mContext;
    private RecyclerView mRoomListView;
    private RoomAdapter mRoomAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * Registered with the activity's LoaderManager, so it must not clash with loader ids used at
     * that level.
     */
    private static final int ROOM_LOADER_ID = 53652;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing container with false applies the root's layout params without attaching the
        // view.
        View view = inflater.inflate(R.layout.activity_chatroom, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        initOnService();
        initViews();
        setListeners();
    }

    @Override
    protected void initOnService() {
        mCoreService = ((ForwardMemberActivity) mContext).getCoreService();
    }

    @Override
    protected void initViews() {
        mRoomListView = (RecyclerView) getViewById(getView(), R.id.room_list_view);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRoomListView.setLayoutManager(mLayoutManager);
        // Tells the RecyclerView that content changes don't alter its own size, so it can skip a
        // full relayout.
        mRoomListView.setHasFixedSize(true);
        mRoomAdapter = new RoomAdapter(mContext, mCoreService);
        mRoomListView.setAdapter(mRoomAdapter);

        ((ForwardMemberActivity) mContext).getSupportLoaderManager().initLoader(ROOM_LOADER_ID, null, mRoomLoaderCallback);
    }

    @Override
    protected void setListeners() {
        ItemClickSupport itemClick = ItemClickSupport.addTo(mRoomListView);
        itemClick.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                // Reads the Cursor stored in the item view's tag, so the adapter must tag each
                // view with a cursor positioned on that row.
                Cursor cursor = (Cursor) view.getTag();
                final String roomJid = cursor.getString(cursor.getColumnIndex("jid"));
                final String roomSubject = cursor.getString(cursor.getColumnIndex("subject"));
                ((ForwardMemberActivity)mContext).buildForwardConfirmDialog(roomJid, roomSubject);
            }
        });
    }


    /**
     * Unlike the friend list, this loader lives on the activity's LoaderManager and is never
     * destroyed here.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mRoomLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mRoomAdapter.changeCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mRoomAdapter.changeCursor(data);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Plain ascending order on pinyin, with no locale collation.
            String sortOrder = "pinyin" + " ASC";
            // A room passes if the user is admin or existRoom differs from ""; for a room absent
            // from topContacts, existRoom is NULL and NULL != '' is not true in SQL, so only admin
            // rooms and listed rooms remain.
            String selection = "(admin =? or (existRoom!=?))";
            String[] selectionArgs = null;
            try {
                // The first argument is the logged-in user's bare XMPP id, matched against admin.
                selectionArgs = new String[]{
                        mCoreService.getXmppConnection().getBareXmppUser(),
                        ""
                };
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            CursorLoader loader = new CursorLoader(mContext,
                    UserDataMeta.ChatRoomTable.CONTENT_URI,
                    PROJECTION,
                    selection,
                    selectionArgs,
                    sortOrder);
            return loader;
        }
    };

}
