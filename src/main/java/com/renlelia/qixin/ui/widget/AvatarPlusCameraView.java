/*
 * Custom view that draws an avatar bitmap stretched to fill the view, then overlays a camera icon
 * in the bottom-right corner. The avatar is set through setAvater, which triggers a redraw.
 * Without an avatar it uses the shared default from ReusedBitmap, and if that is also null it
 * draws a plain circle instead.
 */
package com.renlelia.qixin.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renlelia.qixin.R;

public class AvatarPlusCameraView extends View {
	private static final String TAG = "AvatarPlusCameraView";

	private int mWidth; // 当前view的宽
	private int mHeight;
	private Bitmap mAvatarBmp;
	private Context mContext;

	// 变亮
	public float[] mLight = new float[] { 1, 0, 0, 0, 100, 0, 1, 0, 0, 100, 0,
			0, 1, 0, 100, 0, 0, 0, 1, 0 };

	// 变暗
	public float[] mDark = new float[] { 1, 0, 0, 0, -100, 0, 1, 0, 0, -100, 0,
			0, 1, 0, -100, 0, 0, 0, 1, 0 };

	// 反差
	public float[] mContrast = new float[] { 5, 0, 0, 0, -254, 0, 5, 0, 0, -254,
			0, 0, 5, 0, -254, 0, 0, 0, 1, 0 };

	// 饱和度为0
	public float[] mGray = new float[] { 0.308f, 0.609f, 0.082f, 0, 0, 0.308f,
			0.609f, 0.082f, 0, 0, 0.308f, 0.609f, 0.082f, 0, 0, 0, 0, 0, 1, 0 };

	Paint mPaint = new Paint();

	Matrix mMatrix = new Matrix();
	ColorMatrix mColorMatrix = new ColorMatrix();
	ColorFilter mColorFilter = new ColorMatrixColorFilter(mColorMatrix);

	public AvatarPlusCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mWidth = w;
		mHeight = h;

	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint mPaint = new Paint();
		Matrix matrix = new Matrix();

		if (mAvatarBmp == null) {
			// The default is stored back into mAvatarBmp, so later draws keep using it until
			// setAvater replaces it.
			mAvatarBmp = ReusedBitmap.mDefaultBmp;
		}

		// 绘制头像
		if (mAvatarBmp == null) {
			// The radius is the full width, so the circle covers the whole view and is clipped at
			// its edges.
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth(), mPaint);
		} else {
			// Non-uniform scale stretches the bitmap to the view size, e.g. a 100x50 bitmap in a
			// 200x200 view gives scaleX 2 and scaleY 4.
			float scaleX = (float) getWidth() / mAvatarBmp.getWidth();
			float scaleY = (float) getHeight() / mAvatarBmp.getHeight();
			matrix.setScale(scaleX, scaleY);

			canvas.drawBitmap(mAvatarBmp, matrix, mPaint);

			// 绘制相机
			Bitmap cameraBmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.personal_portrait_photograph);
			// setScale resets mMatrix, so the translation below does not pile up across repeated
			// draws.
			mMatrix.setScale(1, 1);
			// Moves the icon flush with the bottom-right corner, e.g. a 40x40 icon in a 200x200
			// view is drawn at (160,160).
			mMatrix.postTranslate(getWidth() - cameraBmp.getWidth(), getHeight()
					- cameraBmp.getHeight());
			canvas.drawBitmap(cameraBmp, mMatrix, mPaint);
		}
	}

	/**
	 * Only the bitmap is stored; a null value falls back to the default on the next draw.
	 */
	public void setAvater(Bitmap avater, String sex) {
		mAvatarBmp = avater;
		invalidate();
	}
}
