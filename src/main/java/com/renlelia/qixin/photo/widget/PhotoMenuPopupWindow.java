/*
 * Builds a popup menu for a photo with four entries: save, share, copy link and open in browser.
 * The constructor inflates the menu layout, sizes the window from the screen width, and wires each
 * entry so that a tap first dismisses the popup and then calls the matching method on the listener
 * given to setPhotoMenuClickListener. Each tap reads the listener at click time, so it can be set
 * after construction. With no listener set, taps only close the menu. A touch released above the
 * menu panel also closes it.
 */
package com.renlelia.qixin.photo.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.renlelia.qixin.R;

public class PhotoMenuPopupWindow extends PopupWindow {
	
	/**
	 * Root view inflated from the menu layout. The touch handler reads the top of its inner panel
	 * to decide where an outside tap ends.
	 */
	private View mMenuView;
	public LinearLayout mPhotoSave;
	public LinearLayout mPhotoShare;
	public LinearLayout mCopyLink;
	public LinearLayout mOpenInBorswer;
	
	/**
	 * Read on every item tap, so it can be set or replaced at any time after construction. Null
	 * means taps only dismiss.
	 */
	private PhotoMenuClickListener menuClickListener;
	
	public PhotoMenuPopupWindow(Context context) {
	}
	
	public PhotoMenuPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
        LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mMenuView = inflater.inflate(R.layout.photo_menu_popview, null);
		// Display width in pixels, used to size the popup: on a 1080-pixel-wide screen the width
		// set below is 1080/2 - 80 = 460.
		int w = context.getWindowManager().getDefaultDisplay().getWidth();
	    
	    this.setContentView(mMenuView);
	    this.setWidth(w/2 - 80);
	    this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Focusable, so the popup takes key input such as the back key while it is shown.
	    this.setFocusable(true);
	    // The literal is octal zero, so the drawable has colour 0, which is fully transparent.
	    ColorDrawable dw = new ColorDrawable(0000000000);
	    this.setBackgroundDrawable(dw);
	    
	    mMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Top edge of the inner menu panel within the root view. Touches with a smaller y
				// fall in the area above the panel.
				int height = mMenuView.findViewById(R.id.photo_pop_layout).getTop();
				int y=(int) event.getY();
				// Only the release of a touch above the panel dismisses. Returning true consumes
				// every touch that reaches the root, including ones on the panel that no item
				// handled.
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(y<height){
						dismiss();
					}
				}
				return true;
			}
		});
	    
	    mPhotoSave = (LinearLayout) mMenuView.findViewById(R.id.menu_save_photo);
	    mPhotoSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The popup is dismissed before the listener runs, so it is already closed when
				// the callback acts. The other three items follow the same order.
				dismiss();
				if (menuClickListener != null) {
					menuClickListener.onPhotoSave();
				}
			}
		});
	    
	    mPhotoShare = (LinearLayout) mMenuView.findViewById(R.id.menu_share_photo);
	    mPhotoShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (menuClickListener != null) {
					menuClickListener.onPhotoShare();
				}
			}
		});
	    
	    mCopyLink = (LinearLayout) mMenuView.findViewById(R.id.menu_copy_link);
	    mCopyLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (menuClickListener != null) {
					menuClickListener.onCopyLink();
				}
			}
		});
	    
	    mOpenInBorswer = (LinearLayout) mMenuView.findViewById(R.id.menu_open_bowser);
	    mOpenInBorswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (menuClickListener != null) {
					menuClickListener.onOpenBroswer();
				}
				
			}
		});
	}
	
	/**
	 * 支持的设置监听的接口
	 *
	 */
	public interface PhotoMenuClickListener {
		public void onPhotoSave();
		public void onPhotoShare();
		public void onCopyLink();
		public void onOpenBroswer();
	}
	
	public void setPhotoMenuClickListener(PhotoMenuClickListener listener) {
		this.menuClickListener = listener;
	}
	
}
