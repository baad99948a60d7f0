/*
 * Shows local phone contacts as a checkable list for picking members and records each pick. A
 * CursorLoader reads mobile-looking numbers from the local contact table, sorted by pinyin, into a
 * CursorAdapter. Each row's checked and clickable state is worked out from the Vcard that the core
 * service returns, the host activity's pick type and the adapter's own list of pressed jids. A
 * press goes through processCheck, which sets a flag on the contact manager's check list, and then
 * on to the activity's gallery. An AsyncTask copies device contacts into the table once, when a
 * preference asks for it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.enhancedimageloader.ImageLoader;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class PickLocalContactFragment2 extends PickMemberFragment {

	/**
	 * Tag passed to JeLog in processCheck.
	 */
	protected String TAG = PickLocalContactFragment2.class.getSimpleName();

	protected ICoreService mCoreService;
	protected IVcardManager mVcardManager;
	protected IContactManager mContactManager;
	/**
	 * Set by disableCheckBox and read by the adapter's isCheckBoxUnClickable(CheckBox).
	 */
	private boolean isCheckBoxUnClickable = false;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

	private ListView mRecentContactListView;
	private LocalContactAdapter contactAdapter;
	/**
	 * The same ID is used to create the loader in initViews and to destroy it in onDestroyView.
	 */
	private final static int PICK_RECENT_LOADER_ID = 150007;

	/**
	 * Shared by all rows: bindView reassigns it for each row, so after binding it holds the Vcard
	 * of the last row bound.
	 */
	private Vcard vcard;
	/**
	 * One task instance per fragment: started in initViews and cancelled in onDestroyView.
	 */
	private SaveLocalContactTask mSaveLocalContactTask = new SaveLocalContactTask();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The returned view becomes getView(), which initViews searches for the list.
		View view = inflater.inflate(R.layout.fragment_contact_frame, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() instanceof PickMemberActivity) {
			((PickMemberActivity) getActivity()).setCurFragment(this);
		}
		// Must run before initViews, because the adapter and bindView query mCoreService.
		initOnService();
		initViews();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDestroyView() {
		getLoaderManager().destroyLoader(PICK_RECENT_LOADER_ID);
		if (mSaveLocalContactTask != null
				&& !mSaveLocalContactTask.isCancelled()) {
			mSaveLocalContactTask.cancel(true);
		}
		contactAdapter = null;
		super.onDestroyView();
	}

	@Override
	protected void initOnService() {
		try {
			// If getContactManager throws, mCoreService is still set but mContactManager stays
			// null.
			mCoreService = ((PickMemberActivity) getActivity()).getCoreService();
			mContactManager = mCoreService.getContactManager();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initViews() {
		mRecentContactListView = (ListView) getViewById(getView(),
				R.id.listView);
		contactAdapter = new LocalContactAdapter(getActivity(),mCoreService);
		mRecentContactListView.setAdapter(contactAdapter);
		// Loaded cursors reach the adapter through myLoaderCallbacks.
		getLoaderManager().initLoader(PICK_RECENT_LOADER_ID, null,
				mRecentContactLoaderCallback);
		mSaveLocalContactTask.execute(new Void[0]);
	}


	@Override
	protected void setListeners() {
	}

	@Override
	public void refreshListViews() {
        if (contactAdapter != null) {
            // Rebinds the visible rows, so their checkbox states are read again from the Vcards.
            contactAdapter.notifyDataSetChanged();
        }
	}

	public void disableCheckBox(boolean disableCheckBox) {
		isCheckBoxUnClickable = disableCheckBox;
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * CursorAdapter needs the _id column; isCheck controls the qixinImg badge in bindView.
	 */
	private static final String[] PROJECTION = { "_id",
			"jid", "name",
			"phonenum", "pinyin",
			"isCheck" };

	public class LocalContactAdapter extends CursorAdapter {
        /**
         * Jids the user has checked by pressing a box in this list; a row shows checked only if
         * its jid is here and its Vcard flag is set.
         */
        private List<String> mPickLocalList = new ArrayList<String>();

		public LocalContactAdapter(Context context,ICoreService mCoreService) {
			// Starts with no cursor and no auto-requery; rows appear once onLoadFinished swaps in
			// a cursor.
			super(context, (Cursor) null, 0);
		}

		public void isCheckBoxUnClickable(CheckBox mCheckBox) {
			// Already-checked boxes stay clickable, so they can still be unchecked while picking
			// is disabled.
			if (isCheckBoxUnClickable && !mCheckBox.isChecked()) {
				mCheckBox.setClickable(false);
			} else {
				mCheckBox.setClickable(true);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(
					R.layout.pick_personal_contact_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) getViewById(v, R.id.nameText);
			holder.avatar = (CircleImageView) getViewById(v, R.id.headImage);
			holder.num = (TextView) getViewById(v, R.id.numText);
			holder.checkBox = (CheckBox) getViewById(v, R.id.checkBox);
			holder.qixinImg = (ImageView) getViewById(v, R.id.qixinImg);
			 
			holder.checkBox.setVisibility(View.VISIBLE);
			v.setTag(holder);
			return v;
		}

		public void isChecked(CheckBox checkBox, String jid,Vcard vcard) {
		    int type = ((PickMemberActivity) getActivity()).getPickMemberType();
		    // Types 301 and 302 read the room flag that processCheck sets for them.
		    boolean checked = vcard != null && (type == 301 || type == 302 ? vcard.isCheckInRoom() : vcard.isCheckInConference());
		    // Example: with type 301, the jid in the list and isCheckInRoom true, the box is
		    // checked; if the jid is missing, it is unchecked.
		    if(mPickLocalList.contains(jid) && checked){
		        checkBox.setChecked(true);
		    }else{
		        checkBox.setChecked(false);
		    }
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final String phoneNum = cursor.getString(cursor
					.getColumnIndex("phonenum"));
			
			boolean flag = PhoneUtils.isMobileNumber(phoneNum);
			
			// Rows whose number fails the mobile check return here, before the holder is touched.
			if(!flag){
				return;
			}
			
			ViewHolder holder = (ViewHolder) view.getTag();

			String jid = cursor.getString(cursor
					.getColumnIndex("jid"));
			
			holder.jid = jid;
			final String name = cursor.getString(cursor
					.getColumnIndex("name"));
			holder.name.setText(name);
			holder.num.setVisibility(View.VISIBLE);
			holder.num.setText(phoneNum);
			holder.avatar.setBackgroundColor(jid);
			holder.avatar.setCharacterview(true);
			holder.avatar.setTitleText(name);
			int isLcalTag = cursor.getInt(cursor.getColumnIndex("isCheck"));
			if(isLcalTag ==1){
			    holder.qixinImg.setVisibility(View.VISIBLE);
			}else{
			    holder.qixinImg.setVisibility(View.GONE);
			}
            try {
                // Cleared first, so a RemoteException leaves null rather than the previous row's
                // Vcard.
                vcard = null;
                vcard = mCoreService.getContactManager().getPickVcard(jid);
                // For type 300, contacts already in the conference are shown locked and checked.
                if(vcard !=null && ((PickMemberActivity) getActivity()).getPickMemberType() == 300){
                    if(mCoreService.getConferenceManager().containJid(vcard.getJid())){
                        holder.checkBox.setClickable(false);
                        holder.checkBox.setButtonDrawable(R.drawable.checked_p);
                    }else{
                        holder.checkBox.setClickable(true);
                        holder.checkBox.setButtonDrawable(R.drawable.checkbox_bg);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

			// Provisional state, replaced by isChecked below.
			if (vcard != null && vcard.isCheckInConference()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

			boolean clickable = true;
			
			// Reads getCurrentPickType, not getPickMemberType; the clickable result is applied
			// only in the type 305 block at the end.
			if (((PickMemberActivity) getActivity())
					.getCurrentPickType() == 305) {
				List<String> operatorjid = new ArrayList<String>();
				operatorjid = ((PickMemberActivity) getActivity()).getOpeatorTenementJids();
				if(operatorjid.contains(holder.jid)){
					clickable = false;
				}
			}
			isChecked(holder.checkBox, jid,vcard);
			final CheckBox tempChx = holder.checkBox;

			final String key = jid;
			// Set again on every bind, because recycled rows carry the previous row's listener.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// setChecked calls made while binding also fire this listener; the
							// isPressed test keeps those from being recorded as user picks.
							if (tempChx.isPressed()) {
								// Sets the Vcard flag first, then updates the activity's gallery
								// and title, then this adapter's list.
								processCheck(key, isChecked, tempChx);
								((PickMemberActivity) getActivity())
										.updateGalleryView(key, isChecked);
								((PickMemberActivity) getActivity())
										.refreshGalleryAndTitle();
								if (isChecked) {
									mPickLocalList.add(key);
								} else {
									mPickLocalList.remove(key);
								}
							}
						}
					});
			try {
                // For types 300 and 305, the checked state is set again from the conference flag
                // alone, without mPickLocalList.
                if(((PickMemberActivity) getActivity()).getPickMemberType() == 300
                        || ((PickMemberActivity) getActivity()).getPickMemberType() == 305){
                    if(vcard != null && vcard.isCheckInConference()){
                        holder.checkBox.setChecked(vcard.isCheckInConference());
                    }else{
                        holder.checkBox.setChecked(false);
                    }
                    //检测是否出现在聚会中
                    if(vcard != null && mCoreService.getConferenceManager().containJid(vcard.getJid())){
                      holder.checkBox.setClickable(false);
                      holder.checkBox.setButtonDrawable(R.drawable.checked_p);
                    }else{
                      holder.checkBox.setClickable(true);
                      holder.checkBox.setButtonDrawable(R.drawable.checkbox_bg);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
			
			// For type 305, the operator-list result decides the drawable and clickability, after
			// any conference lock set above.
			if (((PickMemberActivity) getActivity())
					.getPickMemberType() == 305) {
				if (clickable) {
					holder.checkBox.setButtonDrawable(R.drawable.checkbox_bg);
				} else {
					holder.checkBox.setButtonDrawable(R.drawable.checked_p);
				}
				holder.checkBox.setClickable(clickable);
			}
		}
	}
	
	/**
	 * Fetches the contact manager's check list and, for each Vcard whose jid matches, sets the
	 * conference flag for types 300 and 305 or the room flag for types 301 and 302. Any other type
	 * changes nothing. If the list is null, for example after a RemoteException, it logs and
	 * returns.
	 */
	public synchronized void processCheck(String jid, boolean isCheck,CheckBox checkbox) {
	    List<Vcard> list = null;
        try {
            list = mCoreService.getContactManager().getCheckList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if(list == null){
            JeLog.d(TAG, "pick list is null, will retrun...");
            return;
         }
	     for (Vcard vcard : list) {
             if (vcard.getJid().equals(jid)) {
                 if (((PickMemberActivity) getActivity()).getPickMemberType() == 300
                         || ((PickMemberActivity) getActivity()).getPickMemberType() == 305) {
                     vcard.setCheckInConference(isCheck);
                 } else if (((PickMemberActivity) getActivity())
                         .getPickMemberType() == 301
                         || ((PickMemberActivity) getActivity())
                                 .getPickMemberType() == 302) {
                     vcard.setCheckInRoom(isCheck);
                 }
             }
         }
	}
	/**
	 * Created in newView and stored as the row's tag, so bindView can skip the view lookups.
	 */
	private static class ViewHolder {
		public CircleImageView avatar;
		public TextView name;
		public TextView num;
		public ImageView qixinImg;
		public CheckBox checkBox;
		public String jid;
	}
	
	protected class myLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			contactAdapter.changeCursor(null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// changeCursor also closes the cursor it replaces.
			contactAdapter.changeCursor(data);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			String orderByCluse = "pinyin" + " ASC";

			// SQLite replace() strips spaces, so "138 1234 5678" is compared as "13812345678".
			String REPLACE_STRING = "\"replace\"(" + "phonenum" +",' ','')";
			String SELECTION = REPLACE_STRING + " LIKE ?"
								 + " or " + REPLACE_STRING + " LIKE ?"
								 + " or " + REPLACE_STRING + "LIKE ?"
								 + " or " + REPLACE_STRING + " LIKE ? ";
			
			// In LIKE, _ matches exactly one character, so "13" plus 9 underscores, or "154" plus
			// 8, matches only 11-character numbers.
			String[] selectionArgs = {"13_________","18_________","15_________","154________"};
			
			CursorLoader loader = new CursorLoader(getActivity(),
					UserDataMeta.LocalContactTable.CONTENT_URI,
					PROJECTION,SELECTION,
					selectionArgs,
					orderByCluse);
			
			return loader;
		}
	}

	private LoaderManager.LoaderCallbacks<Cursor> mRecentContactLoaderCallback = new myLoaderCallbacks();   
	
	class SaveLocalContactTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// After a save, the flag is cleared so later fragments skip the copy.
			if (PrefUtils.getNeedToSaveContactsToDB(getActivity())) {
				// 保存本地联系人信息到数据库
				LocalContactHelper helper = LocalContactHelper
						.getHelperInstance(getActivity());
				helper.saveContactsToDB();
				PrefUtils.saveNeedToSaveContactsToDB(getActivity(), false);
			}
			return null;
		}
	}
}
