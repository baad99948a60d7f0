/*
 * Builds the message screen as a three-page pager (sessions, groups, conferences) with a fixed tab
 * strip above it, and changes the action bar menu to match the page on screen. onCreateView
 * inflates the layout, then onActivityCreated builds the pager before the tabs, because the tabs
 * read the pager's adapter. Page changes from swiping or tab taps go through
 * MyOnPageChangeListener, which highlights the tab, records mPageSelected and rebuilds the options
 * menu. The menu adds a create-room action only while the group page is selected.
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renlelia.qixin.R;
import com.renlelia.qixin.conference.ConferenceListFragment;
import com.renlelia.qixin.ui.CreateRoomStep1Activity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.adapter.TabsAdapter;
import com.renlelia.qixin.widget.FixedTabsView;
import com.renlelia.qixin.ui.widget.ViewPagerTabButton;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends SherlockFragment {
	private final String TAG = "MessageFragment";

	/**
	 * Inflated once in onCreateView and later searched by initViewPager and initTab for the pager
	 * and the tab strip.
	 */
	private View mView;

	private ViewPager mPager;

	private MyPagerAdapter mAdapter;

	private List<Fragment> mFragmentList;

	private MyFixedTabAdapter mFixedTabAdapter;

	private FixedTabsView mFixedTabView;
	private ViewPagerTabButton mSessionTab;
	private ViewPagerTabButton mGroupTab;
	private ViewPagerTabButton mConferenceTab; // 会议

	private Resources mRes;

	private int bmpW; // 图片宽度
	private int mOffset = 0;// 动画图片偏移量
	
	/**
	 * Starts at -1, before any page is selected; it becomes 0 in initViewPager.
	 * onCreateOptionsMenu reads it, and the value 1 (group page) adds the create-room item.
	 */
	private int mPageSelected = -1;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cached here because onCreateOptionsMenu and initTab read strings and colors through mRes
		// after this point.
		mRes = getActivity().getResources();
		mView = LayoutInflater.from(getActivity()).inflate(R.layout.message_layout, null);
		setHasOptionsMenu(true); // 设置该Fragment有OptionsMenu
		
		((MainActivity) getActivity()).getSupportActionBar().setTitle(mRes.getString(R.string.session));
		((MainActivity) getActivity()).getTabHost().setTag(R.layout.message_layout, this);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The pager must exist before initTab runs, since initTab loops over mPager's adapter
		// count and hands mPager to the tab strip.
		initViewPager(mView);
		initTab();
	}

	/**
	 * Called when first creating the Fragment to inflate and return the Option Menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, 302, 0, mRes.getString(R.string.exit))
				.setIcon(R.drawable.ic_menu_quit);

		// The menu is rebuilt on each supportInvalidateOptionsMenu call from onPageSelected, so
		// this item shows only while page index 1 is current.
		if (mPageSelected == 1) { // 添加群组创建Menu菜单栏
			menu.add(0, 100, 1, getResources().getString(R.string.create_room)).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 100: // 创建群组
			Intent i = new Intent(getActivity(), CreateRoomStep1Activity.class);
			startActivity(i);
			break;
		case 302: // 点击“退出程序”菜单
			Intent mainIntent = new Intent(getActivity(), MainActivity.class);
			// MainActivity receives this extra with the value 101 when the exit item is chosen.
			mainIntent.putExtra("main_new_intent", 101);
			startActivity(mainIntent);
			break;
		default:
			break;
		}
		// Returns false for every item, whether or not it was handled here.
		return false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * 初始化ViewPagerAdapter适配器等相关信息
	 */
	protected void initViewPager(View v) {
		mPager = (ViewPager) v.findViewById(R.id.message_vPager);
		mPager.setOffscreenPageLimit(2); // 当前页面的两侧页面将会被加载（即同时有左侧页面、当前页面、右侧页面同时有效）
		mFragmentList = new ArrayList<Fragment>();
		mFragmentList.add(new SessionFragment());
		mFragmentList.add(new RoomFragment());
		mFragmentList.add(new ConferenceListFragment());

		// Uses the child fragment manager because the page fragments are nested inside this
		// fragment.
		this.mAdapter = new MyPagerAdapter(getChildFragmentManager(), mFragmentList);

		mPager.setAdapter(this.mAdapter);
		MyOnPageChangeListener pageChangeListener = new MyOnPageChangeListener();
		mPager.setOnPageChangeListener(pageChangeListener);
		// Called directly for the first page so that mPageSelected becomes 0 and the menu is
		// rebuilt. mFixedTabView is still null at this point, so tab highlighting is skipped.
		pageChangeListener.onPageSelected(0);
	}

	public void initTab() {
		mFixedTabAdapter = new MyFixedTabAdapter();
		mSessionTab = new ViewPagerTabButton(getActivity());
		mGroupTab = new ViewPagerTabButton(getActivity());
		mConferenceTab = new ViewPagerTabButton(getActivity());
		mConferenceTab.setText(mRes.getString(R.string.conference));
		mGroupTab.setText(mRes.getString(R.string.group));
		mSessionTab.setText(mRes.getString(R.string.chat));

		mConferenceTab.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		mGroupTab.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		mSessionTab.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		mSessionTab.setBackgroundColor(mRes.getColor(R.color.fixed_tab_bg));
		mGroupTab.setBackgroundColor(mRes.getColor(R.color.fixed_tab_bg));
		mConferenceTab.setBackgroundColor(mRes.getColor(R.color.fixed_tab_bg));
		
		mFixedTabView = (FixedTabsView) mView.findViewById(R.id.fixed_tab_msg);
		mFixedTabView.setAdapter(mFixedTabAdapter);
		mFixedTabView.setViewPager(mPager);
		// With three pages this loops over positions 0 to 2, the only positions for which
		// MyFixedTabAdapter.getView returns a button.
		for (int i = 0; i < mPager.getAdapter().getCount(); i++) {
			View tab = mFixedTabAdapter.getView(i);
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set here as well as in onPageSelected, so mPageSelected holds the tapped
					// index even when the tapped page is already current.
					mPageSelected = index;
					mPager.setCurrentItem(index);
				}
			});
		}
	}

	public List<Fragment> getFragmentList() {
		return mFragmentList;
	}

	class MyFixedTabAdapter implements TabsAdapter {
		@Override
		public View getView(int position) {
			ViewPagerTabButton v = null;
			switch (position) {
			case 0:
				v = mSessionTab;
				break;
			case 1:
				v = mGroupTab; // 群组
				break;
			case 2:
				v = mConferenceTab; // 会议
				break;
			}
			return v;
		}
	}

	private class MyPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The same list instance as mFragmentList, so pages are looked up by index in the order
		 * initViewPager added them.
		 */
		public List<Fragment> fragments;

		public MyPagerAdapter(android.support.v4.app.FragmentManager fm, List<Fragment> list) {
			super(fm);
			this.fragments = list;
		}

		/**
		 * Does not call the superclass; it only removes the page fragment's view from the pager.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(this.fragments.get(position).getView());
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}

		@Override
		public Fragment getItem(int arg0) {
			return this.fragments.get(arg0);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returns null, so no adapter state is saved.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * These initializers run when the listener is built in initViewPager. With mOffset 0 and
		 * bmpW still 0, one, two, three and four all work out to 0.
		 */
		int one = mOffset * 2 + bmpW;
		int two = one * 2;
		int three = one * 3;
		int four = one * 4;

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int pageIndex) {
			// Guards the first call from initViewPager, which runs before initTab creates the tab
			// strip.
			if (mFixedTabView != null) {
				mFixedTabView.selectTab(pageIndex);
			}
			mPageSelected = pageIndex;
			// Triggers onCreateOptionsMenu again, so the create-room item follows the newly
			// selected page.
			getActivity().supportInvalidateOptionsMenu();
		}
	}
}
