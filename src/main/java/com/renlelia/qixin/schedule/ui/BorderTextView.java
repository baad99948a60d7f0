package com.renlelia.qixin.schedule.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView with the same grey 1 px rounded outline as BorderEditText.
 */
public class BorderTextView extends TextView {

	private final Paint mPaint = new Paint();

	public BorderTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public BorderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public BorderTextView(Context context) {
		super(context);
		initPaint();
	}

	private void initPaint() {
		mPaint.setStrokeWidth(1);
		mPaint.setStyle(Style.STROKE);
		mPaint.setColor(Color.GRAY);
		mPaint.setAntiAlias(true);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF rectF = new RectF(2, 0, getWidth() - 2, getHeight() - 2);
		canvas.drawRoundRect(rectF, 8, 8, mPaint);
	}
}
