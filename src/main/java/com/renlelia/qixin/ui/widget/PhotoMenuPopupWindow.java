/*
 * Popup menu offering save, share, copy-link and open-in-browser actions. The constructor inflates
 * the menu layout, sizes the window from the screen width and wires each item. Each item first
 * dismisses the popup and then notifies the PhotoMenuClickListener, if one is set. A release above
 * the inner menu layout also dismisses it.
 */
package com.renlelia.qixin.ui.widget;

import android.annotation.SuppressLint;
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

public class PhotoMenuPopupWindow extends PopupWindow{
	private View mMenuView;
	public LinearLayout mPhotoSave;
	public LinearLayout mPhotoShare;
	public LinearLayout mCopyLink;
	public LinearLayout mOpenInBorswer;
	
	private PhotoMenuClickListener menuClickListener;
	
	public PhotoMenuPopupWindow(Context context) {
	}
	
	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	public PhotoMenuPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.photo_menu_popview, null);
		// 获取屏幕宽度
		int w = context.getWindowManager().getDefaultDisplay().getWidth();
		this.setContentView(mMenuView);
		// Width is half the screen minus 80 pixels, e.g. a 1080-pixel-wide screen gives 460.
		this.setWidth(w / 2 - 80);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);

		// 点击屏幕其它地方，popuwindow消失
		ColorDrawable dw = new ColorDrawable(0x0000000);
		// PopupWindow needs a non-null background drawable before touches outside the window can
		// close it.
		this.setBackgroundDrawable(dw);
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Both the layout top and the touch y are in mMenuView's coordinates, so a release
				// above the menu block counts as a tap on empty space.
				int height = mMenuView.findViewById(R.id.photo_pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true consumes every touch on the root view, not just the ones that
				// dismiss.
				return true;
			}
		});
		
		mPhotoSave = (LinearLayout) mMenuView.findViewById(R.id.menu_save_photo);
		mPhotoSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each item handler dismisses before calling back, so the popup is closed even
				// when no listener is set.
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
	 * Receives one callback per menu item, called after the popup has been dismissed.
	 */
	public interface PhotoMenuClickListener{
		void onPhotoSave();
		void onPhotoShare();
		void onCopyLink();
		void onOpenBroswer();
	}
	
	/**
	 * The handlers read this field when clicked, so the listener can be set or replaced after
	 * construction; null leaves the items only dismissing.
	 */
	public void setPhotoMenuClickListener(PhotoMenuClickListener listener) {
		menuClickListener = listener;
	}
}
