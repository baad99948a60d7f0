/*
 * Shows the images returned for one conversation participant in a swipeable full-screen pager,
 * opened on a chosen image, with menu actions to save or share the current picture and a button
 * that opens a large-image view. onCreate binds the core service and starts a background task that
 * loads the image list and counts the starting index; its onPostExecute calls initData, which
 * builds the adapter and positions the pager. With more than one image the pager index is offset
 * by the total times 10000, so position modulo total maps any page back to a list entry.
 * onPageSelected keeps mCurrentPos and mNonTextImage in step, and save, share and the large-image
 * button read mNonTextImage. Save and share run as static tasks that hold the context weakly and
 * download the picture through Glide with a download token.
 */
package com.renlelia.qixin.ui;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.providers.NonTextMessageHelper;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.NonTextImage;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.ImageBrowserAdapter;
import com.renlelia.qixin.ui.dialog.PhotoMenuPopupWindow;
import com.renlelia.qixin.ui.widget.ImageCountTextView;
import com.renlelia.qixin.ui.widget.ScrollViewPager;
import com.renlelia.qixin.ui.widget.ZoomOutPageTransformer;
import com.renlelia.qixin.utils.GlideUrlWithToken;
import com.renlelia.qixin.utils.LogReportUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.ShareMsgUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * 图片大图浏览主界面，同时包含分享，保存等功能。
 */

public class ImagePagerBrowserActivity extends JeActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, PhotoMenuPopupWindow.PhotoMenuClickListener {

    private static final String TAG = ImagePagerBrowserActivity.class.getSimpleName();
    private ImageBrowserAdapter mAdapter;
    private ScrollViewPager mScrollViewPager;
    private ImageCountTextView mImageTextView;
    private ImageView mPhotoMenu;
    private ImageView mBackView;
    private LinearLayout mLoadingLayout;
    private RelativeLayout mImageBrowserLayout;
    private Button mLargeImgBtn;
    /**
     * Image on screen, read by onSave, onShare and the large-image button; assigned in
     * onPageSelected, and in initData only when there is exactly one image.
     */
    private NonTextImage mNonTextImage;
    private ImageAsyncTask mAsyncTask;
    /**
     * Replaced on the background thread by ImageAsyncTask, then read on the main thread after
     * onPostExecute; onDestroy clears it and sets it to null.
     */
    private List<NonTextImage> mImages = new ArrayList<NonTextImage>();
    private RelativeLayout mTopBarLayout;
    private RelativeLayout mBottomBarLayout;
    //标识该会话参与者
    private String mParticipant;
    //标识打开的第一个图片ID
    private String mImageId = "";
    /**
     * Holds the list index counted by ImageAsyncTask until initData runs, then the pager position,
     * which can be the large offset value rather than a list index.
     */
    private int mCurrentPos = 0;
    /**
     * Set once in initData and used as the divisor in onPageSelected to turn a pager position back
     * into a list index and a "n/total" label.
     */
    private int mTotalSize;

    /**
     * Explicit component intent for the core service, filled in once by the static block below and
     * reused for every bind.
     */
    private final static Intent CORE_SERVICE_INTENT = new Intent();

    private ICoreService mCoreService;
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    private final ServiceConnection mServConn = new MyServiceConnection();
    /**
     * Records the result of bindService so that onDestroy calls unbindService only after a bind
     * that succeeded.
     */
    private boolean mBinded = false;

    private PhotoMenuPopupWindow menuWindow;
    // 为弹出窗口实现监听类
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuWindow.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);
        mParticipant = this.getIntent().getStringExtra("participant");
        mImageId = this.getIntent().getStringExtra("image_id");
        // The connection arrives asynchronously in MyServiceConnection; BIND_ADJUST_WITH_ACTIVITY
        // ties the service's importance to whether this activity is visible.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
        initViews();
        setListeners();
        mAsyncTask = new ImageAsyncTask();
        // A new cached thread pool is created here, so this task runs apart from the default
        // serial AsyncTask executor.
        mAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    protected void initActionBar() {
    }

    @Override
    protected void initOnService() {
    }

    @Override
    protected void initViews() {
        mScrollViewPager = getViewById(R.id.image_browser_pager);
        mImageTextView = getViewById(R.id.image_browser_text);
        mPhotoMenu = getViewById(R.id.photo_menu);
        mBackView = getViewById(R.id.tab_back);
        mLoadingLayout = getViewById(R.id.loading_layout);
        mImageBrowserLayout = getViewById(R.id.image_browser_laout);
        mLargeImgBtn = getViewById(R.id.image_large_btn);
        mTopBarLayout = getViewById(R.id.topBarLayout);
        mBottomBarLayout = (RelativeLayout) findViewById(R.id.bottomBarLayout);
    }

    @Override
    protected void setListeners() {
        mBackView.setOnClickListener(this);
        mLargeImgBtn.setOnClickListener(this);
        mScrollViewPager.addOnPageChangeListener(this);
        mPhotoMenu.setOnClickListener(this);
    }

    /**
     * Loads the participant's images off the main thread and counts how many come before the one
     * matching mImageId.
     */
    private class ImageAsyncTask extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... params) {
            if (!mAsyncTask.isCancelled()) {
                mImages = NonTextMessageHelper.getHelperInstance(ImagePagerBrowserActivity.this)
                        .getImages(ImagePagerBrowserActivity.this, mParticipant);
                // mCurrentPos counts entries until the id matches; if none matches it ends equal
                // to the list size, e.g. 3 images give 3, which initData clamps to 2.
                for (NonTextImage image : mImages) {
                    if (image.getId().equals(mImageId)) {
                        break;
                    }
                    mCurrentPos++;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Runs on the main thread: the loading layout is swapped for the browser layout before
            // initData fills the pager.
            mLoadingLayout.setVisibility(View.GONE);
            mImageBrowserLayout.setVisibility(View.VISIBLE);
            initData();
        }

    }

    /**
     * Needs mImages and mCurrentPos from ImageAsyncTask; finishes the activity on an empty list,
     * otherwise sets up the counter text, adapter and pager position.
     */
    private void initData() {
        mTotalSize = mImages.size();
        if (mTotalSize < 1) {
            JeLog.e(TAG, "mTotalSize is null, ImageBrowserActivity finish ");
            finish();
        } else {
            // Pulls an index past the end, left when the id was not found, back to the last image.
            if (mCurrentPos >= mTotalSize) {
                mCurrentPos = mTotalSize - 1;
            }
            if (mTotalSize > 1) {
                //将当前位置置为中间某一值，考虑循环滚动，使一开始就可以滚向上一页或者下一页。
                mCurrentPos = mCurrentPos + mTotalSize * 10000;
                mImageTextView.setText(mCurrentPos % mTotalSize + 1 + "/" + mTotalSize);
                mAdapter = new ImageBrowserAdapter(this, mImages, mCoreService);
            } else {
                mImageTextView.setText("1/1");
                // With a single image no offset is applied, so mCurrentPos is a real list index
                // and mNonTextImage is set here, since no page change will follow.
                mNonTextImage = mImages.get(mCurrentPos);
                mLargeImgBtn.setVisibility(mNonTextImage.isHighQuality() ? View.VISIBLE : View.GONE);
                mAdapter = new ImageBrowserAdapter(this, mImages, mCoreService);
            }
            mScrollViewPager.setAdapter(mAdapter);
            // smoothScroll false jumps straight to the offset position instead of animating across
            // thousands of pages.
            mScrollViewPager.setCurrentItem(mCurrentPos, false);
            mScrollViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
            // Keeps one page on each side of the current page alive, which bounds how many decoded
            // images the pager holds at once.
            mScrollViewPager.setOffscreenPageLimit(1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Example: with 5 images, position 50003 gives 50003 % 5 = 3, so the label reads "4/5" and
        // mNonTextImage becomes the fourth list entry.
        mCurrentPos = position;
        mImageTextView.setText(mCurrentPos % mTotalSize + 1 + "/" + mTotalSize);
        mNonTextImage = mImages.get(mCurrentPos % mTotalSize);
        // The large-image button is shown only for images that report high quality.
        mLargeImgBtn.setVisibility(mNonTextImage.isHighQuality() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tab_back:
            MobclickAgent.onEvent(v.getContext(), "tab_back_checkPhoto");
            onBackPressed();
            break;
        case R.id.photo_menu:
            // 实例化PhotoMenuPopupWindow
            menuWindow = new PhotoMenuPopupWindow(this, itemsOnClick);
            // 设置监听
            menuWindow.setPhotoMenuClickListener(this);
            // 显示窗口
            int xoff = menuWindow.getWidth() - mPhotoMenu.getWidth() - 20;
            menuWindow.showAsDropDown(mPhotoMenu, xoff, 0);
            break;
        case R.id.image_large_btn:
            Intent intent = new Intent(this, LargeImageBrowserActivity.class);
            // Hands the current image to LargeImageBrowserActivity; the button is only visible
            // when that image is high quality.
            intent.putExtra("nontext_image", mNonTextImage);
            startActivity(intent);
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the loading task before finishing so its onPostExecute does not fill views of a
        // closing activity.
        cancelAsyncTasks();
        finish();
        // No enter animation for the revealed screen, and a zoom-out exit for this one.
        overridePendingTransition(0, R.anim.zoom_exit);
    }

    void cancelAsyncTasks() {
        // cancel(true) may interrupt the worker thread; the null check covers a back press or
        // destroy before onCreate created the task.
        if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
            mAsyncTask.cancel(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i(TAG, "onTrimMemory(leve=" + level + ")");
        // Forwards the system memory level to Glide's memory cache and bitmap pool so they shrink
        // with it.
        Glide.get(this).trimMemory(level);
        Glide.get(this).getBitmapPool().trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "onLowMemory()");
        // Empties Glide's memory cache and bitmap pool entirely when the system reports low
        // memory.
        Glide.get(this).clearMemory();
        Glide.get(this).getBitmapPool().clearMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelAsyncTasks();
        // Unbinds only when the bind succeeded, and resets the flag so a second unbind cannot
        // follow.
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
        // Detaching the adapter before clearing the list stops the pager from asking for pages
        // from a list that is being emptied.
        mScrollViewPager.setAdapter(null);
        mAdapter = null;
        mImages.clear();
        mImages = null;
        Glide.get(this).clearMemory();
        Glide.get(this).getBitmapPool().clearMemory();
        System.gc();
    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onSave() {
        // Saves whatever mNonTextImage holds at the moment of the tap, on a new single-thread
        // executor for each call.
        new SavePhotoAsyncTask(this).executeOnExecutor(Executors.newSingleThreadExecutor(),
                mNonTextImage);
    }

    @Override
    public void onShare() {
        // Shares the current image the same way onSave saves it: download first, then act on the
        // main thread.
        new SharePhotoAsyncTask(this).executeOnExecutor(Executors.newSingleThreadExecutor(),
                mNonTextImage);
    }

    @Override
    public void onCopy() {

    }

    /**
     * 异步下载图片缓存文件后调用分享。
     */
    public static class SharePhotoAsyncTask extends AsyncTask<NonTextImage, Void, File> {

        /**
         * Weak so a running download does not keep a finished activity alive; when the context is
         * gone no share or toast happens.
         */
        private WeakReference<Context> mContextRef;

        public SharePhotoAsyncTask(Context context) {
            mContextRef = new WeakReference<Context>(context);
        }

        @Override
        protected void onPostExecute(File photoFile) {
            super.onPostExecute(photoFile);
            Context context = mContextRef.get();
            if (context != null) {
                if (photoFile != null) {
                    try {
                        ShareMsgUtils.shareImage(context, photoFile.getCanonicalPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.not_support_menu),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected File doInBackground(NonTextImage... params) {
            NonTextImage imageInfo = params[0];
            Context context = mContextRef.get();
            if (imageInfo != null && context != null) {
                String url = imageInfo.getUrl();
                url = JeApplication.mServerAddr.replaceUrlDomain(url);
                StringBuilder builder = new StringBuilder(url);
                builder.append("?thumbnail=middle");
                // GlideUrlWithToken pairs the URL with the stored download token for the request.
                GlideUrl loadUrl = new GlideUrlWithToken(builder.toString(),
                        PrefUtils.getDownloadToken(context));
                FutureTarget<File> target = null;
                try {
                    target = Glide.with(context).load(loadUrl)
                            .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                    File shareFile = target.get();
                    return shareFile;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } finally {
                    if (target != null) {
                        target.clear();
                    }
                }
            }
            return null;
        }

    }

    /**
     * 保存图片到指定路径，并提示保存路径
     */
    public static class SavePhotoAsyncTask extends AsyncTask<NonTextImage, Void, File> {

        private WeakReference<Context> mContextRef;

        public SavePhotoAsyncTask(Context context) {
            mContextRef = new WeakReference<Context>(context);
        }

        @Override
        protected void onPostExecute(File photoFile) {
            super.onPostExecute(photoFile);
            // The toast shows the saved path, and the media-scanner broadcast below asks the
            // system to index the new file so galleries can list it.
            Context context = mContextRef.get();
            if (context != null) {
                if (photoFile != null) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.save_photo_suc)
                                    + photoFile.getPath(), Toast.LENGTH_LONG).show();
                    Uri localUri = Uri.fromFile(photoFile);
                    Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
                    context.sendBroadcast(localIntent);
                } else {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.not_support_menu),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected File doInBackground(NonTextImage... params) {
            // Downloads like the share task, then copies Glide's file into the save directory,
            // returning the copy only when copyFile reports success, otherwise null.
            NonTextImage imageInfo = params[0];
            Context context = mContextRef.get();
            if (imageInfo != null && context != null) {
                String url = imageInfo.getUrl();
                url = JeApplication.mServerAddr.replaceUrlDomain(url);
                StringBuilder builder = new StringBuilder(url);
                builder.append("?thumbnail=middle");
                GlideUrl loadUrl = new GlideUrlWithToken(builder.toString(),
                        PrefUtils.getDownloadToken(context));
                FutureTarget<File> target = null;
                try {
                    target = Glide.with(context).load(loadUrl)
                            .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                    // Creates the save directory if it does not exist before the copy writes into
                    // it.
                    File recvFile = new File(PathUtils.IMAGE_DYQX_PATH);
                    if (!recvFile.exists()) {
                        recvFile.mkdirs();
                    }
                    File shareFile = target.get();
                    // The file name comes from BitmapUtil.getBitmapName given "_" plus the image
                    // id plus the extension taken from the image's name.
                    File saveFile = new File(PathUtils.IMAGE_DYQX_PATH,
                            BitmapUtil.getBitmapName("_" + imageInfo.getId()
                                    + FileManageUtil.getExtensionName(imageInfo.getName())));
                    if (LogReportUtils.copyFile(shareFile, saveFile)) {
                        return saveFile;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } finally {
                    if (target != null) {
                        target.clear();
                    }
                }
            }
            return null;
        }

    }

    /**
     * The top bar gets its own animation, but only the bottom animation carries mHideListener,
     * which hides both bars when it ends.
     */
    public void hideInfo() {
        Animation animateOut = AnimationUtils.loadAnimation(ImagePagerBrowserActivity.this,
                R.anim.slide_out);
        Animation topAnimation = AnimationUtils.loadAnimation(ImagePagerBrowserActivity.this,
                R.anim.slide_out_top);
        animateOut.setAnimationListener(mHideListener);
        mTopBarLayout.startAnimation(topAnimation);
        mBottomBarLayout.startAnimation(animateOut);// 开始动画
    }

    /**
     * mShowListener makes both bars visible as soon as the bottom animation starts, so they slide
     * in rather than appear afterwards.
     */
    public void showInfo() {
        Animation animationIn = AnimationUtils.loadAnimation(ImagePagerBrowserActivity.this,
                R.anim.slide_in);
        Animation topAnimation = AnimationUtils.loadAnimation(ImagePagerBrowserActivity.this,
                R.anim.slide_in_top);
        animationIn.setAnimationListener(mShowListener);
        mTopBarLayout.startAnimation(topAnimation);// 开始动画
        mBottomBarLayout.startAnimation(animationIn);// 开始动画
    }

    // 顶部栏和底部栏消失的动画监听
    Animation.AnimationListener mHideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mTopBarLayout.setVisibility(View.GONE);
            mBottomBarLayout.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    // 顶部栏和底部栏出现的动画监听事件
    Animation.AnimationListener mShowListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mTopBarLayout.setVisibility(View.VISIBLE);
            mBottomBarLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Stores the core service interface for the adapter; if the service reports it has not
     * started, the app goes to WelcomeActivity and this screen finishes.
     */
    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // A RemoteException from the remote isStarted call is only printed, and the screen
                // stays open.
                if (!mCoreService.isStarted()) {
                    startActivity(new Intent(ImagePagerBrowserActivity.this, WelcomeActivity.class));
                    finish();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
