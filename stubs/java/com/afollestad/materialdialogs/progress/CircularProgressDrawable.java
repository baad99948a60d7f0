/*
 * Stand-in for material-dialogs' CircularProgressDrawable, which the served 0.9.6.0 no longer
 * has: an indeterminate spinner, a ring arc that turns and grows and shrinks while running.
 */
package com.afollestad.materialdialogs.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Draws a rotating stroked arc whose sweep eases between 20 and 300 degrees every 1.5 seconds;
 * start() schedules a frame every 16 ms, redrawing until stop().
 */
public class CircularProgressDrawable extends Drawable implements Animatable {

    private static final long FRAME_DELAY = 16;
    private static final float ROTATION_PER_MS = 360f / 2000f;
    private static final long SWEEP_PERIOD = 1500;
    private static final float MIN_SWEEP = 20f;
    private static final float MAX_SWEEP = 300f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mBorderWidth;
    private final RectF mOval = new RectF();
    private boolean mRunning;
    private long mStartTime;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
            if (mRunning) {
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
            }
        }
    };

    public CircularProgressDrawable(int color, float borderWidth) {
        mBorderWidth = borderWidth;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(borderWidth);
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        long elapsed = mRunning ? SystemClock.uptimeMillis() - mStartTime : 0;
        float start = (elapsed * ROTATION_PER_MS) % 360f;
        double phase = (elapsed % SWEEP_PERIOD) / (double) SWEEP_PERIOD;
        // At 750 ms elapsed the phase is 0.5 and the cosine is -1, so the sweep peaks at 300.
        float sweep = MIN_SWEEP + (float) ((1 - Math.cos(phase * 2 * Math.PI)) / 2) * (MAX_SWEEP - MIN_SWEEP);
        mOval.set(getBounds());
        float inset = mBorderWidth / 2f + 0.5f;
        mOval.inset(inset, inset);
        canvas.drawArc(mOval, start, sweep, false, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (!mRunning) {
            mRunning = true;
            mStartTime = SystemClock.uptimeMillis();
            scheduleSelf(mFrame, mStartTime + FRAME_DELAY);
        }
    }

    @Override
    public void stop() {
        if (mRunning) {
            mRunning = false;
            unscheduleSelf(mFrame);
            invalidateSelf();
        }
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }
}
