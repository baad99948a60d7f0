/*
 * Shows the device's local contacts as an expandable list of groups, a sectioned contact list and
 * a side letter index. Once the activity exists, initOnService gets a contact manager from the
 * host MainActivity's core service, registers a LocalListener and asks the manager to load from
 * its database. When the listener's loadFinish callback arrives, it builds both adapters from all
 * contacts, then posts to the main thread to wire the group, letter and contact views. Clicking a
 * group reloads that group's contacts, sorts them, and rebuilds the sections and letter index that
 * the list and letter bar read. destorySelf detaches the listener and drops the lists.
 */
package com.renlelia.qixin.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.LocalContact;
import com.renlelia.qixin.service.LocalGroup;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ILocalContactManager;
import com.renlelia.qixin.service.aidl.ILocalUpdateListener;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.PersonalVcardActivity;
import com.renlelia.qixin.ui.adapter.PersionGroupExpandListAdapter;
import com.renlelia.qixin.ui.adapter.PersonalListAdapter;
import com.renlelia.qixin.ui.widget.LetterListView;
import com.renlelia.qixin.ui.widget.SectionListItem;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.ChineseHelper;
import com.renlelia.qixin.utils.ComparatorUtils;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.PrefUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressLint("DefaultLocale")
public class PersonalContactFragment extends Fragment {

	protected String TAG = PersonalContactFragment.class.getSimpleName();

	protected JeApplication mApplication;
	/**
	 * Obtained from the host MainActivity in initOnService; mLocalContactManager is fetched
	 * through it.
	 */
	protected ICoreService mCoreService;
	protected ILocalContactManager mLocalContactManager;
	protected ExpandableListView mExListView;
	/**
	 * Stays null until loadFinish creates it, so onViewStateRestored and buildGroupView only see
	 * it after loading.
	 */
	protected PersionGroupExpandListAdapter mGroupExListAdapter;

	protected ListView mSectionListView;
	protected LetterListView mLetterListView;
	/**
	 * Filled in place by generateSectionAndLetter, one item per contact, so click handlers can
	 * index it by list position; destorySelf sets it to null.
	 */
	protected List<SectionListItem> mSectionList = new ArrayList<SectionListItem>();
	protected PersonalListAdapter mSectionListAdapter;
	/**
	 * Contacts of the currently selected group, sorted by status and name before sections are
	 * built.
	 */
	protected List<LocalContact> mDepartmentContactList;

	/**
	 * Section letters in the order they first appear in mSectionList.
	 */
	protected List<String> mLetterList = new ArrayList<String>();
	/**
	 * Maps each section letter to the mSectionList index of its first contact, for jumping from
	 * the letter bar.
	 */
	protected HashMap<String, Integer> mAlphaIndexer = new HashMap<String, Integer>();

	protected LocalListener mLocalListener;

	/**
	 * Jid of the last long-pressed contact.
	 */
	protected String mJid;
	protected Handler mHandler;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, before onActivityCreated registers the listener, so it already exists when
		// loadFinish posts to it.
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d(TAG, "onCreateView");
		// Inflated without a parent, so the root does not take layout params from the container.
		return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_contact_personal, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initOnService();
	}

	/**
	 * Expects the host activity to be a MainActivity; the listener is added before loadFromDB is
	 * requested so the completion callback has a receiver.
	 */
	public void initOnService() {

		mApplication = (JeApplication) getActivity().getApplication();
		mCoreService = ((MainActivity) getActivity()).getCoreService();

		try {
			mLocalContactManager = mCoreService.getLocalContactManager();
			mLocalListener = new LocalListener();
			mLocalContactManager.addLocalListener(mLocalListener);

			mLocalContactManager.loadFromDB();
		} catch (RemoteException e) {

			// On a remote failure nothing is loaded and the views are never built.
			e.printStackTrace();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Restores the selected group and positions only when the adapter already exists.
		if (savedInstanceState != null && mGroupExListAdapter != null) {
			mGroupExListAdapter.currentGroup = savedInstanceState.getString("currentGroup");
			mGroupExListAdapter.mPos = savedInstanceState.getInt("pos");
			mGroupExListAdapter.mPosChild = savedInstanceState.getInt("posChild");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mLetterListView != null) {
			// Detaches the letter bar's overlay when this view goes away.
			mLetterListView.removeOverlay();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page start here is paired with the page end in onPause.
		MobclickAgent.onPageStart("PersonalContactFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PersonalContactFragment");
	}

	/**
	 * Unregisters the listener, then empties and releases the adapter and contact lists.
	 */
	public void destorySelf() {
		try {
			if (mLocalContactManager != null) {

				mLocalContactManager.removeLocalListener(mLocalListener);
			}
		} catch (RemoteException e) {

			e.printStackTrace();
		}

		if (mSectionListAdapter != null) {

			mSectionListAdapter.clearList();
			mSectionListAdapter = null;
		}

		if (mDepartmentContactList != null) {

			mDepartmentContactList.clear();
			mDepartmentContactList = null;
		}

		mSectionList = null;
	}

	/**
	 * Needs a created view and an adapter, so it runs only from the runnable posted by loadFinish.
	 */
	public void buildGroupView() {

		mExListView = (ExpandableListView) getView().findViewById(R.id.groupList);
		mExListView.setAdapter(mGroupExListAdapter);
		// A zero cache color hint makes the list's scrolling cache transparent.
		mExListView.setCacheColorHint(0);
		mExListView.setGroupIndicator(null);
		mExListView.setOnTouchListener(null);
		mExListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				String groupName = (String) mGroupExListAdapter.getGroup(groupPosition);
				mGroupExListAdapter.currentGroup = groupName;
				mGroupExListAdapter.mPos = groupPosition;
				Log.d(TAG, "pos in fragment:" + groupPosition);
				// -1 marks no child selected; groups here have no children.
				mGroupExListAdapter.mPosChild = -1;

				// Forces the group rows to redraw with the new selection.
				mGroupExListAdapter.notifyDataSetInvalidated();

				departmentSearch(groupName);
				// Returning false lets the list do its default expand or collapse after the
				// contacts are reloaded.
				return false;
			}
		});
	}

	public void buildContactView() {
		mSectionListView = (ListView) getView().findViewById(R.id.sectionList);
		mSectionListView.setAdapter(mSectionListAdapter);
		mSectionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so the click handler does not also fire.
				LocalContact lc = (LocalContact) mSectionList.get(position).getItem();
				mJid = lc.getJid();

				return true;
			}
		});

		mSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MobclickAgent.onEvent(getActivity(), "SectionListViewClick");
				// No header views are added, so the list position is the mSectionList index.
				SectionListItem currentItem = mSectionList.get(position);
				LocalContact lc = (LocalContact) currentItem.getItem();

				startVcard(lc.getJid());
			}
		});
	}

	public void buildLetterView() {
		mLetterListView = (LetterListView) getView().findViewById(R.id.letterList);
		mLetterListView.init(getActivity());
		mLetterListView.setOnTouchLetterChangedListener(new LetterListView.OnTouchLetterChangedListener() {

			@Override
			public void onTouchLetterChanged(String s) {
				// Letters that have no section in the current list are ignored.
				if (mAlphaIndexer.get(s) != null) {
					int position = mAlphaIndexer.get(s);
					mSectionListView.setSelection(position);
				}
			}
		});
	}

	/**
	 * Runs on the calling thread, which from a group click is the main thread, including the
	 * contacts-provider queries.
	 */
	public void departmentSearch(String groupName) {
		JeLog.d(TAG, "departmentSearch, groupName: " + groupName);

		long t1 = System.currentTimeMillis();
		try {

			// The localized "all" label is the first group added in loadFinish and selects every
			// contact.
			if (groupName.equals(getResources().getString(R.string.all))) {

				mDepartmentContactList = mLocalContactManager.getContacts();
			} else {

				// nested group names are joined with "::", the last part is the group itself
				String[] splits = groupName.split("::");
				// For a name such as "A::B", only "B" is looked up.
				LocalGroup group = mLocalContactManager.getGroupId(splits[splits.length - 1]);
				mDepartmentContactList = queryGroupMember(Long.parseLong(group.getId()));
			}
		} catch (RemoteException e1) {

			// On a remote failure the previous contact list is kept, sorted and shown again.
			e1.printStackTrace();
		}

		long t2 = System.currentTimeMillis();
		JeLog.d(TAG, "departmentSearch, search exhaust time: " + String.valueOf(t2 - t1));

		// Sections open whenever the first letter differs from the previous contact's, so this
		// order decides them: letters A, B, A give mLetterList A, B, A, with "A" indexed at 2.
		Collections.sort(mDepartmentContactList, new ComparatorUtils.ComparatorLocalContactListByStatusAndName());

		long t3 = System.currentTimeMillis();
		JeLog.d(TAG, "departmentSearch, sort exhaust time: " + String.valueOf(t3 - t2));

		generateSectionAndLetter(mDepartmentContactList);

		refreshListViews();
		long t4 = System.currentTimeMillis();
		JeLog.d(TAG, "departmentSearch, generateSectionAndLeter exhaust time: " + String.valueOf(t4 - t3));
	}

	@SuppressLint("DefaultLocale")
	public void generateSectionAndLetter(List<LocalContact> contacts) {

		// Matches pinyin that starts with an uppercase latin letter once uppercased.
		String reg = "^[A-Z]+.*$";
		char tempChar;
		// Zero matches no letter, so the first contact always opens a section.
		char preLetter = 0;

		mSectionList.clear();
		mAlphaIndexer.clear();
		mLetterList.clear();

		SectionListItem item;
		LocalContact c;
		for (int i = 0; i < contacts.size(); i++) {

			c = contacts.get(i);
			// For example, "zhang" becomes "ZHANG" and opens or joins section Z, while "123" falls
			// into "#".
			if (c.getPinYin().toUpperCase().trim().matches(reg) == false) {

				// names not starting with a latin letter go to the "#" section
				if (preLetter != '#') {

					preLetter = '#';
					mAlphaIndexer.put("#", i);
					mLetterList.add(preLetter + "");
				}
				item = new SectionListItem(c, preLetter + "");
			} else {

				if (c.getPinYin().equals("")) {
					tempChar = ' ';
				} else {
					tempChar = c.getPinYin().toUpperCase().charAt(0);
				}
				new SectionListItem(c, preLetter + "");
				if (tempChar != preLetter) {
					preLetter = tempChar;

					// The index i is also the item's position in mSectionList, since exactly one
					// item is added per contact.
					mAlphaIndexer.put(preLetter + "", i);

					mLetterList.add(preLetter + "");
				}
				item = new SectionListItem(c, preLetter + "");
			}

			mSectionList.add(item);
		}
	}

	public void refreshListViews() {
		if (mSectionListAdapter != null) {

			mSectionListAdapter.notifyDataSetChanged();
		}

		// The letter bar is hidden for short lists: 9 items hide it, 10 show it.
		if (mSectionList.size() < 10) {
			if (mLetterListView != null) {
				mLetterListView.setVisibility(View.GONE);
			}
		} else {
			if (mLetterListView != null) {
				mLetterListView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * First reads the raw contact ids of rows carrying this group's membership, then builds a
	 * clause such as "_id IN ( 0,12,15)"; the leading 0 keeps the clause valid when the group has
	 * no members.
	 */
	@SuppressLint("InlinedApi")
	public List<LocalContact> queryGroupMember(long id) {
		List<LocalContact> list = new ArrayList<LocalContact>();
		// Sorts by display name using the device's localized collation.
		String nameSortOrder = "display_name COLLATE LOCALIZED ASC";
		final String[] RAW_PROJECTION = new String[] { Data.RAW_CONTACT_ID };
		Cursor cur = getActivity().getContentResolver().query(Data.CONTENT_URI, RAW_PROJECTION, Data.MIMETYPE + " = '" + GroupMembership.CONTENT_ITEM_TYPE + "' AND " + GroupMembership.GROUP_ROW_ID + "=" + id,
				null, null);
		final StringBuilder inSelectionBff = new StringBuilder(Contacts._ID + " IN ( 0");
		while (cur.moveToNext()) {
			inSelectionBff.append(',').append(cur.getLong(0));
		}
		cur.close();
		inSelectionBff.append(')');

		if (AndroidVersion.isGingerbreadMr1OrLower()) {
			// raw contacts carry no display name here, so it is read from the aggregated contact
			Cursor ids = getActivity().getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID }, inSelectionBff.toString(), null, nameSortOrder);
			while (ids.moveToNext()) {
				String contactId = ids.getString(0);

				Cursor cursor = getActivity().getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME }, Contacts._ID + "=?", new String[] { ids.getString(0) },
						"display_name COLLATE LOCALIZED ASC");
				while (cursor.moveToNext()) {
					String name = cursor.getString(0);

					if (name == null || name.equals("")) {
						JeLog.d(TAG, "contact name is null");
					} else {
						String sortKey = ChineseHelper.hanziToPinyin(name);

						// On this path the id stored is the aggregate contact id, while the newer
						// path stores the raw contact id.
						LocalContact contact = new LocalContact(contactId + "", name);
						contact.setPinYin(sortKey);
						list.add(contact);
					}
				}

				cursor.close();
			}

			ids.close();
		} else {

			Cursor ids = getActivity().getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY, RawContacts.DELETED }, inSelectionBff.toString(),
					null, nameSortOrder);
			while (ids.moveToNext()) {
				String contactID = ids.getString(0);
				String name = ids.getString(1);
				int delete = ids.getInt(2);

				// Raw contacts flagged deleted are skipped.
				if (delete == 1) {
					continue;
				}

				// Contacts without a display name are logged and left out of the result.
				if (name == null || name.equals("")) {
					JeLog.d(TAG, "contact name is null");
				} else {
					String sortKey = ChineseHelper.hanziToPinyin(name);

					LocalContact contact = new LocalContact(contactID + "", name);
					contact.setPinYin(sortKey);
					list.add(contact);
				}
			}

			ids.close();
		}

		return list;
	}

	/**
	 * Callback from the contact manager once its database load completes.
	 */
	class LocalListener extends ILocalUpdateListener.Stub {

		@Override
		public void loadFinish() throws RemoteException {

			try {

				List<String> groupNames = new ArrayList<String>();
				// The "all" entry is put first, at index 0, which the initial selection below
				// relies on.
				groupNames.add(0, getActivity().getResources().getString(R.string.all));
				for (LocalGroup e : mLocalContactManager.getGroups()) {

					groupNames.add(e.getName());
				}
				List<String> shortGroupNames = groupNames;
				List<List<String>> groupChilds = new ArrayList<List<String>>();
				for (int i = 0; i < groupNames.size(); i++) {

					// Every group gets the shared empty child list, so groups expand to nothing.
					groupChilds.add(Constant.EMPTY_LIST);
				}

				mGroupExListAdapter = new PersionGroupExpandListAdapter(getActivity(), groupNames, shortGroupNames, groupChilds);
				// Starts with "all" selected, matching the full contact list loaded next.
				mGroupExListAdapter.currentGroup = groupNames.get(0);
				mGroupExListAdapter.mPos = 0;
				mGroupExListAdapter.mPosChild = -1;

				mDepartmentContactList = mLocalContactManager.getContacts();
				Collections.sort(mDepartmentContactList, new ComparatorUtils.ComparatorLocalContactListByStatusAndName());

				generateSectionAndLetter(mDepartmentContactList);
				mSectionListAdapter = new PersonalListAdapter(getActivity().getLayoutInflater(), mSectionList, getActivity(), mCoreService,
						PrefUtils.getIsVoiceGatawayEnabledFromPreferece(getActivity()));

			} catch (RemoteException e1) {

				e1.printStackTrace();
			}

			JeLog.d(TAG, "load local contact finish , contact size is " + mDepartmentContactList.size() + " will build view...");

			// views must be built on the main thread
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					// If the view is already gone when the runnable runs, nothing is built.
					if (getView() != null) {

						buildGroupView();
						buildLetterView();
						buildContactView();

						refreshListViews();
					}
				}
			});
		}
	}

	/**
	 * Opens the contact card screen, passing the jid under the "jid" extra.
	 */
	void startVcard(String jid) {
		Intent intent = new Intent(getActivity(), PersonalVcardActivity.class);
		intent.putExtra("jid", jid);
		startActivity(intent);
	}
}
