/*
 * Shows one conference's record inside a ConfOperationActivity: its start time, length, a grid of
 * members and one control whose action depends on the conference state. getInstance sets the
 * fields directly and passes the core service either as a binder in the arguments (API 18 and up)
 * or straight into the field (older). onActivityCreated gets the service back, then
 * buildHistoryView finds the views and fills them. The member list is shared by reference with the
 * grid adapter and the click handler, and onResume removes the "add_btn"/"del_btn" placeholder
 * entries from it. Status 0 from the list offers to enter the conference, status 1 offers the
 * chairman a cancel, and anything else restarts it.
 */
package com.renlelia.qixin.ui.conference;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ConferenceHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.adapter.ConfHistoryGridAdapter;
import com.renlelia.qixin.ui.widget.MyGridView;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.util.StringUtils;

public class ConfHistoryFragment extends JeFragment {
	/**
	 * Key under which getInstance stores the service binder and onActivityCreated reads it back.
	 */
	private static final String CORE_SERVICE = "core_service";
	public static final String TAG = ConfHistoryFragment.class.getSimpleName();
	private Resources mRes;
	/** 上下文对象 */
	private ConfOperationActivity mContext;
	private Conference mConference;
	private LinearLayout mConfHistoryCtrl;
	private TextView mConfTimeText, mConfLengthText, mConfHistoryCtrlText;

	private MyGridView mConfHistoryGridView;
	private ConfHistoryGridAdapter mConfHistoryGridAdapter;
	/**
	 * Only mSimpleDateFormat reaches the screen, as the clock time after the start date.
	 */
	private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm",
			Locale.ENGLISH), mSimpleDateFormat2 = new SimpleDateFormat(
			"mm分ss秒", Locale.ENGLISH), mSimpleDateFormat3 = new SimpleDateFormat(
			"HH时mm分ss秒", Locale.ENGLISH);
			
	private List<ConfMemberInfo> mConfMembersList;

	/**
	 * Bare JID compared with the current user's bare address to set isChairMan.
	 */
	private String mChairman = "";// 管理员id

	private boolean isChairMan = false;
		
	/**
	 * Combined with the conference status to choose what the control does.
	 */
	private boolean isFromConfList = false;
	
	/**
	 * Kept as fields so each dialog's own "no" listener can dismiss it.
	 */
	private Dialog appointCancelDialog = null,changeConfDialog = null;
	
	protected ICoreService mCoreService;
	
	public void setmConfMembersList(List<ConfMemberInfo> mConfMembersList) {
		this.mConfMembersList = mConfMembersList;
	}

	/**
	 * Does nothing on API 18 and up, where the service comes from the arguments binder.
	 */
	public void setCoreService(ICoreService coreService){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mCoreService = coreService;
		}
	}

	public static ConfHistoryFragment getInstance(ICoreService coreService, List<ConfMemberInfo> members,
			Conference conference, String chairman, boolean fromConfList) {
		ConfHistoryFragment fragment = new ConfHistoryFragment();
		fragment.mConfMembersList = members;
		fragment.mConference = conference;
		fragment.isFromConfList = fromConfList;
		fragment.mChairman = chairman;
		Bundle args = new Bundle();
		
		// Bundle.putBinder exists only from JELLY_BEAN_MR2, so older devices get the reference set
		// directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			args.putBinder(CORE_SERVICE, coreService.asBinder());
		}else{
			fragment.setCoreService(coreService);
		}
		
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		View result = inflater.inflate(R.layout.conf_history_layout, null);
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host must be a ConfOperationActivity, or this cast throws ClassCastException.
		mContext = (ConfOperationActivity) getActivity();
		mRes = mContext.getResources();
		
		
		// Turns the stored binder back into an ICoreService proxy.
		if(getArguments() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			mCoreService = ICoreService.Stub.asInterface(getArguments().getBinder(CORE_SERVICE));
		}
		
		initOnService();
		initViews();
		// Must run after onCreateView, because it looks up views through getView().
		buildHistoryView();		
	}

	@Override
	protected void initViews() {
	}

	@Override
	public void onResume() {
		super.onResume();

		// Matches are gathered first and removed afterwards, since removing inside the for-each
		// would throw ConcurrentModificationException. A member with a null JID would throw here.
		List<ConfMemberInfo> delList = new ArrayList<ConfMemberInfo>();
		for (ConfMemberInfo confMemberInfo : mConfMembersList) {
			if (confMemberInfo.getJid().equals("add_btn")
					|| confMemberInfo.getJid().equals("del_btn")) {
				delList.add(confMemberInfo);
			}
		}
		if (delList != null && !delList.isEmpty()) {
			mConfMembersList.removeAll(delList);
		}
	}

	/**
	 * 刷新通话记录中的成员
	 */
	public void refreshConfHistoryMembers(List<ConfMemberInfo> list) {
		// Does nothing before buildHistoryView has created the adapter.
		if (mConfHistoryGridAdapter != null) {
			mConfHistoryGridAdapter.setDateSource(list);
			mConfHistoryGridAdapter.notifyDataSetChanged();
		}
	}

	private void buildHistoryView() {
		mConfTimeText = (TextView) getViewById(getView(), R.id.conf_time_text);
		mConfLengthText = (TextView) getViewById(getView(),
				R.id.conf_length_text);
		mConfHistoryGridView = (MyGridView) getViewById(getView(),
				R.id.conf_history_gridview);
		mConfHistoryCtrl = (LinearLayout) getViewById(getView(),
				R.id.conf_history_ctrl);
		mConfHistoryCtrlText = (TextView) getViewById(getView(),
				R.id.conf_history_ctrl_text);

		// An empty or null start time first becomes epoch 0. The raw value is then parsed again,
		// and that throws NumberFormatException, so the catch falls back to the current time: for
		// example, "" ends up as now.
		java.util.Date mStartTimeStamp = new java.util.Date(
				Long.parseLong(TextUtils.isEmpty(mConference.getStartTime())?"0":mConference.getStartTime()));
		try {
			mStartTimeStamp = new java.util.Date(Long.parseLong(mConference
					.getStartTime()));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			mStartTimeStamp = new java.util.Date(new java.util.Date().getTime());
		}
		String friendlyTime = DateUtils.getFriendlyTimeStringByDate(mContext,
				mStartTimeStamp);
		// Milliseconds from start to end; with no end time the result is 0.
		long time = 0;
		if (!TextUtils.isEmpty(mConference.getEndTime()))
			time = Long.parseLong(mConference.getEndTime())
					- mStartTimeStamp.getTime();
		else
			//如果没有结束日期取开始日期
			time = mStartTimeStamp.getTime()
					- mStartTimeStamp.getTime();
		java.util.Date time_Duration;
		// The local-zone formatter would add the zone offset to the hours, so the raw offset is
		// taken off first. For example, at UTC+8, 5400000 ms minus 28800000 formats as 01时30分00秒.
		if (time >= 3600000) {// 判断如果超过一小时
			time_Duration = new java.util.Date(time
					- TimeZone.getDefault().getRawOffset());
			String time_duration_string = mSimpleDateFormat3
					.format(time_Duration);
		} else {
			time_Duration = new java.util.Date(time);
			String time_duration_string = mSimpleDateFormat2
					.format(time_Duration);
		}

		// The adapter gets the same list object as this fragment, and grid positions are used as
		// indexes into mConfMembersList.
		mConfHistoryGridAdapter = new ConfHistoryGridAdapter(mContext,
				mConfMembersList,mCoreService);
		mConfHistoryGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// 如果点击的是会议成员，则跳转到个人详细信息页面
						Intent intent = new Intent(getActivity(),OfficeVcardActivity.class);
						intent.putExtra(
								"jid",
								mConfMembersList.get(position).getJid());
						mContext.startActivity(intent);
					}
				});

		mConfTimeText.setText(mRes.getString(R.string.conf_begin_time)
				+ friendlyTime + " "
				+ mSimpleDateFormat.format(mStartTimeStamp));
		// Stored duration in seconds; it is unboxed below, so a null result would throw. For t =
		// 3725 the parts are h "01", m "02", s "05", and conf_duration is used. For t = 125, h is
		// "00", so conf_duration2 gets "02" and "05". The hours wrap at 24.
		Long t = ConferenceHelper.getHelperInstance(mContext).getConfDurationSecondsByConfId(mContext, mConference.getConfId());
		String h = (t/3600 % 24) < 10 ? ("0" + String.valueOf(t/3600 % 24)) : String.valueOf(t/3600 % 24);
		String m = (t/60 %60)<10?("0"+String.valueOf(t/60 %60)):String.valueOf(t/60 %60);
		String s = (t %60)<10?("0"+String.valueOf(t %60)):String.valueOf(t %60);
		if(h.equals("00")){
			mConfLengthText.setText(mRes.getString(R.string.conf_length) + String.format(getResources().getString(R.string.conf_duration2), m,s));
		}else{
			mConfLengthText.setText(mRes.getString(R.string.conf_length) + String.format(getResources().getString(R.string.conf_duration), h,m,s));
		}
		mConfHistoryGridView.setAdapter(mConfHistoryGridAdapter);
		
		try {
			// Strips the resource from the logged-in JID before comparing it. After a
			// RemoteException, isChairMan stays false.
			isChairMan = StringUtils.parseBareAddress(mContext.getXmppConnection().getXmppUser()).equals(mChairman);
		} catch (RemoteException e) {
			e.printStackTrace();
		}//当前用户是否是管理员
		
		// For an ongoing conference the length line shows the planned duration in minutes instead
		// of the measured one.
		if (mConference.getStatus() == 0 && isFromConfList) {
			// 进行中的会议..可以直接进入

			mConfHistoryCtrlText.setTextColor(mRes.getColor(R.color.green));
			mConfHistoryCtrlText.setText(mRes.getString(R.string.direct_login));
			mConfLengthText.setText(mRes.getString(R.string.conf_length)+mConference.getDuration() +mRes.getString(R.string.minute));
			mConfHistoryCtrl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// If a SIP call is active, the user must confirm hanging it up first. Its
						// cid is captured as final so the inner listener can use it.
						if(mCoreService.getSipPhoneManager() != null && mCoreService.getSipPhoneManager().getCurrentCall() != null){
							final int currentCid = mCoreService.getSipPhoneManager().getCurrentCall().getCid();
							changeConfDialog = DialogUtils.showCommonDialog(mContext, null, mContext.getResources().getString(R.string.conf_change_tips), mContext.getResources().getString(R.string.no), mContext.getResources().getString(R.string.yes), new View.OnClickListener() {							
								@Override
								public void onClick(View v) {
									if(changeConfDialog != null && changeConfDialog.isShowing()){
										changeConfDialog.dismiss();
									}								
								}
							}, new View.OnClickListener() {							
								@Override
								public void onClick(View v) {
									try {
										JeLog.d(TAG, "------hangup curretn call currentCall: " + currentCid);
										// The current call is hung up before the conference view
										// is shown.
										mCoreService.getSipPhoneManager().hangupCall(currentCid);
										mContext.showInConferenceView();
									} catch (RemoteException e) {
										e.printStackTrace();
									}								
								}
							});
							changeConfDialog.show();						
						}else{
							mContext.showInConferenceView();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}									
				}
			});
		} else if (mConference.getStatus() == 1 && isFromConfList) {
			mConfTimeText.setText(mRes.getString(R.string.conf_appoint_time) + friendlyTime
					+ " " + mSimpleDateFormat.format(mStartTimeStamp));

			mConfHistoryCtrl.setVisibility(isChairMan ? View.VISIBLE : View.GONE);
			mConfHistoryCtrlText.setTextColor(mRes.getColor(R.color.main_red));
			mConfHistoryCtrlText.setText(mRes.getString(R.string.cancel_appoint));
			mConfLengthText.setText(mRes.getString(R.string.conf_number) + (TextUtils.isEmpty(mConference.getConfWireNumber()) ? mRes.getString(R.string.qixin_phonenum) : mConference.getConfWireNumber()));
			mConfHistoryCtrl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appointCancelDialog = DialogUtils.showCommonDialog(mContext, null, mContext.getResources().getString(R.string.conf_appoint_cancel), mContext.getResources().getString(R.string.no), mContext.getResources().getString(R.string.yes), new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
							if(appointCancelDialog != null && appointCancelDialog.isShowing()){
								appointCancelDialog.dismiss();
							}
						}
					}, new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
							try {
								// When finishConference returns true, mNeed2Activity is reset to 0
								// and the activity closes; when it returns false, a toast reports
								// the failure.
								if(mContext.getConferenceManager().finishConference(mConference.getConfSerial())){
									JeApplication.mNeed2Activity = 0;
									getActivity().finish();
								}else{
									Toast.makeText(mContext, mRes.getString(R.string.conf_cancel_appoint_fail), Toast.LENGTH_SHORT).show();
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}							
						}
					});
					appointCancelDialog.show();					
				}
			});
		}

		else {				
			// Covers any other status, and any status when the fragment was not opened from the
			// list. The tap is logged as an analytics event and then restarts the conference
			// through the activity.
			mConfHistoryCtrl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//重新开始
					MobclickAgent.onEvent(mContext, "rebegin_conf");
					mContext.restartConf();
				}
			});
		}
		
	}

	@Override
	protected void initOnService() {
		// Only calls the parent's version.
		super.initOnService();

	}
	
	

}
