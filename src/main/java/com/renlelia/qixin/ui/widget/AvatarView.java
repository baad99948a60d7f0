/*
 * Custom ImageView that draws an avatar bitmap stretched to fill the view, then overlays a status
 * badge in the bottom-right corner. The badge is chosen from the integer status and, for status
 * 48, from the role. Each setter stores its values and calls invalidate, and onDraw falls back to
 * the default personal bitmap when none is set. A one-shot isClick flag loads the dark matrix and
 * puts the colour filter on the paint before the next draw.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renlelia.qixin.DefaultResourceFactorys.DefaultBitmapFactory;

public class AvatarView extends ImageView {
    
    private static final String TAG = "AvatarView";

    /**
     * Sentinel status values; NO_STATUS matches none of the badge branches in onDraw, so no badge
     * is drawn for it.
     */
    public  static int NO_STATUS = -1000;
    public  static int NEED_STATUS = -2000;

    private Bitmap mAvatarBmp = null;
    private Bitmap mStatusBmp = null;
    
    private int mStatus = NO_STATUS;
    private int mRole;
    
    /**
     * Each array is a 4x5 ColorMatrix in row order: each row maps R, G, B, A to one output
     * channel, and the fifth column is an offset. mLight adds 100 to every colour channel and
     * leaves alpha unchanged.
     */
    public float[] mLight = new float[] { 
    		     1, 0, 0, 0, 100, 
    		     0, 1, 0, 0, 100, 
    		     0, 0, 1, 0, 100, 
    		     0, 0, 0, 1, 0 
    };
    
    /**
     * Subtracts 100 from each colour channel, so a channel value of 150 becomes 50 and values up
     * to 100 clamp to 0.
     */
    public float[] mDark = new float[] { 
    		    1, 0, 0, 0, -100, 
    		    0, 1, 0, 0, -100,
    		    0, 0, 1, 0, -100, 
    		    0, 0, 0, 1, 0 
    };
    
    /**
     * Multiplies each colour channel by 5 and subtracts 254, so 51 maps to 1, and anything from
     * 102 upward saturates at 255 (5*102-254=256).
     */
    public float[] mContrast = new float[] { 
            5, 0, 0, 0, -254, 
            0, 5, 0, 0, -254,
            0, 0, 5, 0, -254, 
            0, 0, 0, 1, 0 
    };
    
    /**
     * Every colour output is the same weighted sum 0.308R+0.609G+0.082B, which turns the image
     * grey; the weights add up to 0.999.
     */
    public float[] mGray = new float[] {  
 		     0.308f, 0.609f, 0.082f, 0, 0,  
 		     0.308f, 0.609f, 0.082f, 0, 0,  
 		     0.308f, 0.609f, 0.082f, 0, 0,  
 		     0,  0,  0,  1, 0 
 	};
     
    Paint mPaint = new Paint( );  
    Matrix mMatrix = new Matrix( );
    ColorMatrix mColorMatrix = new ColorMatrix();  
    /**
     * The filter is built from mColorMatrix and is attached to mPaint only in onDraw, and only
     * when isClick is set.
     */
    ColorFilter mColorFilter = new ColorMatrixColorFilter(mColorMatrix);  
    public boolean isClick = false;
   
    private Context mContext;
    
	private void init(Context context) {
		this.mContext = context;
	}
	
    public AvatarView(Context context) {
        super(context);
        init(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAvatarBmp == null) {
            mAvatarBmp = DefaultBitmapFactory.getDefaultPersonal(this.getContext());
        }
        if (mAvatarBmp != null) {
            if(isClick){
            	// Once attached, the filter stays on mPaint. isClick is cleared right after, so
            	// the matrix is re-set only after another click.
            	mColorMatrix.set(mDark);  
                mPaint.setColorFilter(mColorFilter);  
            }
            isClick = false;
            // Each axis is scaled on its own, so the aspect ratio is not kept: a 100x100 bitmap in
            // a 50x80 view gives sx 0.5 and sy 0.8.
            float sx = (float) getWidth() / mAvatarBmp.getWidth();
            float sy = (float) getHeight() / mAvatarBmp.getHeight();
            mMatrix.setScale(sx, sy);
            canvas.drawBitmap(mAvatarBmp, mMatrix, mPaint);
            
            //draw status
            mStatusBmp = null;
            // statuses 2..7 are shown with the mobile badge
            if (mStatus == 2  
            		|| mStatus == 3 
            		|| mStatus == 4 
            		|| mStatus == 5 
            		|| mStatus == 7
            		|| mStatus == 6) {
            	mStatusBmp = DefaultBitmapFactory.getDefaultMobileMap(this.getContext());
            } else if (mStatus == 1) {
            	mStatusBmp = DefaultBitmapFactory.getDefaultUCOnlineBmp(this.getContext());
            } else if (mStatus == 0) {
            	mStatusBmp =DefaultBitmapFactory.getDefaultDisconnectMap(this.getContext());
            }else if(mStatus == 32){
            	mStatusBmp = DefaultBitmapFactory.getDefaultDialingBmp(this.getContext());
            }else if(mStatus == 48){
                // For status 48, role 64 selects the no-speak badge and any other role selects the
                // normal one; mRole stays 0 unless a three-argument setter supplied it.
                if(mRole == 64){
                    mStatusBmp = DefaultBitmapFactory.getDefaultNoSpeakBmp(this.getContext());
                }else {
                    mStatusBmp = DefaultBitmapFactory.getDefaultNormalBmp(this.getContext());
                }
            }else if(mStatus == 16){
                mStatusBmp = DefaultBitmapFactory.getDefaultHangUpBmp(this.getContext());
            }
            // Any status that matches no branch, such as NO_STATUS, leaves mStatusBmp null, so the
            // badge is skipped.
            if (mStatusBmp != null) {
                // The badge is drawn at its own size and shifted so its corner meets the view's
                // bottom-right corner: a 20x20 badge in a 100x100 view lands at (80,80). It uses
                // the same paint, so any dark filter applies to it too.
                mMatrix.setScale(1, 1);
                mMatrix.postTranslate(getWidth() - mStatusBmp.getWidth(), getHeight() - mStatusBmp.getHeight());
                canvas.drawBitmap(mStatusBmp, mMatrix, mPaint);
            }
        }
    }

    public void setAvatar(Bitmap bmp, int status) {
        // A null bitmap is replaced by the default personal image; invalidate schedules onDraw to
        // show the new bitmap and badge.
        mAvatarBmp = (bmp == null) ? DefaultBitmapFactory.getDefaultPersonal(this.getContext()) : bmp;
        mStatus = status;
        invalidate();
    }
    
    public void setAvatar(Bitmap bmp, int status,int role){
    	// The role is stored before delegating so that the redraw triggered there already sees it.
    	this.mRole = role;
    	setAvatar(bmp, status);
    }

    public void setDefaultAvatar() {
        setDefaultAvatar(NO_STATUS);
    }
    
    public void setPerDefaultAvatar() {
        mAvatarBmp = DefaultBitmapFactory.getDefaultPersonal(this.getContext());
        setDefaultAvatar(NO_STATUS);
    }
   
    
    /**
     * Shows the room placeholder and clears the status, so no badge appears.
     */
    public void setDefaultRoomAvatar() {
        mAvatarBmp = DefaultBitmapFactory.getDefaultRoomBmp(this.getContext());
        mStatus = NO_STATUS;
        invalidate();
    }

    
    public void setDefaultAvatar(int status) {
        mAvatarBmp = DefaultBitmapFactory.getDefaultPersonal(this.getContext());
        mStatus = status;
        invalidate();
    }
    
    public void setDefaultAvatar(int status,int role){
    	this.mRole = role;
    	setDefaultAvatar(status);
    }
    
    /**
     * setDark and setLight only load a matrix; they neither attach the filter to the paint nor
     * invalidate the view.
     */
    public void setDark(){
    	mColorMatrix.set(mDark);  
    }
    
    public void setLight(){
    	mColorMatrix.set(mLight);
    }
   
}
