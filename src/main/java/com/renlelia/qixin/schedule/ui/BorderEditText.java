/*
 * Draws a thin gray rounded outline over an ordinary EditText's normal rendering. The three
 * constructors pass straight through, so the view can be inflated from XML or created in code.
 */
package com.renlelia.qixin.schedule.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.EditText;

public class BorderEditText extends EditText{
	public BorderEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BorderEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BorderEditText(Context context) {
        super(context);
    }
	
	@SuppressLint("DrawAllocation") 
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setStrokeWidth(1); // 设置画笔的宽度
		paint.setStyle(Style.STROKE);  //空心
		paint.setColor(Color.GRAY); // 设置画笔颜色
		paint.setAntiAlias(true);
		RectF rectF = new RectF(2, 0, this.getWidth()-2, this.getHeight()-2);
		canvas.drawRoundRect(rectF, 8, 8, paint);
	}
}
