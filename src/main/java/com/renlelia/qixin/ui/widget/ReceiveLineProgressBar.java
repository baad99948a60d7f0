/*
 * Shows a received chat image and draws the state of the transfer on top of it. While the transfer
 * is neither complete nor failed, the percentage is drawn near the centre. A failure shows a
 * centred error icon, and a completed GIF shows a GIF badge in the bottom-right corner. Callers
 * set the progress, then call execute(), which posts to a Handler that clamps the value to 100 and
 * invalidates. The three state setters each redraw at once.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renlelia.qixin.R;

/**
 * 文件描述：聊天图片接收进度条的绘制类(文件传输)
 */
public class ReceiveLineProgressBar extends ImageView {
    private String TAG = "ReceiveLineProgressBar";
    Paint mPaint;
    Matrix mMatrix;
    private Paint mWhitePaint;
    private int mWhite;
    public int mLayoutWidth;
    public int mLayoutHeight;
    public int mCavansWidth;
    public int mCavansHeight;
    /**
     * Percentage shown in the text; setProgress() does not clamp it or redraw, and execute() does
     * both.
     */
    private int  mProgress = 0;
    //判断图片是否接收完成
    public boolean isRevComplete = false;
    private boolean isTransferError = false;
    private boolean isGif = false;
    private Context mContext;
    public Bitmap mErrorBitmap,mDefaultBitmap,mGifBitmap;
    /**
     * A Handler built with no arguments is bound to the looper of the thread that creates the
     * view, so execute() can be called from a transfer thread and the redraw still runs there.
     */
    private Handler mLineBarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mProgress > 100)
                mProgress = 100;
            invalidate();
        }
    };

    public ReceiveLineProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Only index 1 of this styleable is read, as the text colour, with opaque white as the
        // default.
        TypedArray mArray = context.obtainStyledAttributes(attrs, R.styleable.lineProgress);
        extraAttributes(mArray);
        mErrorBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.transfer_error_blue);
        mDefaultBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.default_image);
        mGifBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.gif_bmp);
        setImageResource(R.drawable.default_image);
        setPaints();
    }

    private void setPaints(){
        mWhitePaint = new Paint();
        mWhitePaint.setColor(mWhite);
        mWhitePaint.setAntiAlias(true);
        mWhitePaint.setTextSize(24f);

        mMatrix = new Matrix();
        mPaint = new Paint();
    }

    private void extraAttributes(TypedArray attrs){
        mWhite = attrs.getColor(1, 0xFFFFFFFF);
    }

    public void setBitmap(Bitmap bitmap){
       // A null bitmap keeps the current image but still forces a redraw of the overlay.
       if (bitmap != null){
           setImageBitmap(bitmap);
       }
        invalidate();
    }

    public void setDefaultBitmap(){
        setImageBitmap(mDefaultBitmap);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The text is drawn only while the transfer is in progress.
        if (!isRevComplete && !isTransferError){
            Rect rect = new Rect();
            mWhitePaint.getTextBounds(String.valueOf(mProgress),0,
                    String.valueOf(mProgress).length(), rect);
            // The digits are measured without the "%" sign, so the text is slightly right of
            // centre; the height is a fixed 25 px below the middle.
            int x = getWidth() /2 - rect.centerX();
            int y = getHeight() /2 - rect.centerY();
            canvas.drawText(mProgress + "%", x,getHeight()/2 + 25,mWhitePaint);
        }

        if (isTransferError){
            // postTranslate adds to the matrix, so the reset at the end of onDraw() is what keeps
            // each frame starting from the origin.
            mMatrix.postTranslate(getWidth() /2 - mErrorBitmap.getWidth()/2,getHeight() /2 - mErrorBitmap.getHeight()/2);
            canvas.drawBitmap(mErrorBitmap,mMatrix,mPaint);
        }

        if (isRevComplete && isGif){
            // Padding is respected, so the badge sits inside the padded corner.
            mMatrix.postTranslate(getWidth() - mGifBitmap.getWidth() - getPaddingRight(),
                    getHeight() - mGifBitmap.getHeight() - getPaddingBottom());
            canvas.drawBitmap(mGifBitmap,mMatrix,mPaint);

        }
        mMatrix.reset();
    }

    public void execute(){
        mLineBarHandler.sendEmptyMessage(0);

    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int mProgress) {
        this.mProgress = mProgress;
    }

    /**
     * Completion clears any error, which removes both the percentage and the error icon.
     */
    public void setRevCompleteStatus(boolean isRevComplete) {
        this.isRevComplete = isRevComplete;
        this.isTransferError = false;
        invalidate();
    }

    /**
     * Clears completion so that only the error icon or, when false, the percentage is drawn.
     */
    public void setTransferError(boolean isTransferError){
        this.isRevComplete = false;
        this.isTransferError = isTransferError;
        invalidate();
    }

    /**
     * Marks the transfer complete whatever the error flag is, which hides the percentage; passing
     * false gives the same result as setRevCompleteStatus(true).
     */
    public void setNeed2ResumeRecv(boolean isTransferError){
        this.isRevComplete = true;
        this.isTransferError = isTransferError;
        invalidate();
    }

    /**
     * Does not redraw; the badge appears on the next invalidate, for example from
     * setRevCompleteStatus(true).
     */
    public void setGifFlag(boolean isGif){
        this.isGif = isGif;
    }
}
