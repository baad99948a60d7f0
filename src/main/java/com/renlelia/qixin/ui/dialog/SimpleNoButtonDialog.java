/*
 * Shows one contact card in a dialog with two title lines over a list of the card's phone numbers
 * and e-mail addresses. initData builds mDataList from the Vcard's phone list and then adds up to
 * two e-mail entries. onCreateDialog inflates the layout and hands the list to the inner adapter,
 * which turns each entry into a label and value row. The Vcard goes into the instance-state
 * bundle, so a recreated dialog can rebuild the list through setVcard. mInflater is set in
 * onCreateDialog and reused by the adapter, so rows can only be built once the dialog has been
 * created.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.ui.widget.ScrollBackListView;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one Vcard's nickname, org unit with title, and its phone numbers and e-mails. setVcard
 * must be called before the dialog is first created, because onCreateDialog and the adapter read
 * mVcard and mDataList without null checks; a recreated dialog restores them in onCreate.
 */
public class SimpleNoButtonDialog extends DialogFragment {

	/**
	 * Holds the phone entries first and then the e-mail entries wrapped as PhoneNum; each setVcard
	 * call replaces it with a new list.
	 */
	private List<PhoneNum> mDataList;
	private Vcard mVcard;
	private LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog the system recreates gets back the Vcard it showed.
		if (savedInstanceState != null && mVcard == null) {
			// Goes through setVcard rather than assigning the field, so mDataList is rebuilt as
			// well. The mVcard null check keeps a card already passed to setVcard from being
			// overwritten by the saved one.
			setVcard((Vcard) savedInstanceState.getParcelable("vcard"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the Vcard is saved; mDataList is not, because initData can derive it again.
		outState.putParcelable("vcard", mVcard);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(this.getActivity(), R.style.commonDialog);
		// Stored in a field because the adapter's getView inflates its rows with this same
		// inflater.
		mInflater = this.getActivity().getLayoutInflater();
		View view = mInflater.inflate(R.layout.dialog_simple_list, null);
		TextView main_title = (TextView) view.findViewById(R.id.main_title);
		main_title.setText(mVcard.getNickName());
		TextView snd_title = (TextView) view.findViewById(R.id.snd_title);
		// For example, org unit "Sales" and title "Manager" show as "Sales (Manager)".
		snd_title.setText(mVcard.getOrgUnit()+" ("+mVcard.getTitle()+")");
		ScrollBackListView simple_dialog_list = (ScrollBackListView) view.findViewById(R.id.simple_dialog_list);
		simple_dialog_list.setAdapter(new SimpleDialogListAdapter());
		dialog.setContentView(view);
		return dialog;
	}
	
	public void initData(){
		mDataList = new ArrayList<PhoneNum>();
		// The entries are copied into a new list, so the e-mail entries added below never go into
		// the Vcard's own phone list.
		for(PhoneNum num:mVcard.getPhoneList()){
			mDataList.add(num);
		}
		// type 7: work e-mail, type 8: home e-mail
		if(!TextUtils.isEmpty(mVcard.getCompanyEmail())){
			mDataList.add(new PhoneNum(mVcard.getCompanyEmail(), 7));
		}
		if(!TextUtils.isEmpty(mVcard.getHomeEmail())){
			mDataList.add(new PhoneNum(mVcard.getHomeEmail(), 8));
		}
	}
	
	public void setVcard(Vcard vcard){
		this.mVcard = vcard;
		initData();
	}
	
	/**
	 * Builds one row per mDataList entry. getView reads the list by position, so getItem and
	 * getItemId are not used to find the data.
	 */
	class SimpleDialogListAdapter extends BaseAdapter {

		private Paint mTextPaint;
		private int typeTextWidth;

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public class ViewHolder {
			public TextView type;
			public TextView value;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.simple_phone_info_show_item, null);
				holder.type = (TextView) convertView.findViewById(R.id.info_typt_text);
				holder.value = (TextView) convertView.findViewById(R.id.info_value_text);
				// The Paint is taken from the first row's label and then reused for every later
				// row's width measurement.
				if (mTextPaint == null) {
					mTextPaint = holder.type.getPaint();
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PhoneNum infoItem = mDataList.get(position);
			// Code 2 and any code outside 0 to 8 have no case, so the label keeps whatever text
			// the view already held.
			switch (infoItem.getType()) {
			case 0:
				holder.type.setText(getActivity().getResources().getString(R.string.pager_type));
				break;
			case 1:
				holder.type.setText(getActivity().getResources().getString(R.string.constant_work_cell));
				break;
			case 3:
				holder.type.setText(getActivity().getResources().getString(R.string.constant_work_tele));
				break;
			case 4:
				holder.type.setText(getActivity().getResources().getString(R.string.constant_fax));
				break;
			case 5:
				holder.type.setText(getActivity().getResources().getString(R.string.constant_home_cell));
				break;
			case 6:
				holder.type.setText(getActivity().getResources().getString(R.string.constant_home_tele));
				break;
			case 7:
				holder.type.setText(getActivity().getResources().getString(R.string.constant_work_email));
				break;
			case 8:
				holder.type.setText(getActivity().getResources().getString(R.string.constant_home_email));
				break;
			default:
				break;
			}
			
			// Pads every label to the measured width of the home-telephone label, so the values
			// line up in one column. Padding runs before " :" is appended, so the colon always
			// follows the padded label.
			Utils.alignmentText(holder.type, mTextPaint.measureText(getActivity().getResources().getString(R.string.constant_home_tele)),mTextPaint);
			holder.type.setText(holder.type.getText()+" :");
			// Shows the number itself, or the address for the e-mail entries of type 7 and 8.
			holder.value.setText(infoItem.getPhoneNum());
			return convertView;
		}

	}

	
}
