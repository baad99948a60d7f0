/*
 * An ImageView that draws a percentage in its centre while a send is in progress, and an error
 * icon while isSynMsgError is set. setProgress only stores the value; execute posts to a handler
 * that caps it at 100 and redraws. The status setters redraw at once. The text shows only while
 * neither isSendComplete nor isTransferError is true.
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

public class SendLineProgressBar extends ImageView {

    private String TAG = "LineProgressBar";

    public Bitmap mBitmap;
    public Bitmap mErrorBitmap;

    // The right hand place to draw the bitmap
    private Matrix mMatrix;

    private Context mContext;

    private int mWhite;

    // The progress in percent
    private int mProgress = 0;

    private Paint mPaint, mWhitePaint;

    public boolean isSendComplete = false;
    public boolean isTransferError = false;
    public boolean isSynMsgError = false;

    public SendLineProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.lineProgress);

        // Extras
        extraAttributes(typedArray);

        mErrorBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.transfer_error_blue);

        setImageResource(R.drawable.default_image);
        setPaints();
    }

    private void setPaints() {
        mWhitePaint = new Paint();
        mWhitePaint.setColor(mWhite);
        // Defaults
        mWhitePaint.setAntiAlias(true);
        // This size is in raw pixels and is not scaled for screen density.
        mWhitePaint.setTextSize(24);

        mMatrix = new Matrix();
    }

    /**
     * Reads the first attribute of the lineProgress styleable as the text colour, with opaque
     * white as the default.
     */
    private void extraAttributes(TypedArray typedArray) {
        // Allows you to set the colours either as 32bit ARGB or as hex from the
        // values folder
        mWhite = typedArray.getColor(0, 0xffffffff);
    }

    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
    }

    public void setDefaultBitmap() {

        setImageResource(R.drawable.default_image);
        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isSendComplete && !isTransferError) {

            // Draw the text in white
            final Rect rect = new Rect();
            mWhitePaint.getTextBounds(String.valueOf(mProgress), 0,
                    String.valueOf(mProgress).length(), rect);
            // x is computed from the digits only, while the string drawn also ends in "%"; the
            // fixed -5 and +25 pixel offsets set its final place.
            final int x = getWidth() / 2 - rect.centerX();
            canvas.drawText(String.valueOf(mProgress) + "%", x - 5,
                    getHeight() / 2 + 25, mWhitePaint);
        }

        if (isSynMsgError) {
            // postTranslate centres the error bitmap in the view.
            mMatrix.postTranslate(getWidth() / 2 - mErrorBitmap.getWidth() / 2, getHeight() / 2 - mErrorBitmap.getHeight() / 2);
            canvas.drawBitmap(mErrorBitmap, mMatrix, mPaint);
        }
        // Reset after every draw so translations do not pile up from one frame to the next.
        mMatrix.reset();
    }

    /**
     * A Handler built with no arguments is bound to the thread that creates the view, so execute
     * may be called from a worker thread and the redraw still runs on that creating thread.
     */
    private Handler mLineBarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Caps the value only from above; negative values are drawn as given.
            if (mProgress > 100) {
                mProgress = 100;
            }

            invalidate();

        }
    };

    public void execute() {
        mLineBarHandler.sendEmptyMessage(0);
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Leaves isSynMsgError as it is, so the error icon stays until setTransferError clears it.
     */
    public void setSendCompleteStatus(boolean isComplete) {
        isTransferError = false;
        isSendComplete = isComplete;

        invalidate();

    }

    public void setTransferError(boolean isTranError, boolean isSynError) {

        isSendComplete = false;
        isTransferError = isTranError;
        isSynMsgError = isSynError;
        invalidate();

    }

    /**
     * Does not redraw; execute must follow for the new value to appear.
     */
    public void setProgress(int progress) {
        mProgress = progress;
    }

}
