/*
 * Runs photo picking in two fragments: a folder list is shown first, and picking a folder adds a
 * photo grid for that folder's photos. backInt records which screen is up: 0 for the folder list,
 * 1 for a grid opened from a folder, 2 for a grid after a browser result. The hardware back key
 * and the action-bar back button both read backInt to choose between finishing and returning to
 * the folder list. PhotoFragment selection callbacks recount the chosen photos into an "n/10"
 * action-bar title, and browser results mark the returned position as chosen before the list is
 * pushed back into the grid.
 */
package com.renlelia.qixin.photo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.photo.adapter.PhotoAdapter;
import com.renlelia.qixin.photo.fragment.PhotoFolderFragment;
import com.renlelia.qixin.photo.fragment.PhotoFragment;
import com.renlelia.qixin.photo.widget.MyApplication;
import com.renlelia.qixin.photo.widget.PhotoInfo;
import com.renlelia.qixin.photo.widget.PhotoSerializable;
import com.renlelia.qixin.utils.CheckImageLoaderConfiguration;
import com.renlelia.qixin.utils.UniversalImageLoadTool;

import java.util.ArrayList;
import java.util.List;

public class SelectPhotoActivity extends JeActivity implements View.OnClickListener,
		PhotoFolderFragment.OnPageLodingClickListener, PhotoFragment.OnPhotoSelectClickListener {

	private FragmentManager manager;
	private PhotoFolderFragment photoFolderFragment;
	private PhotoFragment photoFragment;
	private PhotoSerializable photoSerializable;
	private TextView title;
	private RelativeLayout cancelLayout;
	/**
	 * 0 = folder list, 1 = grid added on top of the back stack, 2 = grid shown after a browser
	 * result; both back handlers branch on it.
	 */
	private int backInt = 0;
	private int count;//图片数量
	private int position;//当前图片位置
	/**
	 * Used here only as the denominator in the title text.
	 */
	private final int photoMaxCount = 10;//最大选择数量
	private boolean isOriginal;//是否是原图
	 
	/**
	 * Rebuilt from scratch on every selection callback, so it holds only the photos currently
	 * flagged as chosen.
	 */
	private List<PhotoInfo> hasList;
	private boolean mFromBrowse = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_select_photo);
		
		// Fills the shared DisplayMetrics instance with this display's metrics.
		this.getWindowManager().getDefaultDisplay()
				.getMetrics(MyApplication.getDisplayMetrics());//获取通用实例对象
		
		manager = getSupportFragmentManager();
		hasList = new ArrayList<PhotoInfo>();
		
		FragmentTransaction transaction = manager.beginTransaction();
		
		// mFromBrowse is still false at this point, so the folder fragment is added.
		if (!mFromBrowse) {
			photoFolderFragment = new PhotoFolderFragment();
			transaction.add(R.id.body, photoFolderFragment);
			backInt = 0;
		} 
		
		// This first entry is the one popBackStack(0, 0) stops at, which keeps the folder fragment
		// when the grid is popped.
		transaction.addToBackStack(null);
		transaction.commit();
		initActionBar();
	}
	@Override
	protected void initActionBar() {
		ActionBar bar = getSupportActionBar();
		View view = LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout8, null);
		
		view.findViewById(R.id.tab_back).setOnClickListener(this);
		title = (TextView) view.findViewById(R.id.titleText);
		cancelLayout = (RelativeLayout) view.findViewById(R.id.cancel_layout);
		title.setText(R.string.choose_photo);
		cancelLayout.setOnClickListener(this);
		bar.setCustomView(view);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setDisplayShowCustomEnabled(true);
	}

	@Override
	protected void initViews() {		
	}

	@Override
	protected void setListeners() {
	}

	@Override
	protected void initOnService() {

	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK ) {
        	// Stored and passed into the next PhotoFragment's arguments under "count".
        	count = data.getIntExtra("count",0);
        	position=data.getIntExtra("select_position", 0);
        	isOriginal=data.getBooleanExtra("isOriginal", false);
        	photoSerializable = (PhotoSerializable) data.getExtras()
					.getSerializable("photos");        
        	List<PhotoInfo> list=photoSerializable.getList();        
        	// The returned position indexes the returned list, and that photo is flagged both
        	// chosen and original as reported.
        	list.get(position).setOringnal(isOriginal);
        	list.get(position).setChoose(true);
        	photoFragment.setList(list);   
        	
        	// Recounts the chosen flags so the title reflects the newly chosen photo.
        	onPhotoSelectClickListener(list);
        	
        	cancelLayout.setVisibility(View.VISIBLE);
        	// State 2 makes back hide the grid instead of popping the back stack.
        	backInt = 2;
        	photoFragment.setList(list);
        	PhotoAdapter adapter=photoFragment.getAdapter();
        	adapter.setList(list);
        	
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, so image loader configuration is checked whenever the activity
		// becomes visible.
		CheckImageLoaderConfiguration
				.checkImageLoaderConfiguration(SelectPhotoActivity.this);
		
	}

	@Override
	public void onPageLodingClickListener(List<PhotoInfo> list) {
		cancelLayout.setVisibility(View.VISIBLE);
		// Starts at 0 because the loop below clears every photo's chosen flag before the grid is
		// built.
		title.setText("0/"+photoMaxCount);

		FragmentTransaction transaction = manager.beginTransaction();

		photoFragment = new PhotoFragment();		
		Bundle bundle = new Bundle();			
		
		PhotoSerializable photos = new PhotoSerializable();
		
		for (PhotoInfo infoBean : list) {
			infoBean.setChoose(false);
		}
		
		photos.setList(list);
		bundle.putInt("count", count);
		bundle.putSerializable("list", photos);
		photoFragment.setArguments(bundle);

		// The hide is committed on its own, then a fresh transaction adds the grid with its own
		// back-stack entry.
		transaction.hide(photoFolderFragment).commit();
		transaction = manager.beginTransaction();
		transaction.add(R.id.body, photoFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();

		// Marks the grid as added on the back stack, so back pops it.
		backInt = 1;

	}

	@Override
	public void onPhotoSelectClickListener(List<PhotoInfo> list) {
		hasList.clear();
		for (PhotoInfo bean : list) {
			if (bean.isChoose()) {
				hasList.add(bean);
			}
		}		
		
		// For example, 3 chosen photos give the title "3/10".
		title.setText(hasList.size() + "/" + photoMaxCount);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && backInt == 0) {
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && backInt == 1) {
			backInt = 0;
			hasList.clear();
			title.setText(this.getResources().getString(R.string.please_select_photo));
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.show(photoFolderFragment).commit();
			// Pops every back-stack entry above the first one, which removes the grid but keeps
			// the folder fragment.
			manager.popBackStack(0, 0);
			cancelLayout.setVisibility(View.GONE);
		} else if (keyCode == KeyEvent.KEYCODE_BACK && backInt == 2) {
			backInt = 0;
			hasList.clear();
			title.setText(this.getResources().getString(R.string.please_select_photo));
			FragmentTransaction transaction = manager.beginTransaction();
			// The grid came from a browser result, so it is only hidden and no back-stack entry is
			// popped.
			transaction.hide(photoFragment).show(photoFolderFragment).commit();
			cancelLayout.setVisibility(View.GONE);
		}

		// Returns false for every key, including the back cases handled above.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			if (backInt == 0) {
				finish();
			} else if (backInt == 1) {
				backInt = 0;
				hasList.clear();
				title.setText(this.getResources().getString(R.string.please_select_photo));
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.show(photoFolderFragment).commit();
				manager.popBackStack(0, 0);
				cancelLayout.setVisibility(View.GONE);
			} else if (backInt == 2) {
				backInt = 0;
				hasList.clear();
				title.setText(this.getResources().getString(R.string.please_select_photo));
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.hide(photoFragment).show(photoFolderFragment)
						.commit();
				cancelLayout.setVisibility(View.GONE);
			}
			break;
		// The cancel area finishes the activity whatever screen is showing.
		case R.id.cancel_layout:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears the image loader and the selection list when the activity is destroyed.
		UniversalImageLoadTool.clear();
		hasList.clear();
		hasList = null;
	}

}
