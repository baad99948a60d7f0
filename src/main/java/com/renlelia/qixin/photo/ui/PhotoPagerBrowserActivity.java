/*
 * Shows the photos passed in the "photos" extra in a swipeable pager, starting at the "image_pos"
 * extra. onCreate copies the PhotoInfo list, binds views and listeners, then starts
 * ImageAsyncTask. That task builds one NonTextImage per photo in the background, and its
 * onPostExecute swaps the loading layout for the browser and calls initData to attach the adapter.
 * Page changes keep mCurrentPos, the size label and the original-image checkbox in step, indexing
 * mPhotoLists by mCurrentPos modulo mTotalSize. The select button hands the position, original
 * flag and photo list back to the caller as RESULT_OK.
 */
package com.renlelia.qixin.photo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.photo.widget.PhotoInfo;
import com.renlelia.qixin.photo.widget.PhotoSerializable;
import com.renlelia.qixin.service.NonTextImage;
import com.renlelia.qixin.ui.adapter.PhotoPagerBrowserAdapter;
import com.renlelia.qixin.ui.widget.ScrollViewPager;
import com.renlelia.qixin.ui.widget.ZoomOutPageTransformer;
import com.renlelia.qixin.utils.MidBitmapCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class PhotoPagerBrowserActivity extends JeActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private static final String TAG = PhotoPagerBrowserActivity.class.getSimpleName();
	public static final int PHOTO_SELECT = 2;
	// [begin]
	private LinearLayout mLoadingLayout; // 加载图片时loading布局
	private RelativeLayout mImageBrowserLayout; // 正常图片浏览布局

	private ScrollViewPager mScrollViewPager;
	/** ImageView 数据源 **/
	private List<NonTextImage> mImages = new ArrayList<NonTextImage>();
	private PhotoPagerBrowserAdapter mAdapter;
	private ImageView mBackView;
	/** 图像的总张数 **/
	private int mTotalSize;
	/** 当前显示的图片位置 **/
	private int mCurrentPos = 0;
	
	/**
	 * Mirrors the checkbox state and is returned to the caller as the "isOriginal" extra.
	 */
	private boolean mIsOriginal;
	/** 已经发的图片张数 **/
    private int hasSelect = 0;	
	// [end]
	
	// [begin] 对ImageView 进行异步处理
	private ImageAsyncTask mAsyncTask;
	/**
	 * Kept whole so the select button can send the same serializable back under "photos".
	 */
	private PhotoSerializable photoSerializable;
	/**
	 * Source list for the background task and for per-page size and original lookups.
	 */
	private List<PhotoInfo> mPhotoLists = new ArrayList<PhotoInfo>();
	// [end]

	private CheckBox originalbutton;
	private Button selectButton;
	private TextView photoSize;//图片大小

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_browser);
		// Index into the photo list here; initData later shifts it by a multiple of the list size.
		mCurrentPos = getIntent().getIntExtra("image_pos", 0);
		hasSelect = getIntent().getIntExtra("hasSelect", 0);
		// Initialised before any image loads; onDestroy clears it again.
		MidBitmapCache.initBitmapCache();
		photoSerializable = (PhotoSerializable) getIntent().getExtras().getSerializable(
				"photos");
		if (photoSerializable != null) {
			mPhotoLists.addAll(photoSerializable.getList());
		}
		
		initViews();
		setListeners();
		
		mAsyncTask = new ImageAsyncTask();
		// Runs on a newly created cached thread pool, not on AsyncTask's default executor.
		mAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	@Override
	protected void initViews() {
		mScrollViewPager = (ScrollViewPager) getViewById(R.id.image_browser_pager);
		mBackView = (ImageView) getViewById(R.id.tab_back);
		mLoadingLayout = (LinearLayout) getViewById(R.id.loading_layout);
		mImageBrowserLayout = (RelativeLayout) getViewById(R.id.image_browser_layout);
		photoSize=(TextView)getViewById(R.id.photo_size);
		originalbutton=(CheckBox)getViewById(R.id.original_Button);
		selectButton=(Button)getViewById(R.id.photo_select);
	}

	@Override
	protected void initActionBar() {
	}

	@Override
	protected void setListeners() {
		mBackView.setOnClickListener(this);
		mScrollViewPager.setOnPageChangeListener(this);
		
		selectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(hasSelect < 10){
					
				Intent intent=new Intent(PhotoPagerBrowserActivity.this,SelectPhotoActivity.class);
				// The pager index can be shifted, so the modulo maps it back to a list index; with
				// 3 photos and pager index 30001, 30001 % 3 = 1.
				intent.putExtra("select_position",mCurrentPos%mTotalSize);
    			intent.putExtra("isOriginal", mIsOriginal);
    			intent.putExtra("browse_photo", true);
    			intent.putExtra("From", true);
    			Bundle bundle=new Bundle();
    			bundle.putSerializable("photos", photoSerializable);
    			intent.putExtras(bundle);
        		setResult(Activity.RESULT_OK, intent);
	    		finish();
	    	}else {
	    		Toast.makeText(PhotoPagerBrowserActivity.this, PhotoPagerBrowserActivity.this.getResources().getString(R.string.select_photo_limit ),Toast.LENGTH_SHORT).show();
			}        	

			}
		});

		// Runs before initData adds its offset, so the raw mCurrentPos is still a list index and
		// sets the checkbox from the starting photo.
		originalbutton.setChecked(mPhotoLists.get(mCurrentPos).isOringnal());		
		mIsOriginal = originalbutton.isChecked();
		photoSize.setVisibility(mIsOriginal ? View.VISIBLE : View.GONE);
		originalbutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
        	@Override
        	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        		 mIsOriginal = arg1;
        		 if(arg1){
        			photoSize.setVisibility(View.VISIBLE);
        			String iamgeSize = mPhotoLists.get(mCurrentPos%mTotalSize).getImageSize();//文件的大小

                    if (iamgeSize != null) {
                        // The stored size string is parsed as a decimal int and widened to long
                        // before formatting.
                        long size = Integer.valueOf(iamgeSize);
                        photoSize.setText("(" + FileManageUtil.convertSize(size) + ")");
                    } else {
                    	photoSize.setText(PhotoPagerBrowserActivity.this.getResources().getString(
                                R.string.unknown_size));
                    }
        		}else {
        			photoSize.setVisibility(View.GONE);
				}
        	}
        });
		
	}

	@Override
	protected void initOnService() {
	}
	
	/**
	 * Called on the main thread from onPostExecute, once mImages holds every converted photo; with
	 * no images the activity just finishes.
	 */
	private void initData() {
		mTotalSize = mImages.size();
		if (mTotalSize < 1) {
			finish();
		} else {
			if (mCurrentPos > mTotalSize)
				mCurrentPos = mTotalSize - 1;

			// ViewPager signs maximum
			if (mTotalSize > 1) {
				// Adding a whole multiple of mTotalSize moves the start far from index 0 but keeps
				// the modulo unchanged; with 4 photos and position 2, the index becomes 40002, and
				// 40002 % 4 = 2.
				mCurrentPos = mCurrentPos + (mTotalSize * 10000);
				mAdapter = new PhotoPagerBrowserAdapter(this, mImages);
			} else {
				mAdapter = new PhotoPagerBrowserAdapter(this, mImages);
			}

			mScrollViewPager.setAdapter(mAdapter);
			// Passing false jumps straight to the page without a scroll animation.
			mScrollViewPager.setCurrentItem(mCurrentPos, false);

			mScrollViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {

		// Stores the raw pager index; every list lookup reduces it modulo mTotalSize.
		mCurrentPos = position;

		String iamgeSize = mPhotoLists.get(mCurrentPos % mTotalSize).getImageSize();

        //文件的大小
        if (iamgeSize != null) {
            long size = Integer.valueOf(iamgeSize);
            photoSize.setText("(" + FileManageUtil.convertSize(size) + ")");
        } else {
        	photoSize.setText(this.getResources().getString(
                    R.string.unknown_size));
        }
		// setChecked fires the checked-change listener only when the state actually changes, and
		// that listener then updates mIsOriginal and the size label's visibility.
		originalbutton.setChecked(mPhotoLists.get(mCurrentPos%mTotalSize).isOringnal());
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			onBackPressed();
			break;

		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		/** 做一次 cancelAsyncTasks操作 **/
		cancelAsyncTasks();
		finish();
		// Uses no enter animation and plays zoom_exit for this screen as it closes.
		overridePendingTransition(0, R.anim.zoom_exit);
	}

	/** 取消加载的背景线程 **/
	void cancelAsyncTasks() {
		if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
			// cancel(true) may interrupt the worker thread, and a cancelled AsyncTask calls
			// onCancelled instead of onPostExecute.
			mAsyncTask.cancel(true);//线程
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// [begin] view数据的清除
		cancelAsyncTasks();
		// Releases the shared bitmap cache and drops the list references once the activity is torn
		// down.
		MidBitmapCache.clearCache();
		mAdapter = null;
		mImages.clear();
		mImages = null;
		mPhotoLists.clear();
        mPhotoLists = null;
		photoSerializable = null;
		// [end]
	}

	/** 对异步线程进行处理 **/
	private class ImageAsyncTask extends AsyncTask<Void, Void, Object> {
		/** 对图片进行异步处理 **/
		@Override
		protected Object doInBackground(Void... params) {
			// Cancellation is checked once, before the loop, so a cancel during the loop does not
			// stop it.
			if (!PhotoPagerBrowserActivity.this.mAsyncTask.isCancelled()) {
				for (PhotoInfo pInfo : mPhotoLists) {
					int id=pInfo.getImageId();															
					NonTextImage image = new NonTextImage( String.valueOf(id) );
					image.setPath(pInfo.getAbsolutePath());
					// Each built image is tagged with the participant value "own".
					image.setParticipant("own");	
					mImages.add(image);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			mLoadingLayout.setVisibility(View.GONE);
			mImageBrowserLayout.setVisibility(View.VISIBLE);
			// The layouts are switched first, so the pager is visible when initData sets its
			// adapter and position.
			initData();
		}
	}
}
