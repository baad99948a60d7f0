/*
 * Draws a ripple over the image from its own touch handling. A press starts an animator that grows
 * a circle from the touch point out to the farthest corner. A release or cancel starts one that
 * fades the circle out at its current size. Both animators write the shared radius and alpha
 * fields that onDraw paints.
 */
package com.renlelia.qixin.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image button with a touch ripple: a translucent circle grows from the touch point over the
 * view while it is pressed, and fades when the finger lifts.
 */
public class MaterialImageView extends ImageView {

    private static final int RIPPLE_COLOR = 0x33000000;
    private static final long RIPPLE_DURATION = 250;

    private final Paint mRipplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ripple centre, radius and opacity factor (from 0 to 1), written by the animator and read by
     * onDraw.
     */
    private float mRippleX;
    private float mRippleY;
    private float mRippleRadius;
    private float mRippleAlpha;
    private ValueAnimator mAnimator;

    public MaterialImageView(Context context) {
        this(context, null);
    }

    public MaterialImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRipplePaint.setColor(RIPPLE_COLOR);
        // Being clickable makes the base class consume ACTION_DOWN, so the rest of the gesture,
        // including the release that fades the ripple, reaches this view.
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mRippleX = event.getX();
                    mRippleY = event.getY();
                    // This is the distance to the farthest corner, so the grown circle covers the
                    // whole view. Example: a 100x60 view touched at (20,10) gives hypot(80,50),
                    // about 94 px.
                    float maxRadius = (float) Math.hypot(Math.max(mRippleX, getWidth() - mRippleX),
                            Math.max(mRippleY, getHeight() - mRippleY));
                    animateRipple(0, maxRadius, 1f, 1f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    animateRipple(mRippleRadius, mRippleRadius, mRippleAlpha, 0f);
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    private void animateRipple(final float fromRadius, final float toRadius,
                               final float fromAlpha, final float toAlpha) {
        if (mAnimator != null) {
            // Any running animation is cancelled first so that two animators never write the same
            // fields. The fields keep their last values, so a fade starts from wherever the grow
            // stopped.
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(RIPPLE_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                mRippleRadius = fromRadius + (toRadius - fromRadius) * f;
                mRippleAlpha = fromAlpha + (toAlpha - fromAlpha) * f;
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRippleRadius > 0 && mRippleAlpha > 0) {
            // The paint's alpha is the alpha byte of RIPPLE_COLOR scaled by the fade factor, so
            // the ripple fades from its base opacity down to nothing.
            mRipplePaint.setAlpha((int) ((RIPPLE_COLOR >>> 24) * mRippleAlpha));
            canvas.drawCircle(mRippleX, mRippleY, mRippleRadius, mRipplePaint);
        }
    }
}
