/*
 * Links a row of tab buttons to fragment classes by index, so button i opens class i inside one
 * container view. The constructor selects tab 0 and puts its fragment in the container with
 * replace. Later clicks create each tab's fragment on first use, then switch tabs by hiding the
 * current fragment and adding or showing the target. Afterwards they move the selected state,
 * notify the listener and update mCurrentTab. The context must be a FragmentActivity; otherwise
 * the constructor only logs an error.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class FragmentTab implements View.OnClickListener {
	
	private static String TAG = "FragmentTab";
	
	public int mCurrentTab = 0;
	
	private int[] mTabBtnId;
	public Context mContext;
	
	public int mFrameId;
	public View mView;
	public Class<?>[] mClazz;
	
	private OnSwitchTabListener mSwitchTabListener;
	
	/**
	 * Same length as the class list; an entry stays null until its tab is first opened or if
	 * creating it failed.
	 */
	private Fragment mFragmentArr[];
	
	public interface OnSwitchTabListener {
		public void switchtab(Fragment from,Fragment to);
	}
	
	/**
	 * 
	 * @param context 所在的Activity
	 * @param view 所在的Activity的View
	 * @param tabBtnId 所有按钮id的集合
	 * @param frameId Fragment的容器id 
	 * @param con fragment 类
	 */
	public FragmentTab(Context context,View view,int[] tabBtnId,int frameId,Class<?> ...con){
		mTabBtnId = tabBtnId;
		mContext = context;
		mFrameId = frameId;
		mView = view;
		mClazz = con;
		
		mFragmentArr = new Fragment[mClazz.length];
		
		if (mContext instanceof FragmentActivity) {
			for(int i=0;i<mTabBtnId.length;i++) {
				mView.findViewById(mTabBtnId[i]).setOnClickListener(this);
				mView.findViewById(mTabBtnId[i]).setVisibility(View.VISIBLE);
				LinearLayout temp = (LinearLayout) mView.findViewById(mTabBtnId[i]).getParent();
				// The weight sum of each button's parent becomes the button count; the parent must
				// be a LinearLayout, or the cast fails.
				temp.setWeightSum(mTabBtnId.length);
			}
			((Button)mView.findViewById(mTabBtnId[mCurrentTab])).setSelected(true);
			try {
				// newInstance needs an accessible no-argument constructor; if it fails, the error
				// is only printed and the slot stays null.
				mFragmentArr[mCurrentTab] = (Fragment) mClazz[mCurrentTab].newInstance();
				((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().replace(mFrameId, mFragmentArr[mCurrentTab]).commit();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} else {
            Log.e(TAG, "FragmentTab init failed, Caused By context instance SherlockFragmentActivity failed!");
		}
	}
	
	public Fragment getFragment(int index){
		// Returns null for tabs that have not been opened yet.
		return mFragmentArr[index];
	}
	
	public void setOnSwitchTabListener(OnSwitchTabListener listener){
		mSwitchTabListener = listener;
	}
	
	@Override
	public void onClick(View v) {
		// If the clicked view's id is not in the list, the loop leaves to at 0, so the first tab
		// opens.
		int to = 0;
		for(int i=0;i<mTabBtnId.length;i++) {
			if(mTabBtnId[i]==v.getId()) {
				to = i;
				break;
			}
		}
		// A fragment is added on the first visit and shown on later ones; commitAllowingStateLoss
		// avoids an exception when the click comes after the activity state is saved.
		if(mFragmentArr[to] == null){
			try {
				mFragmentArr[to] = (Fragment) mClazz[to].newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().hide(mFragmentArr[mCurrentTab]).add(mFrameId, mFragmentArr[to]).commitAllowingStateLoss();
		}else{
			((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().hide(mFragmentArr[mCurrentTab]).show(mFragmentArr[to]).commitAllowingStateLoss();				
		}
		mView.findViewById(mTabBtnId[mCurrentTab]).setSelected(false);
		mView.findViewById(mTabBtnId[to]).setSelected(true);
		if (mSwitchTabListener != null) {
			//在这个地方返回切换之前的fragment 和切换之后fragment
			mSwitchTabListener.switchtab(mFragmentArr[mCurrentTab], mFragmentArr[to]);
		}
		// Updated only after the listener call, so the listener receives the old fragment as from;
		// clicking the current tab passes the same fragment twice.
		mCurrentTab = to;
	}
}
