/*
 * An ImageView used as an indicator that slides horizontally between equal slots spanning the
 * screen width. setUp fixes the slot count, the start slot and the duration, then after a 50 ms
 * delay places the view centred in its slot with an instant translation. smoothScrollTo(int) then
 * animates from the last slot to a new one. The position lives only in a fill-after translation,
 * so mLastBar is the record of where the view sits.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class RollView extends ImageView {
    private final static String TAG = RollView.class.getSimpleName();
    private static final int DEFAULT_DURATIONMILLIS = 200; //滚动条默认的移动毫秒
    private int mTotalBar = 5;  //界面上能分n个等份进行滚动, 默认是5滚动条
    private int mLastBar = 0;  //上次到的哪个滚动条, 默认从0开始
    private int mBarGap = 0;   //每个滚动条之间的间隙.
    private int mGapOffset = 0; //间隙的左右偏移距离
    /**
     * Stays 0 until setUp runs, so a scroll before setUp jumps with no visible motion.
     */
    private int mDurationMillis = 0; // 滚动条滚动上一个滚动条到下一个滚动条的毫秒数

    public RollView(Context context) {
        super(context);
    }

    public RollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUp(int totalBar){
        setUp(0, totalBar, DEFAULT_DURATIONMILLIS);
    }

    public void setUp(int currentBar, int totalBar) {
        setUp(currentBar, totalBar, DEFAULT_DURATIONMILLIS);
    }

    /**
     * Requires 0 <= currentBar < totalBar; durationMillis is not checked.
     */
    public void setUp(int currentBar, int totalBar, int durationMillis) {
        if (currentBar < 0){
            throw new IllegalArgumentException("Current bar cannot < 0!");
        }
        if (totalBar <= 0){
            throw new IllegalArgumentException("Bar size cannot <= 0!");
        }
        if (currentBar > (totalBar - 1)){
            throw new IllegalArgumentException("The currentBar should not > totalBar, totalBar size is:" + totalBar + "!");
        }
        this.mLastBar = currentBar;
        this.mTotalBar = totalBar;
        this.mDurationMillis = durationMillis;

        //按屏幕宽度等分
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // For example, a 1080 px wide screen with 5 slots gives 216 px per slot; integer division
        // drops any remainder.
        this.mBarGap = dm.widthPixels / mTotalBar;

        //等待50ms, 计算X轴的偏移量, 让滑动的进度条距离间隔线的左右距离一致
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the width from the layout params, so the view needs a fixed pixel width;
                // for an 80 px view, (216 - 80) / 2 = 68.
                int width = getLayoutParams().width;
                mGapOffset = (mBarGap - width) / 2;
                smoothScrollTo();
            }
        }, 50);
    }

    /*静默到默认的滚动条, 主要是初始化的时候用*/
    private void smoothScrollTo(){
        // A zero-length move to the slot's x, for example 68 + 2 * 216 = 500 for slot 2;
        // setVisibility(VISIBLE) at the end lets the view start hidden and not appear at x = 0.
        TranslateAnimation animation = new TranslateAnimation(0, mGapOffset + mLastBar*mBarGap, 0, 0);
        animation.setDuration(0);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animation);
    }

    public void smoothScrollTo(int currentBar){
        if (currentBar < 0){
            throw new IllegalArgumentException("Current bar cannot < 0!");
        }

        if (currentBar > (mTotalBar - 1)){
            throw new IllegalArgumentException("The currentBar should not > totalBar, totalBar size is:" + mTotalBar + "!");
        }

        // Moving from slot 1 to slot 3 with the numbers above animates x from 284 to 716, and
        // fill-after keeps it there.
        TranslateAnimation animation = new TranslateAnimation(
                mLastBar * mBarGap + mGapOffset, currentBar * mBarGap + mGapOffset, 0, 0);
        animation.setDuration(mDurationMillis);
        animation.setFillAfter(true);
        startAnimation(animation);
        // Updated at once rather than at the animation's end, so a quick second call starts from
        // this target.
        mLastBar = currentBar;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
