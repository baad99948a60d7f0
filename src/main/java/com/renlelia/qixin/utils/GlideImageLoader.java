/*
 * Loads pictures into ImageViews with Glide. Each non-empty path is rewritten through the server
 * address helper, given the middle thumbnail query and wrapped with the stored download token. An
 * empty path leaves a null model, and Glide then shows the default drawable given as fallback.
 * Bitmaps can also be circle-cropped directly, without a load.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.ui.widget.CircleImageView;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class GlideImageLoader {


    /**
     * Center-cropped load. A CircleImageView target gets setCharacterview(false) before the load,
     * even when the path is empty.
     */
    public static void loadAvaterImage(Context context, ImageView aIv, Drawable aDefAvaterDrawable, String aPictureUrl) {
        if (aIv instanceof CircleImageView) {
            CircleImageView civAvatar = ((CircleImageView) aIv);
            civAvatar.setCharacterview(false);
        }
        GlideUrl url = null;
        if (!TextUtils.isEmpty(aPictureUrl)) {
            String urlStr = JeApplication.mServerAddr.replaceUrlDomain(aPictureUrl);
            StringBuilder sb = new StringBuilder(urlStr);
            // Example: a rewritten URL u becomes u?thumbnail=middle.
            urlStr = sb.append("?thumbnail=").append("middle").toString();
            String token = PrefUtils.getDownloadToken(context);
            url = new GlideUrlWithToken(urlStr, token);
        }

        // placeholder shows during the load, error on a failed load, and fallback when url is
        // null; all three use the same drawable.
        Glide.with(context).load(url).asBitmap()
                .centerCrop()
                .placeholder(aDefAvaterDrawable)
                .error(aDefAvaterDrawable)
                .fallback(aDefAvaterDrawable)
                .into(aIv);
    }

    /**
     * Like loadAvaterImage, with the picture cut to a circle.
     */
    public static void loadCircleImage(Context context, ImageView aIv, Drawable aDefAvaterDrawable, String aPictureUrl) {
        GlideUrl url = null;
        if (!TextUtils.isEmpty(aPictureUrl)) {
            // Builds the same URL and token as loadAvaterImage, but uses a circle crop instead of
            // centerCrop and skips the CircleImageView handling.
            String urlStr = JeApplication.mServerAddr.replaceUrlDomain(aPictureUrl) + "?thumbnail=middle";
            url = new GlideUrlWithToken(urlStr, PrefUtils.getDownloadToken(context));
        }
        Glide.with(context).load(url).asBitmap()
                .transform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
                .placeholder(aDefAvaterDrawable)
                .error(aDefAvaterDrawable)
                .fallback(aDefAvaterDrawable)
                .into(aIv);
    }

    public static void loadCircleImage(Context context, ImageView aIv, Bitmap aDefAvaterBitmap, String aPictureUrl) {
        // Wraps the bitmap with the context's Resources so the drawable uses the display density.
        loadCircleImage(context, aIv, new BitmapDrawable(context.getResources(), aDefAvaterBitmap), aPictureUrl);
    }

    /**
     * Runs a Glide transformation on a bitmap at its own size, outside any load.
     */
    public static Bitmap doGlideBitmapTransformation(Context context, Bitmap bitmap, CropCircleTransformation transformation) {
        // BitmapResource.obtain ties the bitmap to Glide's bitmap pool. Passing the bitmap's own
        // width and height as the target size keeps its dimensions as the requested output size.
        return transformation.transform(BitmapResource.obtain(bitmap, Glide.get(context).getBitmapPool()),
                bitmap.getWidth(), bitmap.getHeight()).get();
    }

}
