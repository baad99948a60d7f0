/*
 * Pop-up menu over a photo preview with four rows: save, share, copy link and open in browser. It
 * is half the screen width minus 80 pixels wide, focusable, and closes on a release above the menu
 * layout. Every row closes the menu first and then calls the matching PhotoMenuClickListener
 * method, if one is set.
 */
package com.renlelia.qixin.ui.dialog;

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

/**
 * This class manages four menu options of the photo preview: "save",
 * "share", "copy" and "open in browser".
 * 
 */

public class PhotoMenuPopupWindow extends PopupWindow {

	private PhotoMenuClickListener menuClickListener;

	private View mMenuView;
	public LinearLayout mPhotoSave;
	public LinearLayout mPhotoShare;
	public LinearLayout mCopyLink;
	public LinearLayout mOpenInBorswer;

    /**
     * Inflates nothing and finds no rows, so the public row fields stay null with this
     * constructor.
     */
    public PhotoMenuPopupWindow(Context context) {
	}

	@SuppressWarnings("deprecation")
	public PhotoMenuPopupWindow(final Activity context, View.OnClickListener itemsOnClick) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mMenuView = inflater.inflate(R.layout.photo_menu_popview, null);
		// Sets the width: on a 1080-pixel-wide display, 1080 / 2 - 80 gives 460 pixels.
		int w = context.getWindowManager().getDefaultDisplay().getWidth();

		this.setContentView(mMenuView);
		this.setWidth(w / 2 - 80);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		this.setFocusable(true);

		ColorDrawable dw = new ColorDrawable(0x00000);
		this.setBackgroundDrawable(dw);

		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// Only a release above the top edge of photo_pop_layout dismisses. Returning true
				// consumes every touch on the content view, including those inside the menu area.
				int height = mMenuView.findViewById(R.id.photo_pop_layout)
						.getTop();
				int y = (int) event.getY();

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}

				return true;
			}
		});

		mPhotoSave = (LinearLayout) mMenuView
				.findViewById(R.id.menu_save_photo);
		mPhotoSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses before notifying the listener; with no listener set, a click only
				// closes the menu.
				dismiss();
				if (menuClickListener != null) {
					menuClickListener.onSave();
				}
			}
		});

		mPhotoShare = (LinearLayout) mMenuView
				.findViewById(R.id.menu_share_photo);
		mPhotoShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (menuClickListener != null) {
					menuClickListener.onShare();
				}
			}
		});

		mCopyLink = (LinearLayout) mMenuView.findViewById(R.id.menu_copy_link);
		mCopyLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (menuClickListener != null) {
					menuClickListener.onCopy();
				}
			}
		});

		mOpenInBorswer = (LinearLayout) mMenuView
				.findViewById(R.id.menu_open_bowser);
		mOpenInBorswer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (menuClickListener != null) {
					menuClickListener.onOpen();
				}
			}
		});

	}

	public void setPhotoMenuClickListener(PhotoMenuClickListener listener) {
		this.menuClickListener = listener;
	}

	public interface PhotoMenuClickListener {
		public void onSave();

		public void onShare();

		public void onCopy();

		public void onOpen();
	}

}
