/*
 * Lists the user's top contacts from a content provider. A tap opens a chat, and a long press
 * offers to delete the entry. buildView runs from onActivityCreated: it fetches the service
 * interfaces from the hosting MainActivity, attaches the click listeners and a TopContactAdapter,
 * and starts a loader whose callbacks pass each new cursor to that adapter. Deletion goes through
 * the remote ITopContactManager. The list changes only when the loader delivers a fresh cursor.
 * onDestroyView tears down the loader and then the adapter.
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ITopContactManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.adapter.TopContactAdapter;
import com.renlelia.qixin.ui.widget.ActionItem;
import com.renlelia.qixin.ui.widget.QuickAction;
import com.umeng.analytics.MobclickAgent;

public class CommonFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = CommonFragment.class.getSimpleName();

	/**
	 * The correlated subqueries look up the row's jid in chatRooms, contacts and publicAccounts,
	 * so one row can describe a room, a person or a public account. Columns whose table has no
	 * matching jid come back as SQL NULL.
	 */
	protected static final String[] PROJECTION = { "_id", "jid",
			"(select chatRooms.subject from chatRooms where chatRooms.jid=topContacts.jid) as room_name",
			"(select chatRooms.description from chatRooms where chatRooms.jid=topContacts.jid) as room_desc",
			"(select contacts.name from contacts where contacts.jid=topContacts.jid) as contact_name",
			"(select contacts.jid from contacts where contacts.jid=topContacts.jid) as contact_group",
			"(select contacts.status from contacts where contacts.jid=topContacts.jid) as contact_status",
			"(select publicAccounts.name from publicAccounts where publicAccounts.jid=topContacts.jid) as public_account_name",
			"(select publicAccounts.description from publicAccounts where publicAccounts.jid=topContacts.jid) as public_account_desc" };

	/**
	 * Identifies this fragment's loader; the same id is passed to initLoader and destroyLoader.
	 */
	private static final int TOPCONTACT_LOADER_ID = 13652;
	/**
	 * Action id given to deleteItem and checked in the popup's click listener to recognise a
	 * delete.
	 */
	private static final int ID_DELETE = 3;
	/**
	 * The delete call is posted here, so it runs after the popup's click callback has returned
	 * instead of inside it.
	 */
	private Handler mHandler = new Handler();
	private ActionItem deleteItem;
	protected ITopContactManager mTopContactManager;
	protected ICoreService mCoreService;
	protected IXmppConnection mXmppConnection;
	protected ListView mTopContactListView;
	private TopContactAdapter mTopContactAdapter;
	private IContactManager mContactManager;
	private AdapterView.OnItemClickListener mContactItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			final Activity activity = getActivity();
			MobclickAgent.onEvent(activity, "ContactItemClick");
			if (activity != null) {
				// The adapter's item is cast to a Cursor for the clicked row. A null or closed
				// cursor, such as one swapped out by a loader reset, is ignored.
				Cursor c = (Cursor) adapterView.getItemAtPosition(position);
				if (c == null || c.isClosed())
					return;
				final String participant = c.getString(c.getColumnIndex("jid"));
				startChat(participant);
			}
		}
	};
	private AdapterView.OnItemLongClickListener mContactItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int position, long id) {
			final Activity activity = getActivity();
			MobclickAgent.onEvent(activity, "mTopContactListView");
			// Returning false leaves the long press unconsumed, so nothing else happens here.
			if (activity == null) {
				JeLog.w(TAG, "Activity is null...");
				return false;
			}
			Cursor c = (Cursor) adapterView.getItemAtPosition(position);
			// Returning true consumes the press without showing the popup.
			if (c == null || c.isClosed())
				return true;
			final String participant = c.getString(c.getColumnIndex("jid"));
			// Jids containing "@jepublic" are never offered the delete popup.
			if (participant.contains("@jepublic")) {
				return false;
			}
			// deleteItem is created in buildView, so this popup relies on buildView having run.
			QuickAction mqa = new QuickAction(getActivity(), 1);
			mqa.addActionItem(deleteItem);
			// setup the action item click listener
			mqa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				@Override
				public void onItemClick(QuickAction source, int pos, int actionId) {
					MobclickAgent.onEvent(getActivity(), "deleteItem_onCommonFragment");
					if (actionId == ID_DELETE) {
						mHandler.post(new Runnable() {
							public void run() {
								try {
									// Removes the entry through the remote service. The list
									// reflects this only after the loader delivers a new cursor.
									mTopContactManager.deleteTopContacts(participant);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						});

					}
				}
			});
			// set listener on dismiss
			mqa.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
				}
			});
			mqa.show(view);
			return true;
		}

	};
	private LoaderManager.LoaderCallbacks<Cursor> mContactLoaderCallback = new myLoaderCallbacks();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_contact_common, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		buildView();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("CommonFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CommonFragment");
	}

	@Override
	public void onDestroyView() {
		// The loader is destroyed first because its onLoaderReset calls changeCursor on the
		// adapter. If the adapter were nulled first, that reset would dereference null.
		getLoaderManager().destroyLoader(TOPCONTACT_LOADER_ID);
		if (mTopContactAdapter != null) {
			mTopContactAdapter.onDestroy();
			mTopContactAdapter = null;
		}
		super.onDestroyView();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	/**
	 * Opens ChatActivity with the jid as an XMPP URI. Both branches build the same intent.
	 */
	private void startChat(String jid) {

		if (jid.contains("@jepublic")) {
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.setData(Contact.makeXmppUri(jid));
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.setData(Contact.makeXmppUri(jid));
			startActivity(intent);
		}
	}

	protected void buildView() {
		// The cast requires the host to be MainActivity. Without an attached activity or a created
		// view, nothing is wired.
		MainActivity act = (MainActivity) getActivity();
		if (act == null) {
			return;
		}
		View rootView = getView();
		if (rootView == null) {
			return;
		}

		// If a remote call throws, the fields after it stay unset. If mXmppConnection is still
		// null, onCreateLoader makes no loader.
		try {
			mCoreService = ((MainActivity) getActivity()).getCoreService();
			mXmppConnection = mCoreService.getXmppConnection();
			mContactManager = mCoreService.getContactManager();
			mTopContactManager = mCoreService.getTopContactManager();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		mTopContactListView = (ListView) rootView.findViewById(R.id.topcontact_pick_list);
		mTopContactListView.setOnItemClickListener(mContactItemClickListener);
		mTopContactListView.setOnItemLongClickListener(mContactItemLongClickListener);
		mTopContactAdapter = new TopContactAdapter(act, mCoreService);
		mTopContactListView.setAdapter(mTopContactAdapter);

		deleteItem = new ActionItem(ID_DELETE, getResources().getString(R.string.delete_topcontact), getResources()
				.getDrawable(R.drawable.list_not_select));
		// Runs last, after the adapter is attached, because the loader callbacks write cursors
		// straight into mTopContactAdapter. initLoader reuses an existing loader with this id, or
		// else calls onCreateLoader.
		getLoaderManager().initLoader(TOPCONTACT_LOADER_ID, null, mContactLoaderCallback);
	}

	/**
	 * Not an override of a Fragment method. Returning false reports the key as unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public class myLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		protected myLoaderCallbacks() {
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Takes the old cursor out of the adapter so the adapter stops reading it once the
			// loader closes it.
			mTopContactAdapter.changeCursor(null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			mTopContactAdapter.changeCursor(cursor);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Activity activity = getActivity();
			if (activity == null || mXmppConnection == null) {
				// Without an activity or an XMPP connection, no loader is built.
				return null;
			}
			String whereClause = null;
			// Sorts by the table's type column from highest to lowest, and alphabetically by name
			// within each type.
			String orderBy = "type DESC,name ASC";
			return new CursorLoader(activity, UserDataMeta.TopContactsTable.CONTENT_URI, PROJECTION, whereClause, null, orderBy);
		}

	}
}
