/*
 * Shows a popup menu of four actions for a photo: save, share, copy link and open in browser. The
 * constructor inflates the layout, sets the width to half the screen width minus 80 px and makes
 * the popup focusable on a transparent background. Each row dismisses the popup and then calls the
 * matching PhotoMenuClickListener method, if a listener was set through
 * setPhotoMenuClickListener().
 */
package com.renlelia.qixin.ui.widget;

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

public class PhotoMenu extends PopupWindow{
    private View mMenuView;
    /**
     * The four rows are public so callers can reach them directly, for example to hide one.
     */
    public LinearLayout mPhotoSave, mPhotoShare,mCopyLink,mOpenInBorswer;
    private PhotoMenuClickListener menuClickListener;

    public PhotoMenu(Context context) {
    }

    public interface PhotoMenuClickListener{
        void onPhotoSave();
        void onPhotoShare();
        void onCopyLink();
        void onOpenBroswer();
    }

    public void setPhotoMenuClickListener(PhotoMenuClickListener listener){
        menuClickListener = listener;
    }

    public PhotoMenu(Activity context, View.OnClickListener itemsOnClick){
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.photo_menu_popview, null);
        int w = context.getWindowManager().getDefaultDisplay().getWidth();
        this.setContentView(mMenuView);
        // For example, a 720 px wide screen gives a popup 280 px wide.
        this.setWidth(w /2 - 80);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        // A background drawable is set, here fully transparent, so the popup draws no frame of its
        // own.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        // A release above the top of photo_pop_layout, the empty area over the rows, closes the
        // menu; all touches are consumed.
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                int height = mMenuView.findViewById(R.id.photo_pop_layout).getTop();
                int y=(int) event.getY();
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(y<height){
                        dismiss();
                    }
                }
                return true;
            }
        });

        mPhotoSave = (LinearLayout)mMenuView.findViewById(R.id.menu_save_photo);
        mPhotoSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed first, so a listener that opens another screen does not
                // leave it showing.
                dismiss();
                // With no listener set, a click only closes the menu.
                if (menuClickListener != null)
                    menuClickListener.onPhotoSave();
            }
        });

        mPhotoShare = (LinearLayout)mMenuView.findViewById(R.id.menu_share_photo);
        mPhotoShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (menuClickListener != null)
                    menuClickListener.onPhotoShare();
            }
        });

        mCopyLink = (LinearLayout)mMenuView.findViewById(R.id.menu_copy_link);
        mCopyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (menuClickListener != null)
                    menuClickListener.onCopyLink();
            }
        });

        mOpenInBorswer = (LinearLayout) mMenuView.findViewById(R.id.menu_open_bowser);
        mOpenInBorswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (menuClickListener != null)
                    menuClickListener.onOpenBroswer();
            }
        });
    }
}
