/*
 * Top menu of a member picker, shared by PickMemberActivity and ForwardMemberActivity. On activity
 * creation it registers itself with the pick host, reads the tenant id from its arguments, takes
 * the core service from whichever host it sits in, then sets up the rows and the tenant list.
 * Which rows show depends on the host type, its static type code, and counts read from the
 * helpers. A cursor loader fills the tenant list. Each row click replaces the vPager container
 * with a sub-fragment and adds it to the back stack, so Back returns here.
 */
package com.renlelia.qixin.ui.pickmember;

import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ForwardMemberActivity;
import com.renlelia.qixin.ui.adapter.TenementAdapter;
import com.renlelia.qixin.ui.forwardmember.ForwardFriendFragment;
import com.renlelia.qixin.ui.forwardmember.ForwardGroupsFragment;
import com.renlelia.qixin.ui.forwardmember.ForwardOrgFragment;
import com.renlelia.qixin.ui.forwardmember.ForwardRecentlyFragment;
import com.renlelia.qixin.ui.widget.ScrollListView;

/**
 * The PickMemberListener methods below are empty or return false, so host callbacks routed here
 * change nothing in this menu.
 */
public class PickMemberMainFragment extends JeFragment implements PickMemberListener {

	/**
	 * Taken from the host activity in initOnService; it stays null if the host is neither
	 * supported activity. Every RemoteException from it is printed and the step is skipped.
	 */
	private ICoreService mCoreService;
	private ScrollView mScrollView;
	
	private RelativeLayout mGroupsView; //群组
	private RelativeLayout mRecentContactView;//最近联系人
	private RelativeLayout mQixinFriendView;//企信好友
	private RelativeLayout mLocalContactView;//本地联系人
	
	/**
	 * 参数中租户tid的键
	 */
	private static final String TENEMENT_ID = "tenement_id";
	//记录租户的tid
	private static String mTenementId = "";
	
	private ScrollListView mTenementListView;
	private TenementAdapter mTenementAdapter;
	/**
	 * Id under which the tenant cursor loader is registered; initLoader reuses an existing loader
	 * with this id instead of creating a new one.
	 */
	private static final int TENEMENT_LOADER_ID = 0x9FBB;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with no parent and kept as a field so onLoadFinished can scroll back to the
		// top.
		mScrollView = (ScrollView) inflater.inflate(R.layout.fragment_main_pickmember, null);
		return mScrollView;
	}
	
	/**
	 * The tenant id goes into the arguments under TENEMENT_ID and is read back in
	 * onActivityCreated.
	 */
	public static PickMemberMainFragment newInstance(String tenementId){
		PickMemberMainFragment fragment = new PickMemberMainFragment();
		Bundle bundle = new Bundle();
		bundle.putString(TENEMENT_ID, tenementId);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity() instanceof PickMemberActivity){
			((PickMemberActivity) getActivity()).setPickListener(this);
		}
		// mTenementId is static, so without arguments it keeps whatever an earlier instance
		// stored.
		if(getArguments() != null){
			mTenementId = getArguments().getString(TENEMENT_ID);
		}
		
		// Order matters: initOnService calls initViews, which assigns the views that setListeners
		// attaches listeners to.
		initOnService();
		setListeners();
	}
	
	@Override
	protected void initViews() {
		// The adapter gets the service as it is at this moment, which is null if initOnService
		// found no matching host.
		mTenementAdapter = new TenementAdapter(getActivity(), mCoreService, 1);
		mTenementListView = (ScrollListView) getViewById(getView(), R.id.tenement_list);
		mTenementListView.setAdapter(mTenementAdapter);
		
		//群组
		mGroupsView = (RelativeLayout) getViewById(getView(), R.id.groups);
		//最近联系人
		mRecentContactView = (RelativeLayout) getViewById(getView(), R.id.recent_contacts);
		//企信好友
		mQixinFriendView = (RelativeLayout) getViewById(getView(), R.id.qixin_friends);
		//本地联系人
		mLocalContactView = (RelativeLayout) getViewById(getView(), R.id.local_contacts);
		
		//群组
		((TextView) getViewById(mGroupsView, R.id.name)).setText("群组");
		((ImageView) getViewById(mGroupsView, R.id.avatarView)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_room_img));
		//最近联系人
		((TextView) getViewById(mRecentContactView, R.id.name)).setText(getResources().getString(R.string.label_recent_contact));
		((ImageView) getViewById(mRecentContactView, R.id.avatarView)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_recentcontacts));
		//企信好友
		((TextView) getViewById(mQixinFriendView, R.id.name)).setText(getResources().getString(R.string.label_qixin_friend));
		((ImageView) getViewById(mQixinFriendView, R.id.avatarView)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.head_friend));
		//本地联系人
		((ImageView) getViewById(mLocalContactView, R.id.avatarView)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_personal_avatar));
		((TextView) getViewById(mLocalContactView, R.id.name)).setText(getResources().getString(R.string.label_local_contact));
		
		// For the pick host, example with type 300, 0 friends and 3 recent sessions: local
		// contacts are shown only if their count is above zero, groups are hidden, recent is
		// shown, friends are hidden. Types 301, 302 and 305 hide local contacts, and 305 also
		// hides recent and friends.
		if(getActivity() instanceof PickMemberActivity){
			//本地联系人
			if(PickMemberActivity.mPickMemberType == 301 || PickMemberActivity.mPickMemberType == 302){
				mLocalContactView.setVisibility(View.GONE);
			}else if(PickMemberActivity.mPickMemberType == 305){
				mLocalContactView.setVisibility(View.GONE);
			}else{
				int count = LocalContactHelper.getHelperInstance(getActivity()).getLocalContactCount(true);
				if(count > 0){
					mLocalContactView.setVisibility(View.VISIBLE);
				}else{
					mLocalContactView.setVisibility(View.GONE);
				}
			}
			//群组
			mGroupsView.setVisibility(View.GONE);
			//最近联系人
			if(PickMemberActivity.mPickMemberType != 305 && SessionHelper.getHelperInstance(getActivity()).getRecentContactCount(1) > 0){
				mRecentContactView.setVisibility(View.VISIBLE);
			}else{
				mRecentContactView.setVisibility(View.GONE);
			}
			//企信好友
			if(PickMemberActivity.mPickMemberType != 305 && FriendHelper.getHelperInstance(getActivity()).getFriendCount() > 0){
				mQixinFriendView.setVisibility(View.VISIBLE);
			}else{
				mQixinFriendView.setVisibility(View.GONE);
			}
		}else if(getActivity() instanceof ForwardMemberActivity){
			//会话类转发
			try {
				//群组
				if(ForwardMemberActivity.mType == 2){
					mGroupsView.setVisibility(View.GONE);
					
					mRecentContactView.setVisibility(View.GONE);
				}else{
					// If this call throws a RemoteException, the groups row keeps the visibility
					// it was inflated with, because the catch only prints the error.
					if(ChatRoomHelper.getHelperInstance(getActivity()).getMyChatRoomCount(mCoreService.getXmppConnection().getXmppUser()) > 0){
						mGroupsView.setVisibility(View.VISIBLE);
					}else{
						mGroupsView.setVisibility(View.GONE);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			//本地联系人
			mLocalContactView.setVisibility(View.GONE);
			//最近联系人
			if(ForwardMemberActivity.mType != 2 && SessionHelper.getHelperInstance(getActivity()).getRecentContactCount(0) > 0){
				mRecentContactView.setVisibility(View.VISIBLE);
			}else{
				mRecentContactView.setVisibility(View.GONE);
			}
			//企信好友
			if(ForwardMemberActivity.mType != 2 && FriendHelper.getHelperInstance(getActivity()).getFriendCount() > 0){
				mQixinFriendView.setVisibility(View.VISIBLE);
			}else{
				mQixinFriendView.setVisibility(View.GONE);
			}
		}
		
		// Starts or reconnects the tenant query. Results arrive in
		// mTenementLoaderCallback.onLoadFinished, which swaps them into the adapter.
		getLoaderManager().initLoader(TENEMENT_LOADER_ID, null, mTenementLoaderCallback);
	}
	
	@Override
	protected void setListeners() {
		mTenementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter item is the loader cursor moved to this row. After onLoaderReset the
				// cursor may be null or closed, and the click is then ignored.
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				if (cursor == null || cursor.isClosed()) {
					return;
				}
				
				// The tid column is part of the loader projection, so the index is found here.
				String tid = cursor.getString(cursor.getColumnIndex("tid"));
				Bundle bundle = new Bundle();
				bundle.putString("tid", tid);
				try {
					// On a RemoteException the bundle is sent without my_jid.
					bundle.putString("my_jid", mCoreService.getXmppConnection().getBareXmppUser());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				Fragment fragment = null;
				// The sub-fragment depends on the host. The forward variant also gets forward_from
				// set to ForwardMemberActivity.mType.
				if(PickMemberMainFragment.this.getActivity() instanceof ForwardMemberActivity){
					fragment = new ForwardOrgFragment();
					ForwardMemberActivity activity = (ForwardMemberActivity) PickMemberMainFragment.this.getActivity();
					bundle.putInt("forward_from", ForwardMemberActivity.mType);
				}else if(PickMemberMainFragment.this.getActivity() instanceof PickMemberActivity){
					fragment = new PickOrgContactFragment();
					try {
						// Example: with type 300 and 60 entries already in the pick list, the new
						// fragment opens with checkboxes disabled; at 59 they stay enabled.
						if(PickMemberActivity.mPickMemberType == 300 && mCoreService.getContactManager().getPickList().getCount() >= 60){
							((PickOrgContactFragment) fragment).setCheckBoxDisable(true);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				fragment.setArguments(bundle);
				FragmentTransaction transaction = PickMemberMainFragment.this.getActivity().getSupportFragmentManager()
						.beginTransaction();
				// Replacing the container and adding to the back stack lets Back restore this
				// menu. commitAllowingStateLoss still commits after the host has saved its state,
				// but then the change is not kept if that state is restored.
				transaction.replace(R.id.vPager, fragment);
				transaction.addToBackStack(null);
				transaction.commitAllowingStateLoss();
				// Only this listener forces the replace to run now instead of at the next
				// main-loop pass.
				PickMemberMainFragment.this.getActivity().getSupportFragmentManager().executePendingTransactions();
			}
		});
		
		//群组列表
		mGroupsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside the forward host a click on the groups row does nothing.
				if(PickMemberMainFragment.this.getActivity() instanceof ForwardMemberActivity){
					Fragment fragment = new ForwardGroupsFragment();
					FragmentTransaction transaction = PickMemberMainFragment.this.getActivity().getSupportFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.vPager, fragment);
					transaction.addToBackStack(null);
					transaction.commitAllowingStateLoss();
				}
			}
		});
		//最近聊天列表
		mRecentContactView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = null;
				if(PickMemberMainFragment.this.getActivity() instanceof ForwardMemberActivity){
					// The recent-contacts list for forwarding is built through its factory from
					// the host activity.
					fragment = ForwardRecentlyFragment.newInstance(PickMemberMainFragment.this.getActivity());
				}else if(PickMemberMainFragment.this.getActivity() instanceof PickMemberActivity){
					fragment = new PickRecentContactFragment();
					try {
						if(PickMemberActivity.mPickMemberType == 300 && mCoreService.getContactManager().getPickList().getCount() >= 60){
							((PickRecentContactFragment) fragment).setCheckBoxDisable(true);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				FragmentTransaction transaction = PickMemberMainFragment.this.getActivity().getSupportFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.vPager, fragment);
				transaction.addToBackStack(null);
				transaction.commitAllowingStateLoss();
			}
		});
		//企信好友列表
		mQixinFriendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = null;
				if(PickMemberMainFragment.this.getActivity() instanceof ForwardMemberActivity){
					fragment = new ForwardFriendFragment();
				}else if(PickMemberMainFragment.this.getActivity() instanceof PickMemberActivity){
					fragment = new PickFriendContactFragment();
					try {
						if(PickMemberActivity.mPickMemberType == 300 && mCoreService.getContactManager().getPickList().getCount() >= 60){
							((PickFriendContactFragment) fragment).setCheckBoxDisable(true);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				FragmentTransaction transaction = PickMemberMainFragment.this.getActivity().getSupportFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.vPager, fragment);
				transaction.addToBackStack(null);
				transaction.commitAllowingStateLoss();
			}
		});
		//本地通讯录联系人
		mLocalContactView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always the pick variant; the local-contacts row is set to GONE in the forward
				// host.
				PickLocalContactFragment fragment = new PickLocalContactFragment();
				try {
					if(PickMemberActivity.mPickMemberType == 300 && mCoreService.getContactManager().getPickList().getCount() >= 60){
						fragment.setCheckBoxDisable(true);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				FragmentTransaction transaction = PickMemberMainFragment.this.getActivity().getSupportFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.vPager, fragment);
				transaction.addToBackStack(null);
				transaction.commitAllowingStateLoss();
			}
		});
	}

	@Override
	protected void initOnService() {
		// The service reference comes from whichever supported host is attached. Any other host
		// leaves mCoreService unchanged.
		if(getActivity() instanceof PickMemberActivity){
			mCoreService = ((PickMemberActivity) getActivity()).getCoreService();
		}else if(getActivity() instanceof ForwardMemberActivity){
			mCoreService = ((ForwardMemberActivity) getActivity()).getCoreService();
		}
		
		Log.d(getTag(), "initOnService mCoreService is null " + (mCoreService == null));
		// Views are built only after the service lookup so the tenant adapter and the XMPP calls
		// in initViews see that reference.
		initViews();
	}

	@Override
	public void updateGalleryView(String jid, boolean isChecked) {
		
	}

	@Override
	public void refreshGalleryAndTitle() {
		
	}
	
	@Override
	public boolean isPickMemberType(int pickMemberType) {
		// Always reports false, whatever type is asked about.
		return false;
	}

	@Override
	public void refreshListViews() {
		
	}

	@Override
	public void clearEditext() {
		
	}
	
	@Override
	public void setCheckBoxDisable(boolean isDisable) {
	}
	
	/**
	 * Public field so initLoader can receive it. It reads the static type codes of both hosts to
	 * choose the tenant query.
	 */
	public LoaderManager.LoaderCallbacks<Cursor> mTenementLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
        public CursorLoader onCreateLoader(int id, Bundle data) {
			String[] projec = new String[] { "_id", "tid", "name", "icon" };
			CursorLoader cursorLoader = null;
			// Choice of query: pick type 305, or forward type 2, with a non-empty tenant id loads
			// only that tid. Pick type 304 loads top-level tenants (empty parentID) except the
			// operator's own. Anything else loads all top-level tenants. Example: pick type 305
			// with an empty id fails the first three tests and loads every top-level tenant.
			if(PickMemberMainFragment.this.getActivity() instanceof PickMemberActivity 
					&& PickMemberActivity.mPickMemberType == 305 
					&& !TextUtils.isEmpty(mTenementId)){
				String selection = "tid=?";
				String[] selecionArgs = new String[] { mTenementId };
				// The tid parameter is bound through selectionArgs instead of being joined into
				// the SQL text.
				cursorLoader = new CursorLoader(PickMemberMainFragment.this.getActivity(), UserDataMeta.TenementsTable.CONTENT_URI,
					projec, selection, selecionArgs, null);
			}else if(PickMemberMainFragment.this.getActivity() instanceof ForwardMemberActivity 
					&& ForwardMemberActivity.mType == 2
					&& !TextUtils.isEmpty(mTenementId)){
				String selection = "tid=?";
				String[] selecionArgs = new String[] { mTenementId };
				cursorLoader = new CursorLoader(PickMemberMainFragment.this.getActivity(), UserDataMeta.TenementsTable.CONTENT_URI,
					projec, selection, selecionArgs, null);
			}else if(PickMemberActivity.mPickMemberType == 304 && PickMemberMainFragment.this.getActivity() instanceof PickMemberActivity){
				//顶级租户中排除操作者自己的租户
				cursorLoader = new CursorLoader(PickMemberMainFragment.this.getActivity(), UserDataMeta.TenementsTable.CONTENT_URI,
						projec, "tid IN (SELECT tid FROM department WHERE parentID ='' AND tid != ? ORDER BY sortnum)"
								, new String[]{((PickMemberActivity) PickMemberMainFragment.this.getActivity()).getOperatorTid()}, null);
			}else{
				// The ORDER BY sits inside the IN subquery, and the sortOrder argument is null, so
				// this call gives the outer query no ordering.
				cursorLoader = new CursorLoader(PickMemberMainFragment.this.getActivity(), UserDataMeta.TenementsTable.CONTENT_URI,
						projec, "tid IN (SELECT tid FROM department WHERE parentID ='' ORDER BY sortnum)"
								, null, null);
			}
			return cursorLoader;
        }

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// changeCursor closes the previous cursor. The scroll back to the top follows because
			// the list above it changes height.
			mTenementAdapter.changeCursor(data);
			mScrollView.scrollTo(0, 0);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's reference before the loader releases the cursor, so the list
			// never reads a closed cursor.
			mTenementAdapter.changeCursor(null);
		}
	};
}
