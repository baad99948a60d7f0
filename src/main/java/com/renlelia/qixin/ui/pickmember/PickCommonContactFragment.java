/*
 * Shows the user's top contacts as a checkable list so members can be picked for a conference
 * (pick type 300) or a room (types 301 and 302). buildView takes the service managers from the
 * hosting PickMemberActivity, attaches ContactAdapter to the list and starts a cursor loader;
 * LoaderCallbacks feeds each finished cursor into the adapter. Each row's checkbox state is read
 * from the contact manager's pick vcard for that jid. A user tap goes through processCheck, which
 * flips the matching flag on the check list, and then the activity refreshes its gallery and
 * title. onDestroyView releases the loader before the adapter.
 */
package com.renlelia.qixin.ui.pickmember;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.TopContactAdapter;
import com.renlelia.qixin.ui.dialog.DoingDialog;
import com.renlelia.qixin.ui.fragment.CommonFragment;

import java.util.List;

public class PickCommonContactFragment extends CommonFragment {
	
	protected String TAG = PickCommonContactFragment.class.getSimpleName();
	
	protected JeApplication mApplication;
	
	/**
	 * Loader id passed to both initLoader and destroyLoader, so the two calls refer to the same
	 * loader.
	 */
	private static final int PICK_COM_LOADER_ID = 100098;
	
	private ContactAdapter contactAdapter;
	private IContactManager mContactManager;
	private LinearLayout mCheckBoxLayout;
	/**
	 * Scratch slot shared by newView and bindView; both reset it to null first, so a failed lookup
	 * never reuses the previous row's vcard.
	 */
	private Vcard vcard;
	
	private DoingDialog mDoingDialog;
	
	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderCallbacks();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// buildView needs getView() to be non-null, which holds here because onCreateView has
		// already run; otherwise it returns without doing anything.
		buildView();
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	}

	@Override
	public void onDestroyView() {
		// The loader is destroyed first because its reset callback calls changeCursor on
		// contactAdapter, which is set to null just below.
		getLoaderManager().destroyLoader(PICK_COM_LOADER_ID);
		contactAdapter.onDestroy();
		contactAdapter = null;
		super.onDestroyView();
	}
	
	@Override
	protected void buildView() {
		PickMemberActivity activity = (PickMemberActivity) getActivity();
		if (activity == null) {
			return;
		}
		View contentView = getView();
		if (contentView == null) {
			return;
		}
		// A RemoteException is only logged, so any field after the failing call keeps its previous
		// value; while mXmppConnection is null, onCreateLoader builds no loader.
		try {
			mCoreService = ((PickMemberActivity) getActivity()).getCoreService();
			mXmppConnection = mCoreService.getXmppConnection();
			mContactManager = mCoreService.getContactManager();
			mTopContactManager = mCoreService.getTopContactManager();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		mTopContactListView = (ListView) contentView.findViewById(R.id.topcontact_pick_list);
		contactAdapter = new ContactAdapter(activity, mCoreService);
		mTopContactListView.setAdapter(contactAdapter);
		// If a loader with this id already exists it is reused; otherwise onCreateLoader is
		// called.
		getLoaderManager().initLoader(PICK_COM_LOADER_ID, null, mLoaderCallbacks);
	}

	public void refreshListViews(){
		// Null after onDestroyView, so a late call does nothing; a refresh reruns bindView, which
		// rereads every row's check state.
		if (contactAdapter != null) {
			contactAdapter.notifyDataSetChanged();
		}
		
	}
	
	public void initOnService() {
	}
		
	/**
	 * Each row's checkbox reflects the vcard flags held by the contact manager; newView sets an
	 * initial state and bindView sets it again for the current pick type.
	 */
	public class ContactAdapter extends TopContactAdapter{
		
		public ContactAdapter(Context context, ICoreService coreService) {
			super(context, coreService);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.topcontact_list_item, null);
			final ViewHolder holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.description = (TextView) view.findViewById(R.id.description);
			holder.avatar = (ImageView) view.findViewById(R.id.contact_avatar);
			holder.adminFlag = (ImageView) view.findViewById(R.id.admin_flag);
			holder.statusView = (ImageView) view.findViewById(R.id.session_participant_status);
			holder.check = (CheckBox) view.findViewById(R.id.topContact_checkBox);
			holder.check.setVisibility(View.VISIBLE);

			// The jid is stored in the holder here and refreshed by bindView whenever the row is
			// reused. The listener below reads the current value from the holder.
			final String participant = cursor.getString(cursor.getColumnIndex("jid"));
			holder.jid = participant;
			view.setTag(holder);
			
			vcard = null;
			try {
				vcard = mCoreService.getContactManager().getPickVcard(participant);
				
				if (vcard != null) {
					holder.check.setVisibility(View.VISIBLE);

					// In conference mode a contact already in the conference gets a non-clickable
					// checkbox with the fixed checked drawable, so it cannot be removed from the
					// pick.
					if (((PickMemberActivity) getActivity()).getPickMemberType() == 300) {
				
						if (mCoreService.getConferenceManager().containJid(vcard.getJid())){
							holder.check.setClickable(false);
							holder.check.setButtonDrawable(R.drawable.checked_p);
						} else {
							holder.check.setClickable(true);
							holder.check.setButtonDrawable(R.drawable.checkbox_bg);
						}
					} 
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}  
			


		    // This uses the conference flag for every pick type; bindView, which CursorAdapter
		    // calls right after newView, resets the state for types 300, 301 and 302.
		    if (vcard != null && vcard.isCheckInConference()) {
		    	holder.check.setChecked(true);
			}else {
				holder.check.setChecked(false);
			}
		    
	    	final CheckBox tempChx = holder.check;

			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// setChecked calls from bindView also fire this listener; isPressed is true
					// only during a user touch, so only taps change the pick state.
					if (tempChx.isPressed()) {
						// The listener reads holder.jid rather than participant because bindView
						// changes holder.jid when the view is recycled for another row.
						processCheck(holder.jid, isChecked, tempChx);
						((PickMemberActivity)getActivity()).updateGalleryView(holder.jid, isChecked);
						((PickMemberActivity)getActivity()).refreshGalleryAndTitle();
					}
					
				}
				
			});
			
			
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ViewHolder holder = (ViewHolder) view.getTag();
			// The jid is refreshed before the listener can fire, so a tap on a recycled row acts
			// on the contact now shown.
			holder.jid = cursor.getString(cursor.getColumnIndex("jid"));
			vcard = null;
			try {
				vcard = mCoreService.getContactManager().getPickVcard(holder.jid);

				if (((PickMemberActivity) getActivity()).getPickMemberType() == 300) {

					
				    // For type 300, the checked state comes from isCheckInConference, and jids the
				    // conference manager already contains are locked as checked.
				    if (vcard != null && vcard.isCheckInConference()) {
				    	holder.check.setChecked(true);
					}else {
						holder.check.setChecked(false);
					}
					if (vcard != null && mCoreService.getConferenceManager().containJid(vcard.getJid())){
						holder.check.setClickable(false);
						holder.check.setButtonDrawable(R.drawable.checked_p);
					} else {
						holder.check.setClickable(true);
						holder.check.setButtonDrawable(R.drawable.checkbox_bg);
					}
				} else if (((PickMemberActivity) getActivity()).getPickMemberType() == 301
						|| ((PickMemberActivity) getActivity()).getPickMemberType() == 302) {

					// Room types use isCheckInRoom instead, and lock jids found in the contact
					// manager's room pick list. Any other pick type leaves the checkbox as it was.
					holder.check.setVisibility(View.VISIBLE);
				    if (vcard != null && vcard.isCheckInRoom()) {
				    	holder.check.setChecked(true);
					}else {
						holder.check.setChecked(false);
					}
					if (vcard != null && mCoreService.getContactManager().getRoomPickList().contains(vcard.getJid())) {
						holder.check.setClickable(false);
						holder.check.setButtonDrawable(R.drawable.checked_p);
					} else {
						holder.check.setClickable(true);
						holder.check.setButtonDrawable(R.drawable.checkbox_bg);
					}
				} 
			} catch (RemoteException e) {
				e.printStackTrace();
			} 
			
		}

	}
	
	/**
	 * Sets the flag on every vcard in the check list whose jid equals jid, so duplicate entries
	 * all change. For example, type 301 with checked true calls setCheckInRoom(true). A null list,
	 * from a failed call or returned as null, is logged and nothing changes; an unknown pick type
	 * also changes nothing.
	 */
	public synchronized void processCheck(String jid, boolean checked, CheckBox temp){
		List<Vcard> pickList = null;
		try {
			pickList = mCoreService.getContactManager().getCheckList();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (pickList == null) {
			JeLog.d(TAG, "pick list is null, will retrun...");
			return;
		}
		
		for (Vcard vcard : pickList) {
			if (vcard.getJid().equals(jid)) {
				if (((PickMemberActivity) getActivity()).getPickMemberType() == 300) {
					vcard.setCheckInConference(checked);
				} else if (((PickMemberActivity) getActivity()).getPickMemberType() == 301) {

					vcard.setCheckInRoom(checked);
				} else if (((PickMemberActivity) getActivity()).getPickMemberType() == 302) {

					vcard.setCheckInRoom(checked);
				}
			}
		}
	}
	
	public class LoaderCallbacks extends  CommonFragment.myLoaderCallbacks {

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the old cursor so the adapter holds no reference to it once the loader resets
			// it.
			contactAdapter.changeCursor(null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			contactAdapter.changeCursor(data);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader cursorLoader = null;
			Activity mActivity = getActivity();
			// Returns null, so no loader is created, while the fragment is detached or there is no
			// connection.
			if (mActivity != null && mXmppConnection != null) {
				// Selects rows whose type column is 0. Every selected row then has the same type,
				// so the effective order is by name ascending.
				String selection = "type==?";
				String[] selectionArgs = new String[] {String.valueOf(0)};
				String sortOrder = "type DESC,name ASC";
				cursorLoader = new CursorLoader(mActivity, UserDataMeta.TopContactsTable.CONTENT_URI, PROJECTION, selection, selectionArgs, sortOrder);
			}
			return cursorLoader;
		}			
	}
}
