/*
 * Keeps one Matrix as the only record of the picture's position and size. fitToFrame resets it
 * when the frame or bitmap changes, and the gesture listeners post translations and scales onto
 * it. After every change, applyMatrix pulls it back over the frame. onSizeChanged builds the frame
 * and mask that onDraw paints, and clip redraws the view into a new bitmap with the mask turned
 * off.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The avatar cropper: a square frame in the middle of the view, the rest darkened. The picture is
 * moved with one finger and zoomed with two (or a double tap), and always covers the frame;
 * clip() returns what the frame shows, at the frame's size in pixels.
 */
public class ClipImageView extends ImageView {

    private static final float MAX_SCALE_FACTOR = 4f;
    /** The frame's side as a share of the view's smaller side. */
    private static final float FRAME_RATIO = 0.8f;

    private final Matrix mMatrix = new Matrix();
    private final RectF mFrame = new RectF();
    private final Paint mMaskPaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private float mMinScale;
    private boolean mDrawFrame = true;

    public ClipImageView(Context context) {
        this(context, null);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mMaskPaint.setColor(0x99000000);
        mBorderPaint.setColor(0xFFFFFFFF);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the scroll distance since the last event, opposite to the finger's
                // motion, so negating them makes the picture follow the finger.
                mMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = currentScale();
                // Below twice the fitting scale a double tap doubles the zoom; otherwise it
                // returns to fitting. With mMinScale 0.5, a scale of 0.5 goes to 1.0, while 1.2
                // gets factor 0.5/1.2 and goes back to 0.5.
                zoomBy(scale < mMinScale * 2 ? 2f : mMinScale / scale, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Before the first layout the frame is empty and fitToFrame returns early; onSizeChanged
        // fits the picture later. Only this setter refits the picture.
        fitToFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float side = Math.min(w, h) * FRAME_RATIO;
        // On a 1080×1920 view the side is 864, giving a frame from (108, 528) to (972, 1392).
        mFrame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        mMaskPath.reset();
        // With even-odd filling the frame lies inside both rectangles and stays clear, so only the
        // area around it is darkened.
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        mMaskPath.addRect(0, 0, w, h, Path.Direction.CW);
        mMaskPath.addRect(mFrame, Path.Direction.CW);
        fitToFrame();
    }

    /** Scales the picture so its shorter side fills the frame, centred on it. */
    private void fitToFrame() {
        Drawable d = getDrawable();
        if (d == null || mFrame.isEmpty() || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        // The larger ratio makes the picture cover the frame. A 2000×1000 picture in an 864 frame
        // gets max(0.432, 0.864) = 0.864 and becomes 1728×864.
        mMinScale = Math.max(mFrame.width() / dw, mFrame.height() / dh);
        mMatrix.reset();
        mMatrix.postScale(mMinScale, mMinScale);
        mMatrix.postTranslate(mFrame.centerX() - dw * mMinScale / 2, mFrame.centerY() - dh * mMinScale / 2);
        setImageMatrix(mMatrix);
    }

    private float currentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        // The matrix only ever gets uniform scales and translations, so the X scale entry is the
        // zoom.
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = currentScale();
        // Clamps the new scale to between mMinScale and 4×mMinScale. At 1.8 with a minimum of 0.5,
        // a factor of 1.5 would give 2.7 and is held at 2.0, posted as 2.0/1.8 around the focus.
        float target = Math.max(mMinScale, Math.min(scale * factor, mMinScale * MAX_SCALE_FACTOR));
        mMatrix.postScale(target / scale, target / scale, focusX, focusY);
        applyMatrix();
    }

    /** Keeps the picture over the whole frame, then shows the new matrix. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(bounds);
        float dx = 0;
        float dy = 0;
        // Because the scale never drops below mMinScale, the picture is at least as big as the
        // frame. So at most one edge per axis can leave a gap, and moving that edge back closes
        // it.
        if (bounds.left > mFrame.left) {
            dx = mFrame.left - bounds.left;
        } else if (bounds.right < mFrame.right) {
            dx = mFrame.right - bounds.right;
        }
        if (bounds.top > mFrame.top) {
            dy = mFrame.top - bounds.top;
        } else if (bounds.bottom < mFrame.bottom) {
            dy = mFrame.bottom - bounds.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Panning is skipped while a pinch runs, so two fingers don't also drag the picture.
        // Returning true keeps the whole gesture coming to this view.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawFrame) {
            canvas.drawPath(mMaskPath, mMaskPaint);
            canvas.drawRect(mFrame, mBorderPaint);
        }
    }

    /** The part of the picture inside the frame, as a new bitmap of the frame's size. */
    public Bitmap clip() {
        // Call after layout: before onSizeChanged the frame is empty, and Bitmap.createBitmap
        // rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.round(mFrame.width()), Math.round(mFrame.height()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifting by the frame's corner puts the frame at the bitmap's origin, so everything
        // outside it falls off the bitmap.
        canvas.translate(-mFrame.left, -mFrame.top);
        // Turning the frame off just for this draw keeps the mask and border out of the result.
        mDrawFrame = false;
        draw(canvas);
        mDrawFrame = true;
        return bitmap;
    }
}
