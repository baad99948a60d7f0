/*
 * Pager adapter that shows zoomable PhotoViews loaded from local files with Glide. With more than
 * one image it reports Integer.MAX_VALUE pages, and instantiateItem maps any position back onto
 * the list with a modulo. Pages are added and removed directly as the pager asks.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.renlelia.qixin.service.NonTextImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Pages of local pictures that can be zoomed. With more than one picture the pager runs on
 * endlessly: position modulo the count picks the picture.
 */
public class PhotoPagerBrowserAdapter extends PagerAdapter {

    private final Activity mActivity;
    private final List<NonTextImage> mImages;

    public PhotoPagerBrowserAdapter(Activity activity, List<NonTextImage> images) {
        mActivity = activity;
        // A null list is treated as empty, so getCount returns 0 and instantiateItem is never
        // called.
        mImages = images == null ? new ArrayList<NonTextImage>() : images;
    }

    @Override
    public int getCount() {
        // With exactly one image the count stays 1, so that single page cannot be swiped through
        // endlessly.
        return mImages.size() > 1 ? Integer.MAX_VALUE : mImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For example, with 3 images, position 7 gives 7 % 3 = 1, the second image.
        NonTextImage image = mImages.get(position % mImages.size());
        PhotoView photoView = new PhotoView(mActivity);
        // An image with no path gets an empty PhotoView page rather than a load attempt.
        if (image.getPath() != null) {
            Glide.with(mActivity).load(new File(image.getPath())).into(photoView);
        }
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
