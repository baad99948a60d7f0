/*
 * Builds a bottom-sheet dialog whose content is a RecyclerView list of menu rows, animated in and
 * out. Callers build BaseMenuItem subclasses (through MenuFactory or directly), put them in a
 * BottomSheetAdapter and pass that to setAdapter. The adapter uses each item's type as the
 * RecyclerView view type, MenuFactory.createViewHolder turns that type into a layout and holder,
 * and the holder's onBindViewHolder fills the row. Row taps reach OnItemClickListener as a layout
 * position. The view holders read the static mContext, so a dialog must have been constructed
 * before any row is bound, and allowDismiss blocks dismissal while either animation runs.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.R;

import java.util.List;

/**
 * Subclasses JeBottomSheetDialog: it supplies the content view through onCreateContentView and
 * wraps show and dismiss with animations played on the list.
 */
public class JeRecyclerBottomSheetDialog extends JeBottomSheetDialog {

    /**
     * Sentinel resource id meaning "none". For a title it makes the holder fall back to the item's
     * String, and for a subtitle it hides the subtitle view.
     */
    public static final int NO_TEXT = -1;

    private RecyclerView mRecyclerView;

    /**
     * True when dismiss may start the hide animation. It is cleared when the show or hide
     * animation starts and set again when it ends, so a dismiss call made in between is dropped,
     * not queued. It is public, so callers can also change it.
     */
    public boolean allowDismiss = true;


    private LinearLayoutManager mLayoutManager;


    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

    /**
     * Static and overwritten by each new dialog, so it holds the context of the most recently
     * constructed one. The nested static view holders resolve colours through it, and show and
     * dismiss load their animations with it.
     */
    private static Context mContext;

    public JeRecyclerBottomSheetDialog(Context context) {
        super(context);;
        mContext = context;
    }

    @Override
    final protected View onCreateContentView() {
        // Inflated with no parent, so the root layout params of bottom_sheet are not resolved
        // against a container here.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet, null);
        // mRecyclerView is assigned only here, so setAdapter, show and dismiss depend on this
        // method having run first.
        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        setupRecyclerView(mRecyclerView);
        return contentView;
    }



    private void setupRecyclerView(RecyclerView jeRecyclerView) {
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        jeRecyclerView.setHasFixedSize(true);

        // Uses the org.solovyev LinearLayoutManager rather than either inner layout manager below;
        // it is stored in a field whose declared type is the support-library LinearLayoutManager.
        mLayoutManager = new org.solovyev.android.views.llm.LinearLayoutManager(this.getContext(), org.solovyev.android.views.llm.LinearLayoutManager.VERTICAL, false);

        // use a linear layout manager
        jeRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Keeps the adapter and attaches it to the list. The raw parameter type lets either
     * BottomSheetAdapter or SimpleBottomSheetAdapter be passed.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void show() {

        // The dialog is shown first so the list gets laid out, and the animation waits for that
        // layout pass.
        super.show();

        // A global layout listener fires on every layout pass, so it removes itself after its
        // first call, giving one show animation per show.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Animation a = AnimationUtils.loadAnimation(mContext, R.anim.popup_show);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Dismiss calls are ignored while the list animates in.
                        allowDismiss = false;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRecyclerView.clearAnimation();
                        allowDismiss = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mRecyclerView.startAnimation(a);
                mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            }

        });
    }

    @Override
    public void dismiss() {
        // While an animation is running the call does nothing and the dialog stays open. A dismiss
        // issued during the show animation is lost, not delayed.
        if(allowDismiss) {
            Animation a = AnimationUtils.loadAnimation(mContext, R.anim.popup_hide);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    allowDismiss = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The dialog really closes only after the hide animation ends. Calling through
                    // super avoids re-entering this override and starting the animation again.
                    JeRecyclerBottomSheetDialog.super.dismiss();
                    mRecyclerView.clearAnimation();
                    allowDismiss = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mRecyclerView.startAnimation(a);
        }

    }

    /**
     * Adapter over a caller-supplied list, held by reference. Later changes to that list appear
     * only after the caller notifies the adapter.
     */
    public static class BottomSheetAdapter<MenuItem extends BaseMenuItem> extends RecyclerView.Adapter<BaseViewHolder<MenuItem>> {
        private Context mContext;
        private List<MenuItem> mMenuList;
        private BaseViewHolder.OnItemClickListener mClickListener;

        public BottomSheetAdapter(Context context, List<MenuItem> menuList, BaseViewHolder.OnItemClickListener onItemClickListener) {
            this.mContext = context;
            this.mMenuList = menuList;
            this.mClickListener = onItemClickListener;
        }

        @Override
        public int getItemViewType(int position) {
            // The item's type constant doubles as the RecyclerView view type that createViewHolder
            // switches on. For example, a TitleTextMenuItem yields 16 and gets a
            // bottom_sheet_title_item row.
            MenuItem menuItem = mMenuList.get(position);
            return menuItem.getItemType();
        }

        @Override
        public BaseViewHolder<MenuItem> onCreateViewHolder(ViewGroup parent, int viewType) {
            return MenuFactory.createViewHolder(parent, viewType, mClickListener);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder<MenuItem> holder, int position) {
            MenuItem menuItem = mMenuList.get(position);
            // Delegates to the holder's typed bind. The holder was created for this item's type,
            // so the item matches the holder's generic parameter.
            holder.onBindViewHolder(menuItem, position);
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows instead of failing.
            return mMenuList != null ? mMenuList.size() : 0;
        }
    }

    /**
     * Static helpers: the create methods build menu items with their type already set, and
     * createViewHolder maps a type to a layout and holder.
     */
    public static class MenuFactory {

        public static SeparateMenuItem createSeparateMenuItem() {
            return new SeparateMenuItem();
        }

        public static WideSeparateMenuItem createWideSeparateMenuItem() {
            return new WideSeparateMenuItem();
        }

        /**
         * The int overloads take a string resource id plus a colour resource id. The String
         * overloads take literal text and leave the text id at NO_TEXT.
         */
        public static TextMenuItem createTextMenuItem(int text, int color) {
            return new TextMenuItem(text, color);
        }

        public static TextMenuItem createTextMenuItem(int text, int color, boolean isDisable) {
            return new TextMenuItem(text, color, isDisable);
        }
        public static TextMenuItem createTextMenuItem(String text, int color) {
            return new TextMenuItem(text, color);
        }

        public static TextMenuItem createTextMenuItem(String text, int color, boolean isDisable) {
            return new TextMenuItem(text, color, isDisable);
        }

        /**
         * The subtitle is always a resource id; pass NO_TEXT to hide it.
         */
        public static RemarkableTextMenuItem createRemarkableTextMenuItem(int text, int color, int subtitle, int iconResId) {
            return new RemarkableTextMenuItem(text, color, subtitle, iconResId);
        }

        public static RemarkableTextMenuItem createRemarkableTextMenuItem(String text, int color, int subtitle, int iconResId) {
            return new RemarkableTextMenuItem(text, color, subtitle, iconResId);
        }

        public static TitleTextMenuItem createTitleTextMenuItem(int text, int color, int subtitle) {
            return new TitleTextMenuItem(text, color, subtitle);
        }

        public static TitleTextMenuItem createTitleTextMenuItem(String text, int color, int subtitle) {
            return new TitleTextMenuItem(text, color, subtitle);
        }


        /**
         * Each case inflates its own layout. Only the three text row types get the click listener;
         * a tap on a separator reports nothing because BaseViewHolder.onClick skips a null
         * listener. An unknown type throws IllegalArgumentException.
         */
        public static <MenuItem extends BaseMenuItem> BaseViewHolder<MenuItem> createViewHolder(ViewGroup parent, int viewType, BaseViewHolder.OnItemClickListener onItemClickListener) {
            BaseViewHolder vh = null;
            View view;
            switch (viewType) {
                case BaseMenuItem.MENU_ITEM_TYPE_SEPARATE:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sheet_separate, parent, false);
                    vh = new SeparateViewHolder(view);
                    break;
                case BaseMenuItem.MENU_ITEM_TYPE_WIDESEPARATE:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_wide_separate, parent, false);
                    vh = new WideSeparateViewHolder(view);
                    break;
                case BaseMenuItem.MENU_ITEM_TYPE_TEXT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_item, parent, false);
                    // The cast requires bottom_sheet_item to have a TextView as its root.
                    vh = new TextViewHolder((TextView) view);
                    vh.setOnItemClickListener(onItemClickListener);
                    break;
                case BaseMenuItem.MENU_ITEM_TYPE_TITLE_TEXT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_title_item, parent, false);
                    vh = new TitleTextViewHolder(view);
                    vh.setOnItemClickListener(onItemClickListener);
                    break;
                case BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE_TEXT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_icon_item, parent, false);
                    vh = new RemarkableTextViewHolder(view);
                    vh.setOnItemClickListener(onItemClickListener);
                    break;
                default:
                    throw new IllegalArgumentException("No such menu type");
            }
            return vh;
        }
    }

    /**
     * Row from bottom_sheet_icon_item with a title, an optional subtitle and an icon.
     */
    public static class RemarkableTextViewHolder extends BaseViewHolder<RemarkableTextMenuItem> {
        public TextView titleText;

        public TextView subTitleText;

        public ImageView imageView;

        public RemarkableTextViewHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.title_text);
            subTitleText = (TextView) v.findViewById(R.id.sub_title_text);
            imageView = (ImageView) v.findViewById(R.id.imageView);
        }

        @Override
        public void onBindViewHolder(RemarkableTextMenuItem menuItem, int position) {
            // The resource id wins when set; otherwise the literal String is shown. For example,
            // createRemarkableTextMenuItem("Share", c, NO_TEXT, icon) leaves the text id at
            // NO_TEXT, so the String branch runs and the subtitle is hidden.
            if (menuItem.getTextResId() != NO_TEXT) {
                titleText.setText(menuItem.getTextResId());
            } else {
                titleText.setText(menuItem.getTextStr());
            }

            // The colour id is resolved through the outer static context, not the row view's own
            // context.
            titleText.setTextColor(mContext.getResources().getColor(menuItem.getColorResId()));
            if (menuItem.getSubTitleResId() != NO_TEXT) {
                // Visibility is set in both branches because holders are reused: a row that showed
                // a subtitle may be rebound to an item without one.
                subTitleText.setVisibility(View.VISIBLE);
                subTitleText.setText(menuItem.getSubTitleResId());
            } else {
                subTitleText.setVisibility(View.GONE);
            }
            imageView.setImageResource(menuItem.getIconResId());
        }

    }

    /**
     * Same title and subtitle binding as the icon row, without an image.
     */
    public static class TitleTextViewHolder extends BaseViewHolder<TitleTextMenuItem> {
        public TextView titleText;
        public TextView subTitleText;

        public TitleTextViewHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.title_text);
            subTitleText = (TextView) v.findViewById(R.id.sub_title_text);
        }

        @Override
        public void onBindViewHolder(TitleTextMenuItem menuItem, int position) {
            if (menuItem.getTextResId() != NO_TEXT) {
                titleText.setText(menuItem.getTextResId());
            } else {
                titleText.setText(menuItem.getTextStr());
            }
            titleText.setTextColor(mContext.getResources().getColor(menuItem.getColorResId()));

            if (menuItem.getSubTitleResId() != NO_TEXT) {
                subTitleText.setVisibility(View.VISIBLE);
                subTitleText.setText(menuItem.getSubTitleResId());
            } else {
                subTitleText.setVisibility(View.GONE);
            }
        }

    }


    public static class TextViewHolder extends BaseViewHolder<TextMenuItem> {
        public TextView textView;

        public TextViewHolder(TextView v) {
            super(v);
            textView = v;

        }

        @Override
        public void onBindViewHolder(TextMenuItem menuItem, int position) {
            if (menuItem.getTextResId() != NO_TEXT) {
                textView.setText(menuItem.getTextResId());
            } else {
                textView.setText(menuItem.getTextStr());
            }
            textView.setTextColor(mContext.getResources().getColor(menuItem.getColorResId()));
            // Clickability is reset on every bind, so a recycled row follows its current item.
            // With clickable off, taps on a disabled row do not reach BaseViewHolder.onClick.
            textView.setClickable(!menuItem.isDisable());
        }
    }

    /**
     * Separator rows have nothing to bind; their look comes entirely from the layout.
     */
    public static class WideSeparateViewHolder extends BaseViewHolder<WideSeparateMenuItem> {
        public WideSeparateViewHolder(View v) {
            super(v);
        }

        @Override
        public void onBindViewHolder(WideSeparateMenuItem menuItem, int position) {

        }
    }

    public static class SeparateViewHolder extends BaseViewHolder<SeparateMenuItem> {
        public SeparateViewHolder(View v) {
            super(v);
        }

        @Override
        public void onBindViewHolder(SeparateMenuItem menuItem, int position) {

        }
    }

    /**
     * Base for every menu holder. The constructor makes the holder the click listener of its root
     * view, and onClick forwards the current position to the optional OnItemClickListener.
     */
    public static abstract class BaseViewHolder<MenuItem extends BaseMenuItem> extends RecyclerView.ViewHolder implements View.OnClickListener{
        public interface OnItemClickListener {
            void onItemClick(int position);
        }

        public OnItemClickListener mOnItemClickListener;

        public BaseViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mOnItemClickListener != null) {
                // getLayoutPosition is the position in the laid-out list, which can differ from
                // the adapter position while updates are pending.
                mOnItemClickListener.onItemClick(getLayoutPosition());
            }

        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener){
            mOnItemClickListener = onItemClickListener;
        }

        public abstract void onBindViewHolder(MenuItem menuItem, int position);

    }

    /**
     * Text item that adds a subtitle resource id and an icon resource id. It is tagged
     * MENU_ITEM_TYPE_REMARKABLE_TEXT through the protected TextMenuItem constructors.
     */
    public static class RemarkableTextMenuItem extends TextMenuItem {
        public int mSubTitleResId = NO_TEXT;

        public int mIconResId;

        public RemarkableTextMenuItem(int text, int color, int subtitle, int iconResId) {
            super(BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE_TEXT, text, color);
            mIconResId = iconResId;
            mSubTitleResId = subtitle;
        }

        public RemarkableTextMenuItem(String s, int color, int subtitle, int iconResId) {
            super(BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE_TEXT, s, color);
            mIconResId = iconResId;
            mSubTitleResId = subtitle;
        }

        public int getIconResId() {
            return mIconResId;
        }

        public int getSubTitleResId() {
            return mSubTitleResId;
        }

    }

    /**
     * Text item with a subtitle resource id, tagged MENU_ITEM_TYPE_TITLE_TEXT.
     */
    public static class TitleTextMenuItem extends TextMenuItem {
        public int mSubTitleResId = NO_TEXT;

        public TitleTextMenuItem(int text, int color, int subtitle) {
            super(BaseMenuItem.MENU_ITEM_TYPE_TITLE_TEXT, text, color);
            mSubTitleResId = subtitle;
        }

        public TitleTextMenuItem(String s, int color, int subtitle) {
            super(BaseMenuItem.MENU_ITEM_TYPE_TITLE_TEXT, s, color);
            mSubTitleResId = subtitle;
        }

        public int getSubTitleResId() {
            return mSubTitleResId;
        }

    }

    /**
     * Holds either a text resource id or a literal String. The int constructors leave mTextStr
     * null and the String ones leave mTextResId at NO_TEXT, and the holders choose between them by
     * that sentinel. mIsDisable stays false unless a constructor is given true.
     */
    public static class TextMenuItem extends BaseMenuItem {
        public int mTextResId = NO_TEXT;
        public String mTextStr;

        public int mColorResId;

        public boolean mIsDisable = false;

        public TextMenuItem(int text, int color) {
            super(MENU_ITEM_TYPE_TEXT);
            this.mTextResId = text;
            this.mColorResId = color;
        }

        /**
         * The protected constructors let subclasses supply their own type constant.
         */
        protected TextMenuItem(int menuItemType, int text, int color) {
            super(menuItemType);
            this.mTextResId = text;
            this.mColorResId = color;
        }

        public TextMenuItem(int text, int color, boolean isDisable) {
            super(MENU_ITEM_TYPE_TEXT);
            this.mTextResId = text;
            this.mColorResId = color;
            this.mIsDisable = isDisable;
        }


        protected TextMenuItem(int menuItemType, String text, int color) {
            super(menuItemType);
            this.mTextStr = text;
            this.mColorResId = color;
        }

        public TextMenuItem(String text, int color) {
            super(MENU_ITEM_TYPE_TEXT);
            this.mTextStr = text;
            this.mColorResId = color;
        }

        public TextMenuItem(String text, int color, boolean isDisable) {
            super(MENU_ITEM_TYPE_TEXT);
            this.mTextStr = text;
            this.mColorResId = color;
            this.mIsDisable = isDisable;
        }

        public int getTextResId() {
            return mTextResId;
        }

        public int getColorResId() {
            return mColorResId;
        }

        public String getTextStr() {
            return mTextStr;
        }

        public boolean isDisable() {
            return mIsDisable;
        }
    }

    public static class WideSeparateMenuItem extends BaseMenuItem {
        public WideSeparateMenuItem() {
            super(MENU_ITEM_TYPE_WIDESEPARATE);
        }
    }

    public static class SeparateMenuItem extends BaseMenuItem {
        public SeparateMenuItem() {
            super(MENU_ITEM_TYPE_SEPARATE);
        }
    }

    public static class BaseMenuItem {
        /**
         * The initial value is always replaced, since the only constructor assigns it.
         */
        private int mItemType = MENU_ITEM_TYPE_TEXT;

        /**
         * Distinct powers of two, used directly as RecyclerView view types.
         */
        public static final int MENU_ITEM_TYPE_SEPARATE = 1;
        public static final int MENU_ITEM_TYPE_WIDESEPARATE = 2;
        public static final int MENU_ITEM_TYPE_TEXT = 4;
        public static final int MENU_ITEM_TYPE_REMARKABLE_TEXT = 8;
        public static final int MENU_ITEM_TYPE_TITLE_TEXT = 16;

        protected BaseMenuItem(int menuItemType) {
            mItemType = menuItemType;
        }

        public int getItemType() {
            return mItemType;
        }
    }

    /**
     * Measures the list as wide as the width spec and as tall as the first row times the item
     * count. For example, a 48px first row with 5 items gives 240px, so every row is assumed to be
     * as tall as the first.
     */
    class SheetLinearLayoutManager extends LinearLayoutManager {

        public SheetLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            View view = recycler.getViewForPosition(0);
            if(view != null) {
                measureChild(view, widthSpec, heightSpec);
                int measuredWidth = View.MeasureSpec.getSize(widthSpec);
                int measuredHeight = view.getMeasuredHeight() * state.getItemCount();
                setMeasuredDimension(measuredWidth, measuredHeight);
            }
        }
    }

    /**
     * Sizes the list to fit its content by measuring every item in turn.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        /**
         * Reused buffer that measureScrapChild fills as [width, height] for one item.
         */
        private int[] mMeasuredDimension = new int[2];

        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            final int widthMode = View.MeasureSpec.getMode(widthSpec);
            final int heightMode = View.MeasureSpec.getMode(heightSpec);
            final int widthSize = View.MeasureSpec.getSize(widthSpec);
            final int heightSize = View.MeasureSpec.getSize(heightSpec);

            int width = 0;
            int height = 0;
            // Each item is measured unconstrained, and its size is summed along the orientation
            // while the cross axis takes the first item's size. For example, a vertical list with
            // rows 40, 50 and 60px tall gives a height of 150 and row 0's width.
            for (int i = 0; i < getItemCount(); i++) {
                measureScrapChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), mMeasuredDimension);

                if (getOrientation() == HORIZONTAL) {
                    width = width + mMeasuredDimension[0];
                    if (i == 0) {
                        height = mMeasuredDimension[1];
                    }
                } else {
                    height = height + mMeasuredDimension[1];
                    if (i == 0) {
                        width = mMeasuredDimension[0];
                    }
                }
            }
            // EXACTLY replaces the summed size with the spec's size. The AT_MOST and UNSPECIFIED
            // cases are empty, so they keep the summed size, and the fall-through from EXACTLY
            // into them has no effect.
            switch (widthMode) {
                case View.MeasureSpec.EXACTLY:
                    width = widthSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            switch (heightMode) {
                case View.MeasureSpec.EXACTLY:
                    height = heightSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            setMeasuredDimension(width, height);
        }

        /**
         * Writes the child's measured size plus margins into measuredDimension, then hands the
         * view back to the recycler so it can be reused during layout.
         */
        private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension) {
            View view = recycler.getViewForPosition(position);
            if (view != null) {
                RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

                // Padding goes into getChildMeasureSpec so it is subtracted from the available
                // size before the child's layout params decide the spec.
                int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
                int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
                view.measure(childWidthSpec, childHeightSpec);

                measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                recycler.recycleView(view);
            }
        }
    }
    /**
     * Plain adapter over a String array: one bottom_sheet_item TextView per entry, a single view
     * type and no click handling.
     */
    public static class SimpleBottomSheetAdapter extends RecyclerView.Adapter<SimpleBottomSheetAdapter.ViewHolder> {
        private String[] mDataset;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public static class ViewHolder extends RecyclerView.ViewHolder {
            // each data item is just a string in this case
            public TextView mTextView;
            public ViewHolder(TextView v) {
                super(v);
                mTextView = v;
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public SimpleBottomSheetAdapter(String[] myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public SimpleBottomSheetAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_item, parent, false);
            ViewHolder vh = new ViewHolder((TextView) v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.mTextView.setText(mDataset[position]);

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.length;
        }
    }

}
