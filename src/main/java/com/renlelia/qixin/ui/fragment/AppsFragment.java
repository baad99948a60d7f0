/*
 * Shows the apps and public accounts open to the current user as an expandable list, one
 * always-expanded group per tenement, built when the fragment first becomes visible. On that first
 * visibility it fetches remote managers from the host's core service and registers listeners on
 * them. It then checks whether any data exists and, if so, starts a cursor loader that supplies
 * the group rows. Listener callbacks post messages to a WeakHandler: list updates rebuild the
 * views and loader, while state updates only refresh the adapter. onDestroyView removes the
 * listeners and destroys the loader.
 */
package com.renlelia.qixin.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.JeCursorLoader;
import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.AppHelper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.aidl.IAppManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.service.aidl.IPublicAccountManager;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.PublicAccountActivity;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.adapter.AppListAdapter;
import com.renlelia.qixin.ui.listener.AppUpdateListener;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.ui.listener.PushMessageListener;
import com.renlelia.qixin.ui.widget.ProgressLayout;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.WeakHandler;

import java.util.List;

public class AppsFragment extends JeFragment implements WeakHandler.IHandler,
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = AppsFragment.class.getSimpleName();
	/**
	 * Used with the activity's loader manager, not the fragment's, so it must not clash with
	 * loader ids used elsewhere in the same activity.
	 */
	private static final int APP_AGENT_LOADER_ID = 0xBA24;
	/**
	 * Rebuilds the views and re-runs the loader.
	 */
	private static final int MSG_APPLIST_UPDATE = 1;
	/**
	 * Only redraws the existing rows.
	 */
	private static final int MSG_APPSTATE_UPDATE = 2;

	private ICoreService mCoreService;
	private IAppManager mAppManager;
	private INewOrgManager mNewOrgManager;
	private IVcardManager mVcardManager;
	private IPublicAccountManager mPublicAccountManager;

	private ExpandableListView mAppListView;

	private AppListAdapter mAppListAdapter;

	/** 用于更新处理的handler */
	private WeakHandler mHandler;

	private MyAppListUpdateListener mAppUpdateListener = new MyAppListUpdateListener();
	private MyNewOrgListener mNewOrgListener = new MyNewOrgListener();
	private MyPushMessageListener mPushMessageListener = new MyPushMessageListener();

	private View mEmptyView;
	private ProgressLayout mProgressLayout;

	/**
	 * Bare XMPP address of the current user; stays empty if an earlier remote call in
	 * initOnService throws.
	 */
	private String mJid = "";

	@Override
	public void handleMessage(Message msg) {
		// Message codes not listed here are ignored.
		switch (msg.what) {
			case MSG_APPLIST_UPDATE:
				initViews();
				break;
			case MSG_APPSTATE_UPDATE:
				if (mAppListAdapter != null) {
					mAppListAdapter.notifyDataSetChanged();
				}
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				       Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_apps, null);

		// 加载进度布局
		mProgressLayout = (ProgressLayout) getViewById(view, R.id.progress_layout);
		// The spinner stays up until onFirstUserVisible calls showContent.
		mProgressLayout.showProgress();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void onFirstUserVisible() {
		// Must run before initViews, which hands mCoreService to the adapter and may start the
		// loader.
		initOnService();
		initViews();

		setListeners();

		if (mProgressLayout != null) {
			mProgressLayout.showContent();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// One RemoteException skips the remaining removals, but the loader below is still
		// destroyed.
		try {
			if (mAppManager != null) {
				mAppManager.removeAppUpdateListener(mAppUpdateListener);
			}

			if (mNewOrgManager != null) {
				mNewOrgManager.removeNewOrgListener(mNewOrgListener);
			}

			if (mPublicAccountManager != null) {
				mPublicAccountManager.removeMessageListener(mPushMessageListener);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// 销毁数据加载器
		getActivity().getSupportLoaderManager().destroyLoader(APP_AGENT_LOADER_ID);
	}

	@Override
	protected void initOnService() {
		// The host activity must be a MainActivity, or this cast throws.
		mCoreService = ((MainActivity) getActivity()).getCoreService();

		try {
			mAppManager = mCoreService.getAppManager();

			if (mAppManager != null) {
				mAppManager.addAppUpdateListener(mAppUpdateListener);
			}

			mNewOrgManager = mCoreService.getNewOrgManager();
			if (mNewOrgManager != null) {
				mNewOrgManager.addNewOrgListener(mNewOrgListener);
			}

			mVcardManager = mCoreService.getVcardManager();

			mPublicAccountManager = mCoreService.getPublicAccountManager();

			if (mPublicAccountManager != null) {
				mPublicAccountManager.addMessageListener(mPushMessageListener);
			}

			// 当前用户的jid
			mJid = mCoreService.getXmppConnection().getBareXmppUser();

		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Listener callbacks post through mHandler, so they only reach the UI once this line has
		// run.
		mHandler = new WeakHandler(this);
	}

	@Override
	protected void initViews() {
		// Each call creates a new adapter with no cursor; the loader supplies the group cursor
		// later.
		mEmptyView = getViewById(this.getView(), R.id.empty_view);
		mAppListView = (ExpandableListView) getViewById(this.getView(), R.id.app_list);
		mAppListAdapter = new AppListAdapter(null, getActivity(), mCoreService);
		mAppListView.setAdapter(mAppListAdapter);

		// hasApps also switches between the list and the empty view, so it must run after both
		// views are looked up.
		if (hasApps()) { // 有数据显示列表，初始化数据加载器
			// initLoader is used when there is no live loader; otherwise restartLoader forces a
			// new query, so a list update shows fresh data.
			Loader loader = getActivity().getSupportLoaderManager()
					.getLoader(APP_AGENT_LOADER_ID);
			// 载入数据
			if (loader == null || loader.isReset()) {
				getActivity().getSupportLoaderManager()
						.initLoader(APP_AGENT_LOADER_ID, null, this);
			} else {
				getActivity().getSupportLoaderManager()
						.restartLoader(APP_AGENT_LOADER_ID, null, this);
			}
		}
	}

	@Override
	protected void setListeners() {
	}

	/**
	 * Returns true only when tenements exist and there is at least one public account or an app in
	 * those tenements. For example, tenements [A] with no public accounts and no apps gives the
	 * empty view and false. The public account list is not filtered by tenement.
	 */
	private boolean hasApps() {
		boolean hasApp = false;
		List<String> tenementIds = TenementHelper
				.getHelperInstance(getActivity()).getTenementIds();

		if (tenementIds.isEmpty()) {
			mAppListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			List<String> pubAccIds = PublicAccountHelper
					.getHelperInstance(getActivity()).getPublicAccountJids();
			List<String> appIds = AppHelper
					.getHelperInstance(getActivity()).getAppIdsByTids(tenementIds);

			if (pubAccIds.isEmpty() && appIds.isEmpty()) {
				mAppListView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				mAppListView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
				hasApp = true;
			}
		}
		return hasApp;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		Log.d(TAG, "onCreateLoader() called with");

		JeCursorLoader loader = new JeCursorLoader(getActivity()) {
			@Override
			protected Cursor loadCursor() {
				com.renlelia.qixin.providers.SqliteHelper mProvider = UserDataProvider.getHelperInstance(getActivity());
				// Gives one row per tenement in positions (GROUP BY tid). A row is kept when some
				// public account's tenement_id contains the tid as a substring, or when an app
				// with that tid has bit 1 set in client_type. For example, client_type 3 qualifies
				// and 2 does not.
				Cursor cursor = mProvider.getReadableDatabase()
						.rawQuery("SELECT " +
								"t1._id, " +
								"t1.tid, " +
								"t1.org " +
								"FROM positions t1 " +
								"LEFT JOIN publicAccounts t2 " +
								"ON t2.tenement_id LIKE '%' || t1.tid || '%' " +
								"LEFT JOIN apps t3 " +
								"ON t1.tid = t3.tid " +
								"WHERE t2.tenement_id IS NOT NULL " +
								"OR (t3.tid IS NOT NULL AND t3.client_type & 1 != 0) " +
								"GROUP BY t1.tid;", null);
				return cursor;
			}
		};
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		mAppListAdapter.setGroupCursor(c);

		// Expands every group so that all apps are shown at once.
		for (int i = 0; i < mAppListAdapter.getGroupCount(); i++) {
			mAppListView.expandGroup(i);
		}

		mAppListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
						    int groupPosition, long id) {
				// Returning true consumes the click, so groups can never be collapsed.
				return true;
			}
		});

		// setting indicator to null, so no group indicator icon would be
		// displayed
		mAppListView.setGroupIndicator(null);
		mAppListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
						    int groupPosition, int childPosition, long id) {
				// The adapter stores an AppViewHolder in each child's tag. The url "broadcast"
				// marks a public-account entry, whose appId carries the tenement id.
				String url = ((AppListAdapter.AppViewHolder) v.getTag()).url;

				if (!TextUtils.isEmpty(url)) {
					if(url.equals("broadcast")) {
						String tid = ((AppListAdapter.AppViewHolder) v.getTag()).appId;
						Intent intent = new Intent(getActivity(), PublicAccountActivity.class);

						intent.putExtra("tenementId", tid);
						ActivityUtils.showActivity(getActivity(), intent);
					}else{
						try {
							// Fetched on every click; if the call throws, the identity from the
							// previous click stays in use.
							JeApplication.mIdentify = mCoreService.getXmppConnection()
									.getSystemProperty("client.oauth.userIdentify");
						} catch (RemoteException e) {
							e.printStackTrace();
						}

						Intent i = new Intent(getActivity(), WebViewActivity.class);
						// For example, "app?a=1#chat_redirect" with identity "u1" becomes
						// "app?a=1&userIdentify=u1".
						i.putExtra("url", url.replace("#chat_redirect", String.format("&userIdentify=%s", JeApplication.mIdentify)));
						i.putExtra("showTitle", "yes");
						i.putExtra("with_share", false);

						startActivity(i);

						String appId = ((AppListAdapter.AppViewHolder) v.getTag()).appId;

						// The app is reported as read only when the helper still marks it as new.
						if (AppHelper.getHelperInstance(getActivity()).isNew(appId)) {
							try {
								mAppManager.readApps(appId);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// Every child click is consumed, including those with an empty url.
				return true;
			}
		});

		// The same cursor was already set as the group cursor above.
		mAppListAdapter.changeCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's reference to the cursor the loader is discarding.
		mAppListAdapter.setGroupCursor(null);
	}

	private class MyAppListUpdateListener extends AppUpdateListener {

		@Override
		public void onAppListUpdate() throws RemoteException {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_APPLIST_UPDATE;
			msg.sendToTarget();
		}

		@Override
		public void onAppNewStateChange(String appId) throws RemoteException {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_APPSTATE_UPDATE;
			msg.sendToTarget();
		}
	}

	private class MyNewOrgListener extends NewOrgListener {

		@Override
		public void onOrgUpdated() throws RemoteException {
			// An organisation change can add or remove tenements, so the whole list is rebuilt.
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_APPLIST_UPDATE;
			msg.sendToTarget();
		}
	}

	private class MyPushMessageListener extends PushMessageListener {
		@Override
		public void onPublicAccountChanged(int type) throws RemoteException {
			// Only types 1 and 3 refresh the rows; other change types are ignored.
			if (type == 1 || type == 3) {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_APPSTATE_UPDATE;
				msg.sendToTarget();
			}
		}
	}
}
