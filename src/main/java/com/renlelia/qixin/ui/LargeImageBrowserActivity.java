/*
 * Shows one chat image full-screen. onCreate reads a NonTextImage from the intent and binds the
 * core service; views and listeners are set up only once that service connects. The PhotoView's
 * first layout with a positive size starts LoadLargeBitmapTask, which fetches the image's large
 * thumbnail through Glide on a worker thread, sizes it to the view and reports back through the
 * LoadLargeBitmapTaskStateMonitor callbacks that switch between the progress bar, the retry text
 * and the image. Tapping the image slides the top bar out or in, and the menu hands save and share
 * to ImagePagerBrowserActivity tasks. Glide's memory category is raised while the screen is open
 * and set back to NORMAL in onDestroy.
 */
package com.renlelia.qixin.ui;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.NonTextImage;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.dialog.PhotoMenuPopupWindow;
import com.renlelia.qixin.utils.GlideUrlWithToken;
import com.renlelia.qixin.utils.PrefUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.appsroid.fxpro.bitmap.BitmapProcessing;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 大图浏览
 */
public class LargeImageBrowserActivity extends JeActivity implements View.OnClickListener,
		PhotoMenuPopupWindow.PhotoMenuClickListener, LoadLargeBitmapTaskStateMonitor {
	private static final String TAG = LargeImageBrowserActivity.class.getSimpleName();

	private PhotoView mLargeView;
	private ProgressBar mLoadingProgressBar;
	private TextView mLoadFailText;
	private ImageView mBackView;
	private RelativeLayout mTopBarLayout;
	private ImageView mPhotoMenu;
	private PhotoMenuPopupWindow menuWindow;

	private ICoreService mCoreService;

	/**
	 * Holds bindService's result, so onDestroy unbinds only when the bind succeeded and only once.
	 */
	private boolean mBinded = false;
	private NonTextImage mNonTextImage;
    private String mParticipant;
	/**
	 * Both stay -1 until the first layout pass reports a positive size; the retry button reuses
	 * whatever values are stored here.
	 */
	private int mPhotoViewWidth = -1;
	private int mPhotoViewHeight = -1;

	/**
	 * Holds only the latest load; startLoadLargeBitmap cancels it before creating a replacement.
	 */
	private LoadLargeBitmapTask mAsyncTask;

	private static final Intent CORE_SERVICE_INTENT = new Intent();
	private final ServiceConnection mServConn = new MyServiceConnection();

	private boolean hideBar;

	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_large_image);
		// Precondition: the launching intent must carry a NonTextImage under "nontext_image",
		// because its participant is read right away.
		mNonTextImage = (NonTextImage) getIntent().getParcelableExtra("nontext_image");
        mParticipant = mNonTextImage.getParticipant();
		// Views are not looked up here; initViews and setListeners run from onServiceConnected, so
		// every view field is null until the service connects.
		mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);

		// HIGH lets Glide keep more in memory for the large image; onDestroy restores NORMAL.
		Glide.get(this).setMemoryCategory(MemoryCategory.HIGH);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Log.i(TAG, "onTrimMemory(leve=" + level + ")");
		// Passes the same trim level to both Glide's memory cache and its bitmap pool.
		Glide.get(this).trimMemory(level);
		Glide.get(this).getBitmapPool().trimMemory(level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i(TAG, "onLowMemory()");
		Glide.get(this).clearMemory();
		Glide.get(this).getBitmapPool().clearMemory();
	}

	@Override
	protected void initViews() {
		mLargeView = (PhotoView) getViewById(R.id.large_image);
		// The listener registered here is what starts the first load, because the target size
		// depends on the laid-out view.
		recordPhotoViewDimenAfterLayout(mLargeView);
		mLoadingProgressBar = (ProgressBar) getViewById(R.id.loading_progressbar);
		mLoadFailText = (TextView) getViewById(R.id.retry);
		mBackView = (ImageView) getViewById(R.id.tab_back);
		mTopBarLayout = (RelativeLayout) getViewById(R.id.topBarLayout);
		mPhotoMenu = (ImageView) getViewById(R.id.photo_menu);
	}

	@Override
	protected void setListeners() {
		this.mBackView.setOnClickListener(this);
		this.mLoadFailText.setOnClickListener(this);
		this.mPhotoMenu.setOnClickListener(this);

		mLargeView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				hideBar = !hideBar;
				if (hideBar) {
					hideInfo();
				} else {
					showInfo();
				}
			}
		});
	}

	/**
	 * Waits for a layout pass in which the view has a positive width and height, removes itself so
	 * it acts only once, stores the size for retries and starts the load. The remove call is
	 * picked by API level because the older method name is the only one available before Jelly
	 * Bean.
	 */
	private void recordPhotoViewDimenAfterLayout(final PhotoView photoView) {
		photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				Log.i(TAG, "PhotoView OnGlobalLayoutListener width x height : " + photoView.getWidth() + " x "
						+ photoView.getHeight());
				if (photoView.getWidth() > 0 && photoView.getHeight() > 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						photoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					mPhotoViewWidth = photoView.getWidth();
					mPhotoViewHeight = photoView.getHeight();

					// load a little larger than the view
					double scaleFactor = 1.2;
					// The 1.2 factor is applied per side through its square root in
					// processPhotoFileToBMP, so each side grows by about 1.095, roughly 1.2 times
					// the pixel area.
					startLoadLargeBitmap(photoView.getWidth(), photoView.getHeight(), scaleFactor);
				}
			}
		});
	}

	/**
	 * Packs the URL, the view size and the scale into a Bundle for LoadLargeBitmapTask. A zero or
	 * negative scale becomes 1.0. Each call runs the task on a new single-thread executor.
	 */
	private void startLoadLargeBitmap(int photoViewWidth, int photoViewHeight, double scaleFactor) {
		if (scaleFactor <= 0) {
			scaleFactor = 1.0;
		}
		Bundle args = new Bundle();
		args.putString(LoadLargeBitmapTask.ARG_URL, mNonTextImage.getUrl());
		args.putInt(LoadLargeBitmapTask.ARG_CANVAS_WIDTH, photoViewWidth);
		args.putInt(LoadLargeBitmapTask.ARG_CANVAS_HEIGHT, photoViewHeight);
		args.putDouble(LoadLargeBitmapTask.ARG_SCALE_FACTOR, scaleFactor);
		// Cancels any running load first; a cancelled task still reports through onCancelled,
		// which calls onLoadFailed.
		cancelAsyncTasks();
		mAsyncTask = new LoadLargeBitmapTask(this, this);
		mAsyncTask.executeOnExecutor(Executors.newSingleThreadExecutor(), args);
	}

	@Override
	protected void initActionBar() {

	}

	@Override
	protected void initOnService() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			onBackPressed();
			break;
		case R.id.photo_menu:
			menuWindow = new PhotoMenuPopupWindow(LargeImageBrowserActivity.this, itemsOnClick);
			menuWindow.setPhotoMenuClickListener(this);
			// Shifts the popup by its own width minus the icon width, less 20 pixels, from the
			// icon's left edge.
			int xoffInPixels = menuWindow.getWidth() - mPhotoMenu.getWidth() - 20;
			menuWindow.showAsDropDown(mPhotoMenu, xoffInPixels, 0);
			break;
		case R.id.retry:
			// The retry reloads at scale 1.0 with the stored view size, not at the 1.2 used for
			// the first load.
			startLoadLargeBitmap(mPhotoViewWidth, mPhotoViewHeight, 1.0);
			break;
		default:
			break;
		}
	}

	/**
	 * Item clicks only close the popup; the actual save and share work arrives through the
	 * PhotoMenuClickListener callbacks set in onClick.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();
		}
	};

	private final class MyServiceConnection implements ServiceConnection {

		public MyServiceConnection() {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				// If the core service reports it is not started, the user is sent to
				// WelcomeActivity and this screen closes without building its views. If the check
				// throws a RemoteException, it is only logged, and the views are still
				// initialized.
				if (!mCoreService.isStarted()) {
					startActivity(new Intent(LargeImageBrowserActivity.this, WelcomeActivity.class));
					// Finish current activity, user need to relaunch it.
					finish();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			initViews();
			setListeners();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public void onBackPressed() {
		// Stops the load before finishing, then replaces the exit transition with the zoom_exit
		// animation.
		cancelAsyncTasks();
		finish();
		overridePendingTransition(0, R.anim.zoom_exit);
	}

	void cancelAsyncTasks() {
		if (mAsyncTask != null) {
			if (!mAsyncTask.isCancelled()) {
				// cancel(true) also interrupts the worker thread, so a blocking Glide get in
				// doInBackground can end early with an InterruptedException.
				mAsyncTask.cancel(true);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelAsyncTasks();
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}

		// The drawable is detached from the view before its bitmap is recycled, so the view never
		// draws a recycled bitmap. Only the two Glide drawable types are released here.
		if (null != mLargeView) {
			GlideBitmapDrawable bmpDrawable = null;
			GifDrawable gifDrawable = null;
			Drawable drawable = mLargeView.getDrawable();
			mLargeView.setImageDrawable(null);
			if (drawable instanceof GlideBitmapDrawable) {
				bmpDrawable = (GlideBitmapDrawable) drawable;
				Bitmap bmp = bmpDrawable.getBitmap();
				if (!bmp.isRecycled()) {
					bmp.recycle();
				}
			} else if (drawable instanceof GifDrawable) {
				gifDrawable = (GifDrawable) drawable;
				gifDrawable.stop();
				gifDrawable.recycle();
			}
		}

		// Empties Glide's memory cache and pool after this screen's bitmaps are gone, then
		// restores the default category.
		Glide.get(this).clearMemory();
		Glide.get(this).getBitmapPool().clearMemory();
		Glide.get(this).setMemoryCategory(MemoryCategory.NORMAL);
	}

	@Override
	public void onSave() {
		// Saving is delegated to ImagePagerBrowserActivity's task, which receives the NonTextImage
		// on its own executor; onShare works the same way.
		new ImagePagerBrowserActivity.SavePhotoAsyncTask(this).executeOnExecutor(Executors.newSingleThreadExecutor(),
				mNonTextImage);
	}

	@Override
	public void onShare() {
		new ImagePagerBrowserActivity.SharePhotoAsyncTask(this).executeOnExecutor(Executors.newSingleThreadExecutor(),
				mNonTextImage);

	}

	@Override
	public void onCopy() {

	}

	@Override
	public void onOpen() {
	}

	public void hideInfo() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
		// The bar becomes GONE only when the slide-out ends, so the animation stays visible while
		// it runs.
		anim.setAnimationListener(mHideListener);
		mTopBarLayout.startAnimation(anim);
	}

	public void showInfo() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		// Visibility is restored when the slide-in starts, because a GONE bar would not show the
		// animation.
		anim.setAnimationListener(mShowListener);
		mTopBarLayout.startAnimation(anim);
	}

	Animation.AnimationListener mHideListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation arg0) {
			mTopBarLayout.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation arg0) {
		}

		public void onAnimationStart(Animation arg0) {
		}
	};
	Animation.AnimationListener mShowListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation arg0) {
		}

		public void onAnimationRepeat(Animation arg0) {
		}

		public void onAnimationStart(Animation arg0) {
			mTopBarLayout.setVisibility(View.VISIBLE);
		}
	};

	private void showBitmapInPhotoView(String filename) {
		Bitmap bmp = decodeSampledBitmapFromFile(filename, 2);
		if (null != bmp) {
			mLargeView.setImageDrawable(new BitmapDrawable(mLargeView.getResources(), bmp));
		} else {
			Log.e(TAG, "Bitmap file is not exists in SD card or the image data could not be decoded.");
			Log.e(TAG, "filename = " + filename);
		}
	}

	/**
	 * First decodes only the bounds and estimates memory at 4 bytes per pixel. If that exceeds the
	 * limit, the per-side shrink is the square root of the ratio. Example with 4000x3000 and a 2
	 * MB limit: 48,000,000 bytes is about 45.78 MB, the ratio is 22.89 and its square root is
	 * 4.78. Returns null when the path is not an existing file or cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(@NonNull String filename, double limitMemSizeMB) {
		Bitmap bmp = null;
		File file = new File(filename);
		if (file.exists() && file.isFile()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, options);

			int rawHeight = options.outHeight;
			int rawWidth = options.outWidth;
			Log.i(TAG, "Raw bitmap height and width : " + String.valueOf(rawHeight) + " x " + String.valueOf(rawWidth));
			double rawSize = rawHeight * rawWidth * 4 / 1024.0 / 1024.0;
			Log.i(TAG, "Raw bitmap occupy Memory in MB : " + String.valueOf(rawSize));

			if (rawSize > limitMemSizeMB) {
				int requestHeight = rawHeight;
				int requestWidth = rawWidth;
				double ratio = (double) rawSize / limitMemSizeMB;
				double sqrtRatio = Math.sqrt(ratio);
				requestHeight = (int) ((double) requestHeight / sqrtRatio);
				// requestWidth and requestHeight are only logged; the decode is driven by
				// inSampleSize alone.
				requestWidth = (int) ((double) requestWidth / sqrtRatio);
				Log.i(TAG, "Request bitmap height and width : " + String.valueOf(requestHeight) + " x "
						+ String.valueOf(requestWidth));
				Log.i(TAG, "sqrtRatio : " + String.valueOf(sqrtRatio));

				options.inSampleSize = 1;
				// Doubles until it reaches at least the integer part of sqrtRatio. In the
				// 4000x3000 example it goes 1, 2, 4, giving 1000x750, about 2.86 MB, which can
				// still be above the limit.
				while (options.inSampleSize < (int) sqrtRatio) {
					options.inSampleSize *= 2;
				}
				Log.i(TAG, "inSampleSize : " + String.valueOf(options.inSampleSize));
			} else {
				options.inSampleSize = 1;
			}
			options.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(filename, options);
			if (null != bmp) {
				Log.i(TAG, "fianl bitmap height and width : " + String.valueOf(bmp.getHeight()) + " x "
						+ String.valueOf(bmp.getWidth()));
				double finalSize = bmp.getHeight() * bmp.getWidth() * 4 / 1024.0 / 1024.0;
				Log.i(TAG, "fianl bitmap occupy Memory in MB : " + String.valueOf(finalSize));
			}
		} else {
			Log.w(TAG, "Bitmap file is not exists or not a file:" + filename);
		}
		return bmp;
	}

	@Override
	public void onLoadStarted() {
		mLoadingProgressBar.setVisibility(View.VISIBLE);
		mLoadFailText.setVisibility(View.GONE);
	}

	@Override
	public void onLoadSuccessed(GlideDrawable resource) {
		if (resource instanceof GlideBitmapDrawable) {
			Log.i(TAG, "onLoadSuccessed() is GlideBitmapDrawable");
		} else if (resource instanceof GifDrawable) {
			Log.i(TAG, "onLoadSuccessed() is GifDrawable");
			GifDrawable gifDrawable = (GifDrawable) resource;
			// A GifDrawable does not animate until start is called.
			gifDrawable.start();
		}
		mLargeView.setImageDrawable(resource);
		mLoadingProgressBar.setVisibility(View.GONE);
		mLoadFailText.setVisibility(View.GONE);
	}

	@Override
	public void onLoadFailed() {
		mLoadingProgressBar.setVisibility(View.GONE);
		mLoadFailText.setVisibility(View.VISIBLE);
	}

	private static class SharpenBitmapTransformation implements Transformation<Bitmap> {
		private BitmapPool bitmapPool;

		public SharpenBitmapTransformation(Context context) {
			this(Glide.get(context).getBitmapPool());
		}

		public SharpenBitmapTransformation(BitmapPool bitmapPool) {
			this.bitmapPool = bitmapPool;
		}

		@Override
		public final Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
			if (!Util.isValidDimensions(outWidth, outHeight)) {
				throw new IllegalArgumentException("Cannot apply transformation on width: " + outWidth + " or height: "
						+ outHeight + " less than or equal to zero and not Target.SIZE_ORIGINAL");
			}

			final Bitmap toTransform = resource.get();
			final Bitmap transformed = BitmapProcessing.sharpen(toTransform);

			Resource<Bitmap> result;
			if (toTransform.equals(transformed)) {
				result = resource;
			} else {
				result = BitmapResource.obtain(transformed, bitmapPool);
			}

			return result;
		}

		@Override
		public String getId() {
			return SharpenBitmapTransformation.class.getName();
		}
	}

	/**
	 * Holds the context and the monitor only through weak references, so a running load does not
	 * keep the activity alive. If either has been collected, the load or its callbacks are
	 * skipped.
	 */
	public static class LoadLargeBitmapTask extends AsyncTask<Bundle, Void, GlideDrawable> {

		public static final String ARG_URL = "arg_url";
		public static final String ARG_CANVAS_WIDTH = "arg_canvas_width";
		public static final String ARG_CANVAS_HEIGHT = "arg_canvas_height";
		public static final String ARG_SCALE_FACTOR = "arg_scale_factor";

		private WeakReference<Context> mContextRef;
		private WeakReference<LoadLargeBitmapTaskStateMonitor> mMonitor;

		public LoadLargeBitmapTask(Context context, LoadLargeBitmapTaskStateMonitor monitor) {
			mContextRef = new WeakReference<Context>(context);
			mMonitor = new WeakReference<LoadLargeBitmapTaskStateMonitor>(monitor);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LoadLargeBitmapTaskStateMonitor monitor = LoadLargeBitmapTask.this.mMonitor.get();
			if (null != monitor) {
				monitor.onLoadStarted();
			}
		}

		@Override
		protected void onPostExecute(GlideDrawable bitmap) {
			super.onPostExecute(bitmap);
			LoadLargeBitmapTaskStateMonitor monitor = LoadLargeBitmapTask.this.mMonitor.get();
			if (null != monitor) {
				// A null result from doInBackground means the URL was empty, the context was gone,
				// or the download or decode failed; all of these show the retry text.
				if (bitmap == null) {
					monitor.onLoadFailed();
				} else {
					monitor.onLoadSuccessed(bitmap);
				}
			}
		}

		@Override
		protected void onCancelled(GlideDrawable bitmap) {
			super.onCancelled(bitmap);
			LoadLargeBitmapTaskStateMonitor monitor = LoadLargeBitmapTask.this.mMonitor.get();
			if (null != monitor) {
				monitor.onLoadFailed();
			}
		}

		@Override
		protected GlideDrawable doInBackground(Bundle... params) {
			Bundle param = params[0];
			String baseUrl = param.getString(LoadLargeBitmapTask.ARG_URL);
			int canvasWidth = param.getInt(LoadLargeBitmapTask.ARG_CANVAS_WIDTH);
			int canvasHeight = param.getInt(LoadLargeBitmapTask.ARG_CANVAS_HEIGHT);
			double scaleFactor = param.getDouble(LoadLargeBitmapTask.ARG_SCALE_FACTOR);
			Context context = mContextRef.get();
			GlideDrawable drawable = null;

			if (!TextUtils.isEmpty(baseUrl) && null != context) {
				baseUrl = JeApplication.mServerAddr.replaceUrlDomain(baseUrl);
				StringBuilder sb = new StringBuilder(baseUrl);
				sb.append("?thumbnail=large");
				baseUrl = sb.toString();

				// The downloaded file is used only to read the raw width and height. The sized
				// request below goes to the URL again, with both the disk and memory caches
				// skipped.
				final File fileDownLoaded = asyncDownload(context, baseUrl, canvasWidth, canvasHeight, scaleFactor);

				drawable = processPhotoFileToBMP(context, baseUrl, fileDownLoaded, canvasWidth, canvasHeight,
						scaleFactor);
			}
			return drawable;
		}

		@WorkerThread
		private File asyncDownload(Context context, String url, int canvasWidth, int canvasHeight, double scaleFactor) {
			GlideUrl glideUrl = new GlideUrlWithToken(url, PrefUtils.getDownloadToken(context));
			FutureTarget<File> futureTarget = Glide.with(context).load(glideUrl)
					.downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
			try {
				File file = futureTarget.get();
				return file;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} finally {
				if (null != futureTarget) {
					futureTarget.clear();
				}
			}
			return null;
		}

		@WorkerThread
		private GlideDrawable processPhotoFileToBMP(Context context, String url, File file, int canvasWidth,
				int canvasHeight, double scaleFactor) {
			if (null == file || !file.exists() || !file.isFile()) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			String filePath = file.getAbsolutePath();
			BitmapFactory.decodeFile(filePath, options);
			int rawHeight = options.outHeight;
			int rawWidth = options.outWidth;
			Log.i(TAG, "Raw bitmap width and height : " + String.valueOf(rawWidth) + " x " + String.valueOf(rawHeight));
			// Only logged; this estimate does not affect the size requested.
			double rawOccupyMemory = (double) Util.getBitmapByteSize(rawWidth, rawHeight, Bitmap.Config.ARGB_8888)
					/ 1024 / 1024;
			Log.i(TAG, "Raw bitmap occupy Memory in MB : " + String.valueOf(rawOccupyMemory));

			Rect viewportRect = calcViewPortRectByFitCenter(rawWidth, rawHeight, canvasWidth, canvasHeight);
			Log.i(TAG, "viewportRect : " + viewportRect + ", width x height = " + viewportRect.width() + " x "
					+ viewportRect.height());

			double sqrtScaleFactor = Math.sqrt(scaleFactor);
			int finalWidth = (int) (viewportRect.width() * sqrtScaleFactor);
			int finalHeight = (int) (viewportRect.height() * sqrtScaleFactor);
			if (rawWidth > finalWidth || rawHeight > finalHeight) {
				finalWidth = Math.min(finalWidth, rawWidth / 2);
				finalHeight = Math.min(finalHeight, rawHeight / 2);
			}
			Log.i(TAG, "finalWidth x finalHeight = " + finalWidth + " x " + finalHeight);

			GlideUrl glideUrl = new GlideUrlWithToken(url, PrefUtils.getDownloadToken(context));
			Log.i(TAG, "processPhotoFileToBMP glideUrl = " + glideUrl);
			FutureTarget<GlideDrawable> futureTarget = Glide.with(context).load(glideUrl)
					.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
					.listener(new RequestListener<GlideUrl, GlideDrawable>() {
						@Override
						public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target,
								boolean isFirstResource) {
							Log.e(TAG, "load large bitmap: ", e);
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, GlideUrl model,
								Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							return false;
						}
					})
					.into(finalWidth, finalHeight);

			try {
				// Blocks until Glide returns a GlideBitmapDrawable or a GifDrawable. For a GIF,
				// the memory logged is the first frame's byte size times the frame count.
				GlideDrawable drawable = futureTarget.get();
				if (drawable instanceof GlideBitmapDrawable) {
					GlideBitmapDrawable bmpDrawable = (GlideBitmapDrawable) drawable;
					Log.i(TAG, "fianl bitmap width and height : " + String.valueOf(bmpDrawable.getIntrinsicWidth())
							+ " x " + String.valueOf(bmpDrawable.getIntrinsicHeight()));
					Log.i(TAG,
							"fianl bitmap occupy Memory in MB : "
									+ String.valueOf(Util.getBitmapByteSize(bmpDrawable.getBitmap()) / 1024.0 / 1024.0));
				} else if (drawable instanceof GifDrawable) {
					GifDrawable gifDrawable = (GifDrawable) drawable;
					Log.i(TAG,
							"fianl gif width and height and frameCount : "
									+ String.valueOf(gifDrawable.getIntrinsicWidth()) + " x "
									+ String.valueOf(gifDrawable.getIntrinsicHeight()) + " x "
									+ String.valueOf(gifDrawable.getFrameCount()));
					Log.i(TAG,
							"fianl gif occupy Memory in MB : "
									+ String.valueOf(Util.getBitmapByteSize(gifDrawable.getFirstFrame())
											* gifDrawable.getFrameCount() / 1024.0 / 1024.0));
				}
				return drawable;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			// Cleared only when the load failed: clearing hands the bitmap back to Glide's pool, but a
			// loaded one is still shown and onDestroy recycles it.
			futureTarget.clear();
			return null;
		}

		/**
		 * Example with a raw 4000x3000 image and a 1000x750 request. The halves are 2000x1500; the
		 * first loop reaches 2 and stops, because 750 is not greater than 750. That leaves
		 * 3,000,000 pixels against a cap of 1,500,000, so the second loop doubles to 4 (750,000
		 * pixels) and returns 4. A source that fits the request returns 1.
		 */
		public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			int height = options.outHeight;
			int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				// Calculate the largest inSampleSize value that is a power of
				// 2 and keeps both
				// height and width larger than the requested height and width.
				while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
					inSampleSize *= 2;
				}

				// This offers some additional logic in case the image has a
				// strange
				// aspect ratio. For example, a panorama may have a much larger
				// width than height. In these cases the total pixels might
				// still
				// end up being too large.
				long totalPixels = width * height / (inSampleSize * inSampleSize);
				long totalReqPixelsCap = reqWidth * reqHeight * 2;
				while (totalPixels > totalReqPixelsCap) {
					inSampleSize *= 2;
					totalPixels /= 4;
				}
			}
			return inSampleSize;
		}

		/**
		 * Fits the source into the destination while keeping its aspect ratio, centred on the axis
		 * that has room left. When the destination is narrower in ratio, the width is filled:
		 * 4000x3000 in 1080x1920 gives 1080x810 at top 555. Otherwise the height is filled:
		 * 1000x3000 in 1080x1920 gives 640x1920 at left 220. Integer division truncates both the
		 * size and the offset.
		 */
		private Rect calcViewPortRectByFitCenter(int srcWitdth, int srcHeight, int destWidth, int destHeight) {
			Rect viewportRect = new Rect();
			viewportRect.setEmpty();

			int top = viewportRect.top;
			int left = viewportRect.left;
			int width = viewportRect.width();
			int height = viewportRect.height();
			int viewportWidth;
			int viewportHeight;
			int left2;
			int top2;
			if (((double) destWidth / (double) destHeight) - ((double) srcWitdth / (double) srcHeight) < 0.0) {
				viewportWidth = destWidth;
				viewportHeight = destWidth * srcHeight / srcWitdth;
				left2 = 0;
				top2 = (destHeight - viewportHeight) / 2;
			} else {
				viewportHeight = destHeight;
				viewportWidth = destHeight * srcWitdth / srcHeight;
				left2 = (destWidth - viewportWidth) / 2;
				top2 = 0;
			}
			viewportRect.set(left2, top2, left2 + viewportWidth, top2 + viewportHeight);
			return viewportRect;
		}
	}
}
