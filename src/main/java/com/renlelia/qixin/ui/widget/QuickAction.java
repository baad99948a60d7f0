/*
 * Wraps a PopupWindow whose content is one LinearLayout holding a TextView for each added
 * ActionItem. show measures that layout to place the window on screen against the anchor's screen
 * rectangle, and picks a window animation from the anim style. Each item's click listener carries
 * the position and action id fixed when the item was added.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small popup of ActionItems shown next to an anchor view, in a row (HORIZONTAL) or a column
 * (VERTICAL). It opens below the anchor, or above it when there is no room below, centred on it.
 * A click reports the item's position and action id, then closes the popup.
 */
public class QuickAction {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Only ANIM_GROW_FROM_LEFT and ANIM_GROW_FROM_RIGHT change anything in show; every other
     * value, ANIM_AUTO included, gets the dialog animation.
     */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;
    public static final int ANIM_AUTO = 5;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final PopupWindow mWindow;
    private final LinearLayout mTrack;
    private final List<ActionItem> mItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener mItemClickListener;
    /**
     * A view the caller attaches with setParentView; this class only stores it.
     */
    private View mParentView;
    private int mAnimStyle = ANIM_AUTO;

    public QuickAction(Context context, int orientation) {
        mContext = context;
        float density = context.getResources().getDisplayMetrics().density;
        mTrack = new LinearLayout(context);
        // Any orientation value other than VERTICAL gives a row.
        mTrack.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xEE333333);
        background.setCornerRadius(4 * density);
        mTrack.setBackgroundDrawable(background);

        mWindow = new PopupWindow(context);
        mWindow.setContentView(mTrack);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The transparent drawable gives the window a background without showing one; together
        // with focusable and outside-touchable, it lets a tap outside or the back key close the
        // popup.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem item) {
        // The position is the index at the time the item is added, which matches the item's place
        // in mItems and in the track.
        final int pos = mItems.size();
        mItems.add(item);
        float density = mContext.getResources().getDisplayMetrics().density;
        int pad = (int) (10 * density);
        TextView view = new TextView(mContext);
        view.setText(item.getTitle());
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad, pad, pad, pad);
        if (item.getIcon() != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
        }
        final int actionId = item.getActionId();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
                }
                // The popup closes after every item click, whether or not a listener is set.
                mWindow.dismiss();
            }
        });
        mTrack.addView(view);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    /** The view the popup was opened for; click handlers read its content back from here. */
    public View getParentView() {
        return mParentView;
    }

    public void setParentView(View parentView) {
        mParentView = parentView;
    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1],
                location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        // The track is measured without limits so the popup's natural size is known before it is
        // shown.
        mTrack.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = mTrack.getMeasuredWidth();
        int height = mTrack.getMeasuredHeight();
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;

        // The popup is centred on the anchor, then kept on screen. Example: a 200 px popup for an
        // anchor centred at x 50 would start at -50, so it is moved to 0.
        int x = Math.max(0, Math.min(anchorRect.centerX() - width / 2, screenWidth - width));
        // The popup opens below only if all of it fits under the anchor; otherwise it goes above,
        // clamped to the top of the screen.
        boolean below = screenHeight - anchorRect.bottom >= height;
        int y = below ? anchorRect.bottom : Math.max(0, anchorRect.top - height);

        mWindow.setAnimationStyle(mAnimStyle == ANIM_GROW_FROM_LEFT || mAnimStyle == ANIM_GROW_FROM_RIGHT
                ? android.R.style.Animation_Translucent : android.R.style.Animation_Dialog);
        // NO_GRAVITY makes x and y the window's top-left corner in screen coordinates, matching
        // the anchor rectangle from getLocationOnScreen.
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
