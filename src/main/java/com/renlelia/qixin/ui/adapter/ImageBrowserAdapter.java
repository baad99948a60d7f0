/*
 * Pages through a list of chat images full screen, loading each page with Glide into a zoomable
 * PhotoView. With two or more images the page count is reported as Integer.MAX_VALUE and every
 * position is mapped back by modulo, so swiping wraps around endlessly; with zero or one image the
 * real size is used. Sent images load from their local path, and received ones from a server URL
 * carrying a token. Each page load and each page removal empties Glide's memory cache and bitmap
 * pool. A tap on any page toggles the host activity's info bar through one flag shared by all
 * pages.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.util.Util;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.NonTextImage;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ImagePagerBrowserActivity;
import com.renlelia.qixin.ui.widget.PhotoView;
import com.renlelia.qixin.utils.GlideUrlWithToken;
import com.renlelia.qixin.utils.PrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageBrowserAdapter extends PagerAdapter {

    private static final String TAG = ImageBrowserAdapter.class.getSimpleName();
    private Context mContext;
    private boolean hideBar;
    private ICoreService mCoreService;
    /**
     * Stays an empty list when null is passed, so getCount returns 0 instead of failing.
     */
    private List<NonTextImage> mImages = new ArrayList<NonTextImage>();

    public ImageBrowserAdapter(Context context, List<NonTextImage> images, ICoreService coreService) {
        mContext = context;
        if (images != null)
            mImages = images;
        mCoreService = coreService;
    }

    @Override
    public int getCount() {
        // For example, 3 images give Integer.MAX_VALUE pages, and position 7 shows image 7 % 3 =
        // 1.
        return mImages.size() > 1 ? Integer.MAX_VALUE : mImages.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the view is added to the pager explicitly at the end of
        // this method.
        View view = LayoutInflater.from(mContext).inflate(R.layout.image_broswer_item, container, false);
        final NonTextImage image = mImages.get(position % mImages.size());
        PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        final TextView retryText = (TextView) view.findViewById(R.id.retry_large_image);

        GlideUrl glideUrl = null;
        File file = null;
        Object mImageObj = null;

        // Sent images are read from the local file at getPath; received images are fetched from
        // the server.
        if (image.isSend()) {
            file = new File(image.getPath());
            mImageObj = file;
        } else {
            String imageUrl = image.getUrl();

            if (!TextUtils.isEmpty(imageUrl)) {
                imageUrl = JeApplication.mServerAddr.replaceUrlDomain(imageUrl);// 修复地址域名
                StringBuilder sb = new StringBuilder(imageUrl);
                // Asks for the middle thumbnail size, and the final URL is wrapped with the
                // download token from preferences.
                sb.append("?thumbnail=middle");

                String token = PrefUtils.getDownloadToken(mContext);
                glideUrl = new GlideUrlWithToken(sb.toString(), token);
            }
            // If the URL is empty the model stays null, and Glide then shows the fallback drawable
            // without trying a load.
            mImageObj = glideUrl;
        }
        // Memory cache and bitmap pool are emptied before each page load, and skipMemoryCache is
        // set, so full images are cached only on disk; DiskCacheStrategy.ALL stores both the
        // source and the transformed result.
        Glide.get(mContext).clearMemory();
        Glide.get(mContext).getBitmapPool().clearMemory();
        Glide.with(mContext).load(mImageObj).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.ic_full_image_failed)
                .fallback(R.drawable.ic_full_image_failed)
                .skipMemoryCache(true)
                .into(new GlideDrawableImageViewTarget(photoView) {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        super.onLoadCleared(placeholder);
                        retryText.setVisibility(View.GONE);
                        retryText.setText(mContext.getResources().getString(R.string.retry_large_image));
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        // Shows the spinner and resets the retry text to its default prompt while
                        // the image loads.
                        super.onLoadStarted(placeholder);
                        retryText.setVisibility(View.GONE);
                        retryText.setText(mContext.getResources().getString(R.string.retry_large_image));
                        progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                        // Hides the spinner and the retry text, then logs size and memory. Bytes
                        // are divided by 1024 twice, so 4,194,304 bytes logs 4.0 MB.
                        super.onResourceReady(resource, animation);
                        retryText.setVisibility(View.GONE);
                        progress.setVisibility(View.GONE);
                        if (resource instanceof GlideBitmapDrawable) {
                            GlideBitmapDrawable drawable = (GlideBitmapDrawable) resource;
                            Log.i(TAG, "fianl bitmap width and height : " + String.valueOf(drawable.getIntrinsicWidth()) + " x " + String.valueOf(drawable.getIntrinsicHeight()));
                            Log.i(TAG, "fianl bitmap occupy Memory in MB : "
                                    + String.valueOf(Util.getBitmapByteSize(drawable.getBitmap()) / 1024.0 / 1024.0));
                        } else if (resource instanceof GifDrawable) {
                            GifDrawable drawable = (GifDrawable) resource;
                            Log.i(TAG, "fianl gif width and height and frameCount : " + String.valueOf(drawable.getIntrinsicWidth()) + " x "
                                    + String.valueOf(drawable.getIntrinsicHeight()) + " x " + String.valueOf(drawable.getFrameCount()));
                            // The GIF estimate multiplies the first frame's byte size by the frame
                            // count; for example, 1 MB times 10 frames logs 10.0 MB.
                            Log.i(TAG, "fianl gif occupy Memory in MB : "
                                    + String.valueOf(Util.getBitmapByteSize(drawable.getFirstFrame()) * drawable.getFrameCount() / 1024.0 / 1024.0));
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // On failure the retry text becomes visible and shows the image_error
                        // message in place of the retry prompt.
                        JeLog.w(TAG, "Glide load image exception " + Log.getStackTraceString(e));
                        retryText.setVisibility(View.VISIBLE);
                        retryText.setText(mContext.getResources().getString(R.string.image_error));
                        progress.setVisibility(View.GONE);
                    }
                });

        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // hideBar belongs to the adapter, not to a page, so it flips on every tap across
                // all pages: the first tap hides the info and the next shows it. mContext must be
                // an ImagePagerBrowserActivity for these casts.
                hideBar = !hideBar;
                if (hideBar) {
                    ((ImagePagerBrowserActivity) mContext).hideInfo();
                } else {
                    ((ImagePagerBrowserActivity) mContext).showInfo();
                }
            }
        });

        ((ViewPager) container).addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The position is reduced by modulo only for the log message.
        Log.i(TAG, "destroyItem() position = " + position % mImages.size());
        View view = (View) object;
        PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
        // Drops the drawable and clears Glide's request for this view before removing it from the
        // pager, then empties the memory caches again so the bitmap can be released.
        photoView.setImageDrawable(null);
        Log.i(TAG, "destroyItem() photoView " + photoView);
        Glide.clear(photoView);
        container.removeView(view);

        Glide.get(mContext).clearMemory();
        Glide.get(mContext).getBitmapPool().clearMemory();
    }
}
