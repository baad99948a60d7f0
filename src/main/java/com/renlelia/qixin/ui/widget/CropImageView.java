/*
 * GIF-capable image view that can overlay a square crop frame and cut the framed part out of a
 * screenshot of the root view. setBitmap and setMode call imageScale. imageScale recomputes a
 * centred square mDst half the measured height on each side and the full-view mScreen, then resets
 * the choose area to mDst in crop mode or to the whole view otherwise. moveChooseArea shifts the
 * choose area while keeping it inside mDst, and set_LeftArea_Alpha rebuilds the four shaded strips
 * around it, which onDraw paints only in crop mode. Before the view is measured, every rectangle
 * collapses to zero size.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class CropImageView extends GifImageView {
	private static final String TAG = CropImageView.class.getSimpleName();
	public static final int CROP_MODE 	= 0;
	public static final int COMMON_MODE = 1;
	private RectF mScreen 		= null;
	/**
	 * mDst is the square the choose area is confined to, mScreen covers the whole view, and
	 * mChooseArea is the selection that getSubsetBitmap cuts out.
	 */
	private RectF mDst			= null;
	private RectF mChooseArea   = null;
	private Paint mPaint		= null;
	//四个相交区域
	private RectF leftRectL = null;
	private RectF leftRectR = null;
	private RectF leftRectT = null;
	private RectF leftRectB = null;
	//左侧区域透明值
	private static final int LEFT_AREA_ALPHA = 127;
	//非识别区域画笔
	private Paint leftAreaPaint = null;
	/**
	 * Starts in common mode, so nothing is overlaid until setMode(CROP_MODE) is called.
	 */
	private int mViewMode = COMMON_MODE;
	
	public CropImageView(Context context) {
		super(context);
		init();
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		mDst	= new RectF();
		mScreen	= new RectF();
		
		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mChooseArea = new RectF();
		
		leftRectL = new RectF();
		leftRectR = new RectF();
		leftRectT = new RectF();
		leftRectB = new RectF();
		
		leftAreaPaint = new Paint();
		leftAreaPaint.setStyle(Paint.Style.FILL);
		// The paint keeps its default black colour, and alpha 127 makes it roughly half
		// transparent, so it darkens what lies outside the selection.
		leftAreaPaint.setAlpha(LEFT_AREA_ALPHA);
	}

	/**
	 * set Bitmap resource to be cropped.
	 * @param bitmap
	 * @param filePath
	 */
	public void setBitmap(Bitmap bitmap,String filePath) {
		Log.d(TAG, "setBitMap:" + mViewMode + " filePath:" + filePath);
		File file = new File(filePath);
    	try {
    		 // The file is decoded as a GIF first; on an IOException the supplied bitmap is shown
    		 // instead. Either way the geometry is recomputed afterwards.
    		 GifDrawable draw = new GifDrawable(file);
    		setImageDrawable(draw);
		} catch (IOException e) {
			e.printStackTrace();
			setImageBitmap(bitmap);
		}
    	
		imageScale();
	}
	/**
	 * set image bitmap scale.
	 */
	public void imageScale(){
		// In a 1080x1600 view the side is 800, so mDst becomes (140, 400, 940, 1200), centred by
		// the integer halving of the leftover space.
		int scale_Height = this.getMeasuredHeight()/2;
		int scale_Width  = scale_Height;
		Log.d(TAG, "rootW:" + this.getRootView().getWidth() + " meaW:" + this.getMeasuredWidth());
		mDst.set(
				this.getMeasuredWidth()-scale_Width-(this.getMeasuredWidth()-scale_Width)/2, 
				this.getMeasuredHeight()-scale_Height-(this.getMeasuredHeight()-scale_Width)/2,
				this.getMeasuredWidth()-scale_Width-(this.getMeasuredWidth()-scale_Width)/2 + scale_Width, 
				this.getMeasuredHeight()-scale_Height-(this.getMeasuredHeight()-scale_Width)/2 + scale_Width);
		mScreen.set(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
		if(mViewMode == CROP_MODE){
			// A copy is made so that moving the choose area never alters mDst.
			mChooseArea = new RectF(mDst);
			set_LeftArea_Alpha();
		}else{
			mChooseArea = new RectF(mScreen);
		}
	}
	/**
	 * change view mode: Crop mode or coomon show mode.
	 * @param viewMode
	 * CommonMode(value 1) show bitmap directly
	 * CropMode(value 0) can cropping bitmap.
	 */
	public void setMode(int viewMode){
		this.mViewMode = viewMode;
		imageScale();
		invalidate();
	}
	/**
	 * get subset bitmap.
	 * @return
	 */
	public Bitmap getSubsetBitmap(){
		// Here width and height hold the right and bottom edges and are subtracted back below: an
		// area of (140,400,940,1200) yields an 800x800 cut at (140,400) of the root screenshot.
		int startX = (int)mChooseArea.left;
		int width  = (int)(startX+(mChooseArea.right-mChooseArea.left));
		int startY = (int)mChooseArea.top;
		int height = (int)(startY+(mChooseArea.bottom-mChooseArea.top));
		set_LeftArea_Alpha();
		return Bitmap.createBitmap(takeScreenShot(getRootView()),startX, startY, width-startX, 
				height-startY);
	}
	/**
	 * get "choose area".
	 * @return
	 */
	public RectF getChooseArea(){
		return mChooseArea;
	}
	/**
	 * move the "choose area" with "moveX" and "moveY".
	 * @param moveX
	 * @param moveY
	 */
	public void moveChooseArea(int moveX ,int moveY){
		// When all four edges stay inside mDst, the whole move is applied. Otherwise each edge
		// that would cross is snapped to mDst, keeping the size, and the move on any axis that was
		// not snapped is dropped. For example, with mDst.left at 140, left at 150 and moveX -30,
		// the area moves only 10 px left.
		if(mChooseArea.left+moveX>=mDst.left&&mChooseArea.right+moveX<=mDst.right&&mChooseArea.top+moveY>=mDst.top&&
				mChooseArea.bottom+moveY<=mDst.bottom){//正常情况
			mChooseArea.set(mChooseArea.left+moveX,  mChooseArea.top+moveY, 
					mChooseArea.right+moveX,  mChooseArea.bottom+moveY);
		}else{
			if(mChooseArea.left+moveX<mDst.left){//左侧已经在底部以外
				mChooseArea.set(mDst.left, mChooseArea.top, 
						mChooseArea.right+mDst.left-mChooseArea.left,  mChooseArea.bottom);
			}
			if(mChooseArea.right+moveX>mDst.right){//右侧不能超过底部右边
				mChooseArea.set(mChooseArea.left+mDst.right-mChooseArea.right, mChooseArea.top, 
						mDst.right,  mChooseArea.bottom);
			}
			if(mChooseArea.top+moveY<mDst.top){//上侧不能超过底部的顶部
				mChooseArea.set(mChooseArea.left,mDst.top, 
						mChooseArea.right,   mChooseArea.bottom+mDst.top-mChooseArea.top);
			}
			if(mChooseArea.bottom+moveY>mDst.bottom){//下侧不能超过否底部的底部
				mChooseArea.set(mChooseArea.left,mChooseArea.top+mDst.bottom-mChooseArea.bottom, 
						mChooseArea.right,   mDst.bottom);
			}
		}
		mPaint.setColor(Color.GREEN);
		set_LeftArea_Alpha();
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		return super.onTouchEvent(evt);
	}
	/**
	 * 判断前一个点击是否落在函数参数的矩形内，为了触摸更灵活，设置了偏移量
	 * @param x
	 * @param y
	 * @param loc
	 * @return
	 */
	public  boolean isInRect(int x,int y,RectF loc){
		// Adds a 20 px tolerance on every side: with loc.left 100, x 80 counts and x 79 does not.
		// The y bounds are strict and the x bounds inclusive.
		if(x >=loc.left-20 && x <= loc.right+20 && y >loc.top-20 && y <loc.bottom+20){
			return true;
		}else{
			return false;
		}
	}
	////输入一个点，不能在选定矩形的边缘上，可以在其内部
	public  boolean judgeLocation( float x, float y){
		float start_x = getChooseArea().left;
		float start_y = getChooseArea().top;
		float last_x  = getChooseArea().right;
		float last_y  = getChooseArea().bottom;
		// Requires the point to be more than 10 px inside each edge: for an area spanning x 100 to
		// 300, only x strictly between 110 and 290 passes.
		if( x  > start_x + 10 && x < last_x - 10 && y > start_y + 10 && y< last_y - 10){
			return true;
		}else{
			return false;
		}
	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// In common mode only the image itself is drawn.
		if(mViewMode !=CROP_MODE ){
			return;
		}
		mPaint.setColor(Color.WHITE);
		canvas.drawRect(mChooseArea, mPaint);
		canvas.drawRect(leftRectL, leftAreaPaint);
		canvas.drawRect(leftRectR, leftAreaPaint);
		canvas.drawRect(leftRectT, leftAreaPaint);
		canvas.drawRect(leftRectB, leftAreaPaint);
	}
	/**
	 * 根据选定区域坐别，将剩余区域（即非识别区域变为透明
	 */
	public void set_LeftArea_Alpha(){
		// The left and right strips span the full height beside the selection, while the top and
		// bottom strips cover only its column, so the four strips never overlap.
		leftRectL.set(mScreen.left, mScreen.top,  mChooseArea.left, mScreen.bottom);
		leftRectR.set(mChooseArea.right, mScreen.top, mScreen.right, mScreen.bottom);
		leftRectT.set(mChooseArea.left, mScreen.top, mChooseArea.right, mChooseArea.top);
		leftRectB.set(mChooseArea.left, mChooseArea.bottom, mChooseArea.right, mScreen.bottom);
	}
	private static Bitmap takeScreenShot(View view){
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b1 = view.getDrawingCache();
        
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        
        // The top of the visible window frame is taken as the status bar height and cut from the
        // top of the screenshot, so the result is that many pixels shorter than the view.
        int statusBarHeight = frame.top;
        
        int width = view.getWidth();
        int height = view.getHeight();
        Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height - statusBarHeight);
        view.destroyDrawingCache();
        return b;
    }
}
