/*
 * Keeps a progress value clamped to 0..max and redraws on every change. When the label is shown,
 * onDraw shortens the bar by the label's width and two gaps. It then draws the reached part up to
 * the progress ratio, puts the label right after it and fills the rest with the unreached colour.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin horizontal progress line with the percentage written where the reached part ends.
 * With ProgressTextVisibility.Invisible only the line is drawn, reached part over the whole width.
 */
public class NumberProgressBar extends View {

    public enum ProgressTextVisibility {
        Visible, Invisible
    }

    private static final int REACHED_COLOR = 0xFF3498DB;
    private static final int UNREACHED_COLOR = 0xFFCCCCCC;

    private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bar thickness and the gap on each side of the label, in pixels, from 2 dp and 3 dp.
     */
    private final float mBarHeight;
    private final float mTextOffset;

    private int mMax = 100;
    private int mProgress;
    private boolean mTextVisible = true;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        float scaled = context.getResources().getDisplayMetrics().scaledDensity;
        mBarHeight = 2 * density;
        mTextOffset = 3 * density;
        mReachedPaint.setColor(REACHED_COLOR);
        mUnreachedPaint.setColor(UNREACHED_COLOR);
        mTextPaint.setColor(REACHED_COLOR);
        // The label size follows the user's font scale as well as the screen density.
        mTextPaint.setTextSize(10 * scaled);
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        // A maximum of 0 or less is ignored, so mMax stays positive and onDraw never divides by
        // zero.
        if (max > 0) {
            mMax = max;
            invalidate();
        }
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        // Example: with max 100, a progress of 120 is stored as 100 and -5 is stored as 0.
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    public void setProgressTextVisibility(ProgressTextVisibility visibility) {
        mTextVisible = visibility == ProgressTextVisibility.Visible;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the taller of the bar and one line of label text, plus vertical padding;
        // the label's height counts even when the label is hidden.
        int wanted = (int) Math.ceil(Math.max(mBarHeight, mTextPaint.descent() - mTextPaint.ascent()))
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        float top = centerY - mBarHeight / 2;
        float bottom = centerY + mBarHeight / 2;
        float span = right - left;
        float ratio = mProgress / (float) mMax;
        if (!mTextVisible) {
            float end = left + span * ratio;
            canvas.drawRect(left, top, end, bottom, mReachedPaint);
            canvas.drawRect(end, top, right, bottom, mUnreachedPaint);
            return;
        }
        // Integer division rounds down: a progress of 1 out of 3 reads 33%.
        String text = mProgress * 100 / mMax + "%";
        float textWidth = mTextPaint.measureText(text);
        // Example: a 300 px span, a 30 px label and 6 px gaps leave 258 px, so at 50% the reached
        // part ends 129 px in and the label starts 6 px after that.
        float barSpan = span - textWidth - 2 * mTextOffset;
        float reachedEnd = left + Math.max(0, barSpan) * ratio;
        // At zero progress no reached part is drawn, and the label starts right at the left
        // padding with no gap.
        if (reachedEnd > left) {
            canvas.drawRect(left, top, reachedEnd, bottom, mReachedPaint);
        }
        float textStart = reachedEnd + (reachedEnd > left ? mTextOffset : 0);
        // Subtracting half of descent plus ascent (ascent is negative) puts the middle of the text
        // on the bar's centre line.
        canvas.drawText(text, textStart, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        float unreachedStart = textStart + textWidth + mTextOffset;
        // Near 100% the label can reach the right edge, and then no unreached part is drawn.
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, top, right, bottom, mUnreachedPaint);
        }
    }
}
