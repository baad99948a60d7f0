/*
 * Draws a circular progress ring with an upload or download icon centered inside it. Colors and
 * padding come from resources and XML attributes, but bounds and paints are set only in
 * onAttachedToWindow, so the color and padding setters act only if called before attachment.
 * setProgress turns a percentage into degrees of arc, and execute posts to a handler that caps the
 * arc at 360 and redraws. setTransferError and setTransferNormal swap a mode's icon between its
 * error and normal images.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.renlelia.qixin.R;

public class RoundProgressBar extends View{
    
    public String TAG = "RoundProgressBar";
        
    public Context mContext = null;
    private Paint mCirclePaint;
    private Paint mBarPaint;
    private int mCircleColor;
    private int mBarColor;
    private RectF mCircleRectF;
    private int mStrokeWidth = 6;
    private int mProgress = 0;
    private float mPadding = 3;
    private Bitmap mDownLoadBitmap = null;
    private Bitmap mUpLoadBitmap = null;
    public Matrix mMatrix = new Matrix();
    /**
     * Only DOWNLOAD_MODE and UPLOAD_MODE draw an arc and icon or get a message from execute; the
     * error values and any other value leave just the background ring.
     */
    public int mProgressMode = UPLOAD_MODE;
    private boolean mErrorFlag = false;
    
    public static final int DOWNLOAD_MODE_ERROR = 1;
    public static final int DOWNLOAD_MODE = 2;             
    public static final int UPLOAD_MODE = 3;
    public static final int UPLOAD_MODE_ERROR = 4;

    public RoundProgressBar(Context context, AttributeSet atts){
        super(context, atts);
        mContext = context;
        mDownLoadBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.download_image_blue);
        mUpLoadBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.upload_image_blue);
        mBarColor = mContext.getResources().getColor(R.color.white);
        mCircleColor = mContext.getResources().getColor(R.color.round_progress_gray);
        initAttributes(context.obtainStyledAttributes(atts, R.styleable.roundProgress));
        initPaints();
    }

    private void initPaints(){
        mCirclePaint = new Paint();
        mBarPaint = new Paint();
    }

    /**
     * Reads entries by position in the roundProgress styleable; each one falls back to the current
     * field value when the attribute is absent.
     */
    private void initAttributes(TypedArray types) {
        mCircleColor = types.getColor(0, mCircleColor);
        mBarColor = types.getColor(1, mBarColor);
        mPadding = types.getDimension(3, mPadding);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Negative sizes are MATCH_PARENT or WRAP_CONTENT; if either dimension is one, both become
        // 100 px, because the ring bounds are built from these fields rather than from the
        // measured size.
        if(getLayoutParams().width < 0 || getLayoutParams().height < 0){
            ViewGroup.LayoutParams params = getLayoutParams();
            getLayoutParams().height = 100;
            params.width = 100;
        }
        setBounds();
        setPaints();
        invalidate();
    }

    private void setPaints(){
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(mStrokeWidth);

        mBarPaint.setColor(mBarColor);
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mStrokeWidth);
    }

     
    /**
     * With the default padding of 3 on a 100×100 layout, the rect is (3,3)-(97,97); the 6 px
     * stroke is centered on it, so it spans 0 to 6 at the edges.
     */
    private void setBounds() {
        mCircleRectF = new RectF(mPadding, mPadding, 
                getLayoutParams().width - mPadding, 
                getLayoutParams().height - mPadding);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // A start of 360 equals 0 and a sweep of 360 is a full circle, so the gray track is always
        // drawn beneath the bar.
        canvas.drawArc(mCircleRectF, 360, 360, false, mCirclePaint);

        switch (mProgressMode) {
            case DOWNLOAD_MODE:
                drawDownLoadBar(canvas);
                break;
            case UPLOAD_MODE:
                drawUpLoadBar(canvas);
                break;

        }
    }

    private void drawDownLoadBar(Canvas canvas){
        canvas.save();
        mMatrix.setScale(1, 1);
        // setScale(1,1) resets the matrix so offsets do not pile up across draws; a 100 px view
        // and a 40 px icon give an offset of 30.
        mMatrix.postTranslate(getWidth() / 2 - mDownLoadBitmap.getWidth() / 2,getHeight() / 2 - mDownLoadBitmap.getHeight() / 2);
        canvas.drawArc(mCircleRectF, -90, mProgress, false, mBarPaint);
        canvas.restore();
        canvas.drawBitmap(mDownLoadBitmap, mMatrix, mBarPaint);
        if (mErrorFlag) {
            mErrorFlag = false;
        }
    }

    private void drawUpLoadBar(Canvas canvas){
        canvas.save();
        mMatrix.setScale(1, 1);
        mMatrix.postTranslate(getWidth() / 2 - mUpLoadBitmap.getWidth() / 2,getHeight() / 2 - mUpLoadBitmap.getHeight() / 2);
        canvas.drawArc(mCircleRectF, -90, mProgress, false, mBarPaint);
        canvas.restore();
        canvas.drawBitmap(mUpLoadBitmap, mMatrix, mBarPaint);
        if (mErrorFlag) {
            mErrorFlag = false;
        }
    }

    /**
     * Only posts a message; the handler, bound to the looper of the thread that built this view,
     * does the clamp and invalidate on that thread.
     */
    public void execute(){
        switch (mProgressMode) {
            case DOWNLOAD_MODE:
                {
                    mDownLoadBarHandler.sendEmptyMessage(0);
                }
                break;
            case UPLOAD_MODE:
                {
                    mUpLoadBarHandler.sendEmptyMessage(0);
                }
                break;
        }
    }

    private Handler mDownLoadBarHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // setProgress does not clamp, so values over 100 percent are cut to a full circle only
            // here; negative values pass through.
            if (mProgress > 360) {
                mProgress = 360;
            }
            invalidate();
        }
    };

    private Handler mUpLoadBarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mProgress > 360) {
                mProgress = 360;
            }
            invalidate();

        }
    };

    public float getPadding(){
        return mPadding;
    }

    public void setPadding(float padding){
        mPadding = padding;
    }
    
    public void setCircleColor(int color){
        mCircleColor  = color;
    }
    
    public void setBarColor(int color){
        mBarColor = color;
    }
    
    public void setProgressMode(int mode){
        mProgressMode = mode;
    }

    public int getProgress(){
        return mProgress;
    }

    /**
     * Converts a percentage to degrees with truncation: 50 gives 180 and 33 gives 118. It neither
     * clamps nor redraws, so call execute afterwards.
     */
    public void setProgress(int progress){
        float percent = progress / 100f;
        mProgress = (int) (360 * percent);
    }
    
    /**
     * Swaps the icon for UPLOAD_MODE_ERROR or DOWNLOAD_MODE_ERROR to the resume image; any other
     * value just sets the flag and redraws. The icon shows only while mProgressMode is the
     * matching normal mode.
     */
    public void setTransferError(int model) {
        /* For different topics of error, set a different picture */
        mErrorFlag = true;
        if (model == UPLOAD_MODE_ERROR) {
            mUpLoadBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.resume_recv_file);
        } else if (model == DOWNLOAD_MODE_ERROR) {
            mDownLoadBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.resume_recv_file);
        }
        invalidate();
    }
    
    /**
     * Takes the normal mode constants, unlike setTransferError, and reloads that mode's default
     * icon.
     */
    public void setTransferNormal(int model) {
        /* Restore the normal picture for the given mode */
        mErrorFlag = false;
        if (model == DOWNLOAD_MODE) {
            mDownLoadBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.download_image_blue);
        } else if (model == UPLOAD_MODE) {
            mUpLoadBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.upload_image_blue);
        } 
        invalidate();
    }
}
