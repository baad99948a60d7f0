/*
 * Shows the user's friends in a checkable list and mirrors each checkbox into the pick list held
 * by the remote contact manager. onAttach requires a PickMemberListener host, and
 * onActivityCreated registers this fragment back with PickMemberActivity. initViews then fetches
 * the service handles, attaches the adapter and starts the loader, whose cursor is swapped into
 * the adapter. The activity drives redraws through refreshListViews and setCheckBoxDisable, and
 * bindView reports each user toggle back through updateGalleryView and refreshGalleryAndTitle.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.adapter.OrgContactAdapter;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.DialogUtils;

public class PickFriendContactFragment extends JeFragment implements PickMemberListener{

    protected String TAG = PickFriendContactFragment.class.getSimpleName();
    
    private ContactAdapter contactAdapter;
    protected static final int PICK_FRIEND_LOADER_ID = 10000;
    /**
     * Besides the friends columns, each correlated subquery pulls one value for the row's jid from
     * another table (position, nickname aliased as name, avatar url, avatar id, work cell), and
     * yields NULL when that table has no row for the jid.
     */
    protected String[] PROJECTION = new String[]{
			"_id",
			"jid",
			"status",
			"sex",
			"(select positions.position from positions where positions.jid=friends.jid) as position",
			"(select vcards.nickname from vcards where vcards.jid=friends.jid) as name",
			"(select vcards.avatar_url from vcards where vcards.jid=friends.jid) as avatar_url",
			"(select avatars.avatarid from avatars where avatars.jid=friends.jid) as avatarid",
			"(select vcards.workCell from vcards where vcards.jid=friends.jid) as workCell"
	};

    protected IVcardManager mVcardManager;
    protected IContactManager mContactManager;
    protected ICoreService mCoreService;
    private IXmppConnection mXmppConnection;
    
    private ListView mFriendListView;
    
    /**
     * Set by the activity through setCheckBoxDisable once the pick limit is reached; while true,
     * unpicked rows cannot be checked and tapping them shows the exceeded dialog.
     */
    private boolean isCheckBoxDisable = false;
    
    private LoaderManager.LoaderCallbacks<Cursor> mTopContactLoaderCallback = new myLoaderCallbacks();

	/**
	 * The host activity, captured in onAttach; bindView reports every user toggle to it.
	 */
	private PickMemberListener mPickMemberListener;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_contact_frame, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((PickMemberActivity)getActivity()).setPickListener(this);
        // Runs here rather than in onCreateView because initViews needs getView(), which is only
        // set after onCreateView returns.
        initViews();
    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if ( !(activity instanceof PickMemberListener) ) {
			throw new ClassCastException(activity.toString() + " must implement PickMemberListener");
		}
    	mPickMemberListener = (PickMemberListener) activity;
	}
	
	@Override
	public void onDestroyView() {
		// The loader must be destroyed before the adapter is nulled, because destroyLoader can
		// call onLoaderReset, which dereferences contactAdapter without a check.
		getLoaderManager().destroyLoader(PICK_FRIEND_LOADER_ID);
		contactAdapter = null;
		super.onDestroyView();
	}
    
    @Override
    protected void initOnService() {
    }

    @Override
    protected void initViews() {
		
        View contentView = getView();
        if(null != contentView){
        	// If a remote call throws, the handles after it stay null; a null mXmppConnection
        	// makes onCreateLoader build no loader.
        	try {
				mCoreService = ((PickMemberActivity)getActivity()).getCoreService();
				mXmppConnection = mCoreService.getXmppConnection();
				mContactManager = mCoreService.getContactManager();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        	
            mFriendListView = (ListView)getViewById(contentView, R.id.listView);
            
            contactAdapter = new ContactAdapter(getActivity(), mCoreService);
            
            mFriendListView.setAdapter(contactAdapter);
			// Calls onCreateLoader only when no loader with this id exists yet; otherwise the
			// existing loader is reused and its cursor is delivered again.
			getLoaderManager().initLoader(PICK_FRIEND_LOADER_ID, null, mTopContactLoaderCallback);
        }
    }

    @Override
    protected void setListeners() {

    }

	@Override
	public void updateGalleryView(String jid, boolean isChecked) {
		
	}

	@Override
	public void refreshGalleryAndTitle() {
		
	}

	@Override
	public void clearEditext() {
		
	}

	@Override
	public boolean isPickMemberType(int pickType) {
		// Returns false for every pick type.
		return false;
	}

	@Override
	public void refreshListViews() {
		// The adapter is null between onDestroyView and the next initViews, so calls from the
		// activity in that window do nothing.
		if ( contactAdapter != null ) {
			contactAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setCheckBoxDisable(boolean isBeyondMaxPickCount) {
		this.isCheckBoxDisable  = isBeyondMaxPickCount;
		
		if ( contactAdapter != null ) {
			// Redrawing makes bindView re-read isCheckBoxDisable for the unpicked rows.
			contactAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Keeps OrgContactAdapter's row binding and adds the pick checkbox, its state taken from the
	 * remote pick list.
	 */
	public class ContactAdapter extends OrgContactAdapter {

		public ContactAdapter(Context context, ICoreService mCoreService) {
			super(context, mCoreService);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View convertView = LayoutInflater.from(context).inflate(R.layout.org_contact_list_item, null);
			OrgContactAdapter.ViewHolder holder = new OrgContactAdapter.ViewHolder();
			holder.name = (TextView)PickFriendContactFragment.this.getViewById(convertView, R.id.name);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.name.getLayoutParams();
			// The title line is hidden below, so the name is centered vertically in the row
			// instead.
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.name.setLayoutParams(params);
			holder.title = (TextView)PickFriendContactFragment.this.getViewById(convertView, R.id.title);
			holder.aview = (CircleImageView)PickFriendContactFragment.this.getViewById(convertView, R.id.avatar_view);
			holder.check = (CheckBox)PickFriendContactFragment.this.getViewById(convertView, R.id.friend_check);
			
			holder.title.setVisibility(View.GONE);
			holder.check.setVisibility(View.VISIBLE);
			
			convertView.setTag(holder);
			return convertView;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			super.bindView(view, context, cursor);
			final OrgContactAdapter.ViewHolder holder = (OrgContactAdapter.ViewHolder) view.getTag();
			final String participant = cursor.getString(cursor.getColumnIndex("jid"));
			holder.jid = participant;
			holder.check.setVisibility(View.VISIBLE);
			// Rows are recycled, so the default drawable is restored before the pick state may
			// replace it.
			holder.check.setButtonDrawable(R.drawable.checkbox_bg);
			
			try {
				
				// A picked contact that is editable shows checked and toggleable; one that is not
				// editable shows the locked checked_p drawable and takes no clicks; an unpicked
				// contact is toggleable unless the limit is reached.
				PickContact mPickContact = PickFriendContactFragment.this.mContactManager.getPickList().getContactByJid(participant);
				if ( mPickContact != null ) {
					holder.check.setChecked(true);
					if ( mPickContact.isEditable() ) {
						holder.check.setClickable(true);
						holder.check.setButtonDrawable(R.drawable.checkbox_bg);
					} else {
						holder.check.setClickable(false);
						holder.check.setButtonDrawable(R.drawable.checked_p);
					}
				} else {
					holder.check.setChecked(false);
					holder.check.setClickable(!PickFriendContactFragment.this.isCheckBoxDisable);
					holder.check.setButtonDrawable(R.drawable.checkbox_bg);
				}
				
				if ( mPickContact != null && !mPickContact.isEditable() ) {
					view.setClickable(false);
					view.setOnClickListener(null);
				} else {
					view.setClickable(true);
					// The row click toggles the checkbox between setPressed(true) and
					// setPressed(false), so onCheckedChanged sees the change as a user action.
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if ( PickFriendContactFragment.this.isCheckBoxDisable && !holder.check.isChecked() ) {
								DialogUtils.showExceededMaxDialog(getActivity(), getResources().getString(R.string.exceeded_max_menber));
							} else {
								if ( holder.check.isClickable() ) {
									holder.check.setPressed(true);
									if ( holder.check.isChecked() ) {
										holder.check.setChecked(false);
									} else {
										holder.check.setChecked(true);
									}
									holder.check.setPressed(false);
								}
							}
						}
					});
				}
				
			} catch (RemoteException e) {
			}

			// The listener from the row's previous binding is still attached while the setChecked
			// calls above run; the isPressed test keeps those calls, and any other programmatic
			// change, from touching the pick list.
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if ( holder.check.isPressed() ) {
						try {
							if ( isChecked ) {
								String workCell = VcardHelper.getHelperInstance(getActivity()).getWorkCellByJid(participant);
								// The picked entry stores the friend's work cell read from the
								// vcard helper.
								PickFriendContactFragment.this.mContactManager.getPickList().addPickedContact(new PickContact(participant, workCell, 1, true));
							} else {
								PickFriendContactFragment.this.mContactManager.getPickList().removePickedContact(participant);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						// Runs even when the remote call failed, so the activity's gallery can
						// differ from the pick list.
						PickFriendContactFragment.this.mPickMemberListener.updateGalleryView(participant, isChecked);
						PickFriendContactFragment.this.mPickMemberListener.refreshGalleryAndTitle();
					}
				}
			});
		}
		
	}
    
    /************************ Content Provider **************************/
	protected class myLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			contactAdapter.changeCursor(null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// changeCursor closes the previous cursor.
			contactAdapter.changeCursor(cursor);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			final Activity activity = getActivity();
			CursorLoader cursorLoader = null;
			// With no activity or no XMPP connection this returns null, and no list data is
			// loaded.
			if (activity != null && mXmppConnection !=null) {
				String sortOrder = "pinyin COLLATE LOCALIZED ASC";
				cursorLoader = new CursorLoader(getActivity(), UserDataMeta.FriendsTable.CONTENT_URI, PROJECTION, null, null, sortOrder);

			}
			return cursorLoader;
		}
	}

}
