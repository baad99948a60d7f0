/*
 * A Button that paints a colored strip along its bottom edge and, when selected in any mode but
 * SINGLE_MODE, a second block of the selected height over the same strip. The strip heights start
 * as dip defaults converted to pixels, and XML attributes may then override them. onDraw reads the
 * current heights, colors and mode on every pass, and each setter except setViewMode requests a
 * redraw.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.renlelia.qixin.R;

public class ViewPagerTabButton extends Button{

    /**
     * Tag for logging
     */
    private static final String TAG = "com.astuetz.viewpager.extensions";

    public static final int SINGLE_MODE = 1;
    public static final int COMMON_MODE = 2;

    /**
     * Underline colors
     */
    private int mLineColor = 0xFFFFFFFF;
    private int mLineColorSelected = 0xFFA00000;

    /**
     * Text colors
     */
    private int mTextColor = 0xFF666666;
    private int mTextColorSelected = 0xFFA00000;

    /**
     * Line heights of the indicator
     */
    private int mLineHeight = 2;/* underline */
    private int mLineHeightSelected = 5;/* selected block height */

    /**
     * View mode
     */
    private int mViewMode = COMMON_MODE;/* common mode  */

    private Paint mLinePaint = new Paint();
    private Paint mTextPaint = new Paint();
    private Paint mPaint = new Paint();

    private Path mPath = new Path();

    /**
     * @param context
     */
    public ViewPagerTabButton(Context context) {
        this(context, null);
    }

    /**
     * @param context
     * @param attrs
     */
    public ViewPagerTabButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Stores the mode without invalidating, so the change shows at the next redraw.
     */
    public void setViewMode(int viewMode) {
        this.mViewMode = viewMode;
    }

    /**
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ViewPagerTabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Converts the dip defaults to pixels by density and truncates; at a density of 1.5, the 2
        // and 5 become 3 and 7 px.
        mLineHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                mLineHeight,
                context.getResources().getDisplayMetrics());
        mLineHeightSelected = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                mLineHeightSelected,
                context.getResources().getDisplayMetrics());

        // Reads entries by position in the ViewPagerExtensions styleable, each falling back to the
        // value above when absent; getDimensionPixelSize means any XML height arrives in pixels.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerExtensions, defStyle, 0);
        mLineColor = a.getColor(3, mLineColor);
        mLineColorSelected = a.getColor(4, mLineColorSelected);
        mLineHeight = a.getDimensionPixelSize(5, mLineHeight);
        mLineHeightSelected = a.getDimensionPixelSize(6, mLineHeightSelected);

        a.recycle(); 
    }

    //This creates the underline and the selected block.
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint linePaint = mLinePaint;
        Paint textPaint = mTextPaint;

        Paint mPaint = this.mPaint;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20);
        // Chooses mTextColorSelected or mTextColor from isSelected on every draw.
        setTextColor(isSelected() ? mTextColorSelected : mTextColor);
        linePaint.setColor(mLineColorSelected);
        int height = mLineHeight;
        int trangleHeight = mLineHeightSelected;

        // The thin strip is full width and mLineHeight pixels tall, flush with the bottom; a
        // height of 48 with a line of 3 covers rows 45 to 48.
        canvas.drawRect(0, getMeasuredHeight() - height, getMeasuredWidth(), getMeasuredHeight(), linePaint);

        // A selected button draws mLineHeightSelected pixels over the strip in the same
        // mLineColorSelected, which reads as a thicker bar.
        if ((mViewMode != SINGLE_MODE) && isSelected()) {
            canvas.drawRect(0, getMeasuredHeight() - trangleHeight, getMeasuredWidth(), getMeasuredHeight(), linePaint);
        }
    }

    /**
     * Sets the selected underline color
     */
    public void setLineColorSelected(int lineColorSelected){
        mLineColorSelected = lineColorSelected;
        invalidate();
    }

    public int getLineColorSelected(){
        return mLineColorSelected;
    }
    
    public void setLineColor(int color){
        mLineColor = color;
        invalidate();
    }

    public int getLineColor(){
        return mLineColor;
    }
     
    
    /**
     * Overrides the inherited TextView methods of the same name, so callers of getLineHeight on
     * this button get the strip thickness in pixels.
     */
    @Override
    public void setLineHeight(int lineHeight) {
        mLineHeight = lineHeight;
        invalidate();
    }

    @Override
    public int getLineHeight(){
        return mLineHeight;
    }
    
    public void setLineHeightSelected(int lineHeightSelected){
        mLineHeightSelected = lineHeightSelected;
        invalidate();
    }

    public int getLineHeightSelected(){
        return mLineHeightSelected;
    }
     
}
