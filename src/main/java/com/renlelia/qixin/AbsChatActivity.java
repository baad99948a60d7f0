/*
 * Abstract base for chat-related screens: it registers as click, check-change and
 * modify-confirm-dialog listener, holds state shared with subclasses, and leaves member loading,
 * switch updates and member refreshes to them.
 */
package com.renlelia.qixin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.renlelia.qixin.ui.adapter.MemberGridAdapter;
import com.renlelia.qixin.ui.dialog.ModifyConfirmDialog;

public abstract class AbsChatActivity extends AbsActivity implements
View.OnClickListener, CompoundButton.OnCheckedChangeListener, ModifyConfirmDialog.ModifyConfirmDialogClickListener{
	private static final String TAG =AbsChatActivity.class.getSimpleName();
	
	protected boolean isDoAsynTask;
	protected String mCmdType="";
	protected View  mBackBtn;
	
	protected Activity mActivity;
	protected Context mContext;
	public AbsChatActivity(Activity activity,Context context) {
		super();
		mActivity=activity;
		mContext=context;
	}
	
	/**
	 * The framework creates activities through this no-argument form, which leaves mActivity and
	 * mContext null; only the two-argument constructor sets them.
	 */
	public AbsChatActivity() {
		super();
	}

	protected MemberGridAdapter mMemberGridAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate called");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	protected abstract void initMemberData();
	protected abstract void updateSwitchStatus(boolean isChecked);
	protected abstract void upDateMemberData();
}
