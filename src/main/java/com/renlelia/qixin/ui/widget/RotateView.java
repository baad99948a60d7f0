/*
 * Shows a bitmap on a transparent surface that sits above the window, and spins it on a background
 * thread. When the surface is created, the resting frame is drawn. start runs a daemon loop that
 * clears the surface, advances the angle, rotates and scales the bitmap to fill the view, and
 * posts a frame about every 10 ms. stop only clears the flag shared with that loop, and the loop
 * then draws the resting frame itself.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renlelia.qixin.R;

public class RotateView extends SurfaceView implements SurfaceHolder.Callback{

    private static String TAG = "RotateView";
    
    private boolean mIsRunning = false;
    Matrix mMatrix = new Matrix();
    Bitmap mBitmap;
    ColorMatrix mCm = new ColorMatrix();
    Paint mPaint = new Paint();
    SurfaceHolder mHolder;

    private static final int ROTATE = 10;
    /**
     * Each frame adds ROTATE and wraps with % 360, so the angle goes 10, 20 … 350, 0, making a
     * full turn every 36 frames.
     */
    private int mDegree = 10;

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mHolder = getHolder();
        mHolder.addCallback(this);
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSPARENT);

        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_synchronization);
        // Multiplying by white and adding white saturates every RGB channel but leaves alpha
        // alone, so the bitmap draws as a white shape cut out by its own alpha.
        LightingColorFilter mColorFilter = new LightingColorFilter(0xFFFFFFFF, 0xFFFFFFFF);
        mPaint.setColorFilter(mColorFilter);
        mPaint.setAntiAlias(true);
    }

    /**
     * Nothing is redrawn here; the new bitmap appears in the next frame that is drawn.
     */
    public void setBitMap(int reId){

        mBitmap = BitmapFactory.decodeResource(getResources(), reId);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.v(TAG, "onDraw");
        super.onDraw(canvas);
    }


    /**
     * Calling this while already running does nothing. The loop runs until stop() clears
     * mIsRunning, then draws the rest frame; without a surface it clears the flag and ends.
     */
    public void start(){
        if(!mIsRunning){
            mIsRunning = true;
            Thread thread = new Thread(){
                @Override
                public void run() {
                    while (mIsRunning) {
                        Canvas canvas = mHolder.lockCanvas(null);
                        // Without a surface the thread clears the flag, ends here and skips the
                        // rest frame.
                        if (canvas  ==  null) {
                            mIsRunning = false;
                            return;
                        }
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        /* Set rotated degree */
                        mDegree = (mDegree + ROTATE) % 360;
                        // Rotates about the bitmap's center, then postScale maps the result onto
                        // the view; for example, a 50×50 bitmap in a 100×100 view scales by 2.
                        mMatrix.setRotate(mDegree, mBitmap.getWidth()/2.0f, mBitmap.getHeight()/2.0f);
                        float scaleWidth = (float) getWidth() / mBitmap.getWidth();
                        float scaleHeight = (float) getHeight() / mBitmap.getHeight();
                        mMatrix.postScale(scaleWidth, scaleHeight);
                        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
                        mHolder.unlockCanvasAndPost(canvas);
                         
                        try {
                            // Sleeps ROTATE milliseconds, the same constant as the angle step; an
                            // interrupt is only logged and the loop carries on.
                            Thread.sleep(RotateView.ROTATE);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    setDefaultView();
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Uses zero rotation and no scaling, so the bitmap appears at its own pixel size from the
     * top-left corner.
     */
    private void setDefaultView(){
        Canvas canvas = mHolder.lockCanvas(null);
        if (canvas  ==  null) {
            return;
        }
        mMatrix.setRotate(0.0f, mBitmap.getWidth()/2, mBitmap.getHeight()/2);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        mHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * The thread sees the cleared flag only at its next loop check, so one more rotated frame may
     * be posted before the resting one.
     */
    public void stop(){
        if(mIsRunning){
            mIsRunning = false;

        }
    }

    public boolean isRunning(){
        return mIsRunning;
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        // Draws the resting image as soon as the surface exists.
        setDefaultView();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    }
}
