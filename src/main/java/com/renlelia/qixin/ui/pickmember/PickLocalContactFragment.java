/*
 * Lists the phone's local contacts that have mobile numbers, each row with a checkbox that adds or
 * removes a pick in the remote contact manager's pick list. onActivityCreated runs initOnService
 * before initViews, because binding needs mContactManager. initViews attaches the adapter, starts
 * the loader and runs a one-off background import of device contacts into the database. A row
 * counts as picked when the pick list holds its phone number, or a picked SIP account whose work
 * cell is that number, or when the user checked its jid in this adapter. Each user toggle is
 * reported back to the host activity.
 */
package com.renlelia.qixin.ui.pickmember;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class PickLocalContactFragment extends JeFragment implements PickMemberListener{

    protected String TAG = PickLocalContactFragment.class.getSimpleName();

	private LocalContactAdapter contactAdapter;
	private static final int PICK_RECENT_LOADER_ID = 150007;
	/**
	 * isCheck is read as a flag: 1 shows the app-user marker on the row.
	 */
	private final static String[] PROJECTION = new String[] {
			"_id",
			"jid",
			"name",
			"phonenum",
			"pinyin",
			"isCheck",
	};

	protected IVcardManager mVcardManager;
	protected IContactManager mContactManager;
	protected ICoreService mCoreService;
	
	private ListView mRecentContactListView;
	
	/**
	 * Set by the activity once the pick limit is reached; unpicked rows then refuse checks and
	 * show the exceeded dialog.
	 */
	private boolean isCheckBoxDisable = false;
	
	private LoaderManager.LoaderCallbacks<Cursor> mRecentContactLoaderCallback = new myLoaderCallbacks();

	private PickMemberListener mPickMemberListener;

	/**
	 * A single task object per fragment; an AsyncTask may execute only once, so initViews must not
	 * run twice on the same fragment instance.
	 */
	private SaveLocalContactTask mSaveLocalContactTask = new SaveLocalContactTask();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_contact_frame, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Registers for refreshListViews and setCheckBoxDisable only when hosted by
		// PickMemberActivity.
		if ( getActivity() instanceof PickMemberActivity ) {
			((PickMemberActivity)getActivity()).setPickListener(this);
		}
		initOnService();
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
		// Destroy the loader before nulling the adapter, because onLoaderReset dereferences
		// contactAdapter.
		getLoaderManager().destroyLoader(PICK_RECENT_LOADER_ID);
		contactAdapter = null;
		
		if ( mSaveLocalContactTask != null ) {
			// cancel(true) may interrupt the import thread; the task has no step after
			// doInBackground.
			mSaveLocalContactTask.cancel(true);
		}
		super.onDestroyView();
	}
	
	@Override
	protected void initOnService() {
		try {
			// On RemoteException mContactManager stays null, and later pick-list calls in bindView
			// would throw.
			mCoreService = ((PickMemberActivity)getActivity()).getCoreService();
			mContactManager = mCoreService.getContactManager();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initViews() {
		mRecentContactListView = (ListView) getViewById(getView(), R.id.listView);

		contactAdapter = new LocalContactAdapter(getActivity(), mCoreService);
		
		
		mRecentContactListView.setAdapter(contactAdapter);
		
		getLoaderManager().initLoader(PICK_RECENT_LOADER_ID, null, mRecentContactLoaderCallback);
		
		// Runs doInBackground off the UI thread after onPreExecute has captured the application
		// context.
		mSaveLocalContactTask.execute(new Void[]{});
		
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
		return false;
	}

	@Override
	public void refreshListViews() {
		if ( contactAdapter != null ) {
			contactAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void setCheckBoxDisable(boolean isBeyondMaxPickCount) {
		this.isCheckBoxDisable  = isBeyondMaxPickCount;
		if ( contactAdapter != null ) {
			contactAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Synchronized on the fragment. A check adds a pick keyed by jid and phone number; an uncheck
	 * removes by jid through removeEditablePickedContact.
	 */
	private synchronized void processCheck(final String jid, final String num, final boolean isChecked) {
		try {
			if ( isChecked) {
				mContactManager.getPickList().addPickedContact(new PickContact(jid, num, 1, true));
			} else {
				mContactManager.getPickList().removeEditablePickedContact(jid);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private class ViewHolder {
		public CircleImageView avatar;
		public TextView name;
		public CheckBox checkBox;
		public TextView num;
		public ImageView qixinImg;
		public String jid;
	}
	
	public class LocalContactAdapter extends CursorAdapter {
		/**
		 * Jids the user checked in this adapter; isChecked consults it when the pick-list lookups
		 * miss.
		 */
		private List<String> mPickLocalList = new ArrayList<String>();

		public LocalContactAdapter(Context context, ICoreService mCoreService) {
			// Starts with no cursor and flags 0, so there is no automatic requery; the loader
			// supplies each cursor. The service argument is ignored.
			super(context,null, 0);
		}

		@Override
		public View newView(final Context context, Cursor cursor, ViewGroup viewGroup) {
			final View view = LayoutInflater.from(context).inflate(R.layout.pick_personal_contact_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView)getViewById(view, R.id.nameText);
			holder.avatar = (CircleImageView) getViewById(view, R.id.headImage);
			holder.num = (TextView)getViewById(view, R.id.numText);
			holder.checkBox = (CheckBox)getViewById(view, R.id.checkBox);
			holder.qixinImg = (ImageView)getViewById(view, R.id.qixinImg);
			holder.checkBox.setVisibility(View.VISIBLE);
			view.setTag(holder);
			return view;
		}
		
		/**
		 * Runs last in bindView, only for rows that the pick list left unchecked. A null jid never
		 * matches.
		 */
		public void isChecked(CheckBox checkBox,String jid) {
			for (String item : mPickLocalList) {
				if (item.equals(jid)) {
					checkBox.setChecked(true);
					return;
				}
			}
			checkBox.setChecked(false);
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			// Rows whose number fails PhoneUtils.isMobileNumber skip all binding below.
			final String num = cursor.getString(cursor.getColumnIndex("phonenum"));
			if (PhoneUtils.isMobileNumber(num)) {
				final ViewHolder holder = (ViewHolder) view.getTag();
	
				final String jid = cursor.getString(cursor.getColumnIndex("jid"));
				holder.jid = jid;
				final String name = cursor.getString(cursor.getColumnIndex("name"));
				holder.name.setText(name);
	
				holder.num.setVisibility(View.VISIBLE);
				holder.num.setText(num);
	
				// Avatar color comes from the jid and the letter from the name.
				holder.avatar.setBackgroundColor(jid);
				holder.avatar.setCharacterview(true);
				holder.avatar.setTitleText(name);
				
				int isQixinUser = cursor.getInt(cursor.getColumnIndex("isCheck"));
				// Any isCheck value other than 1 hides the marker.
				holder.qixinImg.setVisibility((isQixinUser == 1) ? View.VISIBLE : View.GONE);
				try {
					holder.checkBox.setVisibility(View.VISIBLE);
					// The lookup is by phone number, not jid, because picks here are made from
					// phone contacts.
					PickContact mPickContact = mContactManager.getPickList().getContactByPhone(num);
					if ( mPickContact == null ) {
						// fall back to a picked SIP account contact whose bound work cell is this number
						for ( PickContact contact : mContactManager.getPickList().getAllSipAccountContacts() ) {
							String bindLineNum = VcardHelper.getHelperInstance(getActivity()).getWorkCellBySipAccount(contact.getPhoneNum());
							// Empty bindings are skipped, so an account with no work cell never
							// matches.
							if ( !TextUtils.isEmpty(bindLineNum) && bindLineNum.equals(num) ) {
								mPickContact = contact;
								break;
							}
						}
					}
	
					// Picked and editable gives checked and toggleable; picked and not editable
					// gives checked, locked and drawn as checked_p; unpicked is toggleable unless
					// the limit is reached.
					if ( mPickContact != null ) {
						holder.checkBox.setChecked(true);
						if ( mPickContact.isEditable() ) {
							holder.checkBox.setClickable(true);
							holder.checkBox.setButtonDrawable(R.drawable.checkbox_bg);
						} else {
							holder.checkBox.setClickable(false);
							holder.checkBox.setButtonDrawable(R.drawable.checked_p);
						}
					} else {
						holder.checkBox.setChecked(false);
						holder.checkBox.setClickable(!isCheckBoxDisable);
						holder.checkBox.setButtonDrawable(R.drawable.checkbox_bg);
					}
	
					if ( mPickContact != null && !mPickContact.isEditable() ) {
						view.setClickable(false);
						view.setOnClickListener(null);
					} else {
						view.setClickable(true);
						// The row click toggles the checkbox inside
						// setPressed(true)/setPressed(false), so the listener below treats the
						// change as the user's.
						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if ( isCheckBoxDisable && !holder.checkBox.isChecked() ) {
									DialogUtils.showExceededMaxDialog(getActivity(), getResources().getString(R.string.exceeded_max_menber));
								} else {
									if ( holder.checkBox.isClickable() ) {
										holder.checkBox.setPressed(true);
										if ( holder.checkBox.isChecked() ) {
											holder.checkBox.setChecked(false);
										} else {
											holder.checkBox.setChecked(true);
										}
										holder.checkBox.setPressed(false);
									}
								}
							}
						});
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				final CheckBox tempChx = holder.checkBox;
				tempChx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The pressed test filters out the setChecked calls made during binding,
						// including any that happen while a recycled row's previous listener is
						// still attached.
						if ( tempChx.isPressed() ) {
							// The order is pick list first, then the activity's gallery and title,
							// then the local jid list.
							processCheck(jid, num, isChecked);
							mPickMemberListener.updateGalleryView(jid, isChecked);
							mPickMemberListener.refreshGalleryAndTitle();
							if (isChecked) {
								mPickLocalList.add(jid);
							} else {
								mPickLocalList.remove(jid);
							}
						}
					}
				});
				
				// Only unchecked rows fall back to mPickLocalList. For example, a row the user
				// checked that neither phone lookup finds still shows checked; the setChecked here
				// is unpressed, so the listener ignores it.
				if ( !holder.checkBox.isChecked() ) {
					isChecked(holder.checkBox, jid);
				}
			}
		}
	}

	/************************Content Provider**************************/
	protected class myLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>{

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			contactAdapter.changeCursor(null);
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			contactAdapter.changeCursor(cursor);
		}
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			String sortOrder = "pinyin ASC";
			// The quoted "replace" strips spaces before matching, so "138 0000 0000" becomes 11
			// characters, and each _ in a pattern matches exactly one character.
			String addStr = "\"replace\"(phonenum,' ','') LIKE ? or ";
			// Four copies of addStr plus the final clause give five OR-ed LIKE terms, one for each
			// selection argument.
			String selectionString = addStr + addStr + addStr + addStr + "\"replace\"(phonenum,' ','') LIKE ? "; 
			String[] selectionArgs = new String[] { "13_________", "14_________", "15_________", "17_________", "18_________" };
			
			return new CursorLoader(getActivity(), UserDataMeta.LocalContactTable.CONTENT_URI, PROJECTION, selectionString, selectionArgs, sortOrder);
		}
	}
	
	class SaveLocalContactTask extends AsyncTask<Void, Void, Void> {

		private Context mContext;

		@Override
		protected void onPreExecute() {
			// The application context is taken here on the UI thread, because getActivity() may be
			// null by the time doInBackground runs.
			mContext = getActivity().getApplicationContext();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The flag is cleared only after saveContactsToDB returns, so an import that throws
			// leaves it set and the import runs again on the next pick screen.
			if ( PrefUtils.getNeedToSaveContactsToDB(mContext) ) {
	            LocalContactHelper.getHelperInstance(mContext).saveContactsToDB();
	            PrefUtils.saveNeedToSaveContactsToDB(mContext, false);
	        }
	        return null;
		}
		
	}

}
