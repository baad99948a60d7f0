/*
 * Popup menu whose items are stacked in a LinearLayout from the sub_menu_popview layout. The
 * constructor sets white icon and title colours and an item background selector as defaults. It
 * sizes the window to about half the screen and makes it focusable and closable by outside
 * touches. addSubMenuItem inflates one row per call, applies the current colours and background,
 * puts a divider between rows and wires each row to dismiss the popup before calling its listener.
 * The colour and background setters affect only rows added after them.
 */
package com.renlelia.qixin.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renlelia.qixin.R;

public class SubMenuPopupWindow extends PopupWindow{

	private static final String TAG = SubMenuPopupWindow.class.getSimpleName();
	
	/**
	 * 菜单图标颜色
	 */
	private int mMenuIconColor;
	/**
	 * 菜单文字颜色
	 */
	private int mMenuTitleColor;
	/**
	 * 菜单Item点击背景色
	 */
	private int mMenuItemBackgroundRes;
	/**
	 * Number of rows added so far, used only to put a divider before every row but the first.
	 */
	private int mItemCnt = 0;

	private Context mContext;

	private View mMenuView;
	
	private LinearLayout mSubMenuLayout;

	public SubMenuPopupWindow(final Context context) {
		super(context);
		this.mContext = context;
		// The defaults are set after mContext is assigned because the Res setters resolve through
		// it.
		setMenuIconColorRes(android.R.color.white);
		setMenuTitleColorRes(android.R.color.white);
		setMenuItemBackgroundRes(R.drawable.call_menu_item_selector);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.sub_menu_popview, null);

		mSubMenuLayout = (LinearLayout) mMenuView
				.findViewById(R.id.submenu_pop_layout);

		// context must be an Activity, since this cast and the inflater in addSubMenuItem both
		// rely on it.
		int w = ((Activity) context).getWindowManager().getDefaultDisplay()
				.getWidth();

		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		
		// Width is half the screen minus a margin: a 480-pixel screen gives 220, and a 1080-pixel
		// screen gives 480.
		if (w <= 480) {
			this.setWidth(w / 2 - 20);
		} else {
			this.setWidth(w / 2 - 60);
		}

		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		this.setTouchable(true);
		ColorDrawable dw = new ColorDrawable(0xff0000ff);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		
		this.setOutsideTouchable(true);

	}
	
	public interface SubMenuClickListener{
		void onClick();
	}
	
	public void addSubMenuItem(Drawable image, String text, final SubMenuClickListener listener) {
		ViewGroup itemView = (ViewGroup) ((Activity)mContext).getLayoutInflater()
				.inflate(R.layout.submenu_item, null);

		if (image == null) {
			itemView.findViewById(R.id.menu_icon).setVisibility(View.GONE);
		} else {
			itemView.findViewById(R.id.menu_icon).setVisibility(View.VISIBLE);
			// SRC_IN tints the icon's opaque pixels with the icon colour and keeps its shape.
			image.setColorFilter(mMenuIconColor, PorterDuff.Mode.SRC_IN);
			((ImageView) itemView.findViewById(R.id.menu_icon)).setImageDrawable(image);
		}
		TextView tv = (TextView)itemView.findViewById(R.id.menu_text);
		tv.setText(text);
		tv.setTextColor(mMenuTitleColor);
        itemView.setBackgroundDrawable(mContext.getResources().getDrawable(mMenuItemBackgroundRes));
        itemView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   
                   // The popup is dismissed before the listener runs.
                   dismiss();
                   //参数listener传进来时必须加final修饰符，才能在匿名内部类中直接使用
                   if(listener != null) {
                       listener.onClick();
                   }
               }
           });

		// With three rows, the layout holds row, divider, row, divider, row.
		if (mItemCnt > 0) {
			ViewGroup view = (ViewGroup) ((Activity)mContext).getLayoutInflater()
					.inflate(R.layout.divider_white_layout, null);
			mSubMenuLayout.addView(view);
		}

		mSubMenuLayout.addView(itemView);

		mItemCnt++;
	}

    public void setMenuIconColor(int color) {
        this.mMenuIconColor = color;
    }
    
    /**
     * Resolves the colour resource at call time; setMenuIconColor takes a raw ARGB value instead.
     */
    public void setMenuIconColorRes(@ColorRes int colorRes) {
        this.mMenuIconColor = mContext.getResources().getColor(colorRes);
    }
    
    public void setMenuTitleColor(int color) {
        this.mMenuTitleColor = color;
    }
    
    public void setMenuTitleColorRes(@ColorRes int colorRes) {
    	this.mMenuTitleColor = mContext.getResources().getColor(colorRes);
    }
    
    /**
     * Stores only the resource id, and each row loads its own drawable from it when the row is
     * added.
     */
    public void setMenuItemBackgroundRes(@DrawableRes int drawableRes) {
    	this.mMenuItemBackgroundRes = drawableRes;
    }
    
    public int getMenuTitleColor() {
        return mMenuTitleColor;
    }
    
    public int getMenuIconColor() {
        return mMenuIconColor;
    }
    
    @DrawableRes
    public int getMenuItemBackgroundRes() {
        return mMenuItemBackgroundRes;
    }

}
