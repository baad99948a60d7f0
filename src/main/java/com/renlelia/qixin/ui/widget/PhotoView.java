/*
 * Extends the library's zoomable PhotoView and adds a loader that takes a file path. GIF files are
 * played through GifDrawable, and any other file is decoded as a still bitmap.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.renlelia.qixin.imageedit.BitmapUtil;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

public class PhotoView extends uk.co.senab.photoview.PhotoView{

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public void setBitmap(String filePath) {
        Bitmap bitmap = null;
        // BitmapUtil.isGif() picks the path; only GIFs try the animated drawable.
        if(BitmapUtil.isGif(filePath)){
            File gigFile = new File(filePath);
            try {
                GifDrawable gifFromFile = new GifDrawable(gigFile);
                setImageDrawable(gifFromFile);
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = BitmapUtil.decodeBitmapFromCache(filePath, 1024);
                setImageBitmap(bitmap);
            }catch (OutOfMemoryError e){
                e.printStackTrace();
                bitmap = BitmapUtil.decodeBitmapFromCache(filePath, 1024);
                setImageBitmap(bitmap);
            }
        }else {
            // The 1024 passed here matches the GIF fallbacks, so each path decodes through the
            // same call.
            bitmap = BitmapUtil.decodeBitmapFromCache(filePath, 1024);
            setImageBitmap(bitmap);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }
}
