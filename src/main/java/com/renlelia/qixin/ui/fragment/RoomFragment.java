/*
 * Builds a RecyclerView in code, fills it from a CursorLoader over the chat room table, and opens
 * a room chat on tap. onCreateView creates the RoomAdapter before onActivityCreated starts the
 * loader, so the load callbacks always find it. Both the adapter and the loader reach the core
 * service and the XMPP connection through MainActivity, so the fragment works only inside that
 * activity.
 */
package com.renlelia.qixin.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.adapter.RoomAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.utils.ItemClickSupport;
import com.renlelia.qixin.utils.Utils;

/**
 * Groups page of MessageFragment: the chat rooms the user belongs to, by name. A tap opens the
 * room's conversation.
 */
public class RoomFragment extends Fragment {

    private static final int ROOM_LOADER_ID = 53653;

    /**
     * The last column is a subquery that gives the room's jid when a top-contacts row has the same
     * jid, otherwise NULL. The selection tests it under the alias existRoom.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "jid",
            "subject",
            "description",
            "avatar_url",
            "(select topContacts.jid from topContacts where topContacts.jid=chatRooms.jid) as existRoom"
    };

    private RoomAdapter mRoomAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView roomListView = new RecyclerView(getActivity());
        roomListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Casts the host to MainActivity; any other host fails here.
        mRoomAdapter = new RoomAdapter(getActivity(), ((MainActivity) getActivity()).getCoreService());
        roomListView.setAdapter(mRoomAdapter);
        ItemClickSupport.addTo(roomListView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View child, int position, long id) {
                // RoomAdapter tags each row with the cursor moved to that row.
                Cursor cursor = (Cursor) child.getTag();
                // The 2 is the chat type used for rooms, the same value SessionFragment picks for
                // a jid containing @jeconference.
                Utils.startChat(getActivity(), ChatActivity.class, cursor.getString(cursor.getColumnIndex("jid")),
                        cursor.getString(cursor.getColumnIndex("subject")), 2);
            }
        });
        return roomListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader already running under this id, so a rebuilt view gets the
        // last cursor again instead of starting a new query.
        getLoaderManager().initLoader(ROOM_LOADER_ID, null, mRoomLoaderCallback);
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mRoomLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // As in the room list screen: rooms the user administers, or that are in the top
            // contacts.
            String me = "";
            // The bare user is fetched over the AIDL connection only when one exists; after a
            // RemoteException the query still runs with me as it was.
            IXmppConnection connection = ((MainActivity) getActivity()).getConnection();
            try {
                if (connection != null) {
                    me = connection.getBareXmppUser();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Sorted by the pinyin column; existRoom can be used in the selection because the
            // projection defines it as an alias.
            return new CursorLoader(getActivity(), UserDataMeta.ChatRoomTable.CONTENT_URI, PROJECTION,
                    "(admin =? or (existRoom!=?))", new String[]{me, ""}, "pinyin ASC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Each new cursor from the loader replaces the adapter's cursor, so the list follows
            // changes to the table.
            mRoomAdapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The adapter lets go of the cursor before the loader closes it.
            mRoomAdapter.changeCursor(null);
        }
    };
}
