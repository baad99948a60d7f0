/*
 * A popup window whose content holds a RecyclerView inside a LinearLayout, set up as a list or
 * grid by showAsList or showAsGrid before it is shown. showAsDropDown fades the LinearLayout in
 * while sliding the RecyclerView down from above by its own height; dismiss runs the reverse and
 * closes the window only when the slide ends. Both paths share mCancelDismiss, so a dismiss during
 * either animation is ignored. setPlayRotateAnimation must be called before showing or dismissing,
 * as both call the callback without a null check. instantDismiss closes at once.
 */
package com.renlelia.qixin.ui.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.renlelia.qixin.R;

public class RecyclerPopupWindow extends PopupWindow{
    private Context mContext;
    private PlayRotateAnimation mPlayRotateAnimation;
    /**
     * Set in showAsDropDown until the entrance slide ends, and in dismiss until the exit slide
     * ends; cancelling either fade also clears it.
     */
    private boolean mCancelDismiss = false;//显示或消失动画进行中为true，此时忽略dismiss

    public RecyclerPopupWindow(Context context, int width, int height, boolean focusable) {
        // The window's width and height come from the constructor arguments, while the list's own
        // height comes from the custom layout managers below.
        super(LayoutInflater.from(context).inflate(R.layout.popup_window_recycler, null), width, height, focusable);
        mContext = context;
    }

    /**
     * Only prepares the content and does not show it; orientation is a LinearLayoutManager
     * orientation such as VERTICAL or HORIZONTAL.
     */
    public void showAsList(int orientation, RecyclerView.Adapter myAdapter) {
        RecyclerView recyclerView = (RecyclerView) getContentView().findViewById(R.id.recyclerView);
        MyLinearLayoutManager mgr = new MyLinearLayoutManager(mContext);
        mgr.setOrientation(orientation);
        recyclerView.setLayoutManager(mgr);
        recyclerView.setAdapter(myAdapter);

        // A tap on the content that no item consumes starts the animated dismiss.
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * lineNum is the span count, which is the number of columns in the default vertical grid.
     */
    public void showAsGrid(int lineNum, RecyclerView.Adapter myAdapter){
        RecyclerView recyclerView = (RecyclerView) getContentView().findViewById(R.id.recyclerView);
        MyGridLayoutManager mgr = new MyGridLayoutManager(mContext, lineNum);
        recyclerView.setLayoutManager(mgr);
        recyclerView.setAdapter(myAdapter);

        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Sizes the list to fit all items at once, so the popup is exactly as tall as its content.
     */
    class MyLinearLayoutManager extends LinearLayoutManager {
        public MyLinearLayoutManager(Context context) {
            super(context);
        }

        // RecyclerView sets the item count before onMeasure only for a layout manager that does not
        // measure automatically, in a list whose size is not fixed
        @Override
        public boolean isAutoMeasureEnabled() {
            return false;
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            // Height is taken from item 0 alone, so every row is assumed to be as tall as it, and
            // the adapter needs at least one item.
            View view = recycler.getViewForPosition(0);
            if (view != null) {
                measureChild(view, widthSpec, heightSpec);
                int measuredWidth = View.MeasureSpec.getSize(widthSpec);
                // Width takes the full spec size whatever its mode; for example, a 48 px item with
                // 5 items gives a height of 240 px.
                int measuredHeight = view.getMeasuredHeight() * state.getItemCount();
                setMeasuredDimension(measuredWidth, measuredHeight);
            }
        }
    }

    class MyGridLayoutManager extends GridLayoutManager {
        public MyGridLayoutManager(Context context, int lineNum) {
            super(context, lineNum);
        }

        @Override
        public boolean isAutoMeasureEnabled() {
            return false;
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            View view = recycler.getViewForPosition(0);
            if (view != null) {
                measureChild(view, widthSpec, heightSpec);
                int measuredWidth = View.MeasureSpec.getSize(widthSpec);
                // 行数向上取整，最后一行不满时也要留出高度
                int measuredHeight = view.getMeasuredHeight() * ((state.getItemCount() + getSpanCount() - 1) / getSpanCount());
                setMeasuredDimension(measuredWidth, measuredHeight);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showAsDropDown(View anchor) {
        // Raised before the window appears so that a tap on the content during the entrance does
        // not start a dismiss.
        mCancelDismiss = true;
        final LinearLayout linearLayout = (LinearLayout) getContentView().findViewById(R.id.linearLayout);
        // Starting at alpha 0 keeps the content from flashing at full opacity before the fade
        // begins.
        linearLayout.setAlpha(0f);
        super.showAsDropDown(anchor);
        final RecyclerView recyclerView = (RecyclerView) getContentView().findViewById(R.id.recyclerView);
        // Waiting for layout lets getHeight() return the measured list height instead of 0, which
        // the slide distance needs.
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int height = recyclerView.getHeight();
                ObjectAnimator oa = ObjectAnimator.ofFloat(linearLayout, "alpha", 0f, 1.0f);
                oa.setDuration(500);
                oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                    }
                });
                oa.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Starts the list a full height above its place and slides it to 0 while
                        // the 500 ms fade runs.
                        TranslateAnimation animation1 = new TranslateAnimation(0, 0, -height, 0);
                        animation1.setDuration(500);
                        animation1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                mPlayRotateAnimation.onShow();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Dismiss is allowed again only after the slide has finished.
                                mCancelDismiss = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        recyclerView.startAnimation(animation1);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mCancelDismiss = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                oa.start();

                // Removed after the first pass so that later layouts, such as adapter updates, do
                // not replay the entrance.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        };
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    public void dismiss() {
        // A second call while the exit is running does nothing.
        if (!mCancelDismiss) {
            mCancelDismiss = true;
            mPlayRotateAnimation.onDismiss();
            final LinearLayout linearLayout = (LinearLayout) getContentView().findViewById(R.id.linearLayout);
            final RecyclerView recyclerView = (RecyclerView) getContentView().findViewById(R.id.recyclerView);
            // The height is read now, while the list is laid out; the slide moves it up by this
            // amount.
            final int height = recyclerView.getHeight();
            ObjectAnimator oa = ObjectAnimator.ofFloat(linearLayout, "alpha", 1.0f, 0f);
            oa.setDuration(500);
            oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                }
            });
            oa.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    TranslateAnimation animation1 = new TranslateAnimation(0, 0, 0, -height);
                    animation1.setDuration(500);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mCancelDismiss = false;
                            // Calls PopupWindow's dismiss directly; this.dismiss would, with the
                            // flag just cleared, start the exit animation again.
                            RecyclerPopupWindow.super.dismiss();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    recyclerView.startAnimation(animation1);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled fade leaves the window open but allows a later dismiss to run.
                    mCancelDismiss = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            oa.start();
        }
    }

    /**
     * Closes without animation, without touching mCancelDismiss and without calling onDismiss.
     */
    public void instantDismiss() {
        super.dismiss();
    }

    public void setPlayRotateAnimation(PlayRotateAnimation playRotateAnimation) {
        mPlayRotateAnimation = playRotateAnimation;
    }

    /**
     * Hooks called as the entrance slide starts (onShow) and as dismiss starts (onDismiss).
     */
    public interface PlayRotateAnimation {
        public void onShow();

        public void onDismiss();
    }
}
