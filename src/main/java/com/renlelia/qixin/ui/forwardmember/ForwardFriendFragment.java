/*
 * Shows the user's friends so one can be picked as a forward target. A CursorLoader queries the
 * friends table and uses subqueries to pull in position, nickname, avatar and work phone from
 * related tables. It sorts the rows by pinyin and hands each cursor to a list adapter.
 * onActivityCreated first gets the core service from the hosting ForwardMemberActivity, then
 * builds the list and starts the loader, so the adapter exists before any cursor arrives. Tapping
 * a row asks the activity to confirm forwarding to that friend's jid, and onDestroy destroys the
 * loader.
 */
package com.renlelia.qixin.ui.forwardmember;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.ui.ForwardMemberActivity;
import com.renlelia.qixin.ui.adapter.OrgContactAdapter;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;

public class ForwardFriendFragment extends JeFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String TAG = ForwardFriendFragment.class.getSimpleName();
	/**
	 * Used both to start the loader in initViews and to destroy it in onDestroy, so the two must
	 * stay in step.
	 */
	protected static final int FRIENDCONTACT_LOADER_ID = 43653;
	
	protected ListView mOrgContactListView;
	protected OrgContactAdapter mContactAdapter;
	
	protected ICoreService mCoreService;
	protected IContactManager mContactManager;
	protected IVcardManager mVcardManager;
	
	/**
	 * Each subquery matches on jid, so a friend with no matching vcards, positions or avatars row
	 * gets null for that alias; bindView reads the aliases name, avatar_url, avatarid and workCell
	 * by name, so renaming one breaks row binding.
	 */
	protected String[] PROJECTION = {"_id", 
			"jid",
			"status", 
			"sex",
			"(select positions.position from positions where positions.jid=friends.jid) as position", 
			"(select vcards.nickname from vcards where vcards.jid=friends.jid) as name", 
			"(select vcards.avatar_url from vcards where vcards.jid=friends.jid) as avatar_url",
			"(select avatars.avatarid from avatars where avatars.jid=friends.jid) as avatarid",
			"(select vcards.workCell from vcards where vcards.jid=friends.jid) as workCell"};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);		
		// With a null parent, layout params declared on the layout's root are not applied.
		View v = inflater.inflate(R.layout.fragment_contact_frame, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: initViews passes mCoreService into the adapter, so the service must be
		// fetched first.
		initOnService();
		initViews();
		setListeners();
	}
	
	
	@Override
	protected void initOnService() {
		// The cast ties this fragment to ForwardMemberActivity; any other host throws
		// ClassCastException.
		mCoreService = ((ForwardMemberActivity) getActivity()).getCoreService();
		// On RemoteException the error is only printed and both managers stay null.
		try {
			mContactManager = mCoreService.getContactManager();
			mVcardManager = mCoreService.getVcardManager();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initViews() {
		mOrgContactListView = (ListView) getViewById(getView(), R.id.listView);
		mContactAdapter = new ForwardAdapter(getActivity(), mCoreService);
		mOrgContactListView.setAdapter(mContactAdapter);	
		// Hides the soft keyboard on any touch of the list and returns false, so scrolling and row
		// clicks still go through.
		mOrgContactListView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.hideKeyBoard(getActivity());
				return false;
			}
		});
		// initLoader reuses a loader with this id if one exists, otherwise calls onCreateLoader;
		// results come back in onLoadFinished.
		getLoaderManager().initLoader(FRIENDCONTACT_LOADER_ID, null, this);
	}

	@Override
	protected void setListeners() {		
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoaderManager().destroyLoader(FRIENDCONTACT_LOADER_ID);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Orders by the pinyin column using the device locale's collation rather than plain byte
		// order.
		String sortOrder = "pinyin COLLATE LOCALIZED ASC";
        CursorLoader loader = new CursorLoader(getActivity(), UserDataMeta.FriendsTable.CONTENT_URI,
        		PROJECTION, null, null, sortOrder);
        return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mContactAdapter.changeCursor(cursor);
	}	

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter's cursor so it stops reading from a cursor the loader is releasing.
		mContactAdapter.changeCursor(null);
	}
	
	/**
	 * Replaces OrgContactAdapter's rows with a simpler one showing only a centred name and an
	 * avatar, and turns each row click into a forward confirmation.
	 */
	private class ForwardAdapter extends OrgContactAdapter {
		
		private Context mContext;
		private ViewHolder mHolder;
		
		public ForwardAdapter(Context context, ICoreService coreService) {
			super(context, coreService);
			mContext = context;
			mCoreService = coreService;
		}
		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			// The holder was attached in newView; the field is overwritten on every bind, so it
			// only holds the row being bound.
			mHolder = (ViewHolder) v.getTag();
									
			final String name = cursor.getString(cursor.getColumnIndex("name"));
			final String jid = cursor.getString(cursor.getColumnIndex("jid"));
			String avatarId = cursor.getString(cursor.getColumnIndex("avatarid"));
			String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
			String sex = cursor.getString(cursor.getColumnIndex("sex"));
			String workCell = cursor.getString(cursor.getColumnIndex("workCell"));
			// Falls back to the work phone when the nickname is null or empty, e.g. name "" and
			// workCell set shows the phone; if both are empty the label is blank.
			final String sName = TextUtils.isEmpty(name)?workCell:name;
			mHolder.name.setText(sName);
			
			
			// The default drawable is built from the raw nickname, not sName, and is passed to the
			// image loader together with the avatar URL.
			Drawable drawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, jid, name);
			GlideImageLoader.loadAvaterImage(mContext,mHolder.aview,drawable,avatarUrl);
			
			
			// Rows are recycled, so the listener is set again on each bind to capture this row's
			// jid and display name.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View onclickView) {
					((ForwardMemberActivity)onclickView.getContext()).buildForwardConfirmDialog(jid, sName);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.org_contact_list_item, null);
			ViewHolder holder = new ViewHolder();
			
			holder.name = (TextView) getViewById(view, R.id.name);
			// The cast assumes the name view sits in a RelativeLayout; the added rule centres it
			// vertically in the row.
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)holder.name.getLayoutParams();
			param.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.name.setLayoutParams(param);
			holder.title = (TextView) getViewById(view, R.id.title);
			holder.aview = (CircleImageView) getViewById(view, R.id.avatar_view);
			view.setTag(holder);
			return view;
		}

		/**
		 * Stores views looked up once in newView so bindView does not search the row again.
		 */
		public class ViewHolder {
			public View view;
			/** 联系人头像 */
			public CircleImageView aview;
			/** 联系人头像 */
			public int imageId;
			/** 名字 */
			public TextView name;
			/** 职位 */
			public TextView title;
		}

	}
}
