/*
 * Draws one of two round faces in onDraw: the image clipped to a circle or, in character mode, a
 * coloured disc with short text. The optional selector veil and the border are then drawn on top.
 * The setters only store a value and invalidate, so all drawing happens in onDraw from these
 * fields.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;

/**
 * Round avatar. Shows its image cut to a circle with an optional ring, or, in character mode, a
 * disc in the jid's colour with the last two characters of the title (see
 * DefaultResourceFactorys.getDrawName). The selector is a dark veil over the whole circle, used to
 * dim members that are not connected yet.
 */
public class CircleImageView extends ImageView {

    /** Disc colours for character mode, picked by the jid's hash. */
    private static final int[] CHARACTER_COLORS = {
            0xFF4A90D9, 0xFF50B37C, 0xFFE8923A, 0xFFD9534F, 0xFF8E6CC8, 0xFF3FA8A8
    };

    private final Path mClipPath = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mBorderWidth;
    private int mBorderColor = Color.WHITE;
    private boolean mCharacterView;
    private boolean mSelectorVisible;
    private String mTitleText = "";
    private int mCharacterColor;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Character mode uses this resource colour until setBackgroundColor picks one from a jid.
        mCharacterColor = context.getResources().getColor(R.color.circle_bg_color);
    }

    public void setBorderWidth(int borderWidth) {
        mBorderWidth = borderWidth;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        invalidate();
    }

    public void setCharacterview(boolean characterView) {
        mCharacterView = characterView;
        invalidate();
    }

    public void setSelectorVisiability(boolean visible) {
        mSelectorVisible = visible;
        invalidate();
    }

    public void setTitleText(String title) {
        mTitleText = DefaultResourceFactorys.getDrawName(title);
        invalidate();
    }

    /** Picks the character-mode disc colour from the jid, so one contact always gets one colour. */
    public void setBackgroundColor(String jid) {
        // A null or empty jid falls back to the resource colour. The method takes a String, so it
        // overloads View.setBackgroundColor(int) and never changes the view's real background.
        if (jid == null || jid.length() == 0) {
            mCharacterColor = getResources().getColor(R.color.circle_bg_color);
        } else {
            // The mask clears the sign bit so the index is never negative. A hash of -7 becomes
            // 2147483641, and % 6 gives 1, where -7 % 6 would give -1.
            mCharacterColor = CHARACTER_COLORS[(jid.hashCode() & 0x7fffffff) % CHARACTER_COLORS.length];
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius fits the padded area, while the centre is the whole view's centre. The radius
        // is 0 before layout, so nothing is drawn then.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        if (radius <= 0) {
            return;
        }
        if (mCharacterView) {
            mFillPaint.setColor(mCharacterColor);
            canvas.drawCircle(cx, cy, radius, mFillPaint);
            // Text size is two thirds of the radius, e.g. 20px on a 30px radius. The baseline
            // shifts by half of ascent plus descent so the glyphs sit centred on cy.
            mTextPaint.setTextSize(radius * 2 / 3);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            canvas.drawText(mTitleText, cx, cy - (fm.ascent + fm.descent) / 2, mTextPaint);
        } else {
            mClipPath.reset();
            mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
            // Saving and restoring around the clip keeps the circle clip from also cutting off the
            // selector and border drawn next.
            int save = canvas.save();
            canvas.clipPath(mClipPath);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
        if (mSelectorVisible) {
            mFillPaint.setColor(0x80000000);
            canvas.drawCircle(cx, cy, radius, mFillPaint);
        }
        if (mBorderWidth > 0) {
            mBorderPaint.setColor(mBorderColor);
            mBorderPaint.setStrokeWidth(mBorderWidth);
            // A stroke is centred on its path, so drawing it half a width inward keeps it inside
            // the circle: radius 30 and width 4 draw at 28 and cover 26 to 30.
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }
}
