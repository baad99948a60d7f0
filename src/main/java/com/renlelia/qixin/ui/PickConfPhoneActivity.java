/*
 * Lets the user change the number used for one conference member, rename that member, or remove
 * them, then opens ConfOperationActivity with the outcome. Nothing is built until the core service
 * binds; the connection callback loads the member and its phone list, then builds the screen and
 * its listeners. PickNumAdapter shows one row per known phone plus one extra row for a typed
 * number. Each row writes into two parallel arrays of selected flags and edited text that the save
 * handler reads later. Save validates the selection and writes it into the member, vcard and phone
 * list objects. Delete unchecks the number and removes the member from the conference manager.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选择群成员电话界面
 */
public class PickConfPhoneActivity extends JeActivity implements View.OnClickListener {
	
	private static final String TAG = PickConfPhoneActivity.class.getSimpleName();
	/**群成员列表界面*/
	public static final int PICK_MEMBERS_PHONE = 0;
	
	/** checkbox and edittext 模式 */
	public static final int CHECK_BOX_MODE = 1;
	/** radio and textview 模式*/
	public static final int RADIO_MODE = 0;

	/**
	 * Values sent in the "resultCode" extra so ConfOperationActivity can tell a save from a
	 * delete.
	 */
	public static final int SAVE = 1;
	public static final int DELETE = 2;
	/**
	 * Intent extra keys the caller uses to pass the number being edited and the current member
	 * count.
	 */
	public static final String CUR_PHONE_NUM = "cur_phone_num";
	public static final String CUR_MEMBERS_COUNT = "cur_members_count";
	
	/**
	 * The number this screen was opened for; it is the lookup key for the member, the delete
	 * target, and the "oldNumber" sent on save.
	 */
	private String mCurPhoneNum = "";
	private String mOldName;
	private String mNewName;
	private EditText mNameEdit;
	private ListView mListView;
	private Button mSaveBtn, mDeleteBtn;
	private PickNumAdapter mPickNumAdapter;
	private LayoutInflater mInflater;
	/**当前名字的邮箱和之前的电话信息*/
	private Vcard mPickVcard;
	private ConfMemberInfo mConfMemberInfo;
	private List<PhoneNum> mPhoneNumList;
	/**
	 * One flag per phone in mPhoneNumList plus a last slot for the free-entry row; row clicks keep
	 * exactly one flag true.
	 */
	private Boolean[] mAfterPhoneCheckedArray; // 处理变更选择的phone情况
	/**
	 * Row text indexed like mAfterPhoneCheckedArray; the last slot starts as "" and holds whatever
	 * is typed into the extra row.
	 */
	private String[] mAfterResultList;
	private String mJid;
	/**
	 * Set on save to the edited text of the last selected row, and sent as "newNumber" when in a
	 * conference.
	 */
	private String mInConfNewNumber = "";
	/**保存原来号码和改变之后的号码*/
	private Map<String, String> mOldNum2NewNumMap = new HashMap<String, String>();
	/**是否在电话会议中*/
	private boolean mIsInConference = false;
	/**当前群成员数*/
	private int mCurMembersCount;
	/**
	 * Subtracted from the selected count in isOverMembersMaxCount to get how many members this
	 * edit adds.
	 */
	private int mBeforeCheckedCount;
	private int mAfterCheckedCount;
	
	private final ServiceConnection mServConn = new MyServiceConnection();
	private boolean mBinded = false;
	private ICoreService mCoreService;
	
	/**
	 * Explicit component intent, so binding targets the app's own CoreService class.
	 */
	private static final Intent XMPPCORE_SERVICE_INTENT = new Intent();
	static {
		XMPPCORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a running core service there is nothing to bind to, so the user goes to
		// WelcomeActivity and this screen closes.
		if (!JeApplication.isCoreServiceRunning(this)) {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
		} else {
			setContentView(R.layout.pick_member_phone);
			
			mJid = getIntent().getStringExtra("jid");
			mIsInConference = getIntent().getBooleanExtra("isInConference", false);
			// Defaults to 0 when the caller omits the extra, which makes the member limit check
			// count only this edit.
			mCurMembersCount = getIntent().getIntExtra(CUR_MEMBERS_COUNT, 0);
			mCurPhoneNum = getIntent().getStringExtra(CUR_PHONE_NUM);
		
			mInflater = this.getLayoutInflater();
			// Views are not set up here; they are built in onServiceConnected once mCoreService
			// exists, because they need data from it.
			mBinded = bindService(XMPPCORE_SERVICE_INTENT, mServConn, 128);
			JeLog.d(TAG, "onCreate... cur phoneNum is " + mCurPhoneNum);
		}
	}
	
	@Override
	protected void initActionBar() { }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	
		// Only unbind if bindService succeeded, so a screen that closed early in onCreate does not
		// unbind a connection it never made.
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
	}
	
	private final class MyServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName className,
				IBinder service) {
			
			mCoreService = ICoreService.Stub.asInterface(service);
			// Order matters: initOnService fills mConfMemberInfo and mPhoneNumList, which
			// initViews reads to build the adapter and name field.
			initOnService();
			initViews();
			setListeners();
		}

		public void onServiceDisconnected(ComponentName className) {
			// do nothing
		}
		
	}
	
	
	@Override
	protected void initViews() {
		((TextView)getViewById(R.id.dialog_list_title)).setText(getResources().
				getString(R.string.conf_edit_members_info));
		
		mSaveBtn = (Button)getViewById(R.id.pick_phone_button_ok);
		mDeleteBtn = (Button)getViewById(R.id.pick_phone_button_delete);
		mListView = (ListView)getViewById(R.id.dialog_list_pick_num_list_view);
		mNameEdit = (EditText)getViewById(R.id.dialog_list_name_edit);
		// The adapter's constructor assigns mPhoneNumList, so the adapter and the save handler
		// share one list object.
		mPickNumAdapter = new PickNumAdapter(mPhoneNumList);
		mListView.setAdapter(mPickNumAdapter);
		mOldName = (null != mConfMemberInfo) ? mConfMemberInfo.getName() : "";
		mNameEdit.setText(mOldName);
		// During a live conference only the number can change, so the name field is locked.
		if (mIsInConference) {
			mNameEdit.setEnabled(false);
		} else {
			mNameEdit.setEnabled(true);
		}
		// Delete is greyed out when, during a conference, the edited number is the first member's
		// number, or otherwise when the jid is the logged-in user. Neither check runs when the
		// member list is empty.
		try {
			if (mCoreService.getConferenceManager().getMembersList().size()>0 
				&& mCoreService.getConferenceManager().getMembersList().get(0) != null){
				if (mIsInConference && mCurPhoneNum.equals(((ConfMemberInfo) mCoreService.getConferenceManager().getMembersList().get(0)).getPhone().getPhoneNum())) {
					mDeleteBtn.setEnabled(false);
					mDeleteBtn.setTextColor(Color.GRAY);
				} else if (mJid.equals(mCoreService.getXmppConnection().getBareXmppUser())) {
					mDeleteBtn.setEnabled(false);
					mDeleteBtn.setTextColor(Color.GRAY);
				}
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		
		mSaveBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);
	}
	
	@Override
	protected void setListeners() {
		mNameEdit.setOnClickListener(this);
	}
	
	/**
	 * Builds a throwaway vcard from conference member data so later code can mark checked phones
	 * even when the database has no vcard for this jid.
	 */
	public Vcard createTempVcard(ConfMemberInfo memberInfo) {
		Vcard vcard = new Vcard();
		vcard.setNickName(memberInfo.getName());
		vcard.setJid(memberInfo.getJid());
		vcard.setWorkCell(memberInfo.getPhone());
		vcard.setCompanyEmail(memberInfo.getMail());
		
		return vcard;
	}
	
	@Override
	protected void initOnService() {
		
		try {
			// 若电话号码已存在会交流，可以通过此号码得到此群成员信息
			mConfMemberInfo = mCoreService.getConferenceManager().getSpecificMember(mCurPhoneNum);
			mPickVcard = mCoreService.getVcardManager().getVcardFromDB(mJid);
			if (null == mPickVcard && null != mConfMemberInfo) {
				mPickVcard = createTempVcard(mConfMemberInfo);
			}
			
			if (null == mConfMemberInfo) {
				JeLog.d(TAG, "mConfMemberInfo is null");
				mPhoneNumList = new ArrayList<PhoneNum>();
				mPhoneNumList.add(new PhoneNum(mCurPhoneNum, true, 1));
			} else {
				Vcard memberVcard = mCoreService.getVcardManager().getVcardFromDB(
						mConfMemberInfo.getJid());
				if (null == memberVcard) {
					mPhoneNumList = new ArrayList<PhoneNum>();
					mPhoneNumList.add(new PhoneNum(mCurPhoneNum, true, 1));
				} else {
					mPhoneNumList = memberVcard.getPhoneList();
				}
			}
			
			// Arrays get one extra slot beyond the phone list for the free-entry row the adapter
			// adds at the end.
			mAfterPhoneCheckedArray = new Boolean[mPhoneNumList.size()+1];
			mAfterResultList = new String[mPhoneNumList.size()+1];
			
			// A row starts selected if it equals either the raw current number or its form after
			// PhoneUtils replaces the SIP code. This lets a stored number match a number that
			// arrived in the other form.
			String newNum = PhoneUtils.replaceSipCodeFromWorkPager(PickConfPhoneActivity.this, mCurPhoneNum);
			for (int i = 0; i < mPhoneNumList.size(); i++) {
				mAfterResultList[i] = mPhoneNumList.get(i).getPhoneNum();
				if (mPhoneNumList.get(i).getPhoneNum().equals(mCurPhoneNum)
						|| mPhoneNumList.get(i).getPhoneNum().equals(newNum)) {
					mAfterPhoneCheckedArray[i] = true;
				} else {
					mAfterPhoneCheckedArray[i] = false;
				}
			}
			
			mAfterResultList[mPhoneNumList.size()] = "";
			mAfterPhoneCheckedArray[mPhoneNumList.size()] = false;
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * @Description :判断某个修改后的电话是否已经存在于会议中
	 * @return
	 */
	public boolean isExistedPhoneNum() {
		// Reads only the first key the map's iterator returns; under the one-selected-row rule the
		// save handler fills at most one entry.
		boolean exists = false;
		Set<String> keySet = mOldNum2NewNumMap.keySet();
		Iterator<String> keyIt = keySet.iterator();
		if (keyIt.hasNext()) {
			try {
				String trueKey = keyIt.next();
				// Keys look like "index_oldNumber", e.g. "2_13800000000" gives oldNum
				// "13800000000".
				String oldNum = trueKey.substring(trueKey.indexOf("_") + 1);
				String afterCheckedNum = mOldNum2NewNumMap.get(trueKey);
				Log.d(TAG, "oldNum is " + oldNum + " afterCheckedNum is " + afterCheckedNum + "curPhoneNum is " + mCurPhoneNum);
				// Keeping the current number is allowed, so the conference lookup only runs when
				// the selected text differs from it.
				if (!mCurPhoneNum.equals(afterCheckedNum)) {
					if (mCoreService.getConferenceManager().containsMemberByPhoneNum(afterCheckedNum)) {
						Toast.makeText(PickConfPhoneActivity.this, getResources().getString(R.string.conf_exist_temp_num),
								Toast.LENGTH_SHORT).show();
						exists = true;
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

		return exists;
	}

	
	public boolean isOverMembersMaxCount() {
		boolean overCount = false;
		// Counts the selected rows into mAfterCheckedCount, then adds the difference from
		// mBeforeCheckedCount to mCurMembersCount and compares it with the limit of 60. With 60
		// members and one new selection, 60 + (1 − 0) = 61 > 60, so it returns true.
		for (int i = 0; i < mAfterPhoneCheckedArray.length; i++) {
			if (mAfterPhoneCheckedArray[i]) {
				mAfterCheckedCount ++;
			}
		}
		
		Log.d(TAG, "mAfterCheckedCount is: " + mAfterCheckedCount + "  mBeforeCheckedCount: " +
				mBeforeCheckedCount);
		Log.d(TAG, "mCurMembersCount is: " + mCurMembersCount + "  count in this time: " + 
				(mAfterCheckedCount - mBeforeCheckedCount));
		
		// Both branches apply the same limit check and reset mAfterCheckedCount to 0, so a later
		// call starts counting from zero again.
		if (mAfterPhoneCheckedArray[mPhoneNumList.size()]) {
			if (mCurMembersCount + (mAfterCheckedCount - mBeforeCheckedCount) > 60) {
				Toast.makeText(PickConfPhoneActivity.this, 
						getResources().getString(R.string.conf_add_member_fail_count_limit),
						Toast.LENGTH_SHORT).show();
				mAfterCheckedCount = 0;
				overCount = true;
			} else {
				mAfterCheckedCount = 0;
			}
		} else {
			if (mCurMembersCount + (mAfterCheckedCount - mBeforeCheckedCount) > 60) {
				Toast.makeText(PickConfPhoneActivity.this, 
						getResources().getString(R.string.conf_add_member_fail_count_limit),
						Toast.LENGTH_SHORT).show();
				mAfterCheckedCount = 0;
				overCount = true;
			} else {
				mAfterCheckedCount = 0;
			}
		}

		return overCount;
	}
	

	class PickNumAdapter extends BaseAdapter{

		public PickNumAdapter(List<PhoneNum> phoneNumList){
			mPhoneNumList = phoneNumList;
		}
		
		@Override
		public int getCount() {
			// One row more than the phone list; the last position is the free-entry row.
			return mPhoneNumList.size()+1;
		}

		@Override
		public Object getItem(int position) {
			// The extra row reports "tempNum"; the save handler puts this text after the index in
			// its map key in place of an old number.
			return (position==mPhoneNumList.size()?"tempNum" : mPhoneNumList.get(position).getPhoneNum()) ;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final int pos = position;
			// Each call inflates a fresh row instead of reusing convertView, so listeners from an
			// earlier pass are not attached to the new row.
			View view = mInflater.inflate(R.layout.pick_num_item_layout, null);
			
			CheckBox checkBoxEdit = (CheckBox) view.findViewById(R.id.pick_num_item_edit_checkbox);
			EditText editText = (EditText)view.findViewById(R.id.pick_num_item_edit_view);
			RelativeLayout pickNumLayout = (RelativeLayout)view.findViewById(R.id.pick_num_item_edit_layout);
			pickNumLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					MobclickAgent.onEvent(PickConfPhoneActivity.this, "pick_num_item_edit");
					// Clicking anywhere on the row selects it and clears every other flag, like a
					// radio group; notifyDataSetChanged redraws the other rows unchecked.
					for (int i = 0; i < mAfterPhoneCheckedArray.length; i++) {
						if (pos == i) {
							mAfterPhoneCheckedArray[i] = true;
						} else {
							mAfterPhoneCheckedArray[i] = false;
						}
					}
					
					notifyDataSetChanged();
				}
			});
			
			editText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) { }
				
				@Override
				public void afterTextChanged(Editable arg0) {
					// Every edit is copied into the shared array right away, so the save handler
					// reads the typed text even for rows scrolled off screen.
					mAfterResultList[pos] = arg0.toString();
				}
				
			});
			
			
			// The text watcher is already attached, so this write stores the same value back into
			// mAfterResultList[pos].
			editText.setText(mAfterResultList[pos]);
			checkBoxEdit.setButtonDrawable(getResources().getDrawable(R.drawable.radio_btn_selector));
			
			// The checked state is set before the change listener is attached, so filling in a row
			// does not fire a new selection.
			if (mAfterPhoneCheckedArray[pos]) {
				checkBoxEdit.setChecked(true);
			} else {
				checkBoxEdit.setChecked(false);
			}
			
			checkBoxEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Any change on the checkbox, including unchecking it, selects this row, so
					// one row always stays selected once the user taps a radio.
					for (int i = 0; i < mAfterPhoneCheckedArray.length; i++) {
						if (pos == i) {
							mAfterPhoneCheckedArray[i] = true;
						} else {
							mAfterPhoneCheckedArray[i] = false;
						}
					}
					notifyDataSetChanged();
				}
			});
			
			return view;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(PickConfPhoneActivity.this, ConfOperationActivity.class);
		switch (v.getId()) {
		case R.id.dialog_list_name_edit:
			MobclickAgent.onEvent(PickConfPhoneActivity.this, "dialog_list_name_edit");
			
			break;
		case R.id.pick_phone_button_ok:
			MobclickAgent.onEvent(PickConfPhoneActivity.this, "pick_phone_button_ok");
			// Cleared first so entries from an earlier save that failed validation are not reused.
			mOldNum2NewNumMap.clear();
			intent.putExtra("resultCode", SAVE);
			intent.putExtra("pick_from_where", 3);
			intent.putExtra("jid", mJid);
			
			String regPhone = "\\d+";
			for(int i = 0; i < mAfterPhoneCheckedArray.length; i ++) {
				if (mAfterPhoneCheckedArray[i]) {
					JeLog.d(TAG, "will put " + mPickNumAdapter.getItem(i).toString() + " 2 " + mAfterResultList[i]);
					// The index prefix keeps keys distinct and later tells which list slot to
					// update; getItem gives the old number or "tempNum".
					mOldNum2NewNumMap.put(i + "_" + mPickNumAdapter.getItem(i).toString(), mAfterResultList[i]);
					mInConfNewNumber = mAfterResultList[i];
				}
				
			}
			
			Iterator<String> temIt = mOldNum2NewNumMap.values().iterator();
			String phoneNum;
			while (temIt.hasNext()) {
				phoneNum = temIt.next();
				// Dashes and plus signs are allowed; after removing them the text must be digits
				// only, e.g. "+86-138" becomes "86138" and passes. An empty row fails the check
				// because "\\d+" needs at least one digit.
				String temp = phoneNum.replace("-", "").replace("+", "");
				Log.d(TAG, "temp is " + temp);
				
				if (!temp.matches(regPhone)) {
					Toast.makeText(PickConfPhoneActivity.this, getResources().getString(R.string.phone_no_empty_or_illegal),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The length limit applies to the text as typed, separators included.
				if (phoneNum.length() > 16) {
					Toast.makeText(PickConfPhoneActivity.this, 
							getResources().getString(R.string.conf_phone_too_long),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			Set<String> set = mOldNum2NewNumMap.keySet();
			
			//判断某个修改后的电话是否已经存在于会议中
			if (isExistedPhoneNum()) {
				//当前号码可以和在会议中的号码相同
				return;
			}
			
			Iterator<String> keyIt = set.iterator();
			while (keyIt.hasNext()) {
				String trueKey = keyIt.next();
				String oldNum = trueKey.substring(trueKey.indexOf("_") + 1);
				int index;
				try {
					// The part before the first underscore is the row index written a few lines
					// above.
					index = Integer.valueOf(trueKey.substring(0, trueKey.indexOf("_")));
				} catch (NumberFormatException e) {
					JeLog.e(TAG, "NumberFormatException in PickConfPhoneActivity...");
					return;
				}
				String afterCheckedNum = mOldNum2NewNumMap.get(trueKey);
				JeLog.d(TAG, "oldNum is " + oldNum + " afterCheckedNum is " + afterCheckedNum);
				String newNum = PhoneUtils.replaceSipCodeFromWorkPager(PickConfPhoneActivity.this, mCurPhoneNum);
				// Selecting the number already in use, in its SIP-replaced form, changes nothing,
				// so the object updates below are skipped.
				if (newNum.equals(afterCheckedNum)) {
					continue;
				}
				if (null != mConfMemberInfo) {
					mConfMemberInfo.setPhoneNum(afterCheckedNum);
				}
				// Moves the vcard's checked mark from the old number to the new one when the vcard
				// holds those numbers.
				if (mPickVcard != null && mPickVcard.getPhone(mCurPhoneNum) != null) {
					mPickVcard.getPhone(mCurPhoneNum).setCheck(false);
				}
				if (mPickVcard != null && mPickVcard.getPhone(afterCheckedNum) != null) {
					mPickVcard.getPhone(afterCheckedNum).setCheck(true);
				}	
			
				// An index at or past the list size means the free-entry row, so the typed number
				// is appended as a new checked phone. Otherwise the existing entry is overwritten
				// in place.
				if (index >= mPhoneNumList.size()) {
					mPhoneNumList.add(new PhoneNum(afterCheckedNum, true, 1));
				} else {
					mPhoneNumList.get(index).setPhoneNum(afterCheckedNum);
				}	
			}
	
			
			mNewName = mNameEdit.getText().toString();
			// Renaming only happens when a member record exists; that member is queued on the
			// service's modify-name list.
			if (!mOldName.equals(mNewName) && null != mConfMemberInfo) {
				mConfMemberInfo.setName(mNewName);
				try {
					mCoreService.getConferenceManager().getModifyNameList().add(mConfMemberInfo);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			if (mIsInConference) {
				intent.putExtra("oldNumber", mCurPhoneNum);
				intent.putExtra("newNumber", mInConfNewNumber);
			}
			
			if (null != mConfMemberInfo) {
				Log.d(TAG, "after modify phone is " + mConfMemberInfo.getPhone().getPhoneNum());
			}
			startActivity(intent);
			Utils.hideKeyBoard(this);
			finish();
			break;
		case R.id.pick_phone_button_delete:
			MobclickAgent.onEvent(PickConfPhoneActivity.this, "pick_phone_button_delete");
			intent.putExtra("pick_from_where", 3);
			intent.putExtra("resultCode", DELETE);
			
			// Outside a conference the removal happens here through the service. During a
			// conference, the number is passed on as "cur_num" to ConfOperationActivity instead.
			if (!mIsInConference) {
				try {
					if (mPickVcard != null && mPickVcard.getPhone(mCurPhoneNum) != null) {
						mPickVcard.getPhone(mCurPhoneNum).setCheck(false);
						if (mPickVcard.getCheckedPhoneList().size() == 0) {
							// TODO：可以增加通知禁止删除操作
						}
					}
					
					// Clears the check on every list entry equal to the current number, so
					// duplicates in the list are all unchecked.
					for (PhoneNum phone : mPhoneNumList) {
						if (phone.getPhoneNum().equals(mCurPhoneNum)) {
							phone.setCheck(false);
						}
					}
					
					mCoreService.getConferenceManager().removeMember(mCurPhoneNum);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				intent.putExtra("cur_num", mCurPhoneNum);
			}
			
			startActivity(intent);
			Utils.hideKeyBoard(this);
			finish();
			break;
		default:
			break;
		}
	}
}
