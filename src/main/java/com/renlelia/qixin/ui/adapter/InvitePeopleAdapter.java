/*
 * Lists phone contacts as rows of name, number and a checkbox, and keeps the ticked ones in the
 * host activity's query list. The adapter holds that list by reference, so each tick or untick
 * made here is what the activity sees. Rows come either from a list given to the constructor or
 * from a cursor passed to changeCursor. While selecting, a row's checkbox mirrors whether its
 * number is in the query list, and user taps edit that list through setCheck. Otherwise
 * checkPhoneNum picks a fixed display state for each row.
 */
package com.renlelia.qixin.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.ContactPerson;
import com.renlelia.qixin.ui.InviteMemberActivity;
import com.renlelia.qixin.ui.InvitePeopleActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class InvitePeopleAdapter extends BaseAdapter {
	private static final String TAG = InvitePeopleAdapter.class.getSimpleName();
	
	/**
	 * Row states returned by checkPhoneNum and switched on in getView when not selecting; the two
	 * higher values hide the checkbox and show a label in its place.
	 */
	private static final int CHECKBOX_NOT_SELECTED = 0;
	private static final int CHECKBOX_SELECTED = 1;
	
	private static final int CHECKBOX_REGISTERD_AND_NOT_SELECTED = 2;
	private static final int CHECKBOX_INVITED_AND_NOT_SELECTED = 3;
	
	private Activity mContext;
	private List<ContactPerson> mBaseDataList;
	private List<ContactPerson> mQueryPersonList;
	
	private ViewHolder mViewHolder = null;
	/**
	 * True makes rows editable checkboxes; both constructors start with it on.
	 */
	private boolean isSelecting;
	
	public InvitePeopleAdapter(Context context, List<ContactPerson> data) {
		// The context must be an InviteMemberActivity or the cast fails; the data list reference
		// is stored as given.
		mContext = (InviteMemberActivity) context;
		mBaseDataList = data;
		mQueryPersonList = ((InviteMemberActivity) context).getQueryPersonList();
		setSelecting(true);
	}

	/**
	 * For InvitePeopleActivity: the rows come from the phone contacts cursor handed to
	 * changeCursor, and the ticked rows go into that activity's query list.
	 */
	public InvitePeopleAdapter(Context context) {
		mContext = (InvitePeopleActivity) context;
		mBaseDataList = new ArrayList<ContactPerson>();
		mQueryPersonList = ((InvitePeopleActivity) context).getQueryPersonList();
		setSelecting(true);
	}

	/**
	 * Rebuilds the rows from a cursor of (_id, display name, number); null leaves no rows. The
	 * cursor stays open: its loader owns it.
	 */
	public void changeCursor(Cursor cursor) {
		mBaseDataList = new ArrayList<ContactPerson>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Spaces are stripped from the number, e.g. "123 456" becomes "123456", so it
				// matches the stored numbers in the equals checks below.
				mBaseDataList.add(new ContactPerson(cursor.getString(1), cursor.getString(2).replace(" ", "")));
			} while (cursor.moveToNext());
		}
		notifyDataSetChanged();
	}

	public void setSelecting(boolean checkStatus) {
		isSelecting = checkStatus;
	}
	
	@Override
	public int getCount() {
		return mBaseDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	
	@Override
	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int selectID = position;
		View view = LayoutInflater.from(mContext).inflate(R.layout.invite_people_list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.people_name);
		holder.phoneNum = (TextView) view.findViewById(R.id.people_number);
		holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
		// The tag lets the checkbox listener get this holder back from the button it receives.
		holder.checkBox.setTag(holder);
		holder.isRegistered = (TextView) view.findViewById(R.id.num_is_registered);
		holder.isInvited = (TextView) view.findViewById(R.id.joined_another_team);
		
		view.setTag(holder);
		
		final String name = mBaseDataList.get(selectID).getName();
		holder.name.setText(name);
		final String num = mBaseDataList.get(selectID).getAuthPhone();
		holder.phoneNum.setText(num);

		if (isSelecting) {
			holder.checkBox.setTag(holder);
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ViewHolder holder = (ViewHolder) buttonView.getTag();
					// Only a user press counts. The setChecked calls in isCheck also fire this
					// listener, and without this test merely drawing a row would add or remove its
					// number.
					if (holder.checkBox.isPressed()) {
						Log.d(TAG, "phoneNum [" + num + "] -- checked ["+ isChecked + "]");
						setCheck(buttonView, name, num, isChecked);
					}
				}
			});

			// Runs after the listener is set; it ticks the box when the number is already in the
			// query list, e.g. when scrolling back to a row ticked earlier.
			isCheck(holder.checkBox, num);
		} else {
			// In display mode both labels start hidden and the box shown. The chosen state then
			// either turns a label on and the box off, or fixes the box as not clickable.
			holder.isRegistered.setVisibility(View.GONE);
			holder.isInvited.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.VISIBLE);
			switch (checkPhoneNum(num)) {
			case CHECKBOX_NOT_SELECTED:
				holder.checkBox.setChecked(false);
				holder.checkBox.setClickable(false);
				break;
			case CHECKBOX_SELECTED:
				holder.checkBox.setChecked(true);
				holder.checkBox.setClickable(false);
				break;
			case CHECKBOX_REGISTERD_AND_NOT_SELECTED:
				holder.isRegistered.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.GONE);
				break;
			case CHECKBOX_INVITED_AND_NOT_SELECTED:
				holder.isInvited.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
		return view;
	}

	public void isCheck(CheckBox checkBox, String iphoneNum) {
		// Records an analytics event on every call, which is once per row drawn while selecting.
		MobclickAgent.onEvent(mContext, "share_num_Select");
		// Matches by number only; the first match ticks the box.
		for (ContactPerson person : mQueryPersonList) {
			if (person.getAuthPhone().equals(iphoneNum)) {
				checkBox.setChecked(true);
				return;
			}
		}
		checkBox.setChecked(false);
	}
	
	/**
	 * A number missing from the query list gives CHECKBOX_NOT_SELECTED. A match gives
	 * CHECKBOX_SELECTED, unless that person is both registered and invited, which gives
	 * CHECKBOX_INVITED_AND_NOT_SELECTED.
	 */
	private int checkPhoneNum(String phoneNum) {
		int result = CHECKBOX_SELECTED;
		for (ContactPerson person : mQueryPersonList) {
			if (person.getAuthPhone().equals(phoneNum)) {
				if (person.getIsRegistered()) {
					if (person.getIsInvited()) {
						result = CHECKBOX_INVITED_AND_NOT_SELECTED;
					} 
					return result;
				}
				return result;
			}
		}
		return CHECKBOX_NOT_SELECTED;
	}
	
	/**
	 * An untick removes the first entry with this number. A tick removes it too and then adds a
	 * fresh ContactPerson, so a number listed once stays listed once.
	 */
	public void setCheck(CompoundButton buttonView, String name, String phoneNum, boolean isChecked) {
		ContactPerson person = null;
		int len = mQueryPersonList.size();
		for (int i = 0; i < len; i++) {
			if (mQueryPersonList.get(i).getAuthPhone().equals(phoneNum)) {
				person = mQueryPersonList.get(i);
				break;
			}
		}
		mQueryPersonList.remove(person);

		if (isChecked) {
			if (buttonView.isPressed()) {
				mQueryPersonList.add(new ContactPerson(name, phoneNum));
			}
		}
		
		// The counter in the host layout is rewritten with the new list size, e.g. three ticked
		// people puts 3 into the check_for_invite format.
		TextView view = (TextView) mContext.findViewById(R.id.query_invite)
				.findViewById(R.id.confirm_query);
		view.setText(String.format(mContext.getResources().getString(R.string.check_for_invite), mQueryPersonList.size()));
	}

	private static class ViewHolder {
		public TextView name;
		public TextView phoneNum;
		public CheckBox checkBox;
		public TextView isRegistered;
		public TextView isInvited;
	}
}
